package melmevan.core;

/**
 * Console tracing. DEBUG is set by the system property melmevan.debug.
 */
public class Console {
	public static boolean DEBUG = Boolean.getBoolean("melmevan.debug");

	public static void printTache(String s) {
		System.out.println(s);
	}

	public static void printSSV(String s) {
		System.out.println("SSV : " + s);
	}

	public static void printCommunication(String s) {
		System.out.println(s);
	}
}
