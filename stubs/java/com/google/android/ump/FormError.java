/* Stand-in for Google UMP consent (part of the ad service, not rebuilt): the consent update succeeds, and no consent form is needed. */
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
