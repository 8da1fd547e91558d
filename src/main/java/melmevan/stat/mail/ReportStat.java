/*
 * Builds and mails the periodic statistics report. run works out a date window from stat.ini and
 * fetches per-lab statistics and operation-log rows, keeping only rows whose NumIDFactPS has 8
 * characters. It passes those rows to database copy functions. It then backs up the previous table
 * snapshot, writes a new snapshot zip plus a zip of the changed tables, and mails both CSVs with
 * the change zip and the stat log files. The two StatModifTable fields keep the filtered tables
 * from the build steps until sendReport. backupTables must run before monitorTables and
 * sendReport, because it sets the file fields both use.
 */
package melmevan.stat.mail;

import melmevan.communication.priorite.PrioriteExecutorService;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogFile;
import melmevan.monitor.file.ZipTool;
import melmevan.monitor.mail.StatCtrl;
import melmevan.monitor.mail.StatID;
import melmevan.monitor.table.CheckTable;
import melmevan.monitor.table.CopyTable;
import melmevan.monitor.table.DiffTable;
import melmevan.monitor.table.MonitorTable;
import melmevan.monitor.table.TableTool;
import melmevan.service.IListManager;
import melmevan.service.IReport;
import melmevan.service.ServiceManager;
import melmevan.stat.MonitorStatIni;
import melmevan.stat.configuration.MSIManager;
import melmevan.table.IFiltering;
import melmevan.table.ILigne;
import melmevan.table.Table;
import melmevan.table.TableLocal;
import melmevan.time.TimeManager;
import melmevan.util.ByteArray;
import melmevan.util.StringUtils;
import melmevan.util.file.FileTool;
import melmevan.util.param.Parametre;
import melmevan.util.requete.db.DbRequeteLicense;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import monitor.stat.log.LogStat;

public class ReportStat {

	private static final String ZIP_CSV = "csv/";

	private static final String CODE_INTERNE = "CodeInterne";

	public static final String V_STAT_LABO = "facture.V_STAT_LABO";

	public static final String STAT = "STAT";
	public static final String STAT_LOGOP = "STAT_LOGOP";

	public final String FILE_OLD = "monitor_old.zip";
	public final String FILE_NEW = "monitor.zip";
	public final String FILE_CHANGE = "monitor_change.zip";
	public final String FILE_STAT = "stat.csv";
	public final String FILE_LOGOP = "stat_logop.csv";

	IReport report;
	File fileOld = null;
	File fileNew = null;
	File fileChange = null;

	StatModifTable statModifTable = new StatModifTable();
	StatModifTable logopTable = new StatModifTable();

	private List<MonitorTable> lstTable;
	private static ILogFile lf = LogStat.getLogStat(ReportStat.class);

	public ReportStat(IReport report) {
		super();

		this.report = report;
		this.lstTable = new ArrayList<MonitorTable>();

	}

	/**
	 * Each template is copied and given its value, then all four go with the query id to
	 * buildRequete; Rep1 and Rep2 are not passed.
	 */
	public static String getStatCmd(String requeteid, String idlabo,
			String numidfactps, String datedeb, String datefin) {

		Parametre p1 = EnumsStat.V_STAT_LABO_PARAM.IDLabo.getParametre()
				.setValue(idlabo);
		Parametre p2 = EnumsStat.V_STAT_LABO_PARAM.NumIDFactPS.getParametre()
				.setValue(numidfactps);
		Parametre p3 = EnumsStat.V_STAT_LABO_PARAM.DateDebut.getParametre()
				.setValue(datedeb);
		Parametre p4 = EnumsStat.V_STAT_LABO_PARAM.DateFin.getParametre()
				.setValue(datefin);

		return Parametre.buildRequete(requeteid, new Parametre[] { p1, p2, p3,
				p4});
	}

	/**
	 * Keeps a line only if its NumIDFactPS value has exactly 8 characters: "12345678" passes,
	 * "1234567" does not.
	 */
	class FilterValid implements IFiltering {

		@Override
		public int update() {

			return 0;
		}

