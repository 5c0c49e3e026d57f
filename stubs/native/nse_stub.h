/*
 * Stand-in of the game's native engine library (libnsengine): not the engine. Each JNI function
 * in stubs/native only reports its call and arguments through android.util.Log with the tag
 * NSE_TAG, so that tests (Robolectric's ShadowLog) and the start command can see what reached
 * the engine. Functions that return a boolean return true.
 */
#ifndef NSE_STUB_H
#define NSE_STUB_H

#include <jni.h>

#define NSE_TAG "NativeEngine"

/* Logs printf-style text at INFO level under NSE_TAG. */
void nse_log(JNIEnv *env, const char *fmt, ...);

/* Copies a Java string into buf as UTF-8, or "null" for a null string; returns buf. */
const char *nse_str(JNIEnv *env, jstring s, char *buf, size_t size);

/* Writes the items of an array of strings (or objects, through toString) as "[a, b]" into buf. */
const char *nse_array(JNIEnv *env, jobjectArray a, char *buf, size_t size);

/* Calls a no-argument String method of obj (e.g. "getSku"), written like nse_str. */
const char *nse_call_str(JNIEnv *env, jobject obj, const char *method, char *buf, size_t size);

#endif
