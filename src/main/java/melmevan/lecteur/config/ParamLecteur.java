/*
 * Holds an immutable pair of a reader number and a PIN string; Compute.lecteurUI builds a new pair
 * instead of changing one.
 */
package melmevan.lecteur.config;

/**
 * The selected reader and its PIN.
 */
public class ParamLecteur {
	private final int lecteur;
	private final String codePin;

	public ParamLecteur(int lecteur, String codePin) {
		this.lecteur = lecteur;
		this.codePin = codePin;
	}

	public int getLecteur() {
		return lecteur;
	}

	public String getCodepin() {
		return codePin;
	}
}
