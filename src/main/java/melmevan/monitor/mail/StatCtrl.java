package melmevan.monitor.mail;

public class StatCtrl {
	/**
	 * The mail subject, e.g. STAT stat_20261210 1/1.
	 */
	public static String createId(StatID id) {
		return "STAT " + id.id + " " + id.part + "/" + id.parts;
	}
}
