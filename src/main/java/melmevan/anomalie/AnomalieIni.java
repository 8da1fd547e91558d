package melmevan.anomalie;

import melmevan.monitor.configuration.SectionInbox;
import melmevan.monitor.configuration.SectionTask;

/**
 * The parsed anomalie.ini: the send folder (before any section), [TASK] and [INBOXMELMEVAN].
 */
public class AnomalieIni {
	String folderEnvoi;
	SectionTask task;
	SectionInbox inboxMelmevan;

	public String getFolderEnvoi() {
		return folderEnvoi;
	}

	public SectionTask getTask() {
		return task;
	}

	public SectionInbox getInboxMelmevan() {
		return inboxMelmevan;
	}
}
