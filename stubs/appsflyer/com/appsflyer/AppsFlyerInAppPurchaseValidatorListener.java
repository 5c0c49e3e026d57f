// Stand-in of the AppsFlyer SDK for this project: receives purchase validation results.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();
    void onValidateInAppFailure(String error);
}
