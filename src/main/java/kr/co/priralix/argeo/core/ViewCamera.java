/*
 * Keeps the projection and view matrices that the renderer uploads each frame. reset sets the
 * position, field of view and clip planes, and builds a perspective projection and a lookAt view.
 * setOffset turns pitch, roll and yaw into a pose matrix. updateViewMatrix then combines that
 * pose, the negated position and the alignment matrix into a new view matrix and calls
 * view.invalidate. That path only produces a result after reset (for alignment), setOffset (for
 * poseMatrix) and assignment of view; until then it throws internally and the previous matrix
 * stays. The remaining helpers move points in the horizontal plane relative to the camera
 * position.
 */
package kr.co.priralix.argeo.core;

import app.math.Matrix4;
import app.math.MutableVector2;
import app.math.MutableVector3;
import app.math.Vector3;

public class ViewCamera {
    private MutableVector3 position;
    /**
     * baseFov is the value given to reset; fov is the vertical angle actually used, recomputed by
     * setAspectRatio.
     */
    private float baseFov, fov;
    private float aspectRatio;
    private float nearPlane;
    private float farPlane;
    public float zoom;
    private int screenRotation = 0;
    public Matrix4 alignment;
    public Matrix4 projectionMatrix;
    public Matrix4 viewMatrix;
    public Matrix4 poseMatrix;
    public ViewInvalidator view;
    /**
     * Set only by the zoom-range constructor. zoom() needs it non-null.
     */
    private MutableVector2 zoomRange;

    private MutableVector3 target = new MutableVector3(0, 0, 0);
    private MutableVector3 gravity;


    public ViewCamera() {
    }

    public interface ViewInvalidator {
        void invalidate();
    }

    private void updateViewMatrix() {
        try {
            // Swaps row and column indices of the pose's 3x3 part, transposing the rotation, and
            // drops its translation.
            Matrix4 rMat = Matrix4.fromValues(
                    poseMatrix.m00, poseMatrix.m10, poseMatrix.m20, 0,
                    poseMatrix.m01, poseMatrix.m11, poseMatrix.m21, 0,
                    poseMatrix.m02, poseMatrix.m12, poseMatrix.m22, 0,
                    0, 0, 0, 1);
            // Translation by the negated camera position, so world points are expressed relative
            // to the camera.
            Matrix4 tMat = Matrix4.fromValues(
                    1, 0, 0, -position.x,
                    0, 1, 0, -position.y,
                    0, 0, 1, -position.z,
                    0, 0, 0, 1);
            Matrix4 tmpModel = Matrix4.multiply(tMat, rMat);
            Matrix4 outputModel = Matrix4.multiply(tmpModel, alignment);
            // The product is transposed before it is stored as viewMatrix.
            viewMatrix = Matrix4.transpose(outputModel);
            if (screenRotation != 0) {
                // Adds a Z rotation by the stored screen rotation on top of the view.
                viewMatrix = Matrix4.multiply(Matrix4.rotateZ(Matrix4.identity(), screenRotation), viewMatrix);
            }
            view.invalidate();
        }
        catch(Exception ex) {

        }
    }

    private static Matrix4 createRotation(float pitch, float roll, float yaw) {
        //todo : 방향 설정 체크
        Matrix4 rotation = Matrix4.rotateZ(Matrix4.identity(), roll);
        // Rotations are applied in the order roll about Z, then pitch about X, then yaw about Y.
        rotation = Matrix4.rotateX(rotation, pitch);
        rotation = Matrix4.rotateY(rotation, yaw);


        // Swaps indices 1 and 2 in both rows and columns, which exchanges the y and z axes of the
        // rotation.
        return Matrix4.fromValues(
                rotation.m00, rotation.m02, rotation.m01, 0,
                rotation.m20, rotation.m22, rotation.m21, 0,
                rotation.m10, rotation.m12, rotation.m11, 0,
                0, 0, 0, 1);

    }

    public void zoom(float distance) {
        zoom += distance;
        // Clamps into [zoomRange.x, zoomRange.y]: with range (1, 5) and zoom 4, zoom(3) gives 7,
        // which is clamped to 5.
        if (zoom < zoomRange.x) {
            zoom = zoomRange.x;
        }
        if (zoom > zoomRange.y) {
            zoom = zoomRange.y;
        }
    }

    public Vector3 getOffset(float distance) {
        // Uses only the x and y of getEyePosition. The unit vector is scaled by distance and added
        // to position, so eye (3, 4), distance 10 and position (1, 1, 2) give (7, 9, 2).
        MutableVector3 offset = new MutableVector3(getEyePosition().x, getEyePosition().y, 0);

        offset.normalize();
        offset.multiply(distance);
        offset.add(position);

        return new Vector3(offset.x, offset.y, offset.z);
    }

