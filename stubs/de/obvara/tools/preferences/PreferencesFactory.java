// Stand-in for the outside library de.obvara.tools: only the members this project calls.
package de.obvara.tools.preferences;

import java.util.prefs.Preferences;

/** Hands out the user's settings, kept by java.util.prefs. */
public class PreferencesFactory {
	private static final PreferencesFactory INSTANCE = new PreferencesFactory();

	public static PreferencesFactory get() {
		return INSTANCE;
	}

	public IPreferences getMain() {
		return wrap(Preferences.userRoot().node("de/obvara"));
	}

	private static IPreferences wrap(Preferences prefs) {
		return new IPreferences() {
			@Override
			public IPreferences node(String path) {
				return wrap(prefs.node(path));
			}

			@Override
			public boolean getBoolean(String key, boolean defaultValue) {
				return prefs.getBoolean(key, defaultValue);
			}

			@Override
			public void put(String key, boolean value) {
				prefs.putBoolean(key, value);
			}
		};
	}
}
