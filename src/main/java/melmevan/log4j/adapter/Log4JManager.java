/*
 * Maps each log ID to a reload4j logger named after the ID, with one file appender on
 * log/<id>.log. getLogFile hands out ILogFile wrappers whose loggers are children of that logger,
 * so their entries reach the ID's appender. getInstance and registerConfig are synchronized, so
 * concurrent first calls create one manager and one appender per ID.
 */
package melmevan.log4j.adapter;

import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.ILogID;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.service.ILogManager;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Log manager over reload4j: each log ID is written to log/&lt;id&gt;.log under the working folder.
 */
public class Log4JManager implements ILogManager {
	private static Log4JManager INSTANCE;

	public static synchronized Log4JManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new Log4JManager();
		return INSTANCE;
	}

	private static File getFile(ILogID id) {
		return new File("log", id + ".log");
	}

	public synchronized void registerConfig(ILogID id) {
		Logger logger = Logger.getLogger(id.name());
		// The appender is named after the ID, so registering the same ID again finds it and
		// returns without opening the file twice.
		if (logger.getAppender(id.name()) != null)
			return;
		FileAppender appender = new FileAppender();
		appender.setLayout(new PatternLayout("%d{ISO8601} %-5p %c - %m%n"));
		appender.setFile(getFile(id).getPath());
		appender.setEncoding("UTF-8");
		appender.setName(id.name());
		appender.activateOptions();
		logger.addAppender(appender);
		// Turning additivity off keeps these entries out of the root logger's appenders; child
		// loggers still pass theirs up to this one.
		logger.setAdditivity(false);
		logger.setLevel(Level.INFO);
	}

	@Override
	public ILogFile getLogFile(final ILogID id, Class<?> clazz) {
		registerConfig(id);
		final Logger logger = Logger.getLogger(id.name() + "." + clazz.getName());
		return new ILogFile() {
			public void add(LogInfo info) {
				logger.log(info.error ? Level.ERROR : Level.INFO, info, info.cause);
			}

			public List<File> getCurrentLogFiles() {
				return Collections.singletonList(getFile(id));
			}

			public void setEnable(boolean enabled) {
				// A null level makes the child inherit the ID logger's INFO level again.
				logger.setLevel(enabled ? null : Level.OFF);
			}
		};
	}
}
