// Stand-in of the Yandex Mobile Ads SDK's MobileAds for this project.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Initialization only posts its callback; the SDK sets itself up first.
 */
public final class MobileAds {
    private static final String TAG = "YandexMobileAds";

    private MobileAds() {}

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }

    public static void enableDebugErrorIndicator(boolean enable) { Log.i(TAG, "debug error indicator " + enable); }

    public static void enableLogging(boolean enable) { Log.i(TAG, "logging " + enable); }
}