    public MutableVector3 getEyePosition() {
        Matrix4 c = viewMatrix;
        // Returns the negated entries m02, m12, m22 of the view matrix: a vector taken from the
        // matrix, not the camera location, which getWorldPosition gives.
        return new MutableVector3(-c.m02, -c.m12, -c.m22);
    }

    public MutableVector3 getWorldPosition() {
        Matrix4 c = Matrix4.invert(viewMatrix);

        // Reads the translation from the inverted view matrix, and falls back to the stored
        // position when invert returns null.
        return (c!= null) ? new MutableVector3(c.m30, c.m31, c.m32) : position;
    }

    public void reset(MutableVector3 position, MutableVector3 center, MutableVector3 up, float fov, float aspectRatio, float near, float far) {
        this.position = position;
        this.baseFov = fov;
        this.fov = fov;
        this.aspectRatio = aspectRatio;
        this.nearPlane = near;
        this.farPlane = far;
        // Zoom restarts at the lower bound of the range, if one was given.
        if (zoomRange != null) {
            this.zoom = zoomRange.x;
        }

        projectionMatrix = Matrix4.perspective(fov, aspectRatio, near, far);
        viewMatrix = Matrix4.lookAt(position.x, position.y, position.z,
                center.x, center.y, center.z,
                up.x, up.y, up.z);
        // Alignment is reset to identity; updateViewMatrix multiplies it into every later view.
        alignment = Matrix4.identity();
    }

    /** The device's gravity vector, as the sensors last reported it. */
    public void setGravity(MutableVector3 gravity) {
        this.gravity = gravity.copy();
    }

    public void setPosition(float x, float y, float z) {
        this.position = new MutableVector3(x, y, z);
        // Rebuilding the view matrix here also triggers view.invalidate when the rebuild succeeds.
        updateViewMatrix();
    }

    public Vector3 moveTowardPosition(Vector3 origin, float distance) {
        // Moves origin toward the camera in the horizontal plane and keeps origin.z: origin (0, 0,
        // 2), camera (3, 4, 9) and distance 5 give (3, 4, 2).
        MutableVector3 direction = new MutableVector3(position.x - origin.x, position.y - origin.y, 0);
        direction.normalize();
        direction.multiply(distance);
        return new Vector3(origin.x + direction.x, origin.y + direction.y, origin.z);
    }

    public Vector3 rotateAroundPosition(Vector3 origin, float degrees) {
        double radians = Math.toRadians(degrees);
        // Rotates origin counterclockwise about the camera position in the xy plane: camera (0, 0)
        // and origin (1, 0) at 90 degrees give about (0, 1).
        float x = (float)(position.x + (origin.x - position.x) * Math.cos(radians) - (origin.y - position.y) * Math.sin(radians));
        float y = (float)(position.y + (origin.x - position.x) * Math.sin(radians) + (origin.y - position.y) * Math.cos(radians));
        return new Vector3(x, y, origin.z);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // With baseFov 60 and aspect 1.78, tan(30°)/1.78 ≈ 0.325 and atan gives 18°, so the
        // vertical fov is 36°.
        if (aspectRatio > 1) {
            // landscape: treat baseFov as the horizontal field of view
            fov = (float) Math.toDegrees(Math.atan(Math.tan(Math.toRadians(baseFov) / 2) / aspectRatio) * 2);
        }
        else {
            // Square and portrait surfaces use baseFov directly as the vertical field of view.
            fov = baseFov;
        }
        projectionMatrix = Matrix4.perspective(fov, aspectRatio, nearPlane, farPlane);
        updateViewMatrix();
    }

    public void setScreenRotation(int degree) {
        // Takes effect only at the next updateViewMatrix call.
        this.screenRotation = degree;
    }

    public void setTarget(MutableVector3 target) {
        this.target.x = target.x;
        this.target.y = target.y;
        this.target.z = target.z;
    }

    public void setHeight(float height) {
        // Keeps x and y and replaces only the height.
        position = new MutableVector3(position.x, position.y, height);
        updateViewMatrix();
    }

    public void setOffset(float pitch, float roll, float yaw) {
        this.poseMatrix = createRotation(pitch, roll, yaw);
        updateViewMatrix();
    }

    public void setCameraPose(MutableVector3 position, MutableVector3 center, MutableVector3 up) {
        this.position = position;
        // Sets the view directly and does not call view.invalidate. The next updateViewMatrix
        // replaces it with the pose-based matrix.
        viewMatrix = Matrix4.lookAt(position.x, position.y, position.z,
                center.x, center.y, center.z,
                up.x, up.y, up.z);
    }

    public ViewCamera(MutableVector2 zoom) {
      this.zoomRange = zoom;
    }

}
