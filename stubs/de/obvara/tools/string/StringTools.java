// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.string;

public class StringTools {
	/** "" for null, else toString(). */
	public static String safeString(Object object) {
		return object == null ? "" : object.toString();
	}

	/** True for null and "". */
	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}
}
