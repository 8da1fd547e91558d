package melmevan.anomalie;

import com.icegreen.greenmail.util.GreenMail;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import melmevan.Launch;
import melmevan.time.TimeManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class StartExportAnomalieTest {
	@TempDir
	Path tmp;

	static String day(int offset) {
		return TimeManager.FORMAT_DATE.getTimeStamp(TimeManager.getInstance().addTimeDays(offset));
	}

	static File log(File dir, int offset) throws Exception {
		File f = new File(dir, "log/" + day(offset) + "/anomalie.log");
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), day(offset) + ";erreur\n");
		return f;
	}

	@Test
	void exportsTheNinetyPreviousDaysThenMovesTheLogs() throws Exception {
		File dir = Launch.folder(tmp);
		Launch.replace(new File(dir, "melmevan.properties"), "FolderStockage=.", "FolderStockage=data");
		for (int d : new int[] { 0, -1, -90, -91 })
			log(dir, d);
		GreenMail smtp = Launch.smtp(dir);
		try {
			assertEquals(0, Launch.modules(dir, "anomalie"));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("ANOMALIE MELMEVAN " + day(0), mails[0].getSubject());
			MimeMultipart mp = (MimeMultipart) mails[0].getContent();
			assertEquals("anomalie_" + day(0) + ".zip", mp.getBodyPart(1).getFileName());
			List<String> entries = new ArrayList<String>();
			try (ZipInputStream zip = new ZipInputStream(mp.getBodyPart(1).getInputStream())) {
				for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
					entries.add(e.getName());
			}
			assertEquals(List.of("anomalie_" + day(-1) + ".csv", "anomalie_" + day(-90) + ".csv"), entries);
		} finally {
			smtp.stop();
		}
		// the send folder is relative to %FolderStockage%
		assertTrue(new File(dir, "data/envoi/" + day(0) + "_anomalie.mail").exists());
		for (int d : new int[] { -1, -90 }) {
			assertTrue(new File(dir, "log/" + day(d) + "/export/anomalie.log").exists());
			assertFalse(new File(dir, "log/" + day(d) + "/anomalie.log").exists());
		}
		assertTrue(new File(dir, "log/" + day(0) + "/anomalie.log").exists());
		assertTrue(new File(dir, "log/" + day(-91) + "/anomalie.log").exists());
		assertArrayEquals(new String[0], new File(dir, "log/" + day(0) + "/export").list());
		assertTrue(Launch.read(new File(dir, "log/export.log")).contains("Envoi du rapport"));
	}

	@Test
	void sendsNothingWithoutLogInTheWindow() throws Exception {
		File dir = Launch.folder(tmp);
		log(dir, 0);
		GreenMail smtp = Launch.smtp(dir);
		try {
			assertEquals(0, Launch.modules(dir, "anomalie"));
			assertEquals(0, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
		assertTrue(Launch.read(new File(dir, "log/export.log")).contains("Envoi annul\u00e9 (aucun log trouv\u00e9)"));
	}

	@Test
	void serviceRunsOnTheTaskScheduleUntilStopped() throws Exception {
		File dir = Launch.folder(tmp);
		Launch.replace(new File(dir, "anomalie.ini"), "InitialDelaiS=5", "InitialDelaiS=0");
		log(dir, -1);
		GreenMail smtp = Launch.smtp(dir);
		Process p = Launch.start(dir, "melmevan.core.launch.LaunchModules", "anomalie", "service");
		try {
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
		} finally {
			p.destroy();
			p.waitFor();
			smtp.stop();
		}
		String log = Launch.read(new File(dir, "log/export.log"));
		assertTrue(log.contains("Demarrage du service"));
		assertTrue(log.contains("Arret du service"));
	}
}
