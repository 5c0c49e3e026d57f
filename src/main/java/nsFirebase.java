import com.garbevel.nsengine.ActivitySlave;

/**
 * Base of the Firebase plug-ins: the calls the engine makes on every variant. New intents arrive
 * through ActivitySlave's onNewIntent hook.
 */
public abstract class nsFirebase extends ActivitySlave {

    public abstract void registerModule();

    public abstract boolean isOptionsResourcePresent();

    public abstract void nativeAlertDialog(String message);

    public abstract void fetchDeepLink();

    public abstract String createLink(String link, String domainUriPrefix, String iosBundleId, String androidPackageName);
}
