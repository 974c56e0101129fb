/* Stand-in for ARCore (a device service, not rebuilt here): this device does not support AR, so no Session is ever made. */
package com.google.ar.core;

/** Only a Session hands these out; with no Session here there are none. */
public interface LightEstimate {
    void getColorCorrection(float[] dest, int offset);
}
