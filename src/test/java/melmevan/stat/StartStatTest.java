/*
 * Runs the stat module against a PostgreSQL test database and a GreenMail server, then checks the
 * mail it sends. The mail carries stat.csv, stat_logop.csv, stat.log and monitor_change.zip, which
 * holds only the tables and csv files changed since the last run. part() and zipEntries() read
 * attachments out of a received message. Each test drops and rebuilds the licence, facture and
 * stat schemas before inserting its rows. Two runs at once against that database would therefore
 * clash.
 */
package melmevan.stat;

import com.icegreen.greenmail.util.GreenMail;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import melmevan.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Needs the PostgreSQL database that .ci/run creates: melmevan_test, user and password melmevan.
 */
class StartStatTest {
	static final String URL = "jdbc:postgresql://localhost:5432/melmevan_test";

	@TempDir
	Path tmp;

	/**
	 * Returns the named attachment as ISO-8859-1 text, or null when no part has that file name. A
	 * message that is not multipart fails on the cast.
	 */
	static String part(MimeMessage m, String name) throws Exception {
		MimeMultipart mp = (MimeMultipart) m.getContent();
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart p = mp.getBodyPart(i);
			if (name.equals(p.getFileName()))
				return new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	/**
	 * Collects the entry names of every monitor_change.zip attachment, in zip order. The list is
	 * empty when the message has no such attachment.
	 */
	static List<String> zipEntries(MimeMessage m) throws Exception {
		MimeMultipart mp = (MimeMultipart) m.getContent();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < mp.getCount(); i++) {
			if ("monitor_change.zip".equals(mp.getBodyPart(i).getFileName())) {
				try (ZipInputStream zip = new ZipInputStream(mp.getBodyPart(i).getInputStream())) {
					for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
						entries.add(e.getName());
				}
			}
		}
		return entries;
	}

	/** A working folder on the stat schema, empty but for the rows inserted. */
	File folder(String inserts) throws Exception {
		// CASCADE drops the three schemas with all they hold, then /stat.sql recreates them, so
		// each test starts from its own inserts alone.
		try (Connection c = DriverManager.getConnection(URL, "melmevan", "melmevan"); Statement s = c.createStatement()) {
			s.execute("DROP SCHEMA IF EXISTS licence, facture, stat CASCADE");
			s.execute(new String(getClass().getResourceAsStream("/stat.sql").readAllBytes(), StandardCharsets.UTF_8));
			s.execute(inserts);
		}
		File dir = Launch.folder(tmp);
		// Points the folder's database settings at melmevan_test. The trailing newline limits the
		// match to a name that ends its line.
		Launch.replace(new File(dir, "melmevan.properties"), "/melmevan\n", "/melmevan_test\n");
		return dir;
	}

