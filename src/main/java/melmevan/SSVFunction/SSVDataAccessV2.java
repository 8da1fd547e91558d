/*
 * Each method runs one named SSV function through the inherited appel, which turns any non-zero
 * return into an ExceptionMelmevan carrying the caller's error text, so a normal return is always
 * 0.
 */
package melmevan.SSVFunction;

import melmevan.exception.ExceptionMelmevan;

/**
 * The SSV functions of the V2 module: formatting, then encryption and signatures of the invoice
 * groups of the input zone.
 */
public class SSVDataAccessV2 extends SSVDataAccess {
	public SSVDataAccessV2(String nomRessourcePS, String nomRessourceLecteur, String nomRessourceVitale, SSVCaller c,
			boolean dumpConfig) {
		super(nomRessourcePS, nomRessourceLecteur, c, dumpConfig);
	}

	/**
	 * The three arguments are passed to FORMATERV2 in this order: invoice to create, securing
	 * mode, then flow type.
	 */
	public int formaterFactureV2(String factureAcreer, String modeSecurisation, String typeFlux) throws ExceptionMelmevan {
		return appel("FORMATERV2", factureAcreer, modeSecurisation, typeFlux);
	}

	public int chiffrerFacture() throws ExceptionMelmevan {
		return appel("CHIFFRER");
	}

	public int signerFactureVitale() throws ExceptionMelmevan {
		return appel("SIGNERVITALE");
	}

	/**
	 * The PIN is the only parameter SIGNERCPS receives.
	 */
	public int signerFactureCPS(String codePin) throws ExceptionMelmevan {
		return appel("SIGNERCPS", codePin);
	}

	public int calculerHashFactureAssure(String numSerieCarte) throws ExceptionMelmevan {
		return appel("HASHFACTURE", numSerieCarte);
	}

	public int ajouterSignatureAssure() throws ExceptionMelmevan {
		return appel("AJOUTERSIGNATURE");
	}
}
