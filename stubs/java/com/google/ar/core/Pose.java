/* Stand-in for ARCore (a device service, not rebuilt here): this device does not support AR, so no Session is ever made. */
package com.google.ar.core;

/** Only a Session hands these out; with no Session here there are none. */
public interface Pose {
    float tx();
    float ty();
    float tz();
    float qx();
    float qy();
    float qz();
    float qw();
    void toMatrix(float[] dest, int offset);
}
