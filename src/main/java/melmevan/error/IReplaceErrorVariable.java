package melmevan.error;

/**
 * Puts a variable's value into an error message.
 */
public interface IReplaceErrorVariable {
	String replace(String message);
}
