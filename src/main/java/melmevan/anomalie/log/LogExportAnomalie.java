/*
 * Finds the export log file through whichever ILogManager is registered in ServiceManager, and
 * writes errors to it wrapped in a MonitorException. The log file can be null, and the error
 * methods then write nothing.
 */
package melmevan.anomalie.log;

import melmevan.exception.ExceptionMelmevan;
import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.ILogID;
import melmevan.monitor.exception.MonitorException;
import melmevan.monitor.log.LogTool;
import melmevan.service.ILogManager;
import melmevan.service.ServiceManager;

import java.io.File;
import java.util.List;

public class LogExportAnomalie extends LogTool
{
	
	/**
	 * Set again on each getLogExport call from the service registry. It stays null while no
	 * manager is registered.
	 */
	private static ILogManager ilogm = null;
	
	public static final ILogFile getLogExport(Class<?> clazz)
	{
		ilogm = (ILogManager) ServiceManager.getInstance().get(ILogManager.class);
        if( ilogm != null )
        {
            return ilogm.getLogFile( ILogID.export, clazz );
        }
        return null;
	}
	
	public static final void getLogExportFiles(Class<?> clazz, List<File> logFiles) throws ExceptionMelmevan
	{
		// Adds the export log's current files to the list the caller passes in.
		logFiles.addAll(getLogExport(clazz).getCurrentLogFiles());
	}
	
	public static final void error( Class<?> clazz, final String message, final Throwable e )
	{
		error(getLogExport(clazz), message, e);
	}
	
	public static final void error( ILogFile logf, final String message, final Throwable e )
	{
		// A null log file, as when no ILogManager is registered, makes the call write nothing.
		if( logf != null )
		{
			LogTool.error(logf, new MonitorException( message,e, 0 ));
		}
	}

}
