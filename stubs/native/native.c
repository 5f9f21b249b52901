/* Stand-in for the game's C++ engine (libnative.so, loaded by com.seldera.gear.GameLoop).
 *
 * The engine is not rebuilt here. This file implements the native methods that the Java side calls
 * on the jobs' paths: each call is recorded with its arguments through stub.Engine.record (which
 * prints it and keeps it for tests), methods that return a value answer neutrally, and nativeLoop
 * drives the Java loop the way the engine's loop does: Tick, FrameStart, FrameFinish, about 60
 * times a second, until Tick returns false. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

typedef struct { char s[8192]; size_t n; } Buf;

static void add(Buf *b, const char *fmt, ...) {
    va_list ap;
    if (b->n >= sizeof b->s - 1) return;
    va_start(ap, fmt);
    int w = vsnprintf(b->s + b->n, sizeof b->s - b->n, fmt, ap);
    va_end(ap);
    if (w > 0) b->n += (size_t)w;
    if (b->n > sizeof b->s - 1) b->n = sizeof b->s - 1;
}

static void sep(Buf *b) {
    if (b->n > 0 && b->s[b->n - 1] != '(' && b->s[b->n - 1] != '[') add(b, ", ");
}

static void str(JNIEnv *env, Buf *b, jstring s) {
    sep(b);
    if (!s) { add(b, "null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    add(b, "\"%s\"", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void bytes(JNIEnv *env, Buf *b, jbyteArray a) {
    sep(b);
    if (!a) { add(b, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    add(b, "\"%.*s\"", (int)n, (const char *)p);
    (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
}

static void floats(JNIEnv *env, Buf *b, jfloatArray a, jint count) {
    sep(b);
    if (!a) { add(b, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    if (count < n) n = count;
    jfloat *p = (*env)->GetFloatArrayElements(env, a, NULL);
    add(b, "[");
    for (jsize i = 0; i < n; i++) add(b, i ? ", %g" : "%g", p[i]);
    add(b, "]");
    (*env)->ReleaseFloatArrayElements(env, a, p, JNI_ABORT);
}

static void strings(JNIEnv *env, Buf *b, jobjectArray a) {
    sep(b);
    if (!a) { add(b, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    add(b, "[");
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
        str(env, b, s);
        (*env)->DeleteLocalRef(env, s);
    }
    add(b, "]");
}

static void object(JNIEnv *env, Buf *b, jobject o) {
    sep(b);
    if (!o) { add(b, "null"); return; }
    jclass c = (*env)->GetObjectClass(env, o);
    jclass cls = (*env)->GetObjectClass(env, c);
    jmethodID m = (*env)->GetMethodID(env, cls, "getName", "()Ljava/lang/String;");
    str(env, b, (jstring)(*env)->CallObjectMethod(env, c, m));
}

static void done(JNIEnv *env, Buf *b) {
    add(b, ")");
    jclass c = (*env)->FindClass(env, "stub/Engine");
    if (!c) { (*env)->ExceptionClear(env); printf("native %s\n", b->s); fflush(stdout); return; }
    jmethodID m = (*env)->GetStaticMethodID(env, c, "record", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, b->s);
    (*env)->CallStaticVoidMethod(env, c, m, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, c);
}

#define BEGIN(name) Buf b; b.n = 0; add(&b, "%s(", name)
#define I(v) (sep(&b), add(&b, "%d", (int)(v)))
#define J(v) (sep(&b), add(&b, "%lld", (long long)(v)))
#define Z(v) (sep(&b), add(&b, "%s", (v) ? "true" : "false"))
#define S(v) str(env, &b, v)
#define END() done(env, &b)

/* Methods with no argument, one String or one boolean: package, class, method. */
#define F0(pkg, cls, name) JNIEXPORT void JNICALL Java_##pkg##_##cls##_##name(JNIEnv *env, jobject self) \
    { BEGIN(#cls "." #name); END(); }
#define FS(pkg, cls, name) JNIEXPORT void JNICALL Java_##pkg##_##cls##_##name(JNIEnv *env, jobject self, jstring a) \
    { BEGIN(#cls "." #name); S(a); END(); }
#define FZ(pkg, cls, name) JNIEXPORT void JNICALL Java_##pkg##_##cls##_##name(JNIEnv *env, jobject self, jboolean a) \
    { BEGIN(#cls "." #name); Z(a); END(); }

/* ---- com.seldera.gear ---- */
static char language[64] = "en";

static jboolean callZ(JNIEnv *env, jobject self, const char *name) {
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, c, name, "()Z");
    (*env)->DeleteLocalRef(env, c);
    return (*env)->CallBooleanMethod(env, self, m);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeLoop(JNIEnv *env, jobject self) {
    struct timespec frame = {0, 16000000};
    { BEGIN("GameLoop.nativeLoop"); END(); }
    while (callZ(env, self, "Tick") && !(*env)->ExceptionCheck(env)) {
        if (callZ(env, self, "FrameStart")) {
            jclass c = (*env)->GetObjectClass(env, self);
            (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, c, "FrameFinish", "()V"));
            (*env)->DeleteLocalRef(env, c);
        }
        if ((*env)->ExceptionCheck(env)) break;
        nanosleep(&frame, NULL);
    }
    { BEGIN("GameLoop.nativeLoop returned"); END(); }
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeDialogResult(JNIEnv *env, jobject self, jint id, jint result) {
    BEGIN("GameLoop.nativeDialogResult"); I(id); I(result); END();
}
F0(com_seldera_gear, GameLoop, nativeExit)
F0(com_seldera_gear, GameLoop, nativeInvalidate)
JNIEXPORT jbyteArray JNICALL Java_com_seldera_gear_GameLoop_nativeOSKDeleteLastChar(JNIEnv *env, jobject self, jbyteArray text) {
    BEGIN("GameLoop.nativeOSKDeleteLastChar"); bytes(env, &b, text); END();
    return text;
}
JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeOSKTextChanged(JNIEnv *env, jobject self, jbyteArray text) {
    BEGIN("GameLoop.nativeOSKTextChanged"); bytes(env, &b, text); END();
}
FZ(com_seldera_gear, GameLoop, nativeOSKVisibilityChanged)
F0(com_seldera_gear, GameLoop, nativeOnPause)
F0(com_seldera_gear, GameLoop, nativeOnResume)
JNIEXPORT jboolean JNICALL Java_com_seldera_gear_GameLoop_nativeProcessBack(JNIEnv *env, jobject self) {
    BEGIN("GameLoop.nativeProcessBack"); END();
    return JNI_FALSE;
}
JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeSetAndroidSpecial(JNIEnv *env, jobject self, jint flags, jstring renderer) {
    BEGIN("GameLoop.nativeSetAndroidSpecial"); I(flags); S(renderer); END();
}
FS(com_seldera_gear, GameLoop, nativeSetDataFile)
FZ(com_seldera_gear, GameLoop, nativeSetDefaultOrientation)
FS(com_seldera_gear, GameLoop, nativeSetExtFiles)
JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeSetLanguage(JNIEnv *env, jobject self, jstring lang) {
    const char *c = (*env)->GetStringUTFChars(env, lang, NULL);
    snprintf(language, sizeof language, "%.2s", c);
    (*env)->ReleaseStringUTFChars(env, lang, c);
    BEGIN("GameLoop.nativeSetLanguage"); S(lang); END();
}
JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeSetSize(JNIEnv *env, jobject self, jint w, jint h) {
    BEGIN("GameLoop.nativeSetSize"); I(w); I(h); END();
}
F0(com_seldera_gear, GameLoop, nativeSetupJNI)
F0(com_seldera_gear, GameLoop, nativeShouldPause)
F0(com_seldera_gear, GameLoop, nativeTimePause)
F0(com_seldera_gear, GameLoop, nativeTimeResume)
JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeUpdateTouchData(JNIEnv *env, jobject self, jint count, jfloatArray data) {
    BEGIN("GameLoop.nativeUpdateTouchData"); I(count); floats(env, &b, data, count * 2); END();
}
JNIEXPORT void JNICALL Java_com_seldera_gear_GearActivity_setKillAppOnExit(JNIEnv *env, jclass cls, jboolean v) {
    BEGIN("GearActivity.setKillAppOnExit"); Z(v); END();
}
F0(com_seldera_gear, GearAudio, nativeSetupJNI)

/* ---- com.obvovel.canteenonlinehd ---- */
F0(com_obvovel_canteenonlinehd, CustomStore, nativeSetupJNI)
JNIEXPORT void JNICALL Java_com_obvovel_canteenonlinehd_CustomStore_nativeOnProductsUpdated(JNIEnv *env, jobject self, jobjectArray ids, jobjectArray prices) {
    BEGIN("CustomStore.nativeOnProductsUpdated"); strings(env, &b, ids); strings(env, &b, prices); END();
}
JNIEXPORT void JNICALL Java_com_obvovel_canteenonlinehd_CustomStore_nativeOnPurchaseUpdated(JNIEnv *env, jobject self, jstring id, jstring order, jstring token, jboolean sub) {
    BEGIN("CustomStore.nativeOnPurchaseUpdated"); S(id); S(order); S(token); Z(sub); END();
}
JNIEXPORT void JNICALL Java_com_obvovel_canteenonlinehd_CustomStore_nativeSendAdjustEvent(JNIEnv *env, jobject self, jstring json, jstring micros, jstring currency) {
    BEGIN("CustomStore.nativeSendAdjustEvent"); S(json); S(micros); S(currency); END();
}
F0(com_obvovel_canteenonlinehd, CustomStore, nativeOnStoreRegionChanged)
F0(com_obvovel_canteenonlinehd, GooglePlay, nativeSetupJNI)
JNIEXPORT void JNICALL Java_com_obvovel_canteenonlinehd_GooglePlay_nativeOnLoginResult(JNIEnv *env, jobject self, jstring id, jstring message) {
    BEGIN("GooglePlay.nativeOnLoginResult"); S(id); S(message); END();
}
F0(com_obvovel_canteenonlinehd, Facebook, nativeSetupJNI)
JNIEXPORT void JNICALL Java_com_obvovel_canteenonlinehd_Facebook_nativeOnLoginResult(JNIEnv *env, jobject self, jstring id, jstring error) {
    BEGIN("Facebook.nativeOnLoginResult"); S(id); S(error); END();
}
F0(com_obvovel_canteenonlinehd, Crashlytics, nativeSetupJNI)
FS(com_obvovel_canteenonlinehd, FirebaseNotificationListener, nativeOnNewToken)

/* ---- com.obvovel.gcs.Utils (static) ---- */
#define U(name) "Utils." #name
JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_Init(JNIEnv *env, jclass cls, jobject activity) {
    BEGIN(U(Init)); object(env, &b, activity); END();
}
FS(com_obvovel_gcs, Utils, SetRemoteNotificationToken)
FS(com_obvovel_gcs, Utils, CheckDeepLinkUrl)
JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnFail(JNIEnv *env, jclass cls, jlong listener, jint index, jint error) {
    BEGIN(U(OnFail)); J(listener); I(index); I(error); END();
}
F0(com_obvovel_gcs, Utils, OnRunnable)
JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnFinish(JNIEnv *env, jclass cls, jlong listener, jint index) {
    BEGIN(U(OnFinish)); J(listener); I(index); END();
}
JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnRegisterProgress(JNIEnv *env, jclass cls, jlong listener, jint index, jlong progress, jlong total) {
    BEGIN(U(OnRegisterProgress)); J(listener); I(index); J(progress); J(total); END();
}
JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnCalculatedHash(JNIEnv *env, jclass cls, jint index, jstring hash) {
    BEGIN(U(OnCalculatedHash)); I(index); S(hash); END();
}
F0(com_obvovel_gcs, Utils, OnInternetConnected)
F0(com_obvovel_gcs, Utils, OnInternetDisconnected)
JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnPushNotificationAction(JNIEnv *env, jclass cls, jbyteArray data, jstring action, jboolean local, jlong time) {
    BEGIN(U(OnPushNotificationAction)); bytes(env, &b, data); S(action); Z(local); J(time); END();
}
FZ(com_obvovel_gcs, Utils, OnInternetConnectionCheck)
F0(com_obvovel_gcs, Utils, OnAdjustDataReceived)
FS(com_obvovel_gcs, Utils, OnGooglePlayIntegrityToken)

/* ---- com.obvovel.gcs.WebView (static) ---- */
JNIEXPORT jobject JNICALL Java_com_obvovel_gcs_WebView_getWebView(JNIEnv *env, jclass cls, jlong web) {
    BEGIN("WebView.getWebView"); J(web); END();
    return NULL;
}
/* The engine allows every url. */
JNIEXPORT jboolean JNICALL Java_com_obvovel_gcs_WebView_onInterceptRequest(JNIEnv *env, jclass cls, jlong web, jstring url) {
    BEGIN("WebView.onInterceptRequest"); J(web); S(url); END();
    return JNI_TRUE;
}
JNIEXPORT void JNICALL Java_com_obvovel_gcs_WebView_onLoadUrlState(JNIEnv *env, jclass cls, jlong web, jstring url, jint state) {
    BEGIN("WebView.onLoadUrlState"); J(web); S(url); I(state); END();
}
JNIEXPORT void JNICALL Java_com_obvovel_gcs_WebView_onEvalResult(JNIEnv *env, jclass cls, jlong web, jint id, jstring data) {
    BEGIN("WebView.onEvalResult"); J(web); I(id); S(data); END();
}
JNIEXPORT void JNICALL Java_com_obvovel_gcs_WebView_onGetUrlResult(JNIEnv *env, jclass cls, jlong web, jint id, jstring data) {
    BEGIN("WebView.onGetUrlResult"); J(web); I(id); S(data); END();
}
JNIEXPORT void JNICALL Java_com_obvovel_gcs_WebView_onShownStateChange(JNIEnv *env, jclass cls, jlong web, jboolean shown) {
    BEGIN("WebView.onShownStateChange"); J(web); Z(shown); END();
}
JNIEXPORT void JNICALL Java_com_obvovel_gcs_WebView_onMessageReceived(JNIEnv *env, jclass cls, jlong web, jstring message) {
    BEGIN("WebView.onMessageReceived"); J(web); S(message); END();
}

/* ---- com.obvovel.gcs.ObvovelIdViews ---- */
F0(com_obvovel_gcs, ObvovelIdViews, nativeInit)
FZ(com_obvovel_gcs, ObvovelIdViews, nativeShowDefault)
FZ(com_obvovel_gcs, ObvovelIdViews, nativeReportOpenState)
/* The game's language, as GameLoop.nativeSetLanguage gave it (two letters). */
JNIEXPORT jstring JNICALL Java_com_obvovel_gcs_ObvovelIdViews_nativeGetGameLanguage(JNIEnv *env, jobject self) {
    BEGIN("ObvovelIdViews.nativeGetGameLanguage"); END();
    return (*env)->NewStringUTF(env, language);
}
/* The engine takes no action itself: false lets the page's request finish at once. */
JNIEXPORT jboolean JNICALL Java_com_obvovel_gcs_ObvovelIdViews_nativeInvoke(JNIEnv *env, jobject self, jstring action, jstring id, jstring payload) {
    BEGIN("ObvovelIdViews.nativeInvoke"); S(action); S(id); S(payload); END();
    return JNI_FALSE;
}
