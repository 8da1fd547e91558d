/*
 * A folder that builds paths to named files inside it.
 */
package melmevan.filemanager.adapter;

import java.io.File;

public class Directory {
	private final File dir;

	public Directory(File dir) {
		this.dir = dir;
	}

	public File getFile(String name) {
		return new File(dir, name);
	}
}
