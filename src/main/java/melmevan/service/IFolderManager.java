package melmevan.service;

public interface IFolderManager {
	/**
	 * Resolves a symbolic folder name such as %FolderStockage%.
	 */
	String getFolder(String name);
}
