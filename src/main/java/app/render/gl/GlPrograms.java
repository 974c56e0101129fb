package app.render.gl;

import static android.opengl.GLES20.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Compiling and linking the small GL programs of the camera background and the debug renderers.
 */
final class GlPrograms {
    private GlPrograms() {
    }

    static int build(String vertexSource, String fragmentSource) {
        int program = glCreateProgram();
        glAttachShader(program, compile(GL_VERTEX_SHADER, vertexSource));
        glAttachShader(program, compile(GL_FRAGMENT_SHADER, fragmentSource));
        glLinkProgram(program);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        return shader;
    }

    static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** A flat colour at each vertex, moved by one matrix; the debug renderers draw with it. */
    static int flatColour() {
        return build("uniform mat4 u_Mvp; uniform float u_PointSize; attribute vec4 a_Position;"
                        + " void main() { gl_Position = u_Mvp * vec4(a_Position.xyz, 1.0); gl_PointSize = u_PointSize; }",
                "precision mediump float; uniform vec4 u_Color; void main() { gl_FragColor = u_Color; }");
    }
}
