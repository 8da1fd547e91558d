package melmevan.monitor.mail;

/**
 * Identifies one anomalie report: the application and the report's day.
 */
public class AnomalieID {
	final String app;
	final String date;

	public AnomalieID(String app, String date) {
		this.app = app;
		this.date = date;
	}
}
