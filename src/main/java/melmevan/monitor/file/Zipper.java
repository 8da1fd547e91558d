package melmevan.monitor.file;

import melmevan.time.TimeManager;

import java.io.File;
import java.util.Date;

/**
 * The archive to build for a folder and a day: &lt;path&gt;/&lt;id&gt;_&lt;yyyyMMdd&gt;.zip.
 */
public class Zipper {
	private final String fileName;

	public Zipper(File folder, Date date, String path, String id) {
		fileName = new File(path, id + "_" + TimeManager.FORMAT_DATE.getTimeStamp(date) + ".zip").getPath();
	}

	public String getFileName() {
		return fileName;
	}
}
