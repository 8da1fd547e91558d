/*
 * Routes diagnostic errors to the export log file that the registered log manager service gives
 * for a class, and collects that log's current files. Each lookup fetches the manager from the
 * service registry again, so a manager registered later is picked up.
 */
package melmevan.diagnostic.log;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.ILogID;
import melmevan.monitor.exception.MonitorException;
import melmevan.monitor.log.LogTool;
import melmevan.service.ILogManager;
import melmevan.service.ServiceManager;

import java.io.File;
import java.util.List;

public class LogRunDiagnostic extends LogTool {
	private static ILogManager ilogm = null;

	public static final ILogFile getLogExport(Class<?> clazz) {

		ilogm = (ILogManager) ServiceManager.getInstance()
				.get(ILogManager.class);

		if (ilogm != null)
			return ilogm.getLogFile(ILogID.export, clazz);

		return null;
	}

	public static final void getLogExportFiles(Class<?> clazz, List<File> logFiles)
			throws ExceptionMelmevan {
		logFiles.addAll(getLogExport(clazz).getCurrentLogFiles());
	}

	public static final void error(Class<?> clazz, String message, Throwable e) {
		error(getLogExport(clazz), message, e);
	}

	/**
	 * A null log file, as returned when no log manager is registered, turns the call into a no-op;
	 * otherwise the cause is wrapped in a MonitorException with code 0.
	 */
	public static final void error(ILogFile logf, String message, Throwable e) {
		if (logf != null)

			LogTool.error(logf, new MonitorException(message, e, 0));
	}
}
