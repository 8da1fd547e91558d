package melmevan.util.requete.db;

import melmevan.util.param.Parametre;

/**
 * The requests of the licence database.
 */
public class DbRequeteLicense {
	public static final String LABO = "licence.get_labo";

	/**
	 * The labos whose IDLabo and NumIDFactPS match the patterns; each row has both columns.
	 */
	public static String getLabo_Cmd(String idLabo, String numIdFactPS) {
		return Parametre.buildRequete(LABO, new Parametre[] { new Parametre("IDLabo", "Identifiant labo", true, "IDLabo", 0).setValue(idLabo),
				new Parametre("NumIDFactPS", "Num\u00e9ro de facturation du PS", true, "NumIDFactPS", 1).setValue(numIdFactPS) });
	}
}
