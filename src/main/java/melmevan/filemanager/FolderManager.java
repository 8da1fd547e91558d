package melmevan.filemanager;

import melmevan.core.property.MyProperties;
import melmevan.service.IFolderManager;

/**
 * Resolves %Name% from the key Name of the program's settings; an unknown name is kept as it is.
 */
public class FolderManager implements IFolderManager {
	@Override
	public String getFolder(String name) {
		return MyProperties.get(name.replace("%", ""), name);
	}
}
