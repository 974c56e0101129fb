/*
 * Contract for string settings by key, with chainable put, remove and commit, plus a static helper
 * for getString calls that leave out the default.
 */
package settings;

public interface SettingsEditor {
  SettingsEditor commit();

  String getString(String key, String defaultString);

  SettingsEditor putString(String key, String string);

  SettingsEditor remove(String key);

  public abstract class EditorDefaults {
    // Bridge for calls to getString that omit the default value
    public static String getStringWithDefaults(SettingsEditor editor, String key, String defaultString, int flags, Object handler) {
      if (handler != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getString");
      } else {
        // When bit 0x2 of flags is set, null is passed in place of the given default.
        if ((flags & 0x2) != 0) {
          defaultString = null;
        }

        return editor.getString(key, defaultString);
      }
    }
  }
}
