// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: holds the device-volume observer.
package com.iab.omid.library.jungroup.b;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

public class g {
    private static final g INSTANCE = new g();

    public static g a() {
        return INSTANCE;
    }

    /** Registered with the content resolver while a session is active. */
    public VolumeObserver d;

    public static class VolumeObserver extends ContentObserver {
        public final Context a;

        public VolumeObserver(Context context) {
            super(new Handler(Looper.getMainLooper()));
            a = context;
        }
    }
}
