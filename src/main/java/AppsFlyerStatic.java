/*
 * Holds the application-level setup of the AppsFlyer SDK and stands between the SDK and whichever
 * conversion listener is current. onCreate looks up the API key in the string resources, then
 * initialises and starts the SDK. It passes an inner listener that forwards each result to
 * _listener, or stores it in one of four fields while no listener is set. setListener takes those
 * stored results, delivers them, clears them and registers the new listener with the SDK directly.
 * The inner activity listener logs a session on each resume; on destroy it unregisters and drops
 * the listener.
 */
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.garbevel.nsengine.ActivitySlave;
import com.garbevel.nsengine.ApplicationSlave;
import com.garbevel.nsengine.Loader;

import java.util.Locale;
import java.util.Map;

class AppsFlyerStatic extends ApplicationSlave {

    private final String LOG_TAG = "AppsFlyerStatic";

    private AppsFlyerConversionListener _listener = null;
    /**
     * Each saved slot holds only the latest result of its kind; a second result that arrives
     * before setListener overwrites the first.
     */
    private Map<String, Object>         _savedConversionData = null;
    private String                      _savedConversionErrorMessage = null;
    private Map<String, String>         _savedAttributionData = null;
    private String                      _savedAttributionErrorMessage = null;

    private AppsFlyerActivityListener _activitySlave = null;

    public AppsFlyerConversionListener getListener() {
        return _listener;
    }

    public void setListener(AppsFlyerConversionListener listener) {
        Log.d(LOG_TAG,"setListener");
        // A new activity listener is created on each call and replaces any earlier one held in
        // _activitySlave.
        _activitySlave = new AppsFlyerActivityListener();
        _listener = listener;
        // Buffered results are replayed in a fixed order: conversion success, conversion failure,
        // attribution, attribution failure. Each slot is cleared after delivery, so it is handed
        // over only once.
        if (_savedConversionData != null) {
            _listener.onConversionDataSuccess(_savedConversionData);
            _savedConversionData = null;
        }
        if (_savedConversionErrorMessage != null) {
            _listener.onConversionDataFail(_savedConversionErrorMessage);
            _savedConversionErrorMessage = null;
        }
        if (_savedAttributionData != null) {
            _listener.onAppOpenAttribution(_savedAttributionData);
            _savedAttributionData = null;
        }
        if (_savedAttributionErrorMessage != null) {
            _listener.onAttributionFailure(_savedAttributionErrorMessage);
            _savedAttributionErrorMessage = null;
        }
        // The listener is also registered with the SDK directly, in addition to the inner listener
        // that onCreate passed to init.
        AppsFlyerLib.getInstance().registerConversionListener(getApplicationContext(), listener);
    }

    @Override
    protected void onCreate() {
        Log.d(LOG_TAG,"onCreate");
        Application application = getApplication();
        Loader.get().Log(Log.INFO, "AppsflyerStatic.onCreate");

        // getIdentifier returns 0 when no such resource exists; the method then returns before the
        // SDK is started or the inner buffering listener is created.
        int id_key = application.getResources().getIdentifier("appsflyer_api_key", "string", application.getPackageName());
        if (id_key == 0) {
            Resources.NotFoundException e = new Resources.NotFoundException("resource id for appsflyer_api_key not found");
            Log.w(LOG_TAG, "Skipping initialization, because:", e);
            Loader.get().Log(e);
            return;
        }
        String api_key = "";
        try {
            // A missing value for an id that was found also ends start-up without initialising the
            // SDK.
            api_key = application.getResources().getString(id_key);
        } catch (Resources.NotFoundException e) {
            Log.w(LOG_TAG, "Skipping initialization, because:", e);
            Loader.get().Log(e);
            return;
        }

        // Results arriving before a listener is set are kept and handed over in setListener
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                if (_listener == null)
                    _savedConversionData = data;
                else
                    _listener.onConversionDataSuccess(data);
            }

            @Override
            public void onConversionDataFail(String s) {
                if (_listener == null)
                    _savedConversionErrorMessage = s;
                else
                    _listener.onConversionDataFail(s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
                if (_listener == null)
                    _savedAttributionData = data;
                else
                    _listener.onAppOpenAttribution(data);
            }

            @Override
            public void onAttributionFailure(String s) {
                if (_listener == null)
                    _savedAttributionErrorMessage = s;
                else
                    _listener.onAttributionFailure(s);
            }
        };

        // Throwable is caught, so an SDK failure during start-up is logged and does not propagate
        // out of onCreate.
        try {
            Context ctx = getApplicationContext();
            AppsFlyerLib.getInstance().init(api_key, conversionListener, ctx);
            AppsFlyerLib.getInstance().start(ctx, api_key, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    Log.d(LOG_TAG, "Launch sent successfully, got 200 response code from server");
                }
                @Override
                public void onError(int i, String s) {
                    // Only remainders 0 to 9 out of 600 pass the check below, so about one failure
                    // in sixty, picked by clock time, is reported through Loader; every failure
                    // still goes to the verbose log.
                    String errorDesc = String.format(Locale.ROOT,"Launch failed to be sent:\nError code: %d\nError description: %s", i, s);
                    // report only a small share of the failures
                    if (System.currentTimeMillis() % 600 < 10)
                        Loader.get().Log(new Exception("AppsFlyerStatic:" + errorDesc));
                    Log.v(LOG_TAG, errorDesc);
                }
            });
            // After start, a session and a LOGIN event are logged for this launch; onResume
            // repeats the same two calls and adds af_resume.
            AppsFlyerLib.getInstance().logSession(ctx);
            AppsFlyerLib.getInstance().logEvent(ctx, AFInAppEventType.LOGIN, null);
            AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(getApplication()).build());
        } catch (Throwable ex) {
            Log.w(LOG_TAG, "Initialization failed, because", ex);
            Loader.get().Log(ex);
        }
    }

    @Override
    protected void onTerminate(){
        // Clears the references, so no result is sent to a listener after termination.
        _listener = null;
        _activitySlave = null;
    }

    public Context getApplicationContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * An inner class, so it can read and clear the outer _listener and _activitySlave.
     */
    class AppsFlyerActivityListener extends ActivitySlave {
        @Override
        protected void onDestroy() {
            Log.d(LOG_TAG,"onDestroy");
            // Setting _listener to null makes the inner listener from onCreate buffer any later
            // result until setListener runs again.
            AppsFlyerLib.getInstance().unregisterConversionListener();
            _listener = null;
            _activitySlave = null;
        }

        @Override
        protected void onResume() {
            Log.d(LOG_TAG,"onResume");
            // Errors while logging are caught and reported, so tracking cannot make onResume
            // throw.
            try {
                Context ctx = getActivity().getApplicationContext();
                AppsFlyerLib.getInstance().logSession(ctx);
                AppsFlyerLib.getInstance().logEvent(ctx, AFInAppEventType.LOGIN, null);
                AppsFlyerLib.getInstance().logEvent(ctx, "af_resume", null);
            }
            catch (Throwable e) {
                Loader.get().Log(e);
            }
        }
    }
}
