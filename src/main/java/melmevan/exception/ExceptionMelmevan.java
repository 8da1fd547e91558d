package melmevan.exception;

import melmevan.filemanager.log.info.LogInfo;

/**
 * Base exception of the project: a message and a numeric code, turned into a log record.
 */
public class ExceptionMelmevan extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public ExceptionMelmevan(String message, int code) {
		this(message, null, code);
	}

	public ExceptionMelmevan(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public LogInfo createLogInfo() {
		return new LogInfo(true, code, getMessage(), getCause());
	}
}
