package melmevan.SSVFunction;

import melmevan.core.Console;
import melmevan.exception.ExceptionMelmevan;

/**
 * The SSV functions of the V1 module, on the reader's resources.
 */
public class SSVDataAccess {
	protected final SSVCaller caller;

	public SSVDataAccess(String nomRessourcePS, String nomRessourceLecteur, SSVCaller c, boolean dumpConfig) {
		this.caller = c;
		if (dumpConfig && Console.DEBUG)
			Console.printSSV("ressources PS=" + nomRessourcePS + " lecteur=" + nomRessourceLecteur);
	}

	/**
	 * An SSV error code becomes an exception.
	 */
	protected int appel(String function, String... params) throws ExceptionMelmevan {
		int ret = caller.call(function, params);
		if (ret != 0)
			throw new ExceptionMelmevan("SSV " + function + " : " + caller.getMessage(), ret);
		return ret;
	}

	public int formaterFacture(String codePin, String factureAcreer, String modeSecurisation) throws ExceptionMelmevan {
		return appel("FORMATER", factureAcreer, modeSecurisation, codePin);
	}
}
