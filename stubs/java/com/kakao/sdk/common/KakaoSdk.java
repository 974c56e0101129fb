/* Stand-in for the Kakao SDK (a sign-in and share service, not rebuilt here): takes the app key, which nothing here needs. */
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {
    private KakaoSdk() {
    }

    public static void init(Context context, String appKey) {
    }
}
