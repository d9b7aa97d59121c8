// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.preferences;

/** A node of stored settings. */
public interface IPreferences {
	IPreferences node(String path);

	boolean getBoolean(String key, boolean defaultValue);

	void put(String key, boolean value);
}
