/*
 * Turns a list of points into a single-colour GL triangle mesh (list, strip or fan), packs the
 * vertices into a byte buffer and draws them through a shader program whose uniform and attribute
 * locations bindProgram caches. It also picks by testing a 2D point against each triangle and
 * interpolating a depth on a hit. bindProgram must run before draw, since it creates the vertex
 * buffer and looks up the locations. Each change to positions or colour repacks the buffer, which
 * draw uploads again on every call.
 */
package app.model;

import static android.opengl.GLES20.*;

import android.graphics.Color;
import android.opengl.GLES20;

import app.math.Color2;
import app.math.Matrix4;
import app.math.MutableVector3;
import app.math.Vector2;
import app.math.Triangle;
import app.math.Vector2f;
import app.math.Vector3;
import app.math.Vertex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TriangleMesh extends Renderable {
    /**
     * Tangents are assigned from these shared instances, so vertices hold references to them
     * rather than their own copies.
     */
    static Vector3[] UNIT_AXES = new Vector3[3];

    static {
        UNIT_AXES[0] = new Vector3(1, 0, 0);
        UNIT_AXES[1] = new Vector3(0, 1, 0);
        UNIT_AXES[2] = new Vector3(0, 0, 1);
    }

    Vertex[] vertices;
    /**
     * Packed vertex data, uploaded to vbo on every draw and rebuilt after any change to the
     * vertices.
     */
    ByteBuffer buffer;
    /**
     * Holds one GL buffer name, filled by glGenBuffers in bindProgram and 0 until then.
     */
    int[] vbo = new int[1];
    int vertexCount;

    /**
     * Expected to be GL_TRIANGLES, GL_TRIANGLE_STRIP or GL_TRIANGLE_FAN; any other mode gets no
     * tangents or faces in buildVertices and is never hit in intersects.
     */
    int primitiveMode;
    int program;
    int modelLoc;
    int solidLoc;
    int wireframeLoc;
    int selectedLoc;
    int hasTextureLoc;
    int solidColorLoc;
    protected int positionLoc;
    protected int normalLoc;
    protected int colorLoc;
    protected int texCoordLoc;
    protected int barycentricLoc;

    private Texture texture = null;

    /**
     * Leaves the mesh empty; init must run before any method that reads vertices.
     */
    public TriangleMesh() {
    }

    public TriangleMesh(Vector3[] points, int mode, int color) {
        init(points, mode, color);
    }

    /**
     * Rejects by bounding box first, then runs a barycentric test on x and y only, ignoring z. The
     * sign of areaTotal follows the winding, so both windings pass and points on edges count as
     * inside. Example A(0,0), B(2,0), C(0,2), P(0.5,0.5): areaTotal = 4, area1 = 2, area2 = 1;
     * both are non-negative and their sum 3 is at most 4, so P is inside.
     */
    private static boolean isInsideTriangle(Vector2 P, Vector3 A, Vector3 B, Vector3 C) {
        // If the point is outside of the triangle's bounding box for sure return false
        if (P.x < A.x && P.x < B.x && P.x < C.x) {
            return false;
        } else {
            if (P.y < A.y && P.y < B.y && P.y < C.y) {
                return false;
            } else {
                if (P.x > A.x && P.x > B.x && P.x > C.x) {
                    return false;
                } else {
                    if (P.y > A.y && P.y > B.y && P.y > C.y) {
                        return false;
                    } else {
                        // Basically this is a cross product
                        double areaTotal = (double) (B.y - C.y) * (A.x - C.x) + (double) (C.x - B.x) * (A.y - C.y); // Area of the entire triangle
                        double area1 = (double) (C.x - B.x) * (P.y - C.y) + (double) (B.y - C.y) * (P.x - C.x);
                        double area2 = (double) (C.y - A.y) * (P.x - C.x) + (double) (A.x - C.x) * (P.y - C.y);
                        if (areaTotal < 0) {
                            return area1 <= 0d && area2 <= 0d && area1 + area2 >= areaTotal;
                        } else {
                            return area1 >= 0 && area2 >= 0d && area1 + area2 <= areaTotal;
                        }
                    }
                }
            }
        }
    }

    /**
     * Blends the three z values with the same barycentric weights as isInsideTriangle: l1 weights
     * A, l2 weights B, l3 the rest. With the triangle above and P(0.5,0.5), l1 = 2/4, l2 = 1/4 and
     * l3 = 1/4, so depth = 0.5·A.z + 0.25·B.z + 0.25·C.z.
     */
    private static float interpolateDepth(Vector2 pnt, Vector3 A, Vector3 B, Vector3 C) {
        float depthA = A.z;
        float depthB = B.z;
        float depthC = C.z;
        float depth = 0f;
        float detT = (B.y - C.y) * (A.x - C.x) + (C.x - B.x) * (A.y - C.y);
        // A zero determinant means the points are collinear in x and y, so no weights exist; the
        // largest z is used instead.
        if (detT == 0f) {
            depth = Math.max(Math.max(A.z, B.z), C.z);
        } else {
            float detT1 = (B.y - C.y) * (pnt.x - C.x) + (C.x - B.x) * (pnt.y - C.y);
            float detT2 = (C.y - A.y) * (pnt.x - C.x) + (A.x - C.x) * (pnt.y - C.y);
            float l1 = detT1 / detT;
            float l2 = detT2 / detT;
            float l3 = 1f - l1 - l2;
            depth = l1 * depthA + l2 * depthB + l3 * depthC;
        }
        return depth;
    }

    /**
     * Resets normals to +z and texture coordinates to the centre, assigns tangents by mode, builds
     * the faces and normals, then repacks the buffer; init, scale and normalize all rely on it to
     * refresh derived data.
     */
    private void buildVertices() {
        // Reset each vertex's normal and texture coordinate
        for (int i = 0; i < vertexCount; i++) {
            vertices[i].normal = new MutableVector3(0f, 0f, 1f);
            vertices[i].texCoord = new Vector2f(0.5f, 0.5f);
        }
        if (primitiveMode == GLES20.GL_TRIANGLES) {
            for (int i = 0; i < vertexCount; i++) {
                // Tangents cycle through x, y, z by index; vertex 4, for example, gets
                // UNIT_AXES[1], the y axis.
                vertices[i].tangent = UNIT_AXES[i % 3];
            }
            buildFaces();
        } else if (primitiveMode == GLES20.GL_TRIANGLE_STRIP) {
            for (int i = 0; i < vertexCount; i++) {
                vertices[i].tangent = UNIT_AXES[i % 3];
            }
            buildFaces();
        } else if (primitiveMode == GLES20.GL_TRIANGLE_FAN) {
            // The fan hub gets z and the rim alternates, so vertices 1, 2 and 3 get x, y and x;
            // vertices[0] is read unconditionally, so at least one vertex is required.
            vertices[0].tangent = UNIT_AXES[2];
            for (int i = 0; i < vertexCount - 1; i++) {
                vertices[i + 1].tangent = UNIT_AXES[i % 2];
            }
            buildFaces();
        }

        this.buffer = packVertices(vertices);
    }

    private void buildFaces() {
        if (primitiveMode == GLES20.GL_TRIANGLES) {
            // Steps in threes and reads i + 2, so vertexCount must be a multiple of three.
            for (int i = 0; i < vertexCount; i = i + 3) {
                Triangle triangle = new Triangle(vertices[i], vertices[i + 1], vertices[i + 2]);
            }
        } else if (primitiveMode == GLES20.GL_TRIANGLE_STRIP) {
            // bind the faces in the correct order
            for (int i = 2; i < vertexCount; i++) {
                // Odd positions swap the last two vertices so each strip triangle keeps the first
                // one's winding; for i = 3 the triangle is (v1, v3, v2).
                if (i % 2 == 0) {
                    Triangle cur = new Triangle(vertices[i - 2], vertices[i - 1], vertices[i]);
                } else {
                    Triangle cur = new Triangle(vertices[i - 2], vertices[i], vertices[i - 1]);
                }
            }
        } else if (primitiveMode == GLES20.GL_TRIANGLE_FAN) {
            for (int i = 2; i < vertexCount; i++) {
                Triangle cur = new Triangle(vertices[0], vertices[i - 1], vertices[i]);
            }
        }
        // Lastly update normals
        for (Vertex v : vertices) {
            v.updateNormal();
        }
    }

    /**
     * Drawing is delegated to setWireframe with the selection flag, so a selected mesh is drawn in
     * wireframe mode.
     */
    public void draw() {
        setWireframe(isSelected());
    }

    /**
     * Sets an identity model matrix and the texture, wireframe and selection flags, re-uploads the
     * whole buffer and draws every vertex in the stored mode, then unbinds the buffer and disables
     * the attributes so the next draw starts with none enabled.
     */
    public void setWireframe(boolean enabled) {
        glUniformMatrix4fv(modelLoc, 1, false, Matrix4.identity().toArray(), 0);
        if (this.texture != null) {
            texture.bindToProgram(program);
            glUniform1i(hasTextureLoc, 1);
        } else {
            glUniform1i(hasTextureLoc, 0);
        }
        glUniform1i(wireframeLoc, enabled ? 1 : 0);
        glUniform1i(selectedLoc, isSelected() ? 1 : 0);
        // Solid mode is switched off for every mesh draw.
        glUniform1i(solidLoc, 0);
        glBindBuffer(GL_ARRAY_BUFFER, vbo[0]);
        // The upload on every draw lets a repack by setAlpha, setColor, scale or normalize take
        // effect with no separate upload; the size is vertexCount times the per-vertex stride.
        glBufferData(GL_ARRAY_BUFFER, vertexCount * Vertex.stride(), buffer, GL_STATIC_DRAW);
        // Attributes must be enabled and pointed at the bound buffer before glDrawArrays reads
        // them.
        enableAttribArrays();
        setAttribPointers();
        glDrawArrays(primitiveMode, 0, vertexCount);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        disableAttribArrays();
    }

    /**
     * Tests screenPos against each triangle in mode order using x and y only. On the first hit it
     * overwrites screenPos.z with the interpolated depth and returns true, which changes the
     * caller's vector; a miss leaves it untouched.
     */
    public boolean intersects(Vector3 screenPos) {
        if (primitiveMode == GLES20.GL_TRIANGLES) {
            // loop through all triangle points
            for (int i = 0; i < vertexCount; i = i + 3) {
                Vector3 A = vertices[i].position;
                Vector3 B = vertices[i + 1].position;
                Vector3 C = vertices[i + 2].position;
                if (isInsideTriangle(screenPos, A, B, C)) {
                    // Interpolate z location based on the barycentric coordinates of the clicked position
                    screenPos.z = interpolateDepth(screenPos, A, B, C);
                    return true;
                }
            }
        } else if (primitiveMode == GLES20.GL_TRIANGLE_STRIP) {
            // Strip triangles are tested as (i-2, i-1, i) without the swap used in buildFaces;
            // isInsideTriangle accepts either winding.
            for (int i = 2; i < vertexCount; i++) {
                Vector3 A = vertices[i - 2].position;
                Vector3 B = vertices[i - 1].position;
                Vector3 C = vertices[i].position;
                if (isInsideTriangle(screenPos, A, B, C)) {
                    // Interpolate z location based on the barycentric coordinates of the clicked position
                    screenPos.z = interpolateDepth(screenPos, A, B, C);
                    return true;
                }
            }
        } else if (primitiveMode == GLES20.GL_TRIANGLE_FAN) {
            Vector3 A = vertices[0].position;
            // Fan triangles share vertex 0; five vertices give (0,1,2), (0,2,3) and (0,3,4).
            for (int i = 1; i < vertexCount - 1; i++) {
                Vector3 B = vertices[i].position;
                Vector3 C = vertices[i + 1].position;
                if (isInsideTriangle(screenPos, A, B, C)) {
                    // Interpolate z location based on the barycentric coordinates of the clicked position
                    screenPos.z = interpolateDepth(screenPos, A, B, C);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(vertices);
    }

    /**
     * Caches every uniform and attribute location for the program and creates the vertex buffer,
     * so it needs a current GL context and must precede draw. A name absent from the shader yields
     * location -1, and each call generates a new buffer name.
     */
    public void bindProgram(int program) {
        this.program = program;
        modelLoc = glGetUniformLocation(program, "model");
        hasTextureLoc = glGetUniformLocation(this.program, "hasTexture");
        wireframeLoc = glGetUniformLocation(this.program, "isWireframe");
        selectedLoc = glGetUniformLocation(this.program, "isSelected");
        solidLoc = glGetUniformLocation(this.program, "isSolid");
        solidColorLoc = glGetUniformLocation(this.program, "solidColor");
        positionLoc = glGetAttribLocation(this.program, "position");
        normalLoc = glGetAttribLocation(this.program, "vertexNormal");
        colorLoc = glGetAttribLocation(this.program, "color");
        texCoordLoc = glGetAttribLocation(this.program, "textureCoord");
        barycentricLoc = glGetAttribLocation(this.program, "barycentricCoord");
        glGenBuffers(1, vbo, 0);
        glBindBuffer(GL_ARRAY_BUFFER, vbo[0]);
    }

    /**
     * Divides rather than multiplies: scale 2 turns (4, 2, 0) into (2, 1, 0), and 0 gives
     * infinities or NaN. Derived data and the buffer are rebuilt afterwards.
     */
    public void scale(float scale) {
        for (int i = 0; i < vertexCount; i++) {
            vertices[i].position.x /= scale;
            vertices[i].position.y /= scale;
            vertices[i].position.z /= scale;
        }
        buildVertices();
    }

    /**
     * Moves position to the origin, then divides by size; with position (1,1,1) and size 2 the
     * point (3,1,1) maps to (1,0,0).
     */
    public void normalize(Vector3 position, float size) {
        for (int i = 0; i < vertexCount; i++) {
            vertices[i].position.x = (vertices[i].position.x - position.x) / size;
            vertices[i].position.y = (vertices[i].position.y - position.y) / size;
            vertices[i].position.z = (vertices[i].position.z - position.z) / size;
        }
        buildVertices();
    }

    /**
     * Only alpha changes, so the buffer is repacked but no geometry is rebuilt.
     */
    public void setAlpha(float alpha) {
        for (int i = 0; i < vertexCount; i++) {
            vertices[i].color.alpha = alpha;
        }
        this.buffer = packVertices(vertices);
    }

    /**
     * Every vertex gets the same Color2 instance, so a later setAlpha writes into that one shared
     * object, which is also the caller's color.
     */
    public void setColor(Color2 color) {
        for (int i = 0; i < vertexCount; i++) {
            vertices[i].color = color;
        }
        this.buffer = packVertices(vertices);
    }

    /**
     * Offsets follow the packed layout, each attribute after the previous one: position, normal,
     * color of 4 floats, texture coordinate of 2, barycentric of 3; this must match the order
     * Vertex.writeTo writes.
     */
    void setAttribPointers() {
        glVertexAttribPointer(positionLoc, 3, GL_FLOAT, false, Vertex.stride(), 0);
        glVertexAttribPointer(normalLoc, 3, GL_FLOAT, false, Vertex.stride(), Vector3.stride());
        glVertexAttribPointer(colorLoc, 4, GL_FLOAT, false, Vertex.stride(), Vector3.stride() + Vector3.stride());
        glVertexAttribPointer(texCoordLoc, 2, GL_FLOAT, false, Vertex.stride(), Vector3.stride() + Vector3.stride() + Color2.stride());
        glVertexAttribPointer(barycentricLoc, 3, GL_FLOAT, false, Vertex.stride(), Vector3.stride() + Vector3.stride() + Color2.stride() + Vector2f.stride());
    }

    void disableAttribArrays() {
        glDisableVertexAttribArray(positionLoc);
        glDisableVertexAttribArray(normalLoc);
        glDisableVertexAttribArray(colorLoc);
        glDisableVertexAttribArray(texCoordLoc);
        glDisableVertexAttribArray(barycentricLoc);
    }

    void enableAttribArrays() {
        glEnableVertexAttribArray(positionLoc);
        glEnableVertexAttribArray(normalLoc);
        glEnableVertexAttribArray(colorLoc);
        glEnableVertexAttribArray(texCoordLoc);
        glEnableVertexAttribArray(barycentricLoc);
    }

    /**
     * Keeps the given points as positions, so a later scale or normalize changes the caller's
     * Vector3 objects. The packed ARGB int is split into channels in [0,1], so 0xFF00FF00 gives r
     * 0, g 1, b 0, a 1, and each vertex gets its own Color2.
     */
    public void init(Vector3[] points, int mode, int color) {
        primitiveMode = mode;
        vertexCount = points.length;
        vertices = Vertex.createArray(vertexCount);

        // Loop through data points and create a default vertex for each
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;
        float a = Color.alpha(color) / 255f;

        for (int i = 0; i < vertexCount; i++) {
            vertices[i].position = points[i];
            vertices[i].color = new Color2(r, g, b, a);
        }
        buildVertices();
    }

    /**
     * Writes each vertex as floats through a float view in native byte order, which GL expects,
     * then rewinds so a reader starts at byte 0.
     */
    ByteBuffer packVertices(Vertex[] vertices) {
        ByteBuffer bb = ByteBuffer.allocate(vertices.length * Vertex.stride());
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        for (Vertex v: vertices) {
            v.writeTo(fb);
        }
        ((Buffer) bb).position(0);
        return bb;
    }
}