		@Override
		public boolean filter(ILigne<?> ligne) {
			if (ligne.getValueString("NumIDFactPS").length() == 8)
				return true;

			return false;
		}

	}

	public class StatModifTable {

		Table<?> tcopy;

		/**
		 * Replaces any earlier copy in tcopy, so getTable and copyKeys always work on the table
		 * copied last.
		 */
		public Table<?> copyTable(Table<?> t) {
			
			tcopy= new TableLocal(t.getEntetes());
			
			for (ILigne<?> l:t.getLignes(new FilterValid())) 
			{
				tcopy.createLine(l.getLigne());
			}
			return tcopy;
		}

		/**
		 * Writes the first column of returned row i into line i of tcopy, so the returned rows
		 * must be in the same order as the copied lines. The target column is the returned table's
		 * first header when tcopy has it, otherwise tcopy's own first column; a returned header
		 * "ID" missing from tcopy sends the keys into tcopy's first column. Does nothing when
		 * tcopy is null or empty.
		 */
		public void copyKeys(Table<?> tableout) {
			if (tcopy != null && tcopy.size()>0){
			String keyName=tableout.getEntete(0);
			keyName=tcopy.indexOfEntete(keyName)>=0 ? keyName:tcopy.getEntete(0);
			for (int i=0;i<tableout.size();i++)
			{
				tcopy.getLignes(i).setValueString(keyName, tableout.getLignes(i).getValueString(0));		
			}
			return;
			
			}
						
		}

		public Table<?> getTable() {
			return tcopy;			
		}

	}

	/**
	 * Lists labs with "%" wildcards, then runs the configured stat query once per lab with its
	 * IDLabo and NumIDFactPS. Every row is appended to one table built from the first lab's
	 * result. Returns null when there is no lab.
	 */
	public Table<?> getTableStat(IListManager ilm, String date1, String date2)
			throws ExceptionMelmevan {

		Table<?> tableStat = null;

		String cmdLabo = DbRequeteLicense.getLabo_Cmd("%", "%");
		String reqStat = MSIManager.getInstance().getTableStat();

		for (ILigne<?> llabo: ilm.getList(cmdLabo))
		{
			String labo=llabo.getValueString("IDLabo");
			String numps=llabo.getValueString("NumIDFactPS");

			Table<?> t=
					ilm.getList(getStatCmd(reqStat, labo, numps,date1, date2));
			if (tableStat == null)
				tableStat = new TableLocal(t);

			for (ILigne<?> l:t.getLignes())
			{

				tableStat.createLine(l.getLigne());
			}

		}

		return tableStat;

	}

	/**
	 * Every lab is read whatever labo holds. A failing copy function is logged and not rethrown,
	 * so the filtered table is still mailed, just without returned keys.
	 */
	public void buildStat(String date1, String date2, String labo)
			throws ExceptionMelmevan {

		IListManager ilm =
				(IListManager) ServiceManager.getInstance().get(
						IListManager.class);
		Table<?> t = this.getTableStat(ilm, date1, date2);
		// With no labo there is no stat row: the report goes out with an empty stat.csv.
		if (t == null)
			t = new TableLocal(new String[0]);
		t=statModifTable.copyTable(t);
		String copyStat = MSIManager.getInstance().getCopyStat();

		try {

			String copyFnc = CopyTable.functionCopy_Cmd(copyStat,
					STAT);
			Table<?> tablerec=ilm.getFonction(PrioriteExecutorService.Priority.HIGH, copyFnc, t);
			statModifTable.copyKeys(tablerec);
		} catch (Exception e) {
			e.printStackTrace();
			LogStat.error(lf, "Copy table: ", e);
		}

	}

