/*
 * Stand-in of the native engine's side of nsIronSrc: each callback only reports its arguments
 * (see nse_stub.h).
 */
#include "nse_stub.h"

JNIEXPORT void JNICALL Java_nsIronSrc_nsIronSrc_1Native_1OnPrecacheFinished(JNIEnv *env, jclass cls, jint unitType, jstring placementName) {
    char p[512];
    nse_log(env, "nsIronSrc_Native_OnPrecacheFinished(%d, %s)", (int) unitType, nse_str(env, placementName, p, sizeof p));
}

JNIEXPORT void JNICALL Java_nsIronSrc_nsIronSrc_1Native_1OnPrecacheFailed(JNIEnv *env, jclass cls, jint unitType, jstring placementName, jint errorCode, jstring description, jint errorType) {
    char p[512], d[1024];
    nse_log(env, "nsIronSrc_Native_OnPrecacheFailed(%d, %s, %d, %s, %d)", (int) unitType, nse_str(env, placementName, p, sizeof p),
            (int) errorCode, nse_str(env, description, d, sizeof d), (int) errorType);
}

JNIEXPORT void JNICALL Java_nsIronSrc_nsIronSrc_1Native_1OnPlaybackStart(JNIEnv *env, jclass cls, jint unitType, jstring placementName) {
    char p[512];
    nse_log(env, "nsIronSrc_Native_OnPlaybackStart(%d, %s)", (int) unitType, nse_str(env, placementName, p, sizeof p));
}

JNIEXPORT void JNICALL Java_nsIronSrc_nsIronSrc_1Native_1OnPlaybackFailed(JNIEnv *env, jclass cls, jint unitType, jstring placementName, jint errorCode, jstring description) {
    char p[512], d[1024];
    nse_log(env, "nsIronSrc_Native_OnPlaybackFailed(%d, %s, %d, %s)", (int) unitType, nse_str(env, placementName, p, sizeof p),
            (int) errorCode, nse_str(env, description, d, sizeof d));
}

JNIEXPORT void JNICALL Java_nsIronSrc_nsIronSrc_1Native_1OnAdClicked(JNIEnv *env, jclass cls, jint unitType, jstring placementName) {
    char p[512];
    nse_log(env, "nsIronSrc_Native_OnAdClicked(%d, %s)", (int) unitType, nse_str(env, placementName, p, sizeof p));
}

JNIEXPORT void JNICALL Java_nsIronSrc_nsIronSrc_1Native_1OnImpression(JNIEnv *env, jclass cls, jstring placementName, jstring impressionData) {
    char p[512], d[2048];
    nse_log(env, "nsIronSrc_Native_OnImpression(%s, %s)", nse_str(env, placementName, p, sizeof p), nse_str(env, impressionData, d, sizeof d));
}

JNIEXPORT void JNICALL Java_nsIronSrc_nsIronSrc_1Native_1OnPlaybackFinished(JNIEnv *env, jclass cls, jint unitType, jstring placementName, jstring reward, jint amount) {
    char p[512], r[512];
    nse_log(env, "nsIronSrc_Native_OnPlaybackFinished(%d, %s, %s, %d)", (int) unitType, nse_str(env, placementName, p, sizeof p),
            nse_str(env, reward, r, sizeof r), (int) amount);
}
