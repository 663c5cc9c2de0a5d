/* Stands in for libcloudstoragejni, only as far as the voice clip's object name needs it: the device-id hash of com.privaria.cloud.CloudStorage. */
#include <jni.h>

#include <stdint.h>
#include <stdio.h>

/* A 64-bit FNV-1a hash of the device id, as 16 hex digits. */
JNIEXPORT jstring JNICALL Java_com_privaria_cloud_CloudStorage_nativeGetDeviceIDHashValue(JNIEnv *env, jclass cls,
        jstring devid) {
    uint64_t hash = 0xcbf29ce484222325ULL;
    if (devid != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, devid, NULL);
        for (const unsigned char *c = (const unsigned char *) text; *c != '\0'; c++) {
            hash = (hash ^ *c) * 0x100000001b3ULL;
        }
        (*env)->ReleaseStringUTFChars(env, devid, text);
    }
    char hex[17];
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, hex);
}
