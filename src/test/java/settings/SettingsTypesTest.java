/*
 * Checks SettingsEditor.EditorDefaults.getStringWithDefaults against an anonymous editor held in a
 * HashMap. The fourth argument chooses the default: with 0 the given default is passed on, with 2
 * it counts as omitted and null reaches getString, and a non-null last argument with 0 throws
 * UnsupportedOperationException. With "token" unset, 0 yields "fallback" and 2 yields null; after
 * putString, "abc" comes back.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SettingsTypesTest {

    @Test
    public void getStringBridgePassesNullForAnOmittedDefaultAndRefusesSuperCalls() {
        Map<String, String> values = new HashMap<>();
        SettingsEditor editor = new SettingsEditor() {
            public SettingsEditor commit() { return this; }
            // getOrDefault returns the passed default unchanged for a missing key, so the result
            // shows which default the bridge passed.
            public String getString(String key, String defaultString) { return values.getOrDefault(key, defaultString); }
            public SettingsEditor putString(String key, String string) { values.put(key, string); return this; }
            public SettingsEditor remove(String key) { values.remove(key); return this; }
        };
        assertEquals("fallback", SettingsEditor.EditorDefaults.getStringWithDefaults(editor, "token", "fallback", 0, null));
        assertNull(SettingsEditor.EditorDefaults.getStringWithDefaults(editor, "token", "fallback", 2, null));
        editor.putString("token", "abc");
        assertEquals("abc", SettingsEditor.EditorDefaults.getStringWithDefaults(editor, "token", null, 2, null));
        // The last argument must be null; any object there is refused before a value is read.
        assertThrows(UnsupportedOperationException.class,
                () -> SettingsEditor.EditorDefaults.getStringWithDefaults(editor, "token", null, 0, new Object()));
    }
}
