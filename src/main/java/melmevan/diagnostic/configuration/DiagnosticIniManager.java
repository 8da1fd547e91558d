/*
 * Reads diagnostic.ini from the program location into a singleton built on first use, and groups
 * its diagnostic sections under the task sections that list them. reloadIni reads the file again
 * and rebuilds the groups. writeIni saves the data in memory back to the file. Callers read the
 * groups through getRunModuleTaskLst and find a diagnostic by name with getRunModule.
 */
package melmevan.diagnostic.configuration;

import melmevan.diagnostic.DiagnosticIni;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.Directory;
import melmevan.filemanager.ini.IniFile;
import melmevan.monitor.configuration.SectionRunModule;
import melmevan.monitor.configuration.SectionTask;
import melmevan.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiagnosticIniManager
{
	public static final String DIAGNOSTIC_INI = "diagnostic.ini";

	private static DiagnosticIniManager INSTANCE = null;

	public static synchronized DiagnosticIniManager getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DiagnosticIniManager();
		}
		return INSTANCE;
	}

	private DiagnosticIni diagnosticIni = null;
	private IniFile<DiagnosticIni> ini = null;
	/**
	 * Replaced as a whole rather than edited, so an unmodifiable view already handed out keeps
	 * showing the old groups after a reload.
	 */
	List<RunModuleTask> runModuleTaskLst = new ArrayList<RunModuleTask>();

	/**
	 * Init failures are only printed, so the ini may stay null and the task list empty.
	 */
	private DiagnosticIniManager()
	{
		try
		{
			init();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void init() throws ExceptionMelmevan
	{
		Directory d = FileManager.getInstance().getProgramLocation();
		Accesseur file = FileManager.getInstance().createFileAccesseur(d, DIAGNOSTIC_INI);
		// A missing file empties the task list but keeps the ini and diagnosticIni loaded earlier.
		if (!file.exist())
		{
			runModuleTaskLst = new ArrayList<DiagnosticIniManager.RunModuleTask>();
		} else
		{
			ini = FileManager.getInstance().createIniFile(file, DiagnosticIni.class);
			ini.readFile();
			diagnosticIni = ini.getData();
			initLst();
		}
	}

	private void initLst()
	{
		List<RunModuleTask> lst = new ArrayList<RunModuleTask>();

		// Tasks are numbered from 1 in file order. A diagnostic whose numTask holds "2" joins the
		// second task section. A diagnostic that lists several numbers joins each of those tasks,
		// and one that repeats a number is added to that task once per repeat.
		int task = 1;
		for (SectionTask sectionTask : diagnosticIni.getTasks())
		{
			RunModuleTask runTask = null;
			for (SectionRunModule runDiag : diagnosticIni.getDiagnostics())
			{
				for (String numTaskValue : runDiag.getNumTask())
				{
					if (StringUtils.parseInteger(numTaskValue) == task)
					{
						if (runTask == null)
						{
							runTask = new RunModuleTask(sectionTask);
						}
						runTask.addModule(runDiag);
					}
				}
			}
			// Tasks that no diagnostic names are left out, so positions in the list need not match
			// task numbers.
			if (runTask != null)
			{
				lst.add(runTask);
			}
			task++;
		}
		runModuleTaskLst = lst;
	}

	/**
	 * Synchronized, since the scheduled tasks reload at the same moments and init replaces ini.
	 */
	public synchronized DiagnosticIni reloadIni()
	{
		try
		{
			init();
		}
		catch (ExceptionMelmevan e)
		{
			e.printStackTrace();
		}
		return diagnosticIni;
	}

	public void writeIni()
	{
		try
		{
			ini.synchronizeFromData();
			ini.writeFile();
		}
		catch (ExceptionMelmevan e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	public static class RunModuleTask
	{
		SectionTask task;

		public RunModuleTask(SectionTask task)
		{
			this.task = task;
		}

		List<SectionRunModule> runModuleLst = new ArrayList<SectionRunModule>();

		public List<SectionRunModule> getRunModuleLst()
		{
			return Collections.unmodifiableList(runModuleLst);
		}

		public SectionTask getTask()
		{
			return task;
		}

		public void addModule(SectionRunModule runModule)
		{
			runModuleLst.add(runModule);
		}

	}

	public List<RunModuleTask> getRunModuleTaskLst()
	{
		return Collections.unmodifiableList(runModuleTaskLst);
	}

	/**
	 * Retourne le diagnostic en fonction de son nom
	 */
	public SectionRunModule getRunModule(String name)
	{
		// Returns the first diagnostic whose name is equal, or null when none matches.
		for (SectionRunModule diagnostic : diagnosticIni.getDiagnostics())
		{
			if (name.equals(diagnostic.getName()))
			{
				return diagnostic;
			}
		}
		return null;
	}

}
