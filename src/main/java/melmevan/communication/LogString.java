/*
 * Builds two lines side by side: the real command and a copy for logs in which masked values read
 * as MASK.
 */
package melmevan.communication;

import melmevan.util.ByteArray;

/**
 * A command line of fields separated by '|', with a loggable form where masked values are hidden.
 */
public class LogString {
	public static final String MASK = "****";
	private final StringBuilder command;
	private final StringBuilder logging;

	public LogString(String command) {
		this.command = new StringBuilder(command);
		this.logging = new StringBuilder(command);
	}

	public void append(int v) {
		append(String.valueOf(v));
	}

	public void append(String v) {
		command.append('|').append(v);
		logging.append('|').append(v);
	}

	/**
	 * Example: new LogString("LIRE"), append(1), maskAppend("1234") gives the command LIRE|1|1234
	 * and the log line LIRE|1|****.
	 */
	public void maskAppend(String v) {
		command.append('|').append(v);
		logging.append('|').append(MASK);
	}

	public ByteArray getCommandByteArray() {
		return new ByteArray(command.toString());
	}

	public ByteArray getLogginByteArray() {
		return new ByteArray(logging.toString());
	}
}
