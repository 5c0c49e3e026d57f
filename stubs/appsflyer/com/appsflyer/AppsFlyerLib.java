// Stand-in of the AppsFlyer SDK for this project: no attribution service; start reports this
// install as organic, events are written to the Android log under the tag "AppsFlyer".
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;
    private String currencyCode;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        Log.i(TAG, "init " + key);
        return this;
    }

    /** Sends the launch; the answer and this install's conversion data arrive on the main looper. */
    public void start(Context context, String key, AppsFlyerRequestListener listener) {
        if (key != null) devKey = key;
        Log.i(TAG, "start " + devKey);
        if (devKey == null || devKey.isEmpty()) {
            post(() -> { if (listener != null) listener.onError(41, "No dev key"); });
            return;
        }
        SharedPreferences p = prefs(context);
        boolean first = !p.contains("install_time");
        if (first) p.edit().putLong("install_time", System.currentTimeMillis()).apply();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", first);
        data.put("install_time", p.getLong("install_time", 0));
        // The conversion data is fixed here: every install is reported as organic, and no
        // attribution comes from a server as it would with the SDK.
        post(() -> {
            if (listener != null) listener.onSuccess();
            if (conversionListener != null) conversionListener.onConversionDataSuccess(data);
        });
    }

    public void logSession(Context context) {
        Log.i(TAG, "logSession");
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        // Events only reach the log; the SDK would send them to its servers.
        Log.i(TAG, "logEvent " + name + " " + values);
    }

    public void setCurrencyCode(String code) {
        currencyCode = code;
        Log.i(TAG, "setCurrencyCode " + code);
    }

    public void setCustomerUserId(String id) {
        // The id is only logged and not stored, unlike the SDK, which attaches it to later events.
        Log.i(TAG, "setCustomerUserId " + id);
    }

    /** Made on first use and kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences p = prefs(context);
        String uid = p.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Long.toHexString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            p.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void setAdditionalData(Map<String, Object> data) {
        Log.i(TAG, "setAdditionalData " + data);
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void unregisterConversionListener() {
        conversionListener = null;
        Log.i(TAG, "unregisterConversionListener");
    }

    public void anonymizeUser(boolean anonymize) {
        // The call is only logged: the SDK would anonymize this user's data, and here nothing
        // changes.
        Log.i(TAG, "anonymizeUser " + anonymize);
    }

    public void setDebugLog(boolean debug) {
        Log.i(TAG, "setDebugLog " + debug);
    }

    /**
     * Checks purchaseData against its signature (SHA1withRSA, Base64) with the Base64 X.509 public
     * key; a valid purchase is logged as af_purchase. The result reaches the validator listener.
     */
    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        String error = null;
        // The check runs on the device, whereas the SDK sends the receipt to its own servers to
        // validate it.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(key);
            s.update(purchaseData.getBytes("UTF-8"));
            if (!s.verify(Base64.getDecoder().decode(signature))) error = "Invalid signature";
        } catch (Exception e) {
            error = "Validation failed: " + e;
        }
        if (error == null) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("af_revenue", price);
            values.put("af_currency", currency != null ? currency : currencyCode);
            if (additionalParameters != null) values.putAll(additionalParameters);
            logEvent(context, "af_purchase", values);
        }
        String result = error;
        post(() -> {
            if (validatorListener == null) return;
            if (result == null) validatorListener.onValidateInApp();
            else validatorListener.onValidateInAppFailure(result);
        });
    }
}
