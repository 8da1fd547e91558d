package melmevan.filemanager.log.cmd;

import melmevan.filemanager.log.ILogFile;
import melmevan.filemanager.log.info.LogInfo;
import melmevan.util.ByteArray;

import java.util.List;

/**
 * The dump of one command: its line and segments, then its reply, written to a log.
 */
public class DumpCmd {
	private final ILogFile log;
	private final StringBuilder text = new StringBuilder();

	public DumpCmd(ILogFile log, String command, List<ByteArray> received) {
		this.log = log;
		text.append("> ").append(command);
		for (ByteArray b : received)
			text.append("\n> ").append(b.convertToString());
	}

	public void writeDump(List<ByteArray> reply) {
		for (ByteArray b : reply)
			text.append("\n< ").append(b.convertToString());
		log.add(new LogInfo(false, 0, text.toString(), null));
	}
}
