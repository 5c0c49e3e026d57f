/*
 * Stand-in of the native engine's nsYandexAds callbacks: each reports its call and arguments.
 * See nse_stub.h.
 */
#include "nse_stub.h"

JNIEXPORT void JNICALL Java_nsYandexAds_nsYandexAds_1Native_1OnPrecacheFinished(JNIEnv *env, jobject self, jint format, jstring id) {
    char i[1024];
    nse_log(env, "nsYandexAds_Native_OnPrecacheFinished(%d, %s)", (int) format, nse_str(env, id, i, sizeof i));
}

JNIEXPORT void JNICALL Java_nsYandexAds_nsYandexAds_1Native_1OnPrecacheFailed(JNIEnv *env, jobject self, jint format, jstring id, jint errorCode, jstring errorDesc, jint errorType) {
    char i[1024], d[1024];
    nse_log(env, "nsYandexAds_Native_OnPrecacheFailed(%d, %s, %d, %s, %d)", (int) format, nse_str(env, id, i, sizeof i),
            (int) errorCode, nse_str(env, errorDesc, d, sizeof d), (int) errorType);
}

JNIEXPORT void JNICALL Java_nsYandexAds_nsYandexAds_1Native_1OnPlaybackStart(JNIEnv *env, jobject self, jint format, jstring id) {
    char i[1024];
    nse_log(env, "nsYandexAds_Native_OnPlaybackStart(%d, %s)", (int) format, nse_str(env, id, i, sizeof i));
}

JNIEXPORT void JNICALL Java_nsYandexAds_nsYandexAds_1Native_1OnPlaybackFinished(JNIEnv *env, jobject self, jint format, jstring id, jstring rewardType, jint rewardAmount) {
    char i[1024], t[1024];
    nse_log(env, "nsYandexAds_Native_OnPlaybackFinished(%d, %s, %s, %d)", (int) format, nse_str(env, id, i, sizeof i),
            nse_str(env, rewardType, t, sizeof t), (int) rewardAmount);
}

JNIEXPORT void JNICALL Java_nsYandexAds_nsYandexAds_1Native_1OnPlaybackFailed(JNIEnv *env, jobject self, jint format, jstring id, jint errorCode, jstring errorDesc) {
    char i[1024], d[1024];
    nse_log(env, "nsYandexAds_Native_OnPlaybackFailed(%d, %s, %d, %s)", (int) format, nse_str(env, id, i, sizeof i),
            (int) errorCode, nse_str(env, errorDesc, d, sizeof d));
}

JNIEXPORT void JNICALL Java_nsYandexAds_nsYandexAds_1Native_1OnAdClicked(JNIEnv *env, jobject self, jint format, jstring id) {
    char i[1024];
    nse_log(env, "nsYandexAds_Native_OnAdClicked(%d, %s)", (int) format, nse_str(env, id, i, sizeof i));
}

JNIEXPORT void JNICALL Java_nsYandexAds_nsYandexAds_1Native_1OnImpression(JNIEnv *env, jobject self, jint format, jstring id, jstring impressionData) {
    char i[1024], d[2048];
    nse_log(env, "nsYandexAds_Native_OnImpression(%d, %s, %s)", (int) format, nse_str(env, id, i, sizeof i),
            nse_str(env, impressionData, d, sizeof d));
}
