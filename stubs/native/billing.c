/*
 * Stand-in of the native engine's NsGooglePlay callbacks (see nse_stub.h): each reports its
 * arguments; item arrays are reported by product id(s), purchases also by signatureOk.
 */
#include <stdio.h>
#include "nse_stub.h"

#define NS_CLASS(m) Java_com_garbevel_nsGooglePlay_NsGooglePlay_##m

/* Kinds of item: NsItemInfo (its productID), NsPurchaseHistoryRecord (its productIds),
 * NsPurchase (its productIds and signatureOk). */
enum { ITEM_INFO = -1, HISTORY_RECORD = 0, PURCHASE = 1 };

/* Writes "[item, item]", each item reported as its kind says. */
static const char *items(JNIEnv *env, jobjectArray a, int kind, char *buf, size_t size) {
    if (a == NULL) return nse_array(env, a, buf, size);
    jsize n = (*env)->GetArrayLength(env, a);
    size_t used = (size_t) snprintf(buf, size, "[");
    for (jsize k = 0; k < n && used < size; k++) {
        jobject item = (*env)->GetObjectArrayElement(env, a, k);
        jclass cls = (*env)->GetObjectClass(env, item);
        char text[1024];
        if (kind == ITEM_INFO) {
            nse_call_str(env, item, "getProductID", text, sizeof text);
        } else {
            jmethodID ids = (*env)->GetMethodID(env, cls, "getProductIds", "()[Ljava/lang/String;");
            nse_array(env, (jobjectArray) (*env)->CallObjectMethod(env, item, ids), text, sizeof text);
        }
        used += (size_t) snprintf(buf + used, size - used, "%s%s", k ? ", " : "", text);
        if (kind == PURCHASE && used < size) {
            jmethodID ok = (*env)->GetMethodID(env, cls, "getSignatureOk", "()Z");
            jboolean b = (*env)->CallBooleanMethod(env, item, ok);
            used += (size_t) snprintf(buf + used, size - used, " signatureOk=%s", b ? "true" : "false");
        }
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, item);
    }
    if (used < size) snprintf(buf + used, size - used, "]");
    return buf;
}

JNIEXPORT jboolean JNICALL NS_CLASS(onProductList)(JNIEnv *env, jobject self, jint status, jstring msg, jobjectArray skus, jboolean type) {
    char m[1024], a[3000];
    nse_log(env, "onProductList(%d, %s, %s, %s)", status, nse_str(env, msg, m, sizeof m),
            items(env, skus, ITEM_INFO, a, sizeof a), type ? "true" : "false");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NS_CLASS(onPurchasesUpdated)(JNIEnv *env, jobject self, jint status, jstring msg, jobjectArray purchases) {
    char m[1024], a[3000];
    nse_log(env, "onPurchasesUpdated(%d, %s, %s)", status, nse_str(env, msg, m, sizeof m),
            items(env, purchases, PURCHASE, a, sizeof a));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NS_CLASS(onGotPurchaseHistory)(JNIEnv *env, jobject self, jint status, jstring msg, jobjectArray records, jboolean inApp) {
    char m[1024], a[3000];
    nse_log(env, "onGotPurchaseHistory(%d, %s, %s, %s)", status, nse_str(env, msg, m, sizeof m),
            items(env, records, HISTORY_RECORD, a, sizeof a), inApp ? "true" : "false");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NS_CLASS(onConsumed)(JNIEnv *env, jobject self, jint status, jstring msg, jstring token) {
    char m[1024], t[1024];
    nse_log(env, "onConsumed(%d, %s, %s)", status, nse_str(env, msg, m, sizeof m), nse_str(env, token, t, sizeof t));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NS_CLASS(onAcknowledged)(JNIEnv *env, jobject self, jint status, jstring msg, jstring token) {
    char m[1024], t[1024];
    nse_log(env, "onAcknowledged(%d, %s, %s)", status, nse_str(env, msg, m, sizeof m), nse_str(env, token, t, sizeof t));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NS_CLASS(onPendingPurchasesUpdated)(JNIEnv *env, jobject self, jint status, jstring msg, jobjectArray purchases, jboolean inApp) {
    char m[1024], a[3000];
    nse_log(env, "onPendingPurchasesUpdated(%d, %s, %s, %s)", status, nse_str(env, msg, m, sizeof m),
            items(env, purchases, PURCHASE, a, sizeof a), inApp ? "true" : "false");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NS_CLASS(onConnected)(JNIEnv *env, jobject self, jint status, jstring msg) {
    char m[1024];
    nse_log(env, "onConnected(%d, %s)", status, nse_str(env, msg, m, sizeof m));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NS_CLASS(onDisconnected)(JNIEnv *env, jobject self) {
    nse_log(env, "onDisconnected()");
    return JNI_TRUE;
}
