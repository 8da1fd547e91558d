package melmevan.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A lock is the file &lt;name&gt;.lock of a folder holding the id of the process that holds it.
 */
public class LockFile {
	/**
	 * True when the lock file exists and its process is still running.
	 */
	public static boolean testLock(String dir, String lockName) throws IOException {
		File f = new File(dir, lockName + ".lock");
		if (!f.exists())
			return false;
		try {
			return ProcessHandle.of(Long.parseLong(Files.readString(f.toPath()).trim())).map(ProcessHandle::isAlive).orElse(false);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
