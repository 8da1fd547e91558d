package melmevan.monitor.mail;

/**
 * Identifies one stat report: its id, and the part and number of parts of the report.
 */
public class StatID {
	final String id;
	final int part;
	final int parts;

	public StatID(String id, int part, int parts) {
		this.id = id;
		this.part = part;
		this.parts = parts;
	}
}
