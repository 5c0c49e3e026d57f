// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: one
// walk, collecting the ad views of the active sessions.
package com.iab.omid.library.jungroup.walking;

import android.view.View;

import com.iab.omid.library.jungroup.adsession.l;

public class a_2 implements Runnable {
    private final b walker;

    public a_2(b walker) {
        this.walker = walker;
    }

    @Override
    public void run() {
        walker.a.clear();
        for (l session : com.iab.omid.library.jungroup.b.a_2.c.b) {
            View view = session.b();
            if (view != null) walker.a.add(view);
        }
    }
}
