/*
 * Resolves Firebase Dynamic Links from the activity's intents and passes them to native code, and
 * also builds link URIs, checks for Firebase config resources and shows a simple alert.
 * registerModule stores the launch intent and, by reflection, reads the extra keys of a local
 * notifications receiver when that class can be loaded. onNewIntent then replaces the stored
 * intent, except for intents carrying those keys. fetchDeepLink resolves the stored intent
 * asynchronously, clears it, and reports the result through ReceiveDeepLinkCallback.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

public class nsFirebase_playstore extends nsFirebase {

    @Override
    public void registerModule() {
        Log.v(TAG,"registerModule");
        // Stored so that the first fetchDeepLink can resolve a link the app was started with.
        mLastIntent = getActivity().getIntent();

        // Check if nsLocalNotifications is present and obtain proper constant strings
        try {
            // If the class or either field is missing, the exception leaves nsLocalNotifPresent
            // false, and onNewIntent then keeps every intent.
            Class<?> nsLocalNotifBcastReceiver = Class.forName("com.garbevel.nslocalnotifications.LocalNotifBcastReceiver");
            nsLocalNotifIdKey = (String)nsLocalNotifBcastReceiver.getField("NOTIFICATION_ID_KEY").get(null);
            nsLocalNotifIdHashKey = (String)nsLocalNotifBcastReceiver.getField("NOTIFICATION_ID_HASH_KEY").get(null);
            nsLocalNotifPresent = true;

            Log.v(TAG, "nsLocalNotifications is present, will skip local notifications in onNewIntent. nsLocalNotifIdKey = " + nsLocalNotifIdKey + ", nsLocalNotifIdHashKey = " + nsLocalNotifIdHashKey);
        }
        catch(Exception e) {
            Log.v(TAG, "nsLocalNotifications is not present or error occured during loading the class and its fields");
        }
    }

    @Override
    public boolean isOptionsResourcePresent() {
        Activity activity = getActivity();
        // getIdentifier returns 0 when no string resource has that name; both resources must exist
        // for a true result.
        int appIdResource = activity.getResources().getIdentifier("google_app_id", "string", activity.getPackageName());
        int apiKeyResource = activity.getResources().getIdentifier("google_api_key", "string", activity.getPackageName());
        return !(appIdResource==0 || apiKeyResource==0);
    }

    @Override
    public void nativeAlertDialog(final String message) {
        // Not cancelable, so the back key does not close it; only the Ok button dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("NSFIREBASE")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create();
        builder.show();
    }

    private static final String TAG = "nsFirebase";

    /**
     * Static, so the values read in registerModule are shared by every instance.
     */
    private static String nsLocalNotifIdKey;
    private static String nsLocalNotifIdHashKey;
    private static boolean nsLocalNotifPresent;

    /**
     * Intent waiting to be resolved; null once fetchDeepLink has started on it.
     */
    private Intent mLastIntent = null;

    @Override
    public void onNewIntent(Intent intent) {
        // Only the latest intent is kept. An earlier intent that was never fetched is replaced.
        // A local notification's intent carries no link and is skipped.
        if (nsLocalNotifPresent && (intent.hasExtra(nsLocalNotifIdKey) || intent.hasExtra(nsLocalNotifIdHashKey))) return;
        mLastIntent = intent;
    }

    @Override
    public void fetchDeepLink(){
        // With no stored intent, nothing is reported to native code at all.
        if(mLastIntent!=null) {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(mLastIntent)
                    .addOnSuccessListener(data -> {
                        Uri deepLink = null;
                        // An intent without a dynamic link gives null data, which is reported as
                        // the string "null" with status "success" and code 0.
                        if (data != null) {
                            deepLink = data.getLink();
                        }
                        ReceiveDeepLinkCallback(deepLink != null ? deepLink.toString() : "null", "success", 0);
                    })
                    .addOnFailureListener(e -> { Log.w(TAG, "getDynamicLink:onFailure", e); });

            // Cleared as soon as the request starts, so a second fetch before the listener runs
            // does nothing.
            mLastIntent = null;
        }
    }

    @Override
    public String createLink(String link,
                             String domainUriPrefix,
                             String iosBundleId,
                             String androidPackageName) {
        // Assembles the long-form link locally from the given parts; no shortening request is
        // made.
        return FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(link))
                .setDomainUriPrefix(domainUriPrefix)
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(androidPackageName)
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder(iosBundleId)
                                .build())
                .buildDynamicLink()
                .getUri()
                .toString();
    }

    public native void ReceiveDeepLinkCallback(String link, String status, int code);
}