	public void buildLogOp(String date1, String date2, String labo)
			throws ExceptionMelmevan {

		IListManager ilm =
				(IListManager) ServiceManager.getInstance().get(
						IListManager.class);
		String reqLogOp = MSIManager.getInstance().getTableLogOp();
		String copyLogOp = MSIManager.getInstance().getCopyLogOp();

		// Unlike buildStat, the log query runs once, with the lab pattern and "%" for the billing
		// number.
		Table<?> t = ilm.getList(getStatCmd(reqLogOp, labo, "%",date1, date2));
		t=logopTable.copyTable(t);
		try {
			String copyFnc = CopyTable.functionCopy_Cmd(copyLogOp,
					STAT_LOGOP,"C","U");

			Table<?> tablerec=ilm.getFonction(PrioriteExecutorService.Priority.HIGH, copyFnc, t);
			logopTable.copyKeys(tablerec);
		} catch (Exception e) {
			e.printStackTrace();
			LogStat.error(lf, "Copy table: ", e);
		}

	}

	/**
	 * Sends nothing without a report service. Both CSVs go as in-memory attachments named stat.csv
	 * and stat_logop.csv, while the change zip and log files go as paths. The subject comes from
	 * "stat_" plus the start date, and an empty configured recipient falls back to the report's
	 * sender.
	 */
	public void sendReport( String date1, String date2) throws ExceptionMelmevan {
		if (report == null)
			return;

		ByteArray btStat=TableTool.compactCSV(statModifTable.getTable());
		ByteArray btLogOp=TableTool.compactCSV(logopTable.getTable());
		
		String statid = new StringBuilder("stat_").append(date1)
				.toString();
		StatID uid = new StatID(statid, 1, 1);
		String subject = StatCtrl.createId(uid);
		String adr = MSIManager.getInstance().getDestinataire();

		if (StringUtils.isEmpty(adr)) {
			adr = report.getFrom();
		}

		String curdate = TimeManager.FORMAT_DATE.currentTimeStamp();
		String folderEnvoi = MSIManager.getInstance().getFolderEnvoi();

		new File(folderEnvoi).mkdirs();

		File fstatmail = new File(folderEnvoi, new StringBuilder(String.valueOf(curdate))
				.append("_stat.mail").toString());

		List<ByteArray> lsttampon = new ArrayList<ByteArray>();
		List<String> lstfilenames = new ArrayList<String>();
		lstfilenames.add(FILE_STAT);
		lsttampon.add(btStat);
		lstfilenames.add(FILE_LOGOP);
		lsttampon.add(btLogOp);


		List<String> lstfiles = new ArrayList<String>();
		// Missing when no table changed or monitorTables failed before writing the zip.
		if (fileChange.exists())
			lstfiles.add(fileChange.getPath());

		List<File> lstlog = new ArrayList<File>();
		LogStat.getLogStatFiles(this.getClass(), lstlog);

		for (File f : lstlog) {
			lstfiles.add(f.getPath());
		}

		report.sendMail(fstatmail.getPath(), subject, adr, null, lstfiles,
				lsttampon, lstfilenames);

	}

	/**
	 * With offsetJours 7 and nbJours 7, d1 is now minus 7 days and d2 is now minus 7 plus 7 minus
	 * 1, i.e. minus 1 day: seven days ending yesterday. A failure in backup or monitoring is
	 * logged and the report is still sent.
	 */
	public void run() throws ExceptionMelmevan {
		
		LogStat.trace(lf, "Calcul des statistiques");
		
		MonitorStatIni.SectionMonitorTable se = 
				MSIManager.getInstance().getStatIni().getTableMelmevan();

		int offsetJours = se.getOffsetJours();
		
		int nbJours=MSIManager.getInstance().getStatIni().getTask().getDelaiJours();

		Date d1 = TimeManager.getInstance().addTimeDays(-offsetJours);
		Date d2 = TimeManager.getInstance().addTimeDays(-offsetJours+nbJours-1);
		
		String dateDeb = TimeManager.FORMAT_DATE.getTimeStamp(d1);
		String dateFin = TimeManager.FORMAT_DATE.getTimeStamp(d2);

		this.buildStat(dateDeb, dateFin, "%");
		this.buildLogOp(dateDeb, dateFin, "%");

		try {

			this.backupTables();	
			this.monitorTables();

		} catch (Exception e) {
			LogStat.error(lf, "MonitorTable: ", e);

			e.printStackTrace();
		}
		sendReport(dateDeb, dateFin);
	}