	@Test
	void copiesTheWindowsValidRowsThenMailsOnlyTheChangedTables() throws Exception {
		// L2's PS number has 7 characters and never appears. For L1, the expected totals leave out
		// the rows at current_date-8 and current_date. Type 1 keeps the rows at -7 and -1 (2
		// invoices, 15.00), and type 2 keeps the row at -3 (1, 7.00).
		File dir = folder("INSERT INTO licence.labo VALUES ('L1','12345678'),('L2','1234567');"
				+ "INSERT INTO facture.facture (\"IDLabo\",\"NumIDFactPS\",\"DateFacture\",\"TypeFacture\",\"Montant\") VALUES"
				+ " ('L1','12345678',current_date-7,'1',10),('L1','12345678',current_date-1,'1',5),"
				+ " ('L1','12345678',current_date-3,'2',7),('L1','12345678',current_date-8,'1',100),"
				+ " ('L1','12345678',current_date,'1',100),('L2','1234567',current_date-2,'1',3);"
				+ "INSERT INTO facture.logop (\"IDLabo\",\"NumIDFactPS\",\"DateOp\",\"Operation\") VALUES"
				+ " ('L1','12345678',current_date-2,'C'),('L2','1234567',current_date-2,'C'),('L1','12345678',current_date-9,'U')");
		new File(dir, "csv").mkdir();
		Files.writeString(new File(dir, "csv/actes.csv").toPath(), "Code;Libelle\r\nA;un\r\n");
		Files.writeString(new File(dir, "csv/actes2.csv").toPath(), "Code;Libelle\r\nB;deux\r\n");
		GreenMail smtp = Launch.smtp(dir);
		try {
			assertEquals(0, Launch.modules(dir, "stat"));
			MimeMessage first = smtp.getReceivedMessages()[0];
			assertEquals("monitor@localhost", first.getAllRecipients()[0].toString());
			String stat = part(first, "stat.csv");
			assertTrue(stat.startsWith("IDStat;IDLabo;NumIDFactPS;TypeFacture;NbFacture;Montant;DateDebut;DateFin\r\n"), stat);
			// The header plus the two L1 rows.
			assertEquals(3, stat.split("\r\n").length, stat);
			assertTrue(stat.contains(";L1;12345678;1;2;15.00;"), stat);
			assertTrue(stat.contains(";L1;12345678;2;1;7.00;"), stat);
			String logop = part(first, "stat_logop.csv");
			// The header plus the L1 operation at current_date-2; L2's operation and the L1 one at
			// -9 are left out.
			assertEquals(2, logop.split("\r\n").length, logop);
			assertNotNull(part(first, "stat.log"));
			// On the first run, the change zip holds labo and both csv files.
			assertEquals(List.of("table/labo.csv", "csv/actes.csv", "csv/actes2.csv"), zipEntries(first));
			// the keys the copy functions gave back are written into the mailed rows
			try (Connection c = DriverManager.getConnection(URL, "melmevan", "melmevan"); Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT \"IDStat\" || ';L1;12345678;' || \"TypeFacture\" FROM stat.stat"
							+ " UNION ALL SELECT \"IDStatLogOp\" || ';' || \"IDLogOp\" || ';L1;' FROM stat.stat_logop")) {
				List<String> copied = new ArrayList<String>();
				while (rs.next())
					copied.add(rs.getString(1));
				// The test expects the two stat.stat rows first and the stat_logop row last, each
				// built like the start of its mailed line.
				assertEquals(3, copied.size());
				assertTrue(stat.contains("\r\n" + copied.get(0) + ";"), stat);
				assertTrue(stat.contains("\r\n" + copied.get(1) + ";"), stat);
				assertTrue(logop.contains("\r\n" + copied.get(2)), logop);
			}
			assertTrue(new File(dir, "backup/monitor.zip").exists());

			// Changing actes.csv alone makes it the only entry of the next change zip. The earlier
			// snapshot is kept as monitor_old.zip.
			Files.writeString(new File(dir, "csv/actes.csv").toPath(), "Code;Libelle\r\nA;un\r\nC;trois\r\n");
			assertEquals(0, Launch.modules(dir, "stat"));
			assertEquals(List.of("csv/actes.csv"), zipEntries(smtp.getReceivedMessages()[1]));
			assertTrue(new File(dir, "backup/monitor_old.zip").exists());
			// nothing changed since: the snapshot is whole again, so no change zip goes out
			assertEquals(0, Launch.modules(dir, "stat"));
			assertEquals(List.of(), zipEntries(smtp.getReceivedMessages()[2]));
		} finally {
			// stop() sits in finally so the mail server is shut down even when an assertion fails.
			smtp.stop();
		}
	}

	@Test
	void aWindowWithNoLaboStillMailsTheReport() throws Exception {
		// SELECT 1 inserts nothing, so the window has no labo at all.
		File dir = folder("SELECT 1");
		GreenMail smtp = Launch.smtp(dir);
		try {
			assertEquals(0, Launch.modules(dir, "stat"));
			assertEquals(1, smtp.getReceivedMessages().length);
			// The report is still mailed, with stat.csv holding only a line break.
			assertEquals("\r\n", part(smtp.getReceivedMessages()[0], "stat.csv"));
		} finally {
			smtp.stop();
		}
	}
}
