package melmevan.monitor.log;

import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.monitor.exception.MonitorException;

/**
 * Base of the per-job log helpers. A null log file is ignored.
 */
public class LogTool {
	public static void trace(ILogFile lf, String msg) {
		if (lf != null)
			lf.add(new LogInfo(false, 0, msg, null));
	}

	public static void error(ILogFile lf, MonitorException e) {
		if (lf != null)
			lf.add(e.createLogInfo());
	}
}
