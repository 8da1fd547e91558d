/*
 * Reads melmevan.properties from the program folder once, on the first get, and answers every
 * later lookup from that copy.
 */
package melmevan.core.property;

import melmevan.filemanager.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings: melmevan.properties in the program folder.
 */
public class MyProperties {
	public static final String FILE = "melmevan.properties";
	private static Properties props;

	public static synchronized String get(String key, String defaultValue) {
		// Loaded under the class lock, so concurrent first calls read the file only once.
		if (props == null) {
			props = new Properties();
			File f = FileManager.getInstance().getProgramLocation().getFile(FILE);
			// A missing file or a read error leaves the properties empty or partial, and lookups
			// then return their default.
			if (f.exists()) {
				try (InputStream in = new FileInputStream(f)) {
					props.load(in);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return props.getProperty(key, defaultValue);
	}

	/**
	 * The folder of modules.ini; empty when none is set.
	 */
	public static String getModuleDir() {
		return get("ModuleDir", "");
	}
}
