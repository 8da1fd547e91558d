package melmevan.lecteur.serveur.traitement.chiffrer;

import melmevan.SSVFunction.SSVDataAccessV2;
import melmevan.exception.ExceptionMelmevan;

/**
 * SIGNFACTCPS: signs the invoice groups with the CPS card, which checks the PIN.
 */
public class ComputeSignerFactureCPS extends ComputeSSV {
	@Override
	protected void appel(SSVDataAccessV2 ssv) throws ExceptionMelmevan {
		ssv.signerFactureCPS(getCodePS(2));
	}
}
