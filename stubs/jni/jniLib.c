/*
 * Stand-in for the app's native library jniLib (the real one is not in the first commit, and its strings
 * are hidden). baseStringFromJNI(i) answers the Base64 of setting secret.i of stubs/settings.properties
 * (an empty string where there is none); encodeStringFromJNI answers the Base64 of its argument, the
 * encoding that the backend stand-in checks. It holds local settings only.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef SETTINGS_FILE
#define SETTINGS_FILE "stubs/settings.properties"
#endif

static char *base64(const char *in, size_t n) {
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char *out = malloc(4 * ((n + 2) / 3) + 1), *p = out;
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = (unsigned char) in[i] << 16;
        if (i + 1 < n) v |= (unsigned char) in[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char) in[i + 2];
        *p++ = table[v >> 18 & 63];
        *p++ = table[v >> 12 & 63];
        *p++ = i + 1 < n ? table[v >> 6 & 63] : '=';
        *p++ = i + 2 < n ? table[v & 63] : '=';
    }
    *p = 0;
    return out;
}

static jstring answer(JNIEnv *env, const char *value, size_t n) {
    char *encoded = base64(value, n);
    jstring result = (*env)->NewStringUTF(env, encoded);
    free(encoded);
    return result;
}

JNIEXPORT jstring JNICALL
Java_kr_co_priralix_belrario_SecureConstants_baseStringFromJNI(JNIEnv *env, jclass cls, jint index) {
    char key[32], line[1024];
    snprintf(key, sizeof key, "secret.%d=", (int) index);
    FILE *f = fopen(SETTINGS_FILE, "r");
    while (f && fgets(line, sizeof line, f)) {
        if (strncmp(line, key, strlen(key)) == 0) {
            fclose(f);
            char *value = line + strlen(key);
            return answer(env, value, strcspn(value, "\r\n"));
        }
    }
    if (f) fclose(f);
    return answer(env, "", 0);
}

JNIEXPORT jstring JNICALL
Java_kr_co_priralix_belrario_SecureConstants_encodeStringFromJNI(JNIEnv *env, jclass cls, jstring raw) {
    const char *chars = (*env)->GetStringUTFChars(env, raw, NULL);
    jstring result = answer(env, chars, strlen(chars));
    (*env)->ReleaseStringUTFChars(env, raw, chars);
    return result;
}
