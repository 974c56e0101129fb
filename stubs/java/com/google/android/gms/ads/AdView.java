/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): loads succeed on the main looper, shows report shown then dismissed. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** A banner: a plain labelled box once its ad has loaded. */
public final class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xec, 0xef, 0xf1));
        setTextColor(Color.rgb(0x45, 0x5a, 0x64));
    }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    public void destroy() { listener = null; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            setText("광고");
            if (listener != null) listener.onAdLoaded();
        });
    }
}
