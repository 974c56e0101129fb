/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): loads succeed on the main looper, shows report shown then dismissed. */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
