/*
 * Stand-in for the x360_runtime native library (the console runtime and renderer), which is not
 * rebuilt here. It holds GameActivity's twelve native methods over plain state: no game is
 * emulated and nothing is drawn. Shader progress walks through the phases that ShaderLoadingView
 * names, frames are counted once that is done, and inputs are printed on stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define STEPS_PER_PHASE 4

static volatile int running;
static volatile int focused = 1;
static volatile int has_surface;
static int surface_w, surface_h;
static int phase, done, total;
static long long frames;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_jalredor_port_GameActivity_##name

FN(jboolean, nativeIsRunning)(JNIEnv *env, jclass cls) {
    return running ? JNI_TRUE : JNI_FALSE;
}

FN(void, nativeStart)(JNIEnv *env, jclass cls, jstring dataDir, jobject surface) {
    const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
    char xex[4096];
    snprintf(xex, sizeof xex, "%s/default.xex", dir);
    fprintf(stderr, "x360_runtime: start, data dir %s, default.xex %s\n",
            dir, access(xex, R_OK) == 0 ? "found" : "missing");
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    has_surface = surface != NULL;
    running = 1;
}

FN(void, nativeSurfaceChanged)(JNIEnv *env, jclass cls, jobject surface, jint w, jint h) {
    has_surface = 1;
    surface_w = w;
    surface_h = h;
    fprintf(stderr, "x360_runtime: surface %dx%d\n", w, h);
}

FN(void, nativeSurfaceDestroyed)(JNIEnv *env, jclass cls) {
    has_surface = 0;
}

FN(void, nativeStop)(JNIEnv *env, jclass cls) {
    running = 0;
    has_surface = 0;
    phase = done = total = 0;
    frames = 0;
    fprintf(stderr, "x360_runtime: stop\n");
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
    fprintf(stderr, "x360_runtime: button 0x%04x %s\n", button, down ? "down" : "up");
}

FN(void, nativeStick)(JNIEnv *env, jclass cls, jint stick, jfloat x, jfloat y) {
    fprintf(stderr, "x360_runtime: stick %d %.3f %.3f\n", stick, x, y);
}

FN(void, nativeTrigger)(JNIEnv *env, jclass cls, jint trigger, jfloat value) {
    fprintf(stderr, "x360_runtime: trigger %d %.2f\n", trigger, value);
}
