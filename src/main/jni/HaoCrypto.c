/*
 * The app's native library, loaded by com.dorleno.utils.JniUtils. Only encrypt is called: it gives
 * the request signature, the lowercase hex MD5 of the UTF-8 bytes of its argument, computed with
 * java.security.MessageDigest.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_dorleno_utils_JniUtils_encrypt(JNIEnv *env, jclass cls, jstring text) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, digestClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject md5 = (*env)->CallStaticObjectMethod(env, digestClass, getInstance, (*env)->NewStringUTF(env, "MD5"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jmethodID digest = (*env)->GetMethodID(env, digestClass, "digest", "([B)[B");
    jbyteArray sum = (jbyteArray) (*env)->CallObjectMethod(env, md5, digest, bytes);
    jbyte raw[16];
    (*env)->GetByteArrayRegion(env, sum, 0, 16, raw);
    char hex[33];
    for (int i = 0; i < 16; i++) {
        hex[2 * i] = "0123456789abcdef"[(raw[i] >> 4) & 0xf];
        hex[2 * i + 1] = "0123456789abcdef"[raw[i] & 0xf];
    }
    hex[32] = '\0';
    return (*env)->NewStringUTF(env, hex);
}
