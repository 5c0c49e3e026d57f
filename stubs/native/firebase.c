/*
 * Native engine stand-in for nsFirebase_playstore: reports each call. See nse_stub.h.
 */
#include "nse_stub.h"

JNIEXPORT void JNICALL Java_nsFirebase_1playstore_ReceiveDeepLinkCallback(JNIEnv *env, jobject self, jstring link, jstring status, jint code) {
    char l[2048], s[256];
    nse_log(env, "ReceiveDeepLinkCallback(%s, %s, %d)", nse_str(env, link, l, sizeof l), nse_str(env, status, s, sizeof s), (int) code);
}
