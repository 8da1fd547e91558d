package melmevan.diagnostic.configuration;

import melmevan.core.Console;
import melmevan.core.LockFile;
import melmevan.core.launch.CallModule;
import melmevan.core.launch.LaunchModules;
import melmevan.core.launch.ModulesIni;
import melmevan.core.property.MyProperties;
import melmevan.diagnostic.log.LogRunDiagnostic;
import melmevan.diagnostic.log.ReportDiagnostic;
import melmevan.exception.ExceptionMelmevan;
import melmevan.exception.ParameterException;
import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.ILogID;
import melmevan.filemanager.log.LogManager;
import melmevan.log4j.adapter.Log4JManager;
import melmevan.monitor.configuration.SectionRunModule;
import melmevan.monitor.configuration.SectionTask;
import melmevan.service.ILogManager;
import melmevan.service.ServiceManager;
import melmevan.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Builds one RunDiagnosticTask per configured task. As a service each task is scheduled
 * periodically, otherwise it runs once.
 */
public class StartRunDiagnostic
{
	private static ILogManager ilogm = null;
	public boolean isService;
	List<RunDiagnosticTask> lstTask;

	LaunchDiagnosticModule diagPool;

	// Thread pool de lancement des modules de diagnostic
	class LaunchDiagnosticModule
	{
		// Thread pool attention nombre consomer
		ExecutorService taskPool = Executors.newFixedThreadPool(1);

		public LaunchDiagnosticModule()
		{
		}

		CallModule cm = null;

