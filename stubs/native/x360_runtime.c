/*
 * Stand-in for the x360_runtime native library (the console runtime and renderer), which is not
 * rebuilt here. It holds GameActivity's twelve native methods over plain state: no game is
 * emulated and nothing is drawn. Shader progress walks through the phases that ShaderLoadingView
 * names, frames are counted once that is done, and what reaches it (start, surface, inputs) is
 * printed on stderr. Those lines are also kept until RuntimeProbe.takeLog (a test helper) reads
 * them, so that tests see what arrived.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

#define STEPS_PER_PHASE 4

static volatile int running;
static volatile int focused = 1;
static volatile int has_surface;
static int phase, done, total;
static long long frames;

static char log_buf[16384];
static size_t log_len;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

/* One line on stderr, also kept for RuntimeProbe while there is room. */
static void report(const char *fmt, ...) {
    char line[4200];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    fprintf(stderr, "x360_runtime: %s\n", line);
    pthread_mutex_lock(&log_lock);
    if (n > 0 && log_len + n + 2 < sizeof log_buf) {
        log_len += snprintf(log_buf + log_len, sizeof log_buf - log_len, "%s\n", line);
    }
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT jstring JNICALL Java_com_jalredor_port_RuntimeProbe_takeLog(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&log_lock);
    jstring out = (*env)->NewStringUTF(env, log_buf);
    log_len = 0;
    log_buf[0] = 0;
    pthread_mutex_unlock(&log_lock);
    return out;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_jalredor_port_GameActivity_##name

FN(jboolean, nativeIsRunning)(JNIEnv *env, jclass cls) {
    return running ? JNI_TRUE : JNI_FALSE;
}

FN(void, nativeStart)(JNIEnv *env, jclass cls, jstring dataDir, jobject surface) {
    const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
    char xex[4096];
    snprintf(xex, sizeof xex, "%s/default.xex", dir);
    report("start, data dir %s, default.xex %s", dir, access(xex, R_OK) == 0 ? "found" : "missing");
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    has_surface = surface != NULL;
    running = 1;
}

FN(void, nativeSurfaceChanged)(JNIEnv *env, jclass cls, jobject surface, jint w, jint h) {
    has_surface = 1;
    report("surface %dx%d", w, h);
}

FN(void, nativeSurfaceDestroyed)(JNIEnv *env, jclass cls) {
    has_surface = 0;
}

FN(void, nativeStop)(JNIEnv *env, jclass cls) {
    running = 0;
    has_surface = 0;
    phase = done = total = 0;
    frames = 0;
    report("stop");
}

FN(void, nativeSetFocused)(JNIEnv *env, jclass cls, jboolean f) {
    focused = f;
}

FN(jint, nativeGetFps)(JNIEnv *env, jclass cls) {
    return running && focused ? 60 : 0;
}

/* One step a call: phases 0 and 1 in one step each, 2 to 4 counting done up to total, then 5. */
FN(jintArray, nativeGetShaderCompileProgress)(JNIEnv *env, jclass cls) {
    if (running && phase < 5) {
        if (phase >= 2 && done < total) {
            done++;
        } else {
            phase++;
            done = 0;
            total = phase >= 2 && phase <= 4 ? STEPS_PER_PHASE : 0;
        }
    }
    jint triple[3] = {phase, done, total};
    jintArray out = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, out, 0, 3, triple);
    return out;
}

FN(jlong, nativeGetPresentedFrames)(JNIEnv *env, jclass cls) {
    if (running && phase >= 5) frames++;
    return frames;
}

FN(void, nativeButton)(JNIEnv *env, jclass cls, jint button, jboolean down) {
    report("button 0x%04x %s", button, down ? "down" : "up");
}

FN(void, nativeStick)(JNIEnv *env, jclass cls, jint stick, jfloat x, jfloat y) {
    report("stick %d %.3f %.3f", stick, x, y);
}

FN(void, nativeTrigger)(JNIEnv *env, jclass cls, jint trigger, jfloat value) {
    report("trigger %d %.2f", trigger, value);
}
