// Stand-in of the Yandex Mobile Ads SDK's InitializationListener for this project.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
