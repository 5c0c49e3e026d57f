// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: shared measurement state.
package com.iab.omid.library.jungroup.b;

import android.content.Context;

public class b {
    public static final b d = new b();

    /** Started. */
    public boolean a;
    /** Screen on when started. */
    public boolean b_3;
    /** The application context while started. */
    public Context c;
}
