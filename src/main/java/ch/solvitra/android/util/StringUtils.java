package ch.solvitra.android.util;

public class StringUtils {

	/**
	 * Check whether a string is empty or null.
	 * 
	 * @param str	String to check
	 * @return		True if the given string is null or empty
	 */
	public static boolean isEmpty(String str) {
		// A string of only whitespace is not treated as empty.
		return str == null || str.length() == 0;
	}

}
