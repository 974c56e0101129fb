/* Stand-in for ARCore (a device service, not rebuilt here): this device does not support AR, so no Session is ever made. */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.Collection;

public final class Session {
    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        // This throws on every device, while ARCore builds a session on a supported device that
        // has ARCore installed.
        throw new UnavailableDeviceNotCompatibleException();
    }

    public void resume() throws CameraNotAvailableException { }
    public void pause() { }
    public void close() { }
    public void setCameraTextureName(int textureId) { }
    public void setDisplayGeometry(int rotation, int width, int height) { }

    public Frame update() throws CameraNotAvailableException {
        throw new CameraNotAvailableException();
    }

    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> type) {
        return java.util.Collections.emptyList();
    }
}
