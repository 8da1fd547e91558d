/*
 * Wraps a File so existence can be tested and the path handed on.
 */
package melmevan.filemanager.adapter;

import java.io.File;

/**
 * A handle on a file.
 */
public class Accesseur {
	private final File file;

	public Accesseur(File file) {
		this.file = file;
	}

	public boolean exist() {
		return file.exists();
	}

	public File getFile() {
		return file;
	}
}
