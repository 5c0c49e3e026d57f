// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: the
// view-tree walker; while sessions are active, k walks every 200 ms on the timer handler i.
package com.iab.omid.library.jungroup.walking;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class b {
    public static final b g = new b();
    public static final Handler h = new Handler(Looper.getMainLooper());
    /** The timer handler; null when stopped. */
    public static Handler i;
    public static final Runnable k = new Runnable() {
        @Override
        public void run() {
            new a_2(g).run();
            if (i != null) i.postDelayed(this, 200);
        }
    };

    /** The ad views of the last walk. */
    public final List<View> a = new ArrayList<>();
}
