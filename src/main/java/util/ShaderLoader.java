/*
 * Reads a named GLSL shader from the app's assets as UTF-8 text. A missing or unreadable asset
 * becomes an unchecked IllegalStateException that names the shader, so callers need not handle
 * IOException.
 */
package util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a GLSL shader's source from the app's assets: shaders/<name>.glsl.
 */
public abstract class ShaderLoader {
    public static String loadShader(Context context, String name) {
        try (InputStream in = context.getAssets().open("shaders/" + name + ".glsl")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("missing shader " + name, e);
        }
    }
}
