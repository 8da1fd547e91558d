package melmevan.service;

import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.ILogID;

public interface ILogManager {
	ILogFile getLogFile(ILogID id, Class<?> clazz);
}
