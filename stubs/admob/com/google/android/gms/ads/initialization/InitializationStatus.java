// Stand-in of the Google Mobile Ads SDK for this project.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
