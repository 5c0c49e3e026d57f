// Stand-in of the AppsFlyer ad-revenue add-on for this project: logs ad revenue once initialised.
package com.appsflyer.adrevenue;

import android.app.Application;
import android.util.Log;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.Map;

public class AppsFlyerAdRevenue {
    private static AppsFlyerAdRevenue instance;
    private final Application application;

    private AppsFlyerAdRevenue(Application application) {
        this.application = application;
    }

    public static void initialize(AppsFlyerAdRevenue revenue) {
        instance = revenue;
        Log.i("AppsFlyer", "adRevenue initialize " + revenue.application.getPackageName());
    }

    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork,
                                    Currency currency, Double revenue, Map<String, String> nonMandatory) {
        if (instance == null) {
            Log.w("AppsFlyer", "adRevenue not initialized, dropped");
            return;
        }
        // Revenue is only written to the log; the SDK add-on would send it as an ad revenue event.
        Log.i("AppsFlyer", "logAdRevenue " + monetizationNetwork + " " + mediationNetwork + " "
                + revenue + " " + currency.getCurrencyCode() + " " + nonMandatory);
    }

    public static class Builder {
        private final Application application;

        public Builder(Application application) {
            this.application = application;
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue(application);
        }
    }
}
