/* Stand-in for the native game library cocos2dcpp, whose C++ scenes are not in this repo. It
 * implements RKJniHelper's natives and writes what the game receives to Android's log, tag
 * cocos2dcpp. */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "cocos2dcpp"),
            (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_telrono_vital_helpers_RKJniHelper_javaSendValue(
        JNIEnv *env, jclass cls, jfloat value) {
    char text[32];
    snprintf(text, sizeof text, "value %g", value);
    logLine(env, text);
}

JNIEXPORT void JNICALL Java_com_telrono_vital_helpers_RKJniHelper_javaExitApp(
        JNIEnv *env, jclass cls) {
    logLine(env, "app exits");
}
