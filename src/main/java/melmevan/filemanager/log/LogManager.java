/*
 * A lazy single instance holds one channel per ILogID, each created on first request. Records of
 * an enabled channel go to standard error, prefixed by the channel name.
 */
package melmevan.filemanager.log;

import melmevan.filemanager.log.info.LogInfo;
import melmevan.service.ILogManager;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in plain logger: each channel prints its records to the standard error stream.
 */
public class LogManager implements ILogManager {
	private static LogManager INSTANCE;
	private final Map<ILogID, ILogFile> files = new EnumMap<ILogID, ILogFile>(ILogID.class);

	/**
	 * The same instance; this logger has no option to set.
	 */
	public static synchronized LogManager getInstance(boolean option1, boolean option2) {
		return getInstance();
	}

	public static synchronized LogManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new LogManager();
		return INSTANCE;
	}

	public synchronized ILogFile getLogFile(final ILogID id) {
		// The same channel object is returned for an id on every call, so disabling it lasts for
		// all its users.
		return files.computeIfAbsent(id, k -> new ILogFile() {
			private boolean enabled = true;

			public void add(LogInfo info) {
				if (enabled)
					System.err.println(id + " " + info);
			}

			// Empty, since nothing is written to files.
			public List<File> getCurrentLogFiles() {
				return Collections.emptyList();
			}

			public void setEnable(boolean enabled) {
				this.enabled = enabled;
			}
		});
	}

	@Override
	public ILogFile getLogFile(ILogID id, Class<?> clazz) {
		return getLogFile(id);
	}
}
