/*
 * Runs the statistics report either once or as a repeating scheduled task. run first sets up
 * logging through a log4j-backed manager and registers it as the log service. It then either
 * schedules StatTask on a one-thread executor at the interval from stat.ini or calls runTask
 * directly. runTask finds the update module's directory, reloads stat.ini, points the report
 * service's mail session at both and runs ReportStat. exitTask stops the schedule and the
 * executor.
 */
package melmevan.stat;

import melmevan.core.Console;
import melmevan.core.launch.CallModule;
import melmevan.core.launch.LaunchModules;
import melmevan.core.launch.ModulesIni;
import melmevan.core.property.MyProperties;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.ILogID;
import melmevan.filemanager.log.LogManager;
import melmevan.log4j.adapter.Log4JManager;
import melmevan.monitor.configuration.SectionTask;
import melmevan.service.ILogManager;
import melmevan.service.IReport;
import melmevan.service.ServiceManager;
import melmevan.stat.configuration.MSIManager;
import melmevan.stat.mail.ReportStat;
import melmevan.util.StringUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import monitor.stat.log.LogStat;

public class StartStat {
	private static ILogManager ilogm = null;

	ScheduledExecutorService execute=null;
	ScheduledFuture<?> sf=null;

	public boolean isService;

	public StartStat(boolean isService) {
		super();
		this.isService = isService;

	}

	/**
	 * Catches every Throwable so that a failed run is only logged; a task that threw would get no
	 * further runs from scheduleAtFixedRate.
	 */
	public final static class StatTask implements Runnable {
		public void run() {

			Console.printTache("**+++>Stat Task");
			ILogFile lf = LogStat.getLogStat(StartStat.class);
			try {
				runTask(true);

			} catch (Throwable e) {
				LogStat.error(lf, "module stat ", e);
			}

		}
	}

	/**
	 * Errors in each of the two stages are logged and swallowed; if the module lookup fails,
	 * balDir stays "." and the report still runs. Returns 0 in every case.
	 */
	public static int runTask(boolean service) {
		ILogFile lf = LogStat.getLogStat(StartStat.class);

		String inifolder=MyProperties.getModuleDir();
		String balDir=".";
		String sessionName="";

		try {
			if (!StringUtils.isEmpty(inifolder)) {
				LaunchModules lm = new LaunchModules(inifolder);
				ModulesIni modIni = lm.getModulesIni();
				CallModule cm = modIni
						.getModule("update");
				balDir = cm.getDir();

			}

			LogStat.trace(lf, new StringBuilder("balDir ").append(
					balDir).toString());
		} catch (ExceptionMelmevan e1) {
			e1.printStackTrace();
			lf.add(e1.createLogInfo());
		} catch (Exception e1) {
			e1.printStackTrace();
			LogStat.error(lf, "module stat ", e1);
		}

		try {
			IReport report = (IReport) (ServiceManager.getInstance()
					.get(IReport.class));

			MSIManager.getInstance().reloadIni();
			sessionName = MSIManager.getInstance().getSmtpConfigFile();
			report.setSessionMail(sessionName,balDir);
			ReportStat reportStat = new ReportStat(report);
			reportStat.run();
		} catch (ExceptionMelmevan e) {
			e.printStackTrace();
			lf.add(e.createLogInfo());
		} catch (Exception e) {
			e.printStackTrace();
			LogStat.error(lf, "Exception", e);
		}

		return 0;
	}

	/**
	 * Does its work only while ilogm is null. The stat log of the file-based manager is disabled
	 * once log4j holds its configuration, and the log4j manager, not the file-based one, is put
	 * into the registry as ILogManager.
	 */
	private static void initLog() {

		if (ilogm == null) {

			ilogm = LogManager.getInstance(true, false);
			Log4JManager log4j = Log4JManager.getInstance();
			log4j.registerConfig(ILogID.stat);
			LogManager.getInstance().getLogFile(
					ILogID.stat).setEnable(false);
			ilogm = log4j;

			ServiceManager.getInstance()
					.put(ILogManager.class, ilogm);
		}

	}

	public void exitTask() {
		if (sf != null) {
			ILogFile lf = LogStat.getLogStat(StartStat.class);
			// cancel(false) lets a run already in progress finish; shutdown then stops the
			// executor from taking new tasks.
			sf.cancel(false);
			sf = null;
			LogStat.trace(lf, "Stat : Arret du service");
			execute.shutdown();
		}
	}

	public void run() throws ExceptionMelmevan {


		initLog();

		if (isService) {

			ILogFile lf = LogStat.getLogStat(StartStat.class);
			LogStat.trace(lf, "Stat : Demarrage du service");

			execute = Executors.newScheduledThreadPool(1);



			SectionTask t = MSIManager.getInstance().getStatIni().getTask();
			long delaiSec=t.getDelaiSec();
			long initialDelaiS=t.getInitialDelaiS();

			// With a delay of zero or less nothing is scheduled and sf stays null, so exitTask
			// then does nothing.
			if (delaiSec > 0) {

				sf=execute.scheduleAtFixedRate(
						new StatTask(), initialDelaiS, delaiSec,
						TimeUnit.SECONDS);


			}
		}
		else {
			runTask(false);
		}
	}


}
