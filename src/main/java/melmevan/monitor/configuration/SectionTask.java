package melmevan.monitor.configuration;

import melmevan.time.TimeManager;
import melmevan.util.StringUtils;

/**
 * The scheduling section of a job: period and initial delay in seconds, the mail recipient, the
 * length of the stat window in days and the last day (yyyyMMdd) the task may run.
 */
public class SectionTask {
	long delaiSec;
	long initialDelaiS;
	String destinataire;
	int delaiJours;
	String fin;

	public long getDelaiSec() {
		return delaiSec;
	}

	public long getInitialDelaiS() {
		return initialDelaiS;
	}

	public String getDestinataire() {
		return destinataire;
	}

	public int getDelaiJours() {
		return delaiJours;
	}

	/**
	 * True while today is not past the configured last day; always true without one.
	 */
	public boolean checkFin() {
		return StringUtils.isEmpty(fin) || TimeManager.FORMAT_DATE.currentTimeStamp().compareTo(fin) <= 0;
	}
}
