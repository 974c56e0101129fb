/* Stand-in for Google UMP consent (part of the ad service, not rebuilt): the consent update succeeds, and no consent form is needed. */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
