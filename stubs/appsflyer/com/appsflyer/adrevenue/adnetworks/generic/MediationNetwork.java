// Stand-in of the AppsFlyer ad-revenue add-on for this project: the mediation networks this
// project integrates.
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    ironsource, googleadmob, yandex
}
