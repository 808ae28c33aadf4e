#include <jni.h>

/* The settings server's base URL, Base64-encoded, as MyConstants.getBASE_URL decodes it.
   The build sets it from the Maven property settings.base.url. */
#ifndef BASE_URL_B64
#error "BASE_URL_B64 is set by the build"
#endif

/* Kotlin `object MyConstants { external fun baseUrlFromJNI(): String }`: an instance method of MyConstants.INSTANCE */
JNIEXPORT jstring JNICALL
Java_com_solteren_simphonenumbertransferrestore_MyConstants_baseUrlFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, BASE_URL_B64);
}
