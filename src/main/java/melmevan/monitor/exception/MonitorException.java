/*
 * Exception type of the monitor code; it only passes message, cause and code on to
 * ExceptionMelmevan.
 */
package melmevan.monitor.exception;

import melmevan.exception.ExceptionMelmevan;

public class MonitorException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public MonitorException(String message, Throwable cause, int code) {
		super(message, cause, code);
	}
}
