package melmevan.exception;

/**
 * A missing or invalid parameter.
 */
public class ParameterException extends ExceptionMelmevan {
	private static final long serialVersionUID = 1L;

	public ParameterException(String message, int code) {
		super(message, code);
	}
}
