/*
 * Base activity that manages one adaptive banner inside the layout's adContainer. A subclass calls
 * initBanner after setting its content view; that creates a disabled, unloaded AdView, and
 * enableAd issues the first request. The listener grows the container to the banner's height when
 * an ad loads, and on failure collapses it and retries through loadAdIfNeeded, which onResume also
 * calls. On a rotation the view is rebuilt at the new width and reloaded only if it was enabled
 * before.
 */
package kr.co.priralix.belrario;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import ui.BaseActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.NoSuchElementException;

public abstract class AdBaseActivity extends BaseActivity {
    private AdView adView;
    private String adUnitId;
    private AdSize adSize;

    private AdContainer adContainer;
    /**
     * True after the most recent load failed; loadAdIfNeeded only requests again while this is
     * set.
     */
    private boolean adFailed = false;

    public static class AdContainer extends FrameLayout {
        public AdContainer(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AdContainer(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void attachAdListener() {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.

                expandAdContainer();
                adFailed = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.

                collapseAdContainer();
                Log.d("onAdFailedToLoad", adError.toString());

                // The flag is set before the retry, because loadAdIfNeeded returns early unless
                // the last load failed.
                adFailed = true;
                loadAdIfNeeded();
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }

    /**
     * Requests only when the view exists and is enabled, GlobalApplication.getAdLoaded() is false,
     * the container is GONE and the last load failed. The adView null check comes first, so a call
     * before initBanner returns without touching adContainer.
     */
    protected void loadAdIfNeeded() {
        if (adView == null || !adView.isEnabled() || GlobalApplication.getAdLoaded() || adContainer.getVisibility() != View.GONE || !adFailed) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    protected void disableAd() {
        if (adView != null) {
            adView.setEnabled(false);
            collapseAdContainer();
        }
    }

    /**
     * Loads only when the view is currently disabled, so calling this again does not send a
     * duplicate request.
     */
    protected void enableAd() {
        if (adView != null && !adView.isEnabled()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setEnabled(true);
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive size; for example, 1080 px at
     * density 2.625 gives 411 dp.
     */
    protected AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // We are using the anchored adaptive banner.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Zero height together with GONE hides the banner's space; expandAdContainer undoes both.
     */
    protected void collapseAdContainer() {
        var params = adContainer.getLayoutParams();
        params.height = 0;

        adContainer.setVisibility(View.GONE);
    }

    /**
     * Builds a fresh AdView at the current width and leaves it disabled and collapsed through
     * disableAd, so the caller decides whether to reload it.
     */
    protected void recreateAdView() {
        // 광고 컨테이너가 없으면 무시합니다.
        if (adContainer == null) {
            return;
        }

        // 광고를 삭제합니다.
        if (adView != null) {
            adView.destroy();
        }
        adContainer.removeAllViews();

        adSize = createAdSize();

        // next ad
        adView = new AdView(this);
        adView.setAdSize(adSize);
        adContainer.addView(adView);

        attachAdListener();

        // Uses the unit id saved by initBanner.
        adView.setAdUnitId(adUnitId);
        disableAd();
    }

    /**
     * Throws NoSuchElementException when the layout has no adContainer. A second call updates the
     * id and container and then returns without building another view.
     */
    protected void initBanner(String adUnitId) {
        this.adUnitId = adUnitId;

        adContainer = findViewById(R.id.adContainer);

        if (adContainer == null) {
            throw new NoSuchElementException("Not found Ad container.");
        }

        // pass twice time
        if (adView != null) {
            return;
        }

        adSize = createAdSize();

        // next ad
        adView = new AdView(this);
        adView.setAdSize(adSize);
        adContainer.addView(adView);

        String tag = getLocalClassName();
        String message = String.format("Invoked banner: %s", adUnitId);

        Log.d(tag, message);

        attachAdListener();

        adView.setAdUnitId(adUnitId);
        // Left disabled and unloaded; enableAd starts the first request.
        adView.setEnabled(false);
    }

    protected void expandAdContainer() {
        var params = adContainer.getLayoutParams();
        // Uses the pixel height of the size chosen when the view was last built.
        params.height = adSize.getHeightInPixels(this);

        adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        // Order matters: recreateAdView resizes for the new orientation and disables the view, so
        // enableAd then loads it, when the old view was enabled.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
            boolean enabled = adView != null && adView.isEnabled();
            // recreate ad view
            recreateAdView();

            // load ad request
            if (enabled) {
                enableAd();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadAdIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // The AdView is destroyed before the base class tears the activity down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
