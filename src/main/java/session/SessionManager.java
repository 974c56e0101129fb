package session;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

import kr.co.priralix.belrario.R;

/**
 * The app-open ad: one is loaded ahead, and refreshSession shows it over the activity in the foreground,
 * then loads the next.
 */
public class SessionManager {
    private final Application application;
    private AppOpenAd ad;
    private boolean loading;

    public SessionManager(Application application) {
        this.application = application;
        load();
    }

    private void load() {
        if (loading || ad != null) return;
        loading = true;
        AppOpenAd.load(application, application.getString(R.string.app_open_ad_id), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd loaded) {
                        ad = loaded;
                        loading = false;
                    }

                    @Override
                    public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                        loading = false;
                    }
                });
    }

    public void refreshSession() {
        Activity activity = SessionRegistry.getInstance().getCurrentActivity();
        if (ad == null || activity == null || activity.getApplication() != application) {
            load();
            return;
        }
        AppOpenAd showing = ad;
        ad = null;
        showing.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                load();
            }
        });
        showing.show(activity);
    }
}
