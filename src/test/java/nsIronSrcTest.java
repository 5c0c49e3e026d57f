/*
 * Tests that drive nsIronSrc against the ad SDK classes under Robolectric, with a fresh
 * NSEActivity set up for each test. Results are read from "NativeEngine" log lines starting with
 * nsIronSrc_Native_, which nat() strips and then clears, so each read sees only the calls made
 * since the last one. sdk() reaches private fields of the SDK objects by reflection, so a test can
 * fire listener callbacks itself or reset SDK state. Unit 0 is rewarded video, unit 1 interstitial
 * and unit 2 a banner that keeps its placement name.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.garbevel.nsengine.NSEActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class nsIronSrcTest {
    /**
     * The prefixes the callbacks carry for units 0 and 1 when no placement is given, e.g.
     * OnPrecacheFinished(0, DefaultRewardedVideo).
     */
    private static final String RV = "0, DefaultRewardedVideo", IS = "1, DefaultInterstitial";
    /**
     * JUnit makes a new instance for each test, so these initializers give every test its own
     * resumed activity and plug-in.
     */
    private final ActivityController<NSEActivity> app = Robolectric.buildActivity(NSEActivity.class).setup();
    private final nsIronSrc ads = new nsIronSrc();

    /**
     * Tests that destroy the activity themselves are skipped here.
     */
    @After public void end() { if (!app.get().isDestroyed()) app.pause().stop().destroy(); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** nsIronSrc's native calls since the last look, then forgets them. */
    private static List<String> nat() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("NativeEngine"))
            if (i.msg.startsWith("nsIronSrc_Native_")) out.add(i.msg.substring(17));
        ShadowLog.clear();
        return out;
    }

    /** A field of the SDK stand-in, as the SDK holds it. */
    private static Object sdk(Object owner, String name, Object value) throws Exception {
        // A Class owner means a static field, which the reflective get and set then ignore the
        // object for; otherwise only fields declared on the object's own class are found.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        // A null value only reads the field, so this cannot set a field to null.
        if (value != null) f.set(owner, value);
        return f.get(owner);
    }

    private void start(int... units) {
        assertTrue(ads.nsIronSrc_Init("appKey"));
        idle();
        for (int u : units) ads.nsIronSrc_Precache(u, "bottom", "user1");
        idle();
        // Throws away the init and precache calls, so the test sees only what it triggers itself.
        nat();
    }

    @Test public void initWithKeyPrecachesEachUnit() {
        assertTrue(ads.nsIronSrc_Init("appKey"));
        idle();
        // An empty placement maps units 0 and 1 to their default placement names, and a null user
        // is accepted for unit 2.
        ads.nsIronSrc_Precache(0, "", "user1");
        ads.nsIronSrc_Precache(1, "", "");
        ads.nsIronSrc_Precache(2, "bottom", null);
        idle();
        assertEquals(Arrays.asList("OnPrecacheFinished(" + RV + ")", "OnPrecacheFinished(" + IS + ")",
                "OnPrecacheFinished(2, bottom)"), nat());
    }

    @Test public void initWithEmptyKeyReadsManifestMetaData() {
        // With an empty key and no manifest meta-data, Init fails.
        assertFalse(ads.nsIronSrc_Init(""));
        Bundle meta = new Bundle();
        meta.putString("com.ironsrc.ads.ApplicationKey", "manifestKey");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData = meta;
        assertTrue(ads.nsIronSrc_Init(""));
        idle();
        // The finished call is expected without another idle after this Precache.
        ads.nsIronSrc_Precache(0, "", "");
        assertEquals(Arrays.asList("OnPrecacheFinished(" + RV + ")"), nat());
    }

    @Test public void showEachGivesRewardAndImpression() {
        start(0, 1);
        ads.nsIronSrc_Show(0, "");
        idle();
        ads.nsIronSrc_Show(1, "");
        idle();
        // The rewarded unit reports "Coins, 10", the interstitial a fixed reward name with amount
        // 1, and each playback is followed by an impression whose JSON names the ad unit and
        // placement.
        assertEquals(Arrays.asList("OnPlaybackStart(" + RV + ")", "OnPlaybackFinished(" + RV + ", Coins, 10)",
                "OnImpression(DefaultRewardedVideo, {\"adUnit\":\"rewarded_video\",\"placement\":\"DefaultRewardedVideo\"})",
                "OnPlaybackStart(" + IS + ")", "OnPlaybackFinished(" + IS + ", hardcoded_interstitial_reward, 1)",
                "OnImpression(DefaultInterstitial, {\"adUnit\":\"interstitial\",\"placement\":\"DefaultInterstitial\"})"), nat());
    }

    @Test public void bannerShownThenCancelled() {
        start(2);
        ViewGroup content = app.get().findViewById(android.R.id.content);
        ads.nsIronSrc_Show(2, "bottom");
        // Two shows both report a start, but only one banner view is added to the content view.
        ads.nsIronSrc_Show(2, "bottom");
        assertEquals(1, content.getChildCount());
        ads.nsIronSrc_Cancel(2, "bottom");
        assertEquals(0, content.getChildCount());
        // Cancel removes the banner, reports a finish with empty reward and 0, then a fresh
        // precache of the unit.
        assertEquals(Arrays.asList("OnPlaybackStart(2, bottom)", "OnPlaybackStart(2, bottom)",
                "OnPlaybackFinished(2, bottom, , 0)", "OnPrecacheFinished(2, bottom)"), nat());
    }

    @Test public void bannerClickedThroughLeavesScreenAndFailedBannerLoadsAgain() throws Exception {
        start(2);
        ViewGroup content = app.get().findViewById(android.R.id.content);
        ads.nsIronSrc_Show(2, "bottom");
        // The content view's first child holds the banner view, whose private listener is fired
        // directly.
        BannerListener listener = (BannerListener) sdk(((ViewGroup) content.getChildAt(0)).getChildAt(0), "listener", null);
        listener.onBannerAdLeftApplication();
        listener.onBannerAdScreenDismissed();
        // Leaving the app and then dismissing the screen removes the banner, and only one finish
        // is reported.
        assertEquals(0, content.getChildCount());

        // Clearing the SDK's static initialized flag makes the next precache fail with the init()
        // was not called error, until Init runs again.
        sdk(IronSource.class, "initialized", false);
        ads.nsIronSrc_Precache(2, "top", "");
        idle();
        assertTrue(ads.nsIronSrc_Init("appKey"));
        ads.nsIronSrc_Precache(2, "top", "");
        idle();
        assertEquals(Arrays.asList("OnPlaybackStart(2, bottom)", "OnPlaybackFinished(2, bottom, , 0)",
                "OnPrecacheFailed(2, top, 508, errorCode:508, errorMessage:init() was not called, 30)",
                "OnPrecacheFinished(2, top)"), nat());
    }

    @Test public void rewardAfterCloseIsReported() throws Exception {
        start(0);
        RewardedVideoListener listener = (RewardedVideoListener) sdk(IronSource.class, "rewardedListener", null);
        // A reward that arrives after the close is still reported once a second has passed.
        listener.onRewardedVideoAdClosed();
        listener.onRewardedVideoAdRewarded(new Placement("Coins", 10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A close with no reward at all still finishes, after the wait.
        listener.onRewardedVideoAdClosed();
        // The second close, with no reward, is not reported yet at this point.
        assertEquals(Arrays.asList("OnPlaybackFinished(" + RV + ", Coins, 10)"), nat());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a further second it finishes with an empty reward and 0.
        assertEquals(Arrays.asList("OnPlaybackFinished(" + RV + ", , 0)"), nat());
    }

    @Test public void validateAndTestMode() {
        start();
        // Units never precached in this test do not validate.
        assertFalse(ads.nsIronSrc_Validate(1, ""));
        assertFalse(ads.nsIronSrc_Validate(2, "bottom"));
        ads.nsIronSrc_Precache(1, "", "");
        idle();
        // Unit 0 validates here without a Precache call in this test.
        assertTrue(ads.nsIronSrc_Validate(0, "") && ads.nsIronSrc_Validate(1, ""));
        ads.nsIronSrc_EnableTestMode();
        assertTrue(ShadowLog.getLogsForTag("IntegrationHelper").get(0).msg.startsWith("Verifying"));
    }

    @Test public void terminateDropsRequestsAndPendingResults() {
        start(0);
        ads.nsIronSrc_Show(0, "");
        // Terminate before the looper runs drops the pending finish of the first show and ignores
        // the later show.
        ads.nsIronSrc_Terminate();
        idle();
        ads.nsIronSrc_Show(0, "");
        idle();
        assertEquals(Arrays.asList("OnPlaybackStart(" + RV + ")"), nat());
    }

    @Test public void pauseStopsShowsResumeAllowsDestroyTerminates() {
        start(0);
        app.pause();
        ads.nsIronSrc_Show(0, "");
        idle();
        app.resume();
        ads.nsIronSrc_Show(0, "");
        idle();
        ads.nsIronSrc_Show(0, "");
        app.pause().stop().destroy();
        idle();
        List<String> calls = nat();
        // A show while paused fails with 510, and the show after resume finishes with its reward.
        assertEquals("OnPlaybackFailed(" + RV + ", 510, errorCode:510, errorMessage:no resumed activity to show in)", calls.get(1));
        assertEquals("OnPlaybackFinished(" + RV + ", Coins, 10)", calls.get(3));
        // The show made just before destroy reports only its start.
        assertEquals("OnPlaybackStart(" + RV + ")", calls.get(calls.size() - 1));
    }

    @Test public void errorPaths() {
        assertTrue(ads.nsIronSrc_Init("appKey"));
        ads.nsIronSrc_Precache(0, "", "");
        // Unit 1 was never precached, so its show fails with code 0, not ready to show.
        ads.nsIronSrc_Show(1, "");
        // Unit 7 logs "Unknown unit type" for both precache and show and sends no native call.
        ads.nsIronSrc_Precache(7, "x", "");
        ads.nsIronSrc_Show(7, "x");
        idle();
        assertEquals(2, ShadowLog.getLogsForTag("nsIronSrc").stream().filter(i -> i.msg.equals("Unknown unit type")).count());
        // The unit 0 precache made straight after Init, before the looper runs, fails with 520.
        assertEquals(Arrays.asList("OnPrecacheFailed(" + RV + ", 520, video unavailable at the moment, 10)",
                "OnPlaybackFailed(" + IS + ", 0, not ready to show)"), nat());
    }
}
