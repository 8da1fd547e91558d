package melmevan.apcv.core.ws.client;

import melmevan.exception.ExceptionMelmevan;
import melmevan.util.StringUtils;

public class ValidationCmdApCV {
	/**
	 * The Vitale card of an ApCV request needs its serial number and its type.
	 */
	public static void checkCarteVitale(String numSerieCarte, String typeCarte) throws ExceptionMelmevan {
		if (StringUtils.isEmpty(numSerieCarte))
			throw new ExceptionMelmevan("Carte Vitale : num\u00e9ro de s\u00e9rie absent", 3002);
		if (StringUtils.isEmpty(typeCarte))
			throw new ExceptionMelmevan("Carte Vitale : type de carte absent", 3003);
	}
}
