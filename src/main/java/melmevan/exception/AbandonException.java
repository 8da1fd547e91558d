package melmevan.exception;

/**
 * The user abandoned the command.
 */
public class AbandonException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public AbandonException(String op, int code) {
		super("Abandon " + op, code);
	}
}
