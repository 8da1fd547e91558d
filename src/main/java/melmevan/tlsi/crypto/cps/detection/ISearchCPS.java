package melmevan.tlsi.crypto.cps.detection;

import melmevan.tlsi.crypto.cps.CarteCPS;
import melmevan.tlsi.crypto.cps.InfoCarte;
import melmevan.tlsi.crypto.cps.InfoPS;

public interface ISearchCPS {

	/****
	 * Indique s'il faut rechercher une carte CPS (retourne true).
	 */
	boolean rechercherCarte();

	/**
	 * With infoCarte null, listeLecteurs uses this to match on the card holder alone.
	 */
	boolean test(InfoPS infoPs, InfoCarte infoCarte);

	/****
	 * Cette méthode sera dépréciée, il est préférable d'utiliser la méthode
	 * test(infoPs, infoCarte) avec la carte à null
	 */
	@Deprecated
	boolean test(CarteCPS carteCps);
}
