// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: argument checks.
package com.iab.omid.library.jungroup.d;

public class c {
    public static void a(Object value, String message) {
        if (value == null) throw new IllegalArgumentException(message);
    }
}
