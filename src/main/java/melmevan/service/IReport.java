package melmevan.service;

import melmevan.exception.ExceptionMelmevan;
import melmevan.util.ByteArray;

import java.util.List;

/**
 * Mail reporting.
 */
public interface IReport {
	/**
	 * Reads the SMTP session file sessionName of the mail folder balDir.
	 */
	void setSessionMail(String sessionName, String balDir) throws ExceptionMelmevan;

	/**
	 * Writes the message to mailFile, then sends it. files are attached by path, buffers under the
	 * name of the same rank in bufferNames.
	 */
	void sendMail(String mailFile, String subject, String to, String cc, List<String> files, List<ByteArray> buffers,
			List<String> bufferNames) throws ExceptionMelmevan;

	String getFrom();
}
