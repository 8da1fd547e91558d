/*
 * A record that is printed as text or sent back to the client as a reply segment.
 */
package melmevan.filemanager.log.info;

import melmevan.util.ByteArray;

/**
 * A log record. As a reply segment it is written REMOTELOG|code|message.
 */
public class LogInfo {
	private static final String REMOTE_LOG = "REMOTELOG|";

	public final boolean error;
	public final int code;
	public final String message;
	public final Throwable cause;

	public LogInfo(boolean error, int code, String message, Throwable cause) {
		this.error = error;
		this.code = code;
		this.message = message;
		this.cause = cause;
	}

	public ByteArray writeRemoteLog() {
		// Example: code 12 and message "a|b" with a line break before "c" give REMOTELOG|12|a b c;
		// a null message is written as null.
		return new ByteArray(REMOTE_LOG + code + "|" + String.valueOf(message).replace('|', ' ').replace('\n', ' '));
	}

	public static boolean isRemoteLog(ByteArray segment) {
		return segment.startWith(new ByteArray(REMOTE_LOG));
	}

	@Override
	public String toString() {
		// Only an error record shows its code in brackets.
		return error ? "[" + code + "] " + message : message;
	}
}
