/*
 * Two paths: the constructor reads modules.ini into ModulesIni, and createRunModule turns one
 * module entry into a Runnable that starts it as an external process. main instead registers the
 * report, folder and list services in ServiceManager, then runs the anomaly, statistics or
 * diagnostic task named by its first argument and finally its exit task.
 */
package melmevan.core.launch;

import melmevan.anomalie.StartExportAnomalie;
import melmevan.diagnostic.configuration.StartRunDiagnostic;
import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.FileManager;
import melmevan.filemanager.FolderManager;
import melmevan.filemanager.adapter.Directory;
import melmevan.filemanager.ini.IniFile;
import melmevan.monitor.mail.ReportMail;
import melmevan.service.IListManager;
import melmevan.service.IFolderManager;
import melmevan.service.IReport;
import melmevan.service.ServiceManager;
import melmevan.service.db.DbListManager;
import melmevan.stat.StartStat;
import melmevan.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads modules.ini and runs modules. Its main starts a monitor module:
 * LaunchModules anomalie|stat|diagnostic [service].
 */
public class LaunchModules {
	public static final String MODULES_INI = "modules.ini";
	private final ModulesIni modulesIni;

	/**
	 * A missing or unreadable modules.ini fails here with ExceptionMelmevan.
	 */
	public LaunchModules(String iniFolder) throws ExceptionMelmevan {
		FileManager fm = FileManager.getInstance();
		IniFile<ModulesIni> ini = fm.createIniFile(fm.createFileAccesseur(new Directory(new File(iniFolder)), MODULES_INI),
				ModulesIni.class);
		ini.readFile();
		modulesIni = ini.getData();
	}

	public ModulesIni getModulesIni() {
		return modulesIni;
	}

	/**
	 * Runs the module's command line followed by args in the module's folder, and waits for it.
	 */
	public Runnable createRunModule(final CallModule cm, final String args) {
		return () -> {
			// Command and extra arguments are split on whitespace with no quoting; example:
			// command "java -jar m.jar" and args "a b" give java, -jar, m.jar, a, b.
			List<String> cmd = new ArrayList<String>(Arrays.asList(cm.getCommand().trim().split("\\s+")));
			if (!StringUtils.isEmpty(args))
				cmd.addAll(Arrays.asList(args.trim().split("\\s+")));
			try {
				// inheritIO sends the child's output to this process's console; the Runnable
				// returns only after the child ends.
				new ProcessBuilder(cmd).directory(new File(cm.getDir())).inheritIO().start().waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the thread running this Runnable still sees the
				// interruption.
				Thread.currentThread().interrupt();
			}
		};
	}

	public static void main(String[] args) throws Exception {
		// Service mode is on only when the second argument is exactly "service".
		boolean service = args.length > 1 && "service".equals(args[1]);
		// The services are registered before any task is built.
		ServiceManager.getInstance().put(IReport.class, new ReportMail());
		ServiceManager.getInstance().put(IFolderManager.class, new FolderManager());
		ServiceManager.getInstance().put(IListManager.class, new DbListManager());
		Runnable exit;
		switch (args.length > 0 ? args[0] : "") {
		case "anomalie":
			StartExportAnomalie anomalie = new StartExportAnomalie(service);
			anomalie.run();
			exit = anomalie::exitTask;
			break;
		case "stat":
			StartStat stat = new StartStat(service);
			stat.run();
			exit = stat::exitTask;
			break;
		case "diagnostic":
			StartRunDiagnostic diagnostic = new StartRunDiagnostic(service);
			diagnostic.run();
			exit = diagnostic::exitTask;
			break;
		default:
			System.err.println("usage: LaunchModules anomalie|stat|diagnostic [service]");
			// An unknown or missing task name ends the process with status 2.
			System.exit(2);
			return;
		}
		// In service mode main waits on its own thread, which only ends by interruption, so the
		// exit task runs from the shutdown hook when the JVM stops; otherwise it runs right away.
		if (service) {
			Runtime.getRuntime().addShutdownHook(new Thread(exit));
			Thread.currentThread().join();
		}
		exit.run();
	}
}
