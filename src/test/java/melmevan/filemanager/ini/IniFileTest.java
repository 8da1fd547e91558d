/*
 * Checks that IniFile binds an ini file to its data class. It reads the shipped
 * config/anomalie.ini, resolved against the JVM's working directory. It also reads a
 * diagnostic.ini written with mixed letter case, which must keep its values and its spelling after
 * a write back and a second read.
 */
package melmevan.filemanager.ini;

import melmevan.anomalie.AnomalieIni;
import melmevan.diagnostic.DiagnosticIni;
import melmevan.filemanager.adapter.Accesseur;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IniFileTest {
	@Test
	void bindsTheSampleFileToItsDataClass() throws Exception {
		IniFile<AnomalieIni> ini = new IniFile<AnomalieIni>(new Accesseur(new File("config/anomalie.ini")), AnomalieIni.class);
		ini.readFile();
		AnomalieIni data = ini.getData();
		assertEquals("envoi", data.getFolderEnvoi());
		assertEquals(86400, data.getTask().getDelaiSec());
		assertEquals(5, data.getTask().getInitialDelaiS());
		assertEquals("support@localhost", data.getTask().getDestinataire());
		assertEquals("smtp.properties", data.getInboxMelmevan().getSessionMail());
	}

	@Test
	void numberedSectionsSurviveAWriteBack(@TempDir Path tmp) throws Exception {
		File f = tmp.resolve("diagnostic.ini").toFile();
		// The text mixes case ([task1], fin), writes NumTask with a space after the comma and
		// Enabled as true. The reread values show these are understood, while the file text keeps
		// its own spelling.
		Files.writeString(f.toPath(), "[task1]\nDelaiSec=5\n[TASK2]\nfin=20300101\n[DIAGNOSTIC1]\nName=d\nNumTask=1, 2\nEnabled=true\n");
		IniFile<DiagnosticIni> ini = new IniFile<DiagnosticIni>(new Accesseur(f), DiagnosticIni.class);
		ini.readFile();
		// synchronizeFromData then writeFile puts the bound data back into the file before the
		// second readFile, so every assertion below is on the rewritten file.
		ini.synchronizeFromData();
		ini.writeFile();
		ini.readFile();
		DiagnosticIni data = ini.getData();
		assertEquals(2, data.getTasks().size());
		assertEquals(5, data.getTasks().get(0).getDelaiSec());
		assertEquals(List.of("1", "2"), data.getDiagnostics().get(0).getNumTask());
		assertTrue(data.getDiagnostics().get(0).isEnabled());
		String text = Files.readString(f.toPath());
		assertTrue(text.contains("[task1]\nDelaiSec=5\n"));
		assertTrue(text.contains("[TASK2]\nfin=20300101\n"));
	}
}
