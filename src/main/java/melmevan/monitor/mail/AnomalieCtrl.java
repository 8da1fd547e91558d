package melmevan.monitor.mail;

public class AnomalieCtrl {
	/**
	 * The mail subject, e.g. ANOMALIE MELMEVAN 20261217.
	 */
	public static String createId(AnomalieID id) {
		return "ANOMALIE " + id.app + " " + id.date;
	}
}
