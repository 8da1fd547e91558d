package melmevan.util.file;

import melmevan.util.ByteArray;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileTool {
	/**
	 * Copies src over dst; a missing src copies nothing.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (src.exists())
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The whole file; empty when it does not exist.
	 */
	public static ByteArray load(String path) throws IOException {
		File f = new File(path);
		return f.exists() ? new ByteArray(Files.readAllBytes(f.toPath())) : new ByteArray();
	}
}
