// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: notifies the measurement script in a web view.
package com.iab.omid.library.jungroup.b;

import android.webkit.WebView;

public class f {
    public static final f a = new f();

    /** Calls omidBridge.event() in webView, if there is one. */
    public void a(WebView webView, String event) {
        if (webView != null) {
            webView.evaluateJavascript("if(window.omidBridge!==undefined){omidBridge." + event + "()}", null);
        }
    }
}
