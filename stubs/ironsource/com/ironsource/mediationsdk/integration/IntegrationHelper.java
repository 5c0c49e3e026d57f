// Stand-in of the IronSource mediation SDK for this project: checks the app's integration.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class IntegrationHelper {
    private static final String TAG = "IntegrationHelper";

    /** Logs whether the app holds each permission the SDK needs. */
    public static void validateIntegration(Activity activity) {
        Log.i(TAG, "Verifying Integration:");
        for (String permission : new String[] {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"}) {
            boolean held = activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, permission + " - " + (held ? "VERIFIED" : "MISSING"));
        }
    }
}
