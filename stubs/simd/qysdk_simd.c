/*
 * Stand-in for the native simulator check libqysdk_simd, which is not part of this tree.
 * It answers "not a simulator" for every device; ticket() has no caller and answers 0.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_norvabex_sspsdk_jni_SimulatorDetectorJni_isSimulator(JNIEnv *env, jclass clazz) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_norvabex_sspsdk_jni_SimulatorDetectorJni_ticket(JNIEnv *env, jclass clazz) {
    return 0;
}
