package melmevan.monitor.configuration;

/**
 * The InboxMelmevan section: the SMTP session file, the mail folder and its send sub-folder.
 */
public class SectionInbox {
	String sessionMail;
	String folderEnvoi;
	String folderMail;

	public String getSessionMail() {
		return sessionMail;
	}

	public String getFolderEnvoi() {
		return folderEnvoi;
	}

	public String getFolderMail() {
		return folderMail;
	}
}
