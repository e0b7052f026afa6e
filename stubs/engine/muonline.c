/*
 * Stand-in for the game's native engine (libmuonline.so): the real engine is a whole game and is
 * not rebuilt here. It implements every native method that the Java side declares and reports
 * each call as one android.util.Log line with the tag "engine", the way native code logs on
 * Android. Both signature verifiers refuse, MuCryptoJNI knows no encrypted file (no decoder),
 * and nativeShouldBeVisible answers true.
 */
#include <jni.h>
#include <stdio.h>

static void engine_log(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, i, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Logs "<what> <s>" with s a Java string (or "null"). */
static void log_str(JNIEnv *env, const char *what, jstring s) {
    char buf[1024];
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(buf, sizeof buf, "%s %s", what, c ? c : "null");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    engine_log(env, buf);
}

/* ---- br.eltaza.client.MuNativeActivity ---- */
JNIEXPORT void JNICALL Java_br_eltaza_client_MuNativeActivity_nativeOnImeTextChanged(
        JNIEnv *env, jclass cls, jstring text) {
    log_str(env, "ime", text);
}

JNIEXPORT void JNICALL Java_br_eltaza_client_MuNativeActivity_nativeOnTrimMemory(
        JNIEnv *env, jclass cls, jint level) {
    char buf[64];
    snprintf(buf, sizeof buf, "trim %d", (int) level);
    engine_log(env, buf);
}

/* ---- br.eltaza.AssetUpdater ---- */
JNIEXPORT void JNICALL Java_br_eltaza_AssetUpdater_nativeOnProgress(
        JNIEnv *env, jclass cls, jint percent, jstring status) {
    char what[32];
    snprintf(what, sizeof what, "progress %d", (int) percent);
    log_str(env, what, status);
}

JNIEXPORT void JNICALL Java_br_eltaza_AssetUpdater_nativeOnComplete(JNIEnv *env, jclass cls) {
    engine_log(env, "complete");
}

JNIEXPORT void JNICALL Java_br_eltaza_AssetUpdater_nativeOnError(
        JNIEnv *env, jclass cls, jstring message) {
    log_str(env, "error", message);
}

JNIEXPORT jboolean JNICALL Java_br_eltaza_AssetUpdater_nativeVerifyUpdateUrl(
        JNIEnv *env, jclass cls, jstring license, jstring url, jlong issuedAt, jstring sig) {
    log_str(env, "verifyUpdateUrl refused", url);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_br_eltaza_AssetUpdater_nativeVerifyManifestSig(
        JNIEnv *env, jclass cls, jbyteArray manifest, jstring sig) {
    engine_log(env, "verifyManifestSig refused");
    return JNI_FALSE;
}

/* ---- br.eltaza.MobileWebRenderer ---- */
JNIEXPORT jboolean JNICALL Java_br_eltaza_MobileWebRenderer_nativeShouldBeVisible(
        JNIEnv *env, jclass cls) {
    engine_log(env, "shouldBeVisible true");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_br_eltaza_MobileWebRenderer_nativeOnCapture(
        JNIEnv *env, jclass cls, jintArray argb, jint width, jint height) {
    jsize n = argb ? (*env)->GetArrayLength(env, argb) : 0;
    unsigned long long sum = 0;
    if (n > 0) {
        jint *px = (*env)->GetIntArrayElements(env, argb, NULL);
        for (jsize k = 0; k < n; k++) sum += (unsigned int) px[k];
        (*env)->ReleaseIntArrayElements(env, argb, px, JNI_ABORT);
    }
    char buf[128];
    snprintf(buf, sizeof buf, "capture %dx%d pixels=%d sum=%llu", (int) width, (int) height,
             (int) n, sum);
    engine_log(env, buf);
}

/* ---- br.eltaza.MuCryptoJNI ---- */
JNIEXPORT jstring JNICALL Java_br_eltaza_MuCryptoJNI_getEncryptedPath(
        JNIEnv *env, jclass cls, jstring gamePath) {
    log_str(env, "encryptedPath none for", gamePath);
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_br_eltaza_MuCryptoJNI_decryptFile(
        JNIEnv *env, jclass cls, jstring path, jstring gamePath) {
    log_str(env, "decrypt none for", gamePath);
    return NULL;
}
