package melmevan.lecteur.config;

/**
 * One reader: the name shown to the user and the names of its software reader and CPS resources.
 */
public class SectionLecteur {
	String nom;
	String logiciel;
	String cps;
}
