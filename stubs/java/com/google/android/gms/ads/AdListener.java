/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): loads succeed on the main looper, shows report shown then dismissed. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }
    public void onAdFailedToLoad(LoadAdError error) { }
    public void onAdOpened() { }
    public void onAdClicked() { }
    public void onAdClosed() { }
}
