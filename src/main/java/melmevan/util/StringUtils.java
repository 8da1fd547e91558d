package melmevan.util;

import java.nio.charset.StandardCharsets;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * 0 when s is not a number.
	 */
	public static int parseInteger(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static boolean equalsInArray(String s, String[] values) {
		for (String v : values) {
			if (v.equals(s))
				return true;
		}
		return false;
	}

	public static boolean parseBoolean(String s) {
		return Boolean.parseBoolean(s);
	}

	public static byte[] convertIsoLatin(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
