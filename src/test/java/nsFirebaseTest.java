/*
 * Tests that drive nsFirebase_playstore inside an NSEActivity that Robolectric builds from a
 * chosen launch intent, and check link fetching, link building and the alert dialog. Each test
 * calls start() before anything else, so the plug-in is registered only once the activity is up.
 * Fetch results are read back from the "NativeEngine" log as ReceiveDeepLinkCallback lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.garbevel.nsengine.NSEActivity;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class nsFirebaseTest {
    private static final String PREFIX = "https://ns.page.link";
    private nsFirebase_playstore fb; // held strongly: the Loader keeps plug-ins weakly
    private ActivityController<NSEActivity> app;

    /**
     * Uri.encode percent-encodes the whole deep link, so its ':', '/', '?' and '=' stay inside the
     * single link query value.
     */
    private static Intent linkIntent(String deepLink) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(PREFIX + "/?link=" + Uri.encode(deepLink)));
    }

    private void start(Intent launch) {
        // setup() takes the activity through create, start and resume before the plug-in is made
        // and registered.
        app = Robolectric.buildActivity(NSEActivity.class, launch).setup();
        fb = new nsFirebase_playstore();
        fb.registerModule();
    }

    /**
     * The log is never cleared, so this returns every callback line since the test began, not just
     * the ones from this fetch.
     */
    private List<String> fetch() {
        fb.fetchDeepLink();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("NativeEngine").stream().map(i -> i.msg)
                .filter(m -> m.startsWith("ReceiveDeepLinkCallback")).collect(Collectors.toList());
    }

    @Test
    public void launchLinkReachesCallbackOnce() {
        start(linkIntent("https://game.example/level?id=7"));
        // A fetch here plus the one in fetch(), with the looper idled only once, must still give
        // exactly one callback line.
        fb.fetchDeepLink();
        assertEquals(List.of("ReceiveDeepLinkCallback(https://game.example/level?id=7, success, 0)"), fetch());
    }

    @Test
    public void newIntentReplacesKeptOne() {
        start(linkIntent("https://game.example/level?id=7"));
        // Only the second link may be reported, so the intent from newIntent replaces the launch
        // one.
        app.newIntent(linkIntent("https://game.example/shop"));
        assertEquals(List.of("ReceiveDeepLinkCallback(https://game.example/shop, success, 0)"), fetch());
    }

    @Test
    public void intentWithoutLinkReportsNull() {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("ReceiveDeepLinkCallback(null, success, 0)"), fetch());
    }

    @Test
    public void createLinkEncodesParts() {
        start(new Intent(Intent.ACTION_MAIN));
        // Space becomes %20 and '&' becomes %26 inside the link, while apn and ibi are appended
        // unencoded in that order.
        assertEquals(PREFIX + "/?link=https%3A%2F%2Fgame.example%2Flevel%3Fid%3D7%26n%3Da%20b"
                        + "&apn=com.garbevel.nsengine&ibi=com.garbevel.ios",
                fb.createLink("https://game.example/level?id=7&n=a b", PREFIX, "com.garbevel.ios", "com.garbevel.nsengine"));
    }

    @Test
    public void optionsResourceMissing() {
        start(new Intent(Intent.ACTION_MAIN));
        assertFalse(fb.isOptionsResourcePresent());
    }

    @Test
    public void alertDialogShowsMessageWithOk() {
        start(new Intent(Intent.ACTION_MAIN));
        fb.nativeAlertDialog("Link copied");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Link copied", shadowOf(dialog).getMessage().toString());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking the positive button and running the looper must close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
