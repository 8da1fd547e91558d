package melmevan.lecteur.config;

import melmevan.communication.LogString;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed ssv.ini: the SSV module in use (V1 or V2), its version and the readers [LECTEUR1],
 * [LECTEUR2], ...
 */
public class ModSSVIni {
	String module;
	String version;
	List<SectionLecteur> lecteur = new ArrayList<SectionLecteur>();

	public boolean useV2() {
		return "V2".equalsIgnoreCase(module);
	}

	public void buildVersionSSV(LogString ls) {
		ls.append(module);
		ls.append(version);
	}
}
