/*
 * Static helpers that get the stat log file for a class from the service manager's log manager,
 * then write errors to it or collect its current files.
 */
package monitor.stat.log;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.ILogID;
import melmevan.monitor.exception.MonitorException;
import melmevan.monitor.log.LogTool;
import melmevan.service.ILogManager;
import melmevan.service.ServiceManager;

import java.io.File;
import java.util.List;

public class LogStat extends LogTool{
	private static ILogManager ilogm = null;
	public static final ILogFile getLogStat(Class<?> clazz){
		// The log manager is fetched again on every call and stored in the shared static field.
		ilogm = (ILogManager) ServiceManager.getInstance().get(ILogManager.class);
		// Returns null when no log manager service is registered.
		if(ilogm != null)
			return ilogm.getLogFile(ILogID.stat, clazz);
		return null;
	}
	
	public static final void getLogStatFiles(Class<?> clazz, List<File> logFiles) throws ExceptionMelmevan{
		// Adds to the caller's list and keeps what it already holds.
		logFiles.addAll(getLogStat(clazz).getCurrentLogFiles());
	}
	/**Logs the error to the monitor stat log.*/
	public static final void error(Class<?> clazz, String message, Throwable e){
		error(getLogStat(clazz), message, e);
	}
	/**Logs the error to the monitor stat log.*/
	public static final void error(ILogFile logf , String message, Throwable e){
		// A null log file means the error is dropped silently.
		if(logf != null)
			LogTool.error(logf, new MonitorException(message, e,0));
	}
}
