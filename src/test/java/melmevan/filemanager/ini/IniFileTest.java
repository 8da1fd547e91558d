package melmevan.filemanager.ini;

import melmevan.anomalie.AnomalieIni;
import melmevan.filemanager.adapter.Accesseur;

import org.junit.jupiter.api.Test;

import java.io.File;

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
}
