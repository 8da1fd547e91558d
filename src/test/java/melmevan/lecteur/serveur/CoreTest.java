/*
 * Runs FSE commands through the server with the default V1 module, and with V2 in mode 0. It
 * checks the formatted invoice groups, the error replies and the exchange log. content() decodes
 * the Base64 content of an FSESEC or DRESEC line so its text can be compared. GROUPS gives one PS,
 * BENEF and AMC group and two ACTE groups.
 */
package melmevan.lecteur.serveur;

import melmevan.Launch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The FSE command through the server's start: formatting (V1, and V2 mode 0).
 */
class CoreTest {
	static final String GROUPS = "PS|12345678|Dr Martin\nBENEF|1850712345678|Dupont\nACTE|C|25.00\nACTE|K|40.00\nAMC|88888888\n";

	@TempDir
	Path tmp;
	File dir;

	@BeforeEach
	void folder() throws Exception {
		dir = Launch.folder(tmp);
	}

	static String content(String line) {
		// Takes field 1 after the group name (index 2 of the split) and reads the bytes as
		// ISO-8859-1, so each byte maps to one character.
		return new String(Base64.getDecoder().decode(line.split("\\|", -1)[2]), StandardCharsets.ISO_8859_1);
	}

	@Test
	void formatsTheInvoiceGroupsFromTheInput() throws Exception {
		List<String> reply = Launch.core(dir, "FSE|1|1234|1|3|3^S|T|0|1\n" + GROUPS);
		assertEquals(4, reply.size(), reply.toString());
		assertEquals("RETFSE|N", reply.get(0));
		assertTrue(reply.get(1).startsWith("FSESEC|FSE|"));
		// The FSE holds PS, BENEF and both ACTE lines but not AMC. Each is rebuilt as name|fields
		// and ends in a newline.
		assertEquals("PS|12345678|Dr Martin\nBENEF|1850712345678|Dupont\nACTE|C|25.00\nACTE|K|40.00\n", content(reply.get(1)));
		assertTrue(reply.get(2).startsWith("DRESEC|DRE|"));
		// The DRE holds AMC in place of the ACTE lines.
		assertEquals("PS|12345678|Dr Martin\nBENEF|1850712345678|Dupont\nAMC|88888888\n", content(reply.get(2)));
		assertEquals("SSVVER|V1|1.40", reply.get(3));
		String dump = Launch.read(new File(dir, "log/facturation.log"));
		// facturation.log records input lines after "> " and reply lines after "< ". The PIN is
		// masked as ****, and 1234| must appear nowhere in it.
		assertTrue(dump.contains("> FSE|1|****|1|3|3^S|T|0|1\n> PS|12345678|Dr Martin\n"), dump);
		assertTrue(dump.contains("< RETFSE|N\n< FSESEC|FSE|"), dump);
		assertFalse(dump.contains("1234|"), dump);
	}

	@Test
	void aMissingGroupIsAnsweredAsARemoteLogAndLogged() throws Exception {
		List<String> reply = Launch.core(dir, "FSE|1|1234|1|2|3^S|T|0|0\nPS|1\nBENEF|2\nACTE|3\n");
		// Type 2 needs AMC, which the input lacks, so formatting fails with code 2 while the
		// status line is still sent.
		assertEquals(List.of("RETFSE|N", "REMOTELOG|2|SSV FORMATER : groupe AMC absent pour la DRE"), reply);
		assertTrue(Launch.read(new File(dir, "log/serveur.log")).contains("ERROR"));
	}

	@Test
	void v2ModeZeroStopsAfterFormatting() throws Exception {
		Launch.replace(new File(dir, "ssv.ini"), "Module=V1", "Module=V2");
		List<String> reply = Launch.core(dir, "FSE|1|1234|1|1|0|T|0|0\n" + GROUPS);
		assertEquals(2, reply.size(), reply.toString());
		assertEquals("RETFSE|S", reply.get(0));
		// The four fields after the content are empty, so nothing was signed, hashed or encrypted.
		assertTrue(reply.get(1).matches("FSESEC\\|FSE\\|[^|]+\\|\\|\\|\\|"), reply.get(1));
	}

	@Test
	void presentInvoiceGroupsAreNotFormattedAgainAndAReaderMustBeChosen() throws Exception {
		// type 1 with FSESEC present: nothing to format, the input is answered and V1 stops there
		assertEquals(List.of("RETFSE|N", "FSESEC|FSE|QUJD||||"), Launch.core(dir, "FSE|1|1234|1|1|3^S|T|0|0\nFSESEC|FSE|QUJD||||\n"));
		// type 3 with FSESEC alone still formats
		assertEquals(3, Launch.core(dir, "FSE|1|1234|1|3|3^S|T|0|0\nFSESEC|FSE|QUJD||||\n" + GROUPS).size());
		// no reader and no screen to choose one: the command is abandoned, and the reply says so
		assertEquals(List.of("RETFSE|N", "REMOTELOG|0|Abandon "), Launch.core(dir, "FSE|0|1234|1|1|0|T|0|0\n" + GROUPS));
	}
}