	/**
	 * The monitored tables come from "csv:monitor", or from the local "monitor" CSV when that list
	 * has no first line. Each row of the "csv" list adds one more table keyed on its first column,
	 * and a table that fails to load is skipped. The new snapshot zip is written first, then each
	 * table is compared with its own CSV inside the old zip.
	 */
	private void monitorTables() throws Exception {

		IListManager ilm =
				(IListManager) ServiceManager.getInstance().get(
						IListManager.class);
		MonitorStatIni.SectionMonitorTable smt =
				MSIManager.getInstance().getStatIni().getTableMelmevan();

		boolean modifOnly = smt.isModifOnly();
		boolean modeCSV = true;

		Table<?> tmonitor= ilm.getList("csv:monitor");
		if (tmonitor.getLignes(0)==null)
			{
			tmonitor=TableTool.readLocalCSV("monitor");
			}
		
		if (tmonitor.size()>0){
		for (ILigne<?> l : tmonitor.getLignes()) {

			try {
				MonitorTable mt = MonitorTable.create(l);

				mt.getCache();
				lstTable.add(mt);

			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		}

		Table<?> tcsv = ilm.getList("csv");
		for (ILigne<?> l : tcsv.getLignes()) {

			try {
				String id = l.getValueString(CODE_INTERNE);
				String rq = "csv:" + id;
				MonitorTable mt = new MonitorTable(id, rq, ZIP_CSV);
				Table<?> t = mt.getCache();

				mt.setCol(new String[] { t.getEntetes()[0] });
				lstTable.add(mt);
			} catch (Exception e) {
				e.printStackTrace();
				LogStat.error(lf, "Monitor csv : ", e);
			}
		}

		ZipTool.buildZip(lstTable, fileNew.getPath(), modeCSV, false);
		ByteArray zipOld = FileTool.load(fileOld.getPath());

		CheckTable ct = new CheckTable();
		List<MonitorTable> lstChange = new ArrayList<MonitorTable>();

		for (MonitorTable mt : lstTable) {

			Table<?> tb = mt.getCache();
			ByteArray csvOld = ZipTool.extract(zipOld, mt.getIdCSV());
			Table<?> tableOld =
					modeCSV == true ? TableTool.uncompactCSV(csvOld,
							fileOld.getName()) : TableTool.uncompact(csvOld);

			DiffTable diff = mt.compare(tableOld);
			boolean change = !diff.isEqual(); 
			boolean changeCheck=!ct.compare(tb, tableOld);


			// Both comparisons must agree; this is checked only when the JVM runs with assertions
			// enabled.
			assert change==changeCheck;
			mt.setChange(change);
					// With modifOnly false, every table goes into the change zip, changed or not.
					if (change||!modifOnly)
				lstChange.add(mt);
			
			System.out.println(change);
			System.out.println(diff.rapport());

			ByteArray ba = TableTool.compactCSV(tb);
			System.out.println(ba.convertToString());
		}

		System.out.println(new StringBuilder("Zip:").append(zipOld.length())
				.toString());
		System.out.println(lstChange.size());

		// With nothing to add, no change zip is written, and none is mailed.
		if (lstChange.size()==0)
			return;


		ZipTool.buildZip(lstChange, fileChange.getPath(), true, true);

	}


	/**
	 * Copies the previous run's monitor.zip to monitor_old.zip before monitorTables overwrites it,
	 * so each comparison is against the last run. The backup directory is created if missing.
	 */
	private void backupTables() throws IOException, ExceptionMelmevan {
		String backupDir = MSIManager.getInstance().getBackupDir();

		new File(backupDir).mkdirs();
		if (fileNew == null)
			fileNew = new File(backupDir, FILE_NEW);
		
		// The change zip is a file of its own, so the full snapshot is what the next run copies to
		// monitor_old.zip; the change zip of an earlier run is not mailed again.
		fileChange=new File(backupDir, FILE_CHANGE);
		fileChange.delete();

		if (fileOld == null)
			fileOld = new File(backupDir, FILE_OLD);

		FileTool.copyFile(fileNew, fileOld);

	}

}
