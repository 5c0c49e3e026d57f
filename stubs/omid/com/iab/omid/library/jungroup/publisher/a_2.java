// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: publishes a session's state to its web view.
package com.iab.omid.library.jungroup.publisher;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class a_2 {
    public enum a_3 { AD_STATE_IDLE }

    private final WeakReference<WebView> webView;
    /** When the state last changed (System.nanoTime()). */
    public long e;
    /** The ad state; null until an ad view is set. */
    public a_3 d_3;

    public a_2(WebView webView) {
        this.webView = new WeakReference<>(webView);
    }

    /** The web view, or null once released. */
    public WebView c() {
        return webView.get();
    }

    /** Releases the web view. */
    public void b() {
        webView.clear();
    }
}
