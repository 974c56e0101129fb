package kr.co.priralix.belrario;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import com.kakao.sdk.common.KakaoSdk;
import session.SessionManager;
import session.SessionRegistry;

public class GlobalApplication extends Application implements DefaultLifecycleObserver {
    /**
     * Static flags are shared by all activities; AdBaseActivity reads adLoaded to suppress ad
     * retries.
     */
    private static boolean adLoaded;
    private static boolean proUser;

    public static String serviceName = "SERVICE";

    public static boolean getProUser() {
        return proUser;
    }

    public static void setProUser(boolean value) {
        proUser = value;
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    public static boolean getAdLoaded() {
        return adLoaded;
    }

    public static void setAdLoaded(boolean adLoaded) {
        GlobalApplication.adLoaded = adLoaded;
    }

    private SessionManager sessionManager;
    /**
     * Skips the first onStart callback after launch.
     */
    private boolean firstLaunch = true; // 처음 앱을 시작했는지 여부를 저장하는 플래그 변수

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize advertisement
        MobileAds.initialize(this, status -> onAdsInitialized(status));

        // create a new session registry
        SessionRegistry sessionRegistry = SessionRegistry.getInstance();
        sessionRegistry.init(this);

        // create session manager
        sessionManager = new SessionManager(this);

        // observe the process lifecycle
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        KakaoSdk.init(this, "YOUR_APP_KEY");
    }

    // called if application terminates
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // Called on each return to the foreground. The first call only clears firstLaunch. Later
        // calls refresh the session unless adLoaded is set.
        if (firstLaunch) {
            firstLaunch = false;
            return;
        }

        if (adLoaded) {
            return;
        }

        // refresh session manager
        sessionManager.refreshSession();
    }

}
