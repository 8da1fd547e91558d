/*
 * Runs FSE commands through the server with the V2 module, which the setup selects in ssv.ini, and
 * checks the reply lines stage by stage. Encryption sets field 5 to 1, the Vitale or ApCV
 * signature fills field 2, the ApCV hash fills field 3 and the CPS signature fills field 4. The
 * letter after RETFSE tells how far the command got, and REMOTELOG lines carry an error or warning
 * code. fse() builds the command, and field() reads reply fields by position.
 */
package melmevan.lecteur.serveur;

import melmevan.Launch;
import melmevan.time.TimeManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The FSE command with the V2 module: encryption, Vitale, CPS and ApCV signatures.
 */
class CoreSignatureTest {
	static final String APCV = "APCV_PRO|123456|1\nVITALE|1850712345678|Dupont\nCARTEPS|12345678\n";

	@TempDir
	Path tmp;
	File dir;

	@BeforeEach
	void folder() throws Exception {
		dir = Launch.folder(tmp);
		Launch.replace(new File(dir, "ssv.ini"), "Module=V1", "Module=V2");
	}

	/**
	 * For example, fse("3", "3^S", "1234", g) sends FSE|1|1234|1|3|3^S|T|0|0, a newline, then g.
	 */
	List<String> fse(String type, String mode, String pin, String groups) throws Exception {
		return Launch.core(dir, "FSE|1|" + pin + "|1|" + type + "|" + mode + "|T|0|0\n" + groups);
	}

	/** Field i of a reply line. */
	static String field(String line, int i) {
		// The -1 limit keeps trailing empty fields, and i+1 skips the group name:
		// field("FSESEC|FSE|QUJD||||1", 5) is "1", and field(..., 2) is empty.
		return line.split("\\|", -1)[i + 1];
	}

	@Test
	void encryptsThenSignsWithTheVitaleAndCpsCards() throws Exception {
		List<String> reply = fse("3", "3^S", "1234", CoreTest.GROUPS);
		assertEquals("RETFSE|S", reply.get(0));
		assertEquals(3, reply.size(), reply.toString());
		// Both invoice groups, FSESEC then DRESEC, must come back encrypted and carry both
		// signatures.
		for (String f : reply.subList(1, 3)) {
			assertEquals("1", field(f, 5), f);
			assertFalse(field(f, 2).isEmpty(), f);
			assertFalse(field(f, 4).isEmpty(), f);
		}
		// Mode 0 only formats the same groups, so its content field differs from the one above
		// only because encryption changed it.
		String formatted = Launch.core(dir, "FSE|1|1234|1|3|0|T|0|0\n" + CoreTest.GROUPS).get(1);
		assertNotEquals(field(formatted, 1), field(reply.get(1), 1));
	}

	@Test
	void theStatusIsTheLastStageReached() throws Exception {
		List<String> wrongPin = fse("1", "3^S", "9999", CoreTest.GROUPS);
		assertEquals("RETFSE|Y", wrongPin.get(0));
		// A wrong PIN stops after the Vitale signature: field 2 is filled, field 4 is empty, and a
		// REMOTELOG with code 3 follows.
		assertFalse(field(wrongPin.get(1), 2).isEmpty());
		assertTrue(field(wrongPin.get(1), 4).isEmpty());
		assertTrue(wrongPin.get(2).startsWith("REMOTELOG|3|"), wrongPin.toString());

		List<String> vitale = fse("1", "3^V", "1234", CoreTest.GROUPS);
		assertEquals("RETFSE|Y", vitale.get(0));
		assertFalse(field(vitale.get(1), 2).isEmpty());
		assertTrue(field(vitale.get(1), 4).isEmpty());

		// 3^C stops after encryption: there is no signature and no REMOTELOG line, only the status
		// and FSESEC.
		List<String> chiffre = fse("1", "3^C", "1234", CoreTest.GROUPS);
		assertEquals("RETFSE|Y", chiffre.get(0));
		assertEquals("1", field(chiffre.get(1), 5));
		assertTrue(field(chiffre.get(1), 2).isEmpty());
		assertEquals(2, chiffre.size());
	}

	@Test
	void anExpiringKeyWarningIsSentAfterTheInvoiceAndTheCommandGoesOn() throws Exception {
		// A key expiring 10 days from now must give only a warning. The command still ends in S
		// with the CPS signature, and the code 6 line comes after the invoice line.
		String jour = TimeManager.FORMAT_DATE.getTimeStamp(TimeManager.getInstance().addTimeDays(10));
		Launch.replace(new File(dir, "cartes.properties"), "chiffrement.expiration=20301231", "chiffrement.expiration=" + jour);
		List<String> reply = fse("1", "3^S", "1234", CoreTest.GROUPS);
		assertEquals("RETFSE|S", reply.get(0));
		assertFalse(field(reply.get(1), 4).isEmpty());
		assertEquals("REMOTELOG|6|SSV CHIFFRER : cl\u00e9 de chiffrement expirant le " + jour, reply.get(2));
	}

	@Test
	void apcvHashesSignsThroughTheServiceAndAttachesItsSignatures() throws Exception {
		// 30^S selects ApCV. The reply is the status, FSESEC, DRESEC, the two ApCV signature
		// groups, then OCCURFACT|2.
		List<String> reply = fse("3", "30^S", "1234", CoreTest.GROUPS + APCV);
		assertEquals("RETFSE|S", reply.get(0));
		assertEquals(6, reply.size(), reply.toString());
		assertTrue(reply.get(3).startsWith("SIGNFSEAPCV|"));
		assertTrue(reply.get(4).startsWith("SIGNDREAPCV|"));
		assertEquals("OCCURFACT|2", reply.get(5));
		// Each ApCV signature is copied into field 2 of its matching invoice group.
		assertEquals(field(reply.get(3), 0), field(reply.get(1), 2));
		assertEquals(field(reply.get(4), 0), field(reply.get(2), 2));
		assertFalse(field(reply.get(1), 3).isEmpty());
		assertFalse(field(reply.get(1), 4).isEmpty());
	}

	@Test
	void apcvChecksTheVitaleDataAndSkipsTheServiceForSignedInput() throws Exception {
		// Without a VITALE group, the command stops with status V and code 3001.
		List<String> noVitale = fse("1", "30^S", "1234", CoreTest.GROUPS + "APCV_PRO|123456|1\n");
		assertEquals("RETFSE|V", noVitale.get(0));
		assertTrue(noVitale.get(noVitale.size() - 1).startsWith("REMOTELOG|3001|APCV_BENE_INCOHERENT"), noVitale.toString());

		// An empty second field in APCV_PRO gives code 3002 instead.
		List<String> noSerial = fse("1", "30^S", "1234", CoreTest.GROUPS + "APCV_PRO||1\nVITALE|185\n");
		assertEquals("RETFSE|V", noSerial.get(0));
		assertTrue(noSerial.get(noSerial.size() - 1).startsWith("REMOTELOG|3002|"), noSerial.toString());

		// The input is already encrypted (field 5 is 1) and brings its SIGNFSEAPCV, so that
		// signature lands in field 2 and no OCCURFACT line comes back.
		List<String> signed = fse("1", "30^S", "1234", "FSESEC|FSE|QUJD||||1\nSIGNFSEAPCV|c2ln\n" + APCV);
		assertEquals("RETFSE|S", signed.get(0));
		assertEquals("c2ln", field(signed.get(1), 2));
		assertFalse(signed.toString().contains("OCCURFACT"), signed.toString());
	}
}
