/*
 * Loads stat.ini once on demand and keeps it in a single shared instance whose getters read values
 * from its sections. The first getter call reads the file, and reloadIni reads it again, replacing
 * both the ini handle and the parsed data. The file is looked for beside the program first, then
 * in a sibling directory.
 */
package melmevan.stat.configuration;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.Directory;
import melmevan.filemanager.ini.IniFile;
import melmevan.stat.MonitorStatIni;

import java.io.File;

public class MSIManager {

	private static final String STAT_INI = "stat.ini";
	private static MSIManager INSTANCE;
	private MonitorStatIni statini;
	private IniFile<MonitorStatIni> ini;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized MSIManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new MSIManager();

		return INSTANCE;
	}

	private MSIManager() {

	}

	/**
	 * If reading throws, statini keeps its previous value, so when it is still null the next
	 * getStatIni call tries the load again.
	 */
	private void init() throws ExceptionMelmevan {

		Directory d=FileManager.getInstance().getProgramLocation();
		Accesseur file = FileManager.getInstance().createFileAccesseur(d,
				STAT_INI);

		// fall back to the sibling melmevan.monitor.stat directory
		if (!file.exist())
		{
			d = new Directory(new File(d.getFile(".."),"melmevan.monitor.stat"));
			file = FileManager.getInstance().createFileAccesseur(d, STAT_INI);
		}


		ini = FileManager.getInstance().createIniFile(file,
				MonitorStatIni.class);

		ini.readFile();

		statini = ini.getData();

	}

	public final MonitorStatIni getStatIni() throws ExceptionMelmevan {
		if (statini == null)
			init();
		return statini;
	}

	public final IniFile<MonitorStatIni> getIni() throws ExceptionMelmevan {
		if (ini == null)
			init();
		return ini;
	}

	public String getSmtpConfigFile() throws ExceptionMelmevan {
		return getStatIni().getInboxMelmevan().getSessionMail();
	}

	public String getBackupDir() throws ExceptionMelmevan {
		return getStatIni().getTableMelmevan().getBackupDir();
	}

	public String getCopyStat() throws ExceptionMelmevan {
		return getStatIni().getTableMelmevan().getCopyStat();
	}

	public String getTableStat() throws ExceptionMelmevan {
		return getStatIni().getTableMelmevan().getTableStat();
	}

	public String[] getMonitoredTables() throws ExceptionMelmevan {
		return getStatIni().getTableMelmevan().getTables();
	}

	public String getTableLogOp() throws ExceptionMelmevan{
		return getStatIni().getTableMelmevan().getTableLogOp();
	}

	
	public String getCopyLogOp() throws ExceptionMelmevan{
		return getStatIni().getTableMelmevan().getCopyLogOp();
	}
	
	public String getDestinataire() throws ExceptionMelmevan {
		return getStatIni().getTask().getDestinataire();
	}

	public String getFolderEnvoi() throws ExceptionMelmevan {
		// The send folder is resolved inside the mail folder: with FolderMail "mail" and
		// FolderEnvoi "out", the result is "mail/out" where the separator is "/".
		return makePath(getStatIni().getInboxMelmevan().getFolderEnvoi());
	}

	private String makePath(String dir) throws ExceptionMelmevan {
		return new File(getFolderMail(), dir).getPath();
	}

	private String getFolderMail() throws ExceptionMelmevan {
		return getStatIni().getInboxMelmevan().getFolderMail();
	}

	/**
	 * A failed reload is only printed, and the previous settings are returned, or null if nothing
	 * was ever loaded.
	 */
	public MonitorStatIni reloadIni()
	{
		try {
			init();
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
		}

		return statini;
	}
}
