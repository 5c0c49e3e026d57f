/*
 * Robolectric tests for the AppsFlyer plug-in's engine calls, checked through the lines it writes
 * to the Android log and, for errors, through the loader's log consumer. Each test starts an
 * NSEActivity, drains the main looper so startup work runs, then builds a fresh AppsFlyer. Results
 * sent back to the engine are read under the NativeEngine tag, keeping only lines that begin with
 * Callback.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.garbevel.nsengine.Loader;
import com.garbevel.nsengine.NSEActivity;
import java.security.*;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** AppsFlyer jobs; "AppsFlyer" is the SDK stand-in's log tag. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    /**
     * Only Throwables are collected; plain level messages are dropped.
     */
    private final List<Throwable> loaderLog = new ArrayList<>();
    private final Loader.LogConsumer consumer = new Loader.LogConsumer() {
        public void Log(int level, String message) {}
        public void Log(Throwable e) { loaderLog.add(e); }
    };
    private ActivityController<NSEActivity> controller;
    private AppsFlyer af;

    @Before public void start() {
        // Registered before the activity starts, so errors raised during startup also reach
        // loaderLog.
        Loader.get().registerLogConsumer(consumer);
        controller = Robolectric.buildActivity(NSEActivity.class).setup();
        // Runs the posted startup messages so the SDK's init lines are logged before any test
        // reads them.
        idle();
        af = new AppsFlyer();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg).collect(Collectors.toList());
    }

    private static List<String> callbacks() {
        return logs("NativeEngine").stream().filter(m -> m.startsWith("Callback")).collect(Collectors.toList());
    }

    @Test public void appStartInitialisesAndStartsSdk() {
        // The first four lines come from app start alone, in this order, before any test call.
        assertEquals(Arrays.asList("init placeholder-appsflyer-key", "start placeholder-appsflyer-key",
                "logSession", "logEvent af_login null"), logs("AppsFlyer").subList(0, 4));
    }

    @Test public void conversionDataBeforeKeyIsReplayedOnce() {
        af.AF_setAppsFlyerKey("key");
        // A second instance sets the key too, yet exactly one callback is expected, so stored
        // conversion data is replayed once in all.
        new AppsFlyer().AF_setAppsFlyerKey("key");
        idle();
        List<String> cb = callbacks();
        assertEquals(1, cb.size());
        // install_time is checked only by prefix because its value differs from run to run.
        assertTrue(cb.get(0), cb.get(0).startsWith("CallbackParams(1, {af_status=Organic, is_first_launch=true, install_time="));
    }

    @Test public void trackEventLogsPushedParamsAndClearsThem() {
        af.AF_newEventMap();
        af.AF_pushEventParam("level", "3");
        af.AF_pushEventParam("score", "10");
        af.AF_trackEvent("level_up");
        // The second event logs an empty map, showing that trackEvent clears the params pushed
        // before it.
        af.AF_trackEvent("quit");
        assertTrue(logs("AppsFlyer").containsAll(Arrays.asList("logEvent level_up {score=10, level=3}", "logEvent quit {}")));
    }

    @Test public void trackEventExLogsGivenMapAndKeepsPendingParams() {
        af.AF_pushEventParam("level", "3");
        // trackEventEx sends only the map it is given and leaves the queued level param for the
        // next trackEvent.
        af.AF_trackEventEx("bonus", new HashMap<>(Collections.singletonMap("coins", "5")));
        af.AF_trackEvent("level_up");
        assertTrue(logs("AppsFlyer").containsAll(Arrays.asList("logEvent bonus {coins=5}", "logEvent level_up {level=3}")));
    }

    @Test public void uidIsMadeOnceAndKept() {
        String uid = af.AF_getAppsFlyerUID();
        assertFalse(uid.isEmpty());
        assertEquals(uid, af.AF_getAppsFlyerUID());
    }

    @Test public void purchaseValidationReachesValidatorAndFailure() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair keys = g.generateKeyPair();
        String data = "{\"orderId\":\"GPA.1\"}";
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes("UTF-8"));
        // Signs the order JSON with a fresh RSA key using SHA1withRSA and passes signature and
        // public key Base64 encoded.
        String sig = Base64.getEncoder().encodeToString(s.sign());
        String pub = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        af.AF_registerValidatorListener();
        af.AF_validateAndTrackInAppPurchase(pub, sig, data, "0.99", "USD", new HashMap<>());
        idle();
        // One trailing space changes the signed data, so this second call ends in
        // CallbackFailure(0, Invalid signature) after two CallbackValidator lines.
        af.AF_validateAndTrackInAppPurchase(pub, sig, data + " ", "0.99", "USD", new HashMap<>());
        idle();
        assertEquals(Arrays.asList("CallbackValidator()", "CallbackValidator()", "CallbackFailure(0, Invalid signature)"), callbacks());
    }

    @Test public void adRevenueWithKnownNetworkIsLogged() {
        af.AF_sendAdRevenue("admob", "GoogleAdMob", "USD", 0.25, null);
        // The network name is logged lowercased: GoogleAdMob becomes googleadmob.
        assertTrue(logs("AppsFlyer").contains("logAdRevenue admob googleadmob 0.25 USD null"));
        assertTrue(loaderLog.isEmpty());
    }

    @Test public void adRevenueWithUnknownOrEmptyNetworkGoesToLoaderLog() {
        af.AF_sendAdRevenue("admob", "othernet", "USD", 0.25, null);
        af.AF_sendAdRevenue("", "ironsource", "USD", 0.25, null);
        // An unknown network and an empty source each add one loader error, and neither logs a
        // logAdRevenue line.
        assertEquals(2, loaderLog.size());
        assertTrue(logs("AppsFlyer").stream().noneMatch(m -> m.startsWith("logAdRevenue")));
    }

    @Test public void activityDestroyUnregistersListener() {
        af.AF_setAppsFlyerKey("key");
        controller.pause().stop().destroy();
        // Destroying the activity unregisters the conversion listener.
        assertTrue(logs("AppsFlyer").contains("unregisterConversionListener"));
        Robolectric.buildActivity(NSEActivity.class).setup();
        new AppsFlyer().AF_setAppsFlyerKey("key");
        // This warning is looked for under the AppsFlyerLog tag, not AppsFlyer; a second activity
        // and instance must set the key without it.
        assertFalse(logs("AppsFlyerLog").contains("Listener must be null on application start"));
    }
}
