/*
 * A thin Java front for native string routines in the "jniLib" library. loadNativeLibrary must run
 * before any other method here; otherwise the native calls fail with UnsatisfiedLinkError.
 */
package kr.co.priralix.belrario;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public abstract class SecureConstants {

    static void loadNativeLibrary() { System.loadLibrary("jniLib"); }

    static String encodeString(String rawString) {
        return encodeStringFromJNI(rawString);
    };

    private static native String baseStringFromJNI(int index);

    private static native String encodeStringFromJNI(String rawString);

    static String getBaseString() {
        return baseStringFromJNI(0);
    }

    public static String getDecodedString(int index) {
        // The native string for this index is Base64 text, decoded to bytes and read as UTF-8.
        String encoded = baseStringFromJNI(index);
        // base64
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
