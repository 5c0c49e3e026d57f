/*
 * Stand-in of the native engine for NsAdMob's callbacks (nsAdMob_Native_*): each reports its
 * call and arguments. See nse_stub.h.
 */
#include "nse_stub.h"

JNIEXPORT void JNICALL Java_com_garbevel_nsadmob_NsAdMob_nsAdMob_1Native_1OnAdClicked(JNIEnv *env, jobject self, jint format, jstring id) {
    char s[512];
    nse_log(env, "nsAdMob_Native_OnAdClicked(%d, %s)", (int) format, nse_str(env, id, s, sizeof s));
}

JNIEXPORT void JNICALL Java_com_garbevel_nsadmob_NsAdMob_nsAdMob_1Native_1OnPrecacheFinished(JNIEnv *env, jobject self, jint format, jstring id) {
    char s[512];
    nse_log(env, "nsAdMob_Native_OnPrecacheFinished(%d, %s)", (int) format, nse_str(env, id, s, sizeof s));
}

JNIEXPORT void JNICALL Java_com_garbevel_nsadmob_NsAdMob_nsAdMob_1Native_1OnPrecacheFailed(JNIEnv *env, jobject self, jint format, jstring id, jint errorCode, jstring errorDesc, jint errorType) {
    char s[512], d[1024];
    nse_log(env, "nsAdMob_Native_OnPrecacheFailed(%d, %s, %d, %s, %d)", (int) format, nse_str(env, id, s, sizeof s),
            (int) errorCode, nse_str(env, errorDesc, d, sizeof d), (int) errorType);
}

JNIEXPORT void JNICALL Java_com_garbevel_nsadmob_NsAdMob_nsAdMob_1Native_1OnPlaybackStart(JNIEnv *env, jobject self, jint format, jstring id) {
    char s[512];
    nse_log(env, "nsAdMob_Native_OnPlaybackStart(%d, %s)", (int) format, nse_str(env, id, s, sizeof s));
}

JNIEXPORT void JNICALL Java_com_garbevel_nsadmob_NsAdMob_nsAdMob_1Native_1OnPlaybackFinished(JNIEnv *env, jobject self, jint format, jstring id, jboolean rewarded) {
    char s[512];
    nse_log(env, "nsAdMob_Native_OnPlaybackFinished(%d, %s, %s)", (int) format, nse_str(env, id, s, sizeof s),
            rewarded ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_garbevel_nsadmob_NsAdMob_nsAdMob_1Native_1OnPlaybackFailed(JNIEnv *env, jobject self, jint format, jstring id, jint errorCode, jstring errorDesc) {
    char s[512], d[1024];
    nse_log(env, "nsAdMob_Native_OnPlaybackFailed(%d, %s, %d, %s)", (int) format, nse_str(env, id, s, sizeof s),
            (int) errorCode, nse_str(env, errorDesc, d, sizeof d));
}
