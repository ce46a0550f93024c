/*
 * Stand-in for the native JNI library "SNMPTrapSenderJNI" (not served by any registry): the native
 * methods of SNMPTrapJNIHandler that its code calls, over the SNMPTrapSender library.
 * The trap's community comes from the credentials' "community" property ("public" when absent).
 */
#include <jni.h>
#include "SNMPTrapSender.h"

JNIEXPORT void JNICALL Java_com_calvodex_adk_fw_onpremise_jni_modules_libsnmputil_SNMPTrapJNIHandler_InitSnmp
  (JNIEnv *env, jclass cls, jstring dataPath, jboolean isDebugMode)
{
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    snmp_trap_init(path, isDebugMode == JNI_TRUE);
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
}

static jstring credential(JNIEnv *env, jobject credentials, const char *key)
{
    jclass props;
    jmethodID getProperty;
    if (credentials == NULL) {
        return NULL;
    }
    props = (*env)->GetObjectClass(env, credentials);
    getProperty = (*env)->GetMethodID(env, props, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallObjectMethod(env, credentials, getProperty, (*env)->NewStringUTF(env, key));
}

JNIEXPORT jboolean JNICALL Java_com_calvodex_adk_fw_onpremise_jni_modules_libsnmputil_SNMPTrapJNIHandler_SendSnmpTrap
  (JNIEnv *env, jclass cls, jstring destinationDevice, jstring oidStr, jstring message, jobject credentials)
{
    jstring communityStr = credential(env, credentials, "community");
    const char *dest = (*env)->GetStringUTFChars(env, destinationDevice, NULL);
    const char *oid = (*env)->GetStringUTFChars(env, oidStr, NULL);
    const char *msg = (*env)->GetStringUTFChars(env, message, NULL);
    const char *community = communityStr != NULL ? (*env)->GetStringUTFChars(env, communityStr, NULL) : "public";
    int sent = snmp_trap_send(dest, oid, msg, community);
    (*env)->ReleaseStringUTFChars(env, destinationDevice, dest);
    (*env)->ReleaseStringUTFChars(env, oidStr, oid);
    (*env)->ReleaseStringUTFChars(env, message, msg);
    if (communityStr != NULL) {
        (*env)->ReleaseStringUTFChars(env, communityStr, community);
    }
    return sent ? JNI_TRUE : JNI_FALSE;
}
