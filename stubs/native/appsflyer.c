/*
 * Stand-in of the native engine for the AppsFlyer plug-in: reports each callback and its
 * arguments (see nse_stub.h).
 */
#include <stdio.h>
#include "nse_stub.h"

JNIEXPORT void JNICALL Java_AppsFlyer_CallbackValidator(JNIEnv *env, jobject self) {
    nse_log(env, "CallbackValidator()");
}

/* Reports keys[i] with values[i] as "key=value" pairs; a missing value shows as "(none)". */
JNIEXPORT void JNICALL Java_AppsFlyer_CallbackParams(JNIEnv *env, jobject self, jint id, jobjectArray keys, jobjectArray values) {
    char out[3072], k[512], v[512];
    jsize n = keys ? (*env)->GetArrayLength(env, keys) : 0;
    jsize m = values ? (*env)->GetArrayLength(env, values) : 0;
    size_t used = (size_t) snprintf(out, sizeof out, "{");
    for (jsize i = 0; i < n && used < sizeof out; i++) {
        jstring key = (jstring) (*env)->GetObjectArrayElement(env, keys, i);
        jstring value = i < m ? (jstring) (*env)->GetObjectArrayElement(env, values, i) : NULL;
        used += (size_t) snprintf(out + used, sizeof out - used, "%s%s=%s", i ? ", " : "",
                                  nse_str(env, key, k, sizeof k), i < m ? nse_str(env, value, v, sizeof v) : "(none)");
        if (key) (*env)->DeleteLocalRef(env, key);
        if (value) (*env)->DeleteLocalRef(env, value);
    }
    if (used < sizeof out) snprintf(out + used, sizeof out - used, "}");
    nse_log(env, "CallbackParams(%d, %s)", (int) id, keys ? out : "null");
}

JNIEXPORT void JNICALL Java_AppsFlyer_CallbackFailure(JNIEnv *env, jobject self, jint id, jstring error) {
    char e[1024];
    nse_log(env, "CallbackFailure(%d, %s)", (int) id, nse_str(env, error, e, sizeof e));
}
