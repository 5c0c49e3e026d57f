/*
 * Stand-in of the game's native engine library: the shared logging helpers and the NSEngine
 * bridge. See nse_stub.h.
 */
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include "nse_stub.h"

void nse_log(JNIEnv *env, const char *fmt, ...) {
    char msg[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, NSE_TAG);
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, i, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

const char *nse_str(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return buf;
}

const char *nse_array(JNIEnv *env, jobjectArray a, char *buf, size_t size) {
    if (a == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jsize n = (*env)->GetArrayLength(env, a);
    size_t used = (size_t) snprintf(buf, size, "[");
    for (jsize k = 0; k < n && used < size; k++) {
        jobject item = (*env)->GetObjectArrayElement(env, a, k);
        char text[1024];
        if (item == NULL) {
            snprintf(text, sizeof text, "null");
        } else {
            nse_str(env, (jstring) (*env)->CallObjectMethod(env, item, toString), text, sizeof text);
        }
        used += (size_t) snprintf(buf + used, size - used, "%s%s", k ? ", " : "", text);
        (*env)->DeleteLocalRef(env, item);
    }
    if (used < size) snprintf(buf + used, size - used, "]");
    return buf;
}

const char *nse_call_str(JNIEnv *env, jobject obj, const char *method, char *buf, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "()Ljava/lang/String;");
    return nse_str(env, (jstring) (*env)->CallObjectMethod(env, obj, m), buf, size);
}

JNIEXPORT void JNICALL Java_com_garbevel_nsengine_NSEngine_initUiThread(JNIEnv *env, jclass cls) {
    jclass thread = (*env)->FindClass(env, "java/lang/Thread");
    jmethodID current = (*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;");
    jmethodID getName = (*env)->GetMethodID(env, thread, "getName", "()Ljava/lang/String;");
    jobject t = (*env)->CallStaticObjectMethod(env, thread, current);
    char name[256];
    nse_log(env, "initUiThread(thread=%s)", nse_str(env, (jstring) (*env)->CallObjectMethod(env, t, getName), name, sizeof name));
}

JNIEXPORT void JNICALL Java_com_garbevel_nsengine_NSEngine_dispatchUiThreadCall(JNIEnv *env, jclass cls, jlong pointer) {
    nse_log(env, "dispatchUiThreadCall(%lld)", (long long) pointer);
}
