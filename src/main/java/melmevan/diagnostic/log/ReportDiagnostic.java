/*
 * Tags a message as a diagnostic entry by prefixing "Diagnostic :".
 */
package melmevan.diagnostic.log;

public class ReportDiagnostic {
	public static String tagLog(String message) {
		return new StringBuilder("Diagnostic :").append(message).toString();
	}
}
