package melmevan.monitor.file.batch;

import melmevan.monitor.file.Zipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipperUtil {
	/**
	 * Zips the files named relative to baseFolder, then the other files by their own path, into the
	 * zipper's archive. Returns 0 on success, 1 on failure.
	 */
	public static int compress(Zipper z, String baseFolder, List<String> fileNames, List<String> other) {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(z.getFileName()))) {
			for (String name : fileNames)
				add(zip, new File(baseFolder, name));
			for (String path : other)
				add(zip, new File(path));
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		}
	}

	private static void add(ZipOutputStream zip, File f) throws IOException {
		zip.putNextEntry(new ZipEntry(f.getName()));
		zip.write(Files.readAllBytes(f.toPath()));
		zip.closeEntry();
	}
}
