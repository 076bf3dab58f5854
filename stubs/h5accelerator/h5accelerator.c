/*
 * Plain stand-in for the native H5 engine libh5accelerator, which is not rebuilt here. It takes
 * every native call of H5runtimeActivity, MyAudioCallback and H5Renderer and logs one line for
 * each through android.util.Log with the tag h5accelerator, naming the call and its arguments.
 * It runs no script and draws nothing, so the render call answers false.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FN(cls, name) Java_com_ucweb_h5runtime_##cls##_##name

static void logCall(JNIEnv *env, const char *fmt, ...)
{
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "h5accelerator");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void logString(JNIEnv *env, const char *name, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    logCall(env, "%s(%s)", name, c ? c : "null");
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Writes "[a, b, ...]": the values of ids, or of xs where ids is NULL. */
static void formatArray(JNIEnv *env, char *buf, size_t size, jintArray ids, jfloatArray xs)
{
    jsize len = (*env)->GetArrayLength(env, ids ? (jarray) ids : (jarray) xs);
    jint *iv = ids ? (*env)->GetIntArrayElements(env, ids, NULL) : NULL;
    jfloat *fv = ids ? NULL : (*env)->GetFloatArrayElements(env, xs, NULL);
    size_t n = 0;
    buf[n++] = '[';
    for (jsize k = 0; k < len && n < size - 32; k++) {
        if (iv)
            n += snprintf(buf + n, size - n, k ? ", %d" : "%d", (int) iv[k]);
        else
            n += snprintf(buf + n, size - n, k ? ", %g" : "%g", (double) fv[k]);
    }
    snprintf(buf + n, size - n, "]");
    if (iv)
        (*env)->ReleaseIntArrayElements(env, ids, iv, JNI_ABORT);
    else
        (*env)->ReleaseFloatArrayElements(env, xs, fv, JNI_ABORT);
}

static void logTouches(JNIEnv *env, const char *name, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    char i[512], x[512], y[512];
    formatArray(env, i, sizeof i, ids, NULL);
    formatArray(env, x, sizeof x, NULL, xs);
    formatArray(env, y, sizeof y, NULL, ys);
    logCall(env, "%s(%s, %s, %s)", name, i, x, y);
}

/* H5runtimeActivity */
JNIEXPORT void JNICALL FN(H5runtimeActivity, NetInit)(JNIEnv *env, jobject self)
{
    logCall(env, "NetInit()");
}

JNIEXPORT void JNICALL FN(H5runtimeActivity, nativeExit)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeExit()");
}

JNIEXPORT void JNICALL FN(H5runtimeActivity, nativeSetPaths)(JNIEnv *env, jclass cls, jstring s)
{
    logString(env, "nativeSetPaths", s);
}

JNIEXPORT void JNICALL FN(H5runtimeActivity, nativeSetGameResPaths)(JNIEnv *env, jclass cls, jstring s)
{
    logString(env, "nativeSetGameResPaths", s);
}

JNIEXPORT void JNICALL FN(H5runtimeActivity, nativeOnOpenBrowserCallback)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeOnOpenBrowserCallback()");
}

JNIEXPORT void JNICALL FN(H5runtimeActivity, nativeOnDownloadedResCallback)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeOnDownloadedResCallback()");
}

JNIEXPORT void JNICALL FN(H5runtimeActivity, nativeOnStartActivityCallback)(JNIEnv *env, jclass cls, jstring name)
{
    logString(env, "nativeOnStartActivityCallback", name);
}

JNIEXPORT void JNICALL FN(H5runtimeActivity, nativeOnCallJavaCallback)(JNIEnv *env, jclass cls, jstring result)
{
    logString(env, "nativeOnCallJavaCallback", result);
}

JNIEXPORT void JNICALL FN(H5runtimeActivity, nativeSetText)(JNIEnv *env, jclass cls, jstring text)
{
    logString(env, "nativeSetText", text);
}

/* MyAudioCallback */
JNIEXPORT void JNICALL FN(MyAudioCallback, onError)(JNIEnv *env, jobject self, jint id, jint what, jint extra)
{
    logCall(env, "onError(%d, %d, %d)", (int) id, (int) what, (int) extra);
}

JNIEXPORT void JNICALL FN(MyAudioCallback, OnMediaPrepared)(JNIEnv *env, jobject self, jint id)
{
    logCall(env, "OnMediaPrepared(%d)", (int) id);
}

JNIEXPORT void JNICALL FN(MyAudioCallback, OnMediaplayCompleted)(JNIEnv *env, jobject self, jint id)
{
    logCall(env, "OnMediaplayCompleted(%d)", (int) id);
}

JNIEXPORT void JNICALL FN(MyAudioCallback, OnMediaBufferingUpdate)(JNIEnv *env, jobject self, jint id, jint percent)
{
    logCall(env, "OnMediaBufferingUpdate(%d, %d)", (int) id, (int) percent);
}

/* H5Renderer */
JNIEXPORT void JNICALL FN(H5Renderer, nativeResize)(JNIEnv *env, jclass cls, jint w, jint h)
{
    logCall(env, "nativeResize(%d, %d)", (int) w, (int) h);
}

JNIEXPORT jboolean JNICALL FN(H5Renderer, nativeRender)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeRender()");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(H5Renderer, nativeOnPause)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeOnPause()");
}

JNIEXPORT void JNICALL FN(H5Renderer, nativeOnResume)(JNIEnv *env, jclass cls)
{
    logCall(env, "nativeOnResume()");
}

JNIEXPORT void JNICALL FN(H5Renderer, nativeTouchesBegin)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{
    logCall(env, "nativeTouchesBegin(%d, %g, %g)", (int) id, (double) x, (double) y);
}

JNIEXPORT void JNICALL FN(H5Renderer, nativeTouchesEnd)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{
    logCall(env, "nativeTouchesEnd(%d, %g, %g)", (int) id, (double) x, (double) y);
}

JNIEXPORT void JNICALL FN(H5Renderer, nativeTouchesMove)(JNIEnv *env, jclass cls, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    logTouches(env, "nativeTouchesMove", ids, xs, ys);
}

JNIEXPORT void JNICALL FN(H5Renderer, nativeTouchesCancel)(JNIEnv *env, jclass cls, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    logTouches(env, "nativeTouchesCancel", ids, xs, ys);
}
