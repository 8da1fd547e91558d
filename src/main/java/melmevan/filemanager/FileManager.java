/*
 * Shared single instance; the program folder is the JVM's user.dir, and the factories wrap files
 * and INI bindings.
 */
package melmevan.filemanager;

import melmevan.filemanager.adapter.Accesseur;
import melmevan.filemanager.adapter.Directory;
import melmevan.filemanager.ini.IniFile;

import java.io.File;

/**
 * Gives the program folder, which is the working folder, and the file accessors.
 */
public class FileManager {
	private static final FileManager INSTANCE = new FileManager();

	public static FileManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Read again on each call, so a later change to user.dir is seen.
	 */
	public Directory getProgramLocation() {
		return new Directory(new File(System.getProperty("user.dir")));
	}

	/**
	 * The file need not exist; the accessor only holds its path.
	 */
	public Accesseur createFileAccesseur(Directory dir, String fileName) {
		return new Accesseur(dir.getFile(fileName));
	}

	public <T> IniFile<T> createIniFile(Accesseur file, Class<T> dataClass) {
		return new IniFile<T>(file, dataClass);
	}
}
