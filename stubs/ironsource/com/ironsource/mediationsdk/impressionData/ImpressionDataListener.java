// Stand-in of the IronSource mediation SDK for this project: receives ad impressions.
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionSuccess(ImpressionData impressionData);
}
