/*
 * Checks how ExtractCmdApCV sorts the lines of an ApCV request into lists by group name, and which
 * REMOTELOG replies of encryption are ignored.
 */
package melmevan.lecteur.serveur.traitement.apcv;

import melmevan.lecteur.serveur.traitement.chiffrer.ComputeChiffrerFacture;
import melmevan.util.ByteArray;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ExtractCmdApCVTest {
	@Test
	void splitsAnApCVRequestByGroup() {
		List<ByteArray> l = new ArrayList<ByteArray>();
		for (String s : new String[] { "PS|1", "APCV_PRO|123|1", "FSESEC|FSE|x", "VITALE|185", "CARTEPS|9", "ASSERTIONPS|a",
				"SIGNFSEAPCV|s", "OCCURFACT|1", "ACTE|2" })
			l.add(new ByteArray(s));
		ExtractCmdApCV e = new ExtractCmdApCV();
		e.extractCmd(l);
		// The lists keep input order. PS and ACTE go to formatting, while FSESEC, SIGNFSEAPCV and
		// OCCURFACT all go to the signing list.
		assertEquals("[PS|1, ACTE|2]", e.getLstFormater().toString());
		assertEquals("[FSESEC|FSE|x, SIGNFSEAPCV|s, OCCURFACT|1]", e.getLstSigner().toString());
		assertEquals("[APCV_PRO|123|1]", e.getLstCtxAPCV().toString());
		assertEquals("[VITALE|185]", e.getLstVitale().toString());
		assertEquals("[CARTEPS|9]", e.getLstCartePS().toString());
		assertEquals("ASSERTIONPS|a", e.getAssertionPS().toString());
		// A fresh instance has no ASSERTIONPS before extractCmd has run.
		assertNull(new ExtractCmdApCV().getAssertionPS());
	}

	@Test
	void onlyTheExpiringKeyWarningOfEncryptionIsIgnored() {
		// Only code 6, the expiring-key warning, is ignored. Code 5 and a REMOTELOG with no code
		// are not.
		assertTrue(ComputeChiffrerFacture.checkIgnoreErr(new ByteArray("REMOTELOG|6|cle expirant")));
		assertFalse(ComputeChiffrerFacture.checkIgnoreErr(new ByteArray("REMOTELOG|5|cle expiree")));
		assertFalse(ComputeChiffrerFacture.checkIgnoreErr(new ByteArray("REMOTELOG")));
	}
}
