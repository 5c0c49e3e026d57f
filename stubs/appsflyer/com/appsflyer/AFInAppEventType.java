// Stand-in of the AppsFlyer SDK for this project: the predefined event names used here.
package com.appsflyer;

public class AFInAppEventType {
    public static final String LOGIN = "af_login";
}
