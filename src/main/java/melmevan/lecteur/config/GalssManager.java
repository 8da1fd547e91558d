/*
 * Reads ssv.ini once, on the first getInstance, into ModSSVIni and answers reader lookups from its
 * LECTEUR sections.
 */
package melmevan.lecteur.config;

import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.ini.IniFile;
import melmevan.service.IRessourceLecteur;

import java.util.ArrayList;
import java.util.List;

/**
 * The SSV module settings, ssv.ini of the program folder, and the readers' resources. A reader's
 * resources are numbered as the reader.
 */
public class GalssManager implements IRessourceLecteur {
	public static final String SSV_INI = "ssv.ini";
	private static GalssManager INSTANCE;
	private final ModSSVIni modSSVIni;

	private GalssManager(ModSSVIni modSSVIni) {
		this.modSSVIni = modSSVIni;
	}

	public static synchronized GalssManager getInstance() throws ExceptionMelmevan {
		// If reading fails the exception propagates and INSTANCE stays null, so the next call
		// tries again.
		if (INSTANCE == null) {
			FileManager fm = FileManager.getInstance();
			IniFile<ModSSVIni> ini = fm.createIniFile(fm.createFileAccesseur(fm.getProgramLocation(), SSV_INI), ModSSVIni.class);
			ini.readFile();
			INSTANCE = new GalssManager(ini.getData());
		}
		return INSTANCE;
	}

	public ModSSVIni getModSSVIni() {
		return modSSVIni;
	}

	/**
	 * Reader names in section order, LECTEUR1 first.
	 */
	public List<String> getNomsLecteurs() {
		List<String> l = new ArrayList<String>();
		for (SectionLecteur s : modSSVIni.lecteur)
			l.add(s.nom);
		return l;
	}

	@Override
	public int getRessourceLecteur(int lecteur, RESSOURCE_LOGIQUE type) throws ExceptionMelmevan {
		// Valid readers run from 1 to the number of LECTEUR sections; the type does not change the
		// result.
		if (lecteur < 1 || lecteur > modSSVIni.lecteur.size())
			throw new ParameterException("Lecteur inconnu : " + lecteur, 4);
		return lecteur;
	}

	@Override
	public String getNomRessource(int ressource, RESSOURCE_LOGIQUE type) throws ExceptionMelmevan {
		// Example: reader 2 reads the second section, LECTEUR2; the CPS type gives its cps name,
		// any other type its logiciel name.
		SectionLecteur s = modSSVIni.lecteur.get(getRessourceLecteur(ressource, type) - 1);
		return type == RESSOURCE_LOGIQUE.CPS ? s.cps : s.logiciel;
	}
}