		/**
		 * The pool has one thread, so modules run one after another in submission order. Tasks
		 * launch through here one at a time, since each sets cm.
		 */
		public synchronized void launchModule(ILogFile lf, SectionRunModule runModule)
		{
			LaunchModules lm = null;
			// Reset on each launch, so exitModules only checks the lock of the last module
			// launched.
			cm = null;
			String inifolder = MyProperties.getModuleDir();
			String balDir = ".";
			try
			{
				if (!StringUtils.isEmpty(inifolder))
				{
					lm = new LaunchModules(inifolder);

					ModulesIni modIni = lm.getModulesIni();
					cm = modIni.getModule(runModule.getModule());
					balDir = cm.getDir();
				}
			}
			catch (ExceptionMelmevan e1)
			{
				e1.printStackTrace();
				if (lf != null)
				{
					lf.add(e1.createLogInfo());
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				LogRunDiagnostic.error(lf, ReportDiagnostic.tagLog(runModule.getName()), e1);
			}
			// No folder setting, an unreadable modules.ini or an unknown module: nothing to launch.
			if (cm == null)
			{
				return;
			}

			LogRunDiagnostic.trace(lf, ReportDiagnostic.tagLog(runModule.getName()) + ":Execution tache");
			Thread t = new Thread(lm.createRunModule(cm, runModule.getModuleArgs()), "Diagnostic-" + cm.getName());
			taskPool.execute(t);
		}

		public void exitModules()
		{

			taskPool.shutdown(); // Disable new tasks from being submitted
			try
			{
				// Wait a while for existing tasks to terminate
				if (!taskPool.awaitTermination(1500, TimeUnit.MILLISECONDS))
				{
					// Cancel currently executing tasks
					if (cm != null)
					{
						try
						{
							if (LockFile.testLock(cm.getDir(), "diagLecteur"))
							{
								// si un service a le lock, il n'a pas pu termine son execution
								// on envoie un ordre quit dans le repertoire du service
								new File(cm.getDir(), "quit").createNewFile();
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					// Reached only when tasks are still running after the 1500 ms wait.
					taskPool.shutdownNow();
				}
			}
			catch (InterruptedException ie)
			{
				taskPool.shutdownNow();
			}
		}

	}

	static class RunDiagnosticTask implements Runnable
	{

		ScheduledExecutorService sc_execute = null;
		ScheduledFuture<?> sf = null;
		DiagnosticIniManager.RunModuleTask runModuleTask;
		LaunchDiagnosticModule launchDiag;

		public RunDiagnosticTask(DiagnosticIniManager.RunModuleTask runModuleTask, LaunchDiagnosticModule launchDiag)
		{
			this.runModuleTask = runModuleTask;
			sc_execute = Executors.newScheduledThreadPool(1);
			this.launchDiag = launchDiag;
		}

		public void runTask(boolean service)
		{
			// Only the first call switches to log4j; later calls do nothing.
			initLog();
			ILogFile lf = LogRunDiagnostic.getLogExport(StartRunDiagnostic.class);
			// on relit les modules au cas ou ils ont ete desactivees
			DiagnosticIniManager.getInstance().reloadIni();
			// Walks the modules grouped at startup but checks them against the reloaded ini. The
			// first module that is missing, disabled or fails checkFin stops the rest of this run.
			for (SectionRunModule runModule : runModuleTask.getRunModuleLst())
			{
				SectionRunModule reloadModule = DiagnosticIniManager.getInstance().getRunModule(runModule.getName());
				if (reloadModule != null)
				{
					if (reloadModule.isEnabled())
					{
						SectionTask t = runModuleTask.task;
						if( t.checkFin() )
						{
							launchDiag.launchModule(lf, runModule);
						}
						else
						{
							break;
						}

					} else
					{
						break;
					}
				} else
				{
					break;
				}
			}
		}

		public void startTask(boolean service) throws ParameterException
		{
			if (service)
			{
				SectionTask t = runModuleTask.task;
				long delaiSec = t.getDelaiSec();
				long initialDelaiS = t.getInitialDelaiS();
				boolean checkFin = t.checkFin();
				// Scheduled only when the period is positive and checkFin holds at start;
				// otherwise this task never runs in service mode. Both delays are in seconds.
				if( delaiSec > 0 && checkFin )
				{
					sf = sc_execute.scheduleAtFixedRate(this, initialDelaiS, delaiSec, TimeUnit.SECONDS);
				}
			} else
			{
				// Runs once on the caller thread, though modules still go through the pool.
				runTask(false);
			}
		}

		@Override
		public void run()
		{
			Console.printTache("**+++>Diagnostic Task");
			ILogFile lf = LogRunDiagnostic.getLogExport(StartRunDiagnostic.class);
			// Catches everything because scheduleAtFixedRate suppresses all later runs once a run
			// throws.
			try
			{
				runTask(true);
			}
			catch (Throwable e)
			{
				LogRunDiagnostic.error(lf, ReportDiagnostic.tagLog("Exception"), e);
			}
		}

		public void exitTask()
		{
			if (sf != null)
			{
				LogRunDiagnostic.getLogExport(StartRunDiagnostic.class);
				// A run in progress is allowed to finish. sf is cleared so a second call does
				// nothing.
				sf.cancel(false);
				sf = null;
				sc_execute.shutdown();
			}
		}

	}

	public StartRunDiagnostic(boolean isService)
	{
		this.isService = isService;
		lstTask = new ArrayList<RunDiagnosticTask>();
	}

	/**
	 * Registers log4j as the shared ILogManager so getLogExport finds it. Synchronized, so a task
	 * starting beside the first one waits for the registration.
	 */
	private static synchronized void initLog()
	{
		if (ilogm == null)
		{
			ilogm = LogManager.getInstance( true, false );
			// S'assurer de l'initialisation des configurations de log4j
			Log4JManager log4j = Log4JManager.getInstance();
			log4j.registerConfig(ILogID.export);

			// Mettre le log4j comme gestionnaire de log
			ilogm = log4j;
			// Enregistrer le service pour quil soit utilise
			ServiceManager.getInstance().put(ILogManager.class, ilogm);

			LogRunDiagnostic.getLogExport(StartRunDiagnostic.class);
		}
	}

	public void run() throws ExceptionMelmevan
	{

		ILogFile lf = LogRunDiagnostic.getLogExport(StartRunDiagnostic.class);
		LogRunDiagnostic.trace(lf, ReportDiagnostic.tagLog("Demarrage du service"));
		diagPool = new LaunchDiagnosticModule();
		// All tasks are created before any is started.
		for (DiagnosticIniManager.RunModuleTask runDiag : DiagnosticIniManager.getInstance().getRunModuleTaskLst())
		{
			RunDiagnosticTask runTask = new RunDiagnosticTask(runDiag, diagPool);
			lstTask.add(runTask);
		}
		for (RunDiagnosticTask runTask : lstTask)
		{

			runTask.startTask(isService);
		}

	}

	public void exitTask()
	{
		ILogFile lf = LogRunDiagnostic.getLogExport(StartRunDiagnostic.class);
		if (lstTask != null)
		{
			// Scheduled tasks stop first, so no module is submitted while the pool shuts down.
			for (RunDiagnosticTask runTask : lstTask)
			{
				runTask.exitTask();
			}
		}
		if (diagPool != null)
		{
			diagPool.exitModules();
		}

		LogRunDiagnostic.trace(lf, ReportDiagnostic.tagLog("Arret du service"));
	}

}
