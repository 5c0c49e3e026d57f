// Stand-in of the AppsFlyer SDK for this project: answers the start request.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();
    void onError(int code, String description);
}
