/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): loads succeed on the main looper, shows report shown then dismissed. */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) { }
    public void onAdFailedToLoad(LoadAdError error) { }
}
