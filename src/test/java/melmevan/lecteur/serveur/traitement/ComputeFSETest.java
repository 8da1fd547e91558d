/*
 * Checks which stages ComputeFSE runs for a security mode and signer letter set straight into its
 * fields. An upper-case letter runs every stage up to the one it names, and lower-case v or s runs
 * only that signature. Mode 0 drops the CPS signature, and a null letter runs nothing.
 */
package melmevan.lecteur.serveur.traitement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ComputeFSETest {
	static ComputeFSE fse(String mode, String signer) {
		ComputeFSE c = new ComputeFSE();
		c.modeSecurisation = mode;
		c.byteSigner = signer;
		return c;
	}

	@Test
	void theSignerLetterSaysWhatIsFormattedAndSigned() {
		// formater, signerVitale, signerCPS
		String[][] cases = { { "3", "", "true true true" }, { "3", "S", "true true true" }, { "3", "V", "true true false" },
				{ "3", "C", "true false false" }, { "3", "v", "false true false" }, { "3", "s", "false false true" },
				{ "0", "S", "true true false" }, { "3", null, "false false false" } };
		for (String[] c : cases) {
			ComputeFSE f = fse(c[0], c[1]);
			// The failure message shows the case as mode^letter, for example 3^v.
			assertEquals(c[2], f.formater() + " " + f.signerVitale() + " " + f.signerCPS(), c[0] + "^" + c[1]);
		}
		assertTrue(fse("30", "S").fseApCV());
		assertTrue(fse("0", "S").fseNonChiffree());
	}
}
