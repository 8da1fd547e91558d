package melmevan.lecteur.serveur.traitement.chiffrer;

import melmevan.SSVFunction.SSVDataAccessV2;
import melmevan.exception.ExceptionMelmevan;

/**
 * SIGNASSSU: puts the ApCV signatures received into their invoice groups.
 */
public class ComputeAjouterSignatureAssureFacture extends ComputeSSV {
	@Override
	protected void appel(SSVDataAccessV2 ssv) throws ExceptionMelmevan {
		ssv.ajouterSignatureAssure();
	}
}
