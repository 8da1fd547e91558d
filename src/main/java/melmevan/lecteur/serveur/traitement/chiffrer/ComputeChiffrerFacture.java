package melmevan.lecteur.serveur.traitement.chiffrer;

import melmevan.SSVFunction.SSVDataAccessV2;
import melmevan.exception.ExceptionMelmevan;
import melmevan.util.ByteArray;

/**
 * CHIFFRFACT: encrypts the invoice groups.
 */
public class ComputeChiffrerFacture extends ComputeSSV {
	/** The SSV warning of an encryption key close to its expiry: the groups are encrypted. */
	public static final String CLE_EXPIRE_BIENTOT = "6";

	@Override
	protected void appel(SSVDataAccessV2 ssv) throws ExceptionMelmevan {
		ssv.chiffrerFacture();
	}

	/**
	 * True for the error line of a warning that leaves the groups encrypted.
	 */
	public static boolean checkIgnoreErr(ByteArray err) {
		ByteArray[] f = err.split((byte) '|');
		return f.length > 1 && CLE_EXPIRE_BIENTOT.equals(f[1].convertToString());
	}
}
