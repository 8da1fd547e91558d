package melmevan.lecteur.serveur.traitement.chiffrer;

import melmevan.SSVFunction.SSVDataAccessV2;
import melmevan.exception.ExceptionMelmevan;

/**
 * HASHFACT: computes the hash of the invoice groups for the card whose serial is argument 1.
 */
public class ComputeHashFactureAssure extends ComputeSSV {
	@Override
	protected void appel(SSVDataAccessV2 ssv) throws ExceptionMelmevan {
		ssv.calculerHashFactureAssure(getArgument(1));
	}
}
