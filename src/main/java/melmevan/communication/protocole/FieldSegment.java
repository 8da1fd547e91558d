/*
 * Names the fields of a command line and marks which ones must be hidden when logged. Of the
 * shared constants only CODEPIN is masked. toString returns the field name, so a segment prints as
 * its label.
 */
package melmevan.communication.protocole;

/**
 * One field of a command line; a masked field is hidden in the logs.
 */
public class FieldSegment {
	public static final FieldSegment COMMAND = new FieldSegment("Commande", false);
	public static final FieldSegment LECTEUR = new FieldSegment("Lecteur", false);
	public static final FieldSegment CODEPIN = new FieldSegment("CodePin", true);
	public static final FieldSegment SITPS2 = new FieldSegment("SitPS2", false);
	public static final FieldSegment TYPEFACT = new FieldSegment("TypeFact", false);
	public static final FieldSegment MODESECU = new FieldSegment("ModeSecu", false);
	public static final FieldSegment CONTROLE_FSV = new FieldSegment("ControleFSV", false);

	private final String name;
	private final boolean masked;

	/**
	 * Other fields can be built with their own name and masking flag.
	 */
	public FieldSegment(String name, boolean masked) {
		this.name = name;
		this.masked = masked;
	}

	public boolean isMasked() {
		return masked;
	}

	@Override
	public String toString() {
		return name;
	}
}
