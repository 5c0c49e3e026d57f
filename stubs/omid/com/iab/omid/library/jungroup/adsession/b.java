// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: an ad session.
package com.iab.omid.library.jungroup.adsession;

import android.view.View;

public abstract class b {
    /** Registers a friendly obstruction (a view over the ad that is meant to be there). */
    public abstract void a(View view, g purpose, String reason);
}
