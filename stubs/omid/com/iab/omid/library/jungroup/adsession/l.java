// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: the
// ad session. It starts registered and active; the first active session starts the shared state.
package com.iab.omid.library.jungroup.adsession;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class l extends b {
    /** Friendly obstructions. */
    public final List<com.iab.omid.library.jungroup.e.a_2> c = new ArrayList<>();
    /** The ad view. */
    public com.iab.omid.library.jungroup.e.a_2 d = new com.iab.omid.library.jungroup.e.a_2(null);
    /** Publishes the session's state to its web view. */
    public com.iab.omid.library.jungroup.publisher.a_2 e_3;
    /** Finished. */
    public boolean g_2;

    public l(WebView webView) {
        e_3 = new com.iab.omid.library.jungroup.publisher.a_2(webView);
        com.iab.omid.library.jungroup.b.a_2 registry = com.iab.omid.library.jungroup.b.a_2.c;
        boolean wasActive = registry.b();
        registry.a.add(this);
        registry.b.add(this);
        if (!wasActive) startShared(webView.getContext().getApplicationContext());
    }

    private static void startShared(Context context) {
        com.iab.omid.library.jungroup.b.g.VolumeObserver observer = new com.iab.omid.library.jungroup.b.g.VolumeObserver(context);
        com.iab.omid.library.jungroup.b.g.a().d = observer;
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        com.iab.omid.library.jungroup.b.b state = com.iab.omid.library.jungroup.b.b.d;
        state.a = true;
        state.b_3 = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
        state.c = context;
        com.iab.omid.library.jungroup.walking.b.i = new Handler(Looper.getMainLooper());
        com.iab.omid.library.jungroup.walking.b.i.post(com.iab.omid.library.jungroup.walking.b.k);
    }

    @Override
    public void a(View view, g purpose, String reason) {
        if (g_2) return;
        com.iab.omid.library.jungroup.d.c.a(view, "FriendlyObstruction is null");
        if (a(view) == null) c.add(new com.iab.omid.library.jungroup.e.a_2(view));
    }

    /** The registered obstruction of view, or null. */
    public com.iab.omid.library.jungroup.e.a_2 a(View view) {
        for (com.iab.omid.library.jungroup.e.a_2 o : c) {
            if (o.get() == view) return o;
        }
        return null;
    }

    /** The ad view, or null. */
    public View b() {
        return d.get();
    }
}
