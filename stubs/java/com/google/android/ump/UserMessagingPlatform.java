/* Stand-in for Google UMP consent (part of the ad service, not rebuilt): the consent update succeeds, and no consent form is needed. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static int status = ConsentInformation.ConsentStatus.UNKNOWN;

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            public boolean isConsentFormAvailable() { return false; }
            public int getConsentStatus() { return status; }

            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                                 OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    status = ConsentInformation.ConsentStatus.NOT_REQUIRED;
                    onSuccess.onConsentInfoUpdateSuccess();
                });
            }
        };
    }

    /** There is no form to load: consent is not required here. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess, OnConsentFormLoadFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> onFailure.onConsentFormLoadFailure(new FormError(3, "No available form")));
    }
}
