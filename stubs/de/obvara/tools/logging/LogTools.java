// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.logging;

import java.util.logging.Logger;

public class LogTools {
	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz.getPackageName());
	}
}
