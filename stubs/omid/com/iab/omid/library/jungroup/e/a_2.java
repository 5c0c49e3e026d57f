// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: a weak view reference.
package com.iab.omid.library.jungroup.e;

import android.view.View;

import java.lang.ref.WeakReference;

public class a_2 extends WeakReference<View> {
    public a_2(View view) {
        super(view);
    }
}
