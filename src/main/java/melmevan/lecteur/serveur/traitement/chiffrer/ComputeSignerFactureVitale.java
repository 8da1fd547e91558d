package melmevan.lecteur.serveur.traitement.chiffrer;

import melmevan.SSVFunction.SSVDataAccessV2;
import melmevan.exception.ExceptionMelmevan;

/**
 * SIGNFACTVITALE: signs the invoice groups with the Vitale card.
 */
public class ComputeSignerFactureVitale extends ComputeSSV {
	@Override
	protected void appel(SSVDataAccessV2 ssv) throws ExceptionMelmevan {
		ssv.signerFactureVitale();
	}
}
