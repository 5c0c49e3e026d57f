/*
 * Bridges native code to the AppsFlyer SDK: the public AF_ methods forward settings, events,
 * purchase checks and ad revenue to AppsFlyerLib, using the activity's application context.
 * Attribution and validation results come back through the listener methods, which flatten them
 * and pass them to the three native Callback methods, tagged with a CALLBACK_ id.
 * AF_setAppsFlyerKey must run first, so that the shared AppsFlyerStatic object sends conversion
 * results to this instance, including any it has buffered. Events with parameters are built in the
 * eventValue field by calling AF_newEventMap, AF_pushEventParam and AF_trackEvent in that order.
 */
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.garbevel.nsengine.ActivitySlave;
import com.garbevel.nsengine.Loader;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppsFlyer extends ActivitySlave implements AppsFlyerConversionListener {

    /**
     * Ids passed as the first argument to CallbackParams and CallbackFailure, so the native side
     * can tell which result arrived: purchase validation, conversion data or app-open attribution.
     */
    final static int CALLBACK_VALIDATION_ID = 0;
    final static int CALLBACK_CONVERSION_ID = 1;
    final static int CALLBACK_ATTRIBUTION_ID = 2;
    final static String LOG_TAG = "AppsFlyerLog";
    /**
     * One object shared by every instance; it holds the current conversion listener and keeps any
     * results that arrive before a listener is set.
     */
    private static AppsFlyerStatic _staticObj = new AppsFlyerStatic();

    Map<String, Object> eventValue = new HashMap<String, Object>();
    /**
     * Maps each MediationNetwork constant by its lower-cased name, so AF_sendAdRevenue can match a
     * partner id without regard to case; Locale.ROOT keeps the lower-casing free of locale rules
     * such as the Turkish dotless i.
     */
    static HashMap<String, MediationNetwork> networksLowercase = new HashMap<>();

    static {
        Currency usd = Currency.getInstance("USD");
        System.out.println(usd);
        for (MediationNetwork n : MediationNetwork.values()) {
            networksLowercase.put(n.name().toLowerCase(Locale.ROOT), n);
        }
    }

    /**
     * Makes this instance the receiver of conversion and attribution results. setListener replays
     * buffered results at once, so those callbacks may run inside this call. A listener that is
     * already set is only logged as an error and is then replaced.
     */
    public void AF_setAppsFlyerKey(String key)
    {
        if (_staticObj.getListener() != null) {
            Log.e(LOG_TAG,"Listener must be null on application start");
        }
        if (_staticObj.getListener() != this) {
            _staticObj.setListener(this);
        }
    }

    private Context getContext()
    {
        return getActivity().getApplicationContext();
    }

    public void AF_setCurrencyCode (String currencyCode)
    {
        AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
    }

    public void AF_setCustomerUserId (String Id)
    {
        AppsFlyerLib.getInstance().setCustomerUserId(Id);
    }

    public String AF_getAppsFlyerUID ()
    {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(getContext());
    }

    public void AF_newEventMap ()
    {
        eventValue = new HashMap<String, Object>();
    }

    /**
     * Adds to the map started by AF_newEventMap; a repeated id overwrites the earlier value.
     */
    public void AF_pushEventParam(String id, String param)
    {
        eventValue.put(id, param);
    }

    public void AF_trackEvent(String eventName)
    {
        AppsFlyerLib.getInstance().logEvent(getContext(), eventName, eventValue);
        // Cleared after sending, so the next event starts with no parameters even if
        // AF_newEventMap is not called.
        eventValue.clear();
    }

    /**
     * The parameter shadows the field: the given map is sent, and the eventValue builder is left
     * as it was.
     */
    public void AF_trackEventEx(String eventName, Map<String, Object> eventValue)
    {
        AppsFlyerLib.getInstance().logEvent(getContext(), eventName, eventValue);
    }

    public void AF_setAdditionalData(HashMap<String, Object> customData) {
        AppsFlyerLib.getInstance().setAdditionalData(customData);
    }

    public void AF_validateAndTrackInAppPurchase(String publicKey, String signature, String purchaseData, String price, String currency, HashMap<String, String> additionalParameters)
    {
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(getContext(), publicKey,
                signature, purchaseData, price, currency, additionalParameters);
    }

    public void AF_registerValidatorListener ()
    {
        CallbackValidator();
        // Success reaches the native side through CallbackValidator with no arguments; failure
        // goes through CallbackFailure, tagged CALLBACK_VALIDATION_ID.
        AppsFlyerLib.getInstance().registerValidatorListener(getContext(), new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                Log.d(LOG_TAG, "Purchase validated successfully");
                CallbackValidator();
            }

            @Override
            public void onValidateInAppFailure(String error) {
                Log.d(LOG_TAG, "onValidateInAppFailure called: " + error);
                CallbackFailure(CALLBACK_VALIDATION_ID, error);
            }
        });
    }

    public void AF_setDeviceTrackingDisabled(boolean disabled) {
        AppsFlyerLib.getInstance().anonymizeUser(disabled);
    }

    public void AF_DebugMode() {
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    public void AF_terminate()
    {
    }

    public void AF_sendAdRevenue(String monetizationNetwork, String partnerId, String currencyIso, double revenue, Map<String, String> additionalParameters)
    {
        // Any failure is caught and logged instead of thrown, such as a null partnerId or an ISO
        // code that Currency.getInstance rejects with IllegalArgumentException.
        try {
            // Example: partnerId "Foo" becomes "foo" and finds the constant named FOO; an unknown
            // name gives null, and the else branch logs it.
            MediationNetwork d = networksLowercase.get(partnerId.toLowerCase(Locale.ROOT));
            Currency c = Currency.getInstance(currencyIso);
            // An empty monetizationNetwork also takes the logging branch, so no revenue is sent.
            if (d != null && c != null && !monetizationNetwork.isEmpty()) {
                AppsFlyerAdRevenue.logAdRevenue(monetizationNetwork, d, c, revenue, additionalParameters);
            } else {
                Loader.get().Log(new Exception(String.format(Locale.ROOT, "Missing parameters to AF_sendAdRevenue %s, %s = %s, %s=%f", monetizationNetwork, partnerId, d, currencyIso, revenue)));
            }
        } catch (Exception e) {
            Loader.get().Log(e);
        }
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> data) {
        for (String attrName : data.keySet()) {
            Log.d(LOG_TAG, "attribute: " + attrName + " = " + data.get(attrName));
        }
        // Flattens the map into two parallel arrays in iteration order, with keys[i] paired to
        // values[i]. For example, {a=1, b=null} gives keys [a, b] and values ["1", null], since
        // non-null values go through toString.
        int i=0;
        String[] keys = new String[data.size()];
        String[] values = new String[data.size()];
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            keys[i] = key;
            values[i] = value != null ? value.toString() : null;
            i++;
        }
        CallbackParams(CALLBACK_CONVERSION_ID, keys, values);
    }

    @Override
    public void onConversionDataFail(String s) {
        Log.d(LOG_TAG, "error getting conversion data: " + s);
        CallbackFailure(CALLBACK_CONVERSION_ID,s);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> data) {
        for (String attrName : data.keySet()) {
            Log.d(LOG_TAG, "attribute: " + attrName + " = " + data.get(attrName));
        }
        // Same flattening as for conversion data, but the values are already strings and are
        // copied as they are.
        int i=0;
        String[] keys = new String[data.size()];
        String[] values = new String[data.size()];
        for (Map.Entry<String, String> entry : data.entrySet()) {
            keys[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }
        CallbackParams(CALLBACK_ATTRIBUTION_ID,keys,values);
    }

    @Override
    public void onAttributionFailure(String s) {
        Log.d(LOG_TAG, "error onAttributionFailure : " + s);
        CallbackFailure(CALLBACK_ATTRIBUTION_ID,s);
    }

    public native void CallbackValidator();
    public native void CallbackParams(int id, Object[] keys, Object[] values);
    public native void CallbackFailure(int id, String error);

}
