// Stand-in of the Open Measurement SDK (build com.iab.omid.library.jungroup) for this project: a friendly obstruction's purpose.
package com.iab.omid.library.jungroup.adsession;

public enum g {
    VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER
}
