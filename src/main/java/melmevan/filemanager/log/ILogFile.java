/*
 * One log channel: records are added to it, and it can be switched off.
 */
package melmevan.filemanager.log;

import melmevan.filemanager.log.info.LogInfo;

import java.io.File;
import java.util.List;

/**
 * One log channel.
 */
public interface ILogFile {
	void add(LogInfo info);

	List<File> getCurrentLogFiles();

	void setEnable(boolean enabled);
}
