package melmevan.SSVFunction;

/**
 * A call of the SSV library on the input and output memory zones it was given.
 */
public interface SSVCaller {
	/**
	 * Runs the function with its parameters; 0 on success, otherwise the SSV error code.
	 */
	int call(String function, String... params);

	/**
	 * The text of the last error.
	 */
	String getMessage();
}
