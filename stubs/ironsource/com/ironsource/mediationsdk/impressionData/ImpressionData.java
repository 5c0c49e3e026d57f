// Stand-in of the IronSource mediation SDK for this project: the data of one ad impression.
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionData {
    private final JSONObject data;

    public ImpressionData(JSONObject data) {
        this.data = data;
    }

    /** A copy of all fields of the impression. */
    public JSONObject getAllData() {
        try {
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
