package melmevan.monitor.file;

import melmevan.monitor.table.MonitorTable;
import melmevan.monitor.table.TableTool;
import melmevan.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipTool {
	/**
	 * Zips the cached tables, each as the CSV entry getIdCSV(). Tables are always stored as CSV;
	 * the change zip holds the same entries as a snapshot.
	 */
	public static void buildZip(List<MonitorTable> tables, String zipPath, boolean modeCSV, boolean change) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (MonitorTable mt : tables) {
				zip.putNextEntry(new ZipEntry(mt.getIdCSV()));
				zip.write(TableTool.compactCSV(mt.getCache()).getBytes());
				zip.closeEntry();
			}
		}
	}

	/**
	 * One entry of a zip held in memory; null when absent.
	 */
	public static ByteArray extract(ByteArray zip, String entry) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBytes()))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				if (e.getName().equals(entry))
					return new ByteArray(in.readAllBytes());
			}
		}
		return null;
	}
}
