// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: the session registry.
package com.iab.omid.library.jungroup.b;

import com.iab.omid.library.jungroup.adsession.l;

import java.util.ArrayList;

public class a_2 {
    public static final a_2 c = new a_2();

    /** All sessions. */
    public final ArrayList<l> a = new ArrayList<>();
    /** Active sessions. */
    public final ArrayList<l> b = new ArrayList<>();

    /** Whether any session is active. */
    public boolean b() {
        return !b.isEmpty();
    }
}
