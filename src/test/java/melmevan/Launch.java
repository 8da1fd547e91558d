package melmevan;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the program's own start in a folder, as a user does, in a new JVM.
 */
public final class Launch {
	private Launch() {
	}

	/** A folder holding the sample settings of config/. */
	public static File folder(Path tmp) throws IOException {
		for (File f : new File("config").listFiles())
			Files.copy(f.toPath(), tmp.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		return tmp.toFile();
	}

	public static Process start(File dir, String main, String... args) throws IOException {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(dir).redirectError(new File(dir, "stderr.txt")).start();
	}

	/** Runs the monitor start to its end and returns its exit code. */
	public static int modules(File dir, String... args) throws Exception {
		Process p = start(dir, "melmevan.core.launch.LaunchModules", args);
		p.getOutputStream().close();
		p.getInputStream().transferTo(OutputStream.nullOutputStream());
		return p.waitFor();
	}

	/** Sends one request to the card-reader server and returns its reply lines. */
	public static List<String> core(File dir, String request) throws Exception {
		Process p = start(dir, "melmevan.lecteur.serveur.Core");
		try (OutputStream in = p.getOutputStream()) {
			in.write(request.getBytes(StandardCharsets.ISO_8859_1));
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		p.waitFor();
		return Arrays.asList(out.split("\n"));
	}

	/** An SMTP server on a free port, which the folder's session file points at. */
	public static GreenMail smtp(File dir) throws IOException {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		replace(new File(dir, "smtp.properties"), "mail.smtp.port=25", "mail.smtp.port=" + port);
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		return mail;
	}

	public static void replace(File f, String from, String to) {
		try {
			Files.writeString(f.toPath(), read(f).replace(from, to), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String read(File f) throws IOException {
		return f.exists() ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : "";
	}
}
