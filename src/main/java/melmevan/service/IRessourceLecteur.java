package melmevan.service;

import melmevan.exception.ExceptionMelmevan;

/**
 * The logical resources of the readers.
 */
public interface IRessourceLecteur {
	enum RESSOURCE_LOGIQUE {
		LOGICIEL, CPS
	}

	int getRessourceLecteur(int lecteur, RESSOURCE_LOGIQUE type) throws ExceptionMelmevan;

	String getNomRessource(int ressource, RESSOURCE_LOGIQUE type) throws ExceptionMelmevan;
}
