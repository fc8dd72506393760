/*
 * Stand-in for the Windows integrated-security DLL DDJDBCAuth04 (not product code).
 * It implements the six native methods of com.ellefen.util.UtilType2DLLInterface04
 * without any sign-in service: a context keeps the target name and options, and a
 * token is made from the target name, the flags and the server token it is given.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *targetName;   /* NULL until the context is initialised */
    int securityOptions;
} Context;

static Context *context(jlong nativeDataPtr)
{
    return (Context *)(intptr_t)nativeDataPtr;
}

static void throwException(JNIEnv *env, const char *message)
{
    jclass exceptionClass = (*env)->FindClass(env, "java/lang/Exception");
    if (exceptionClass != NULL)
        (*env)->ThrowNew(env, exceptionClass, message);
}

static void initialize(JNIEnv *env, jlong nativeDataPtr, jstring targetName, jint securityOptions)
{
    Context *ctx = context(nativeDataPtr);
    const char *target;

    if (ctx == NULL) {
        throwException(env, "no security context");
        return;
    }
    if (targetName == NULL || (*env)->GetStringUTFLength(env, targetName) == 0) {
        throwException(env, "the target name is empty");
        return;
    }
    target = (*env)->GetStringUTFChars(env, targetName, NULL);
    if (target == NULL)
        return;
    free(ctx->targetName);
    ctx->targetName = strdup(target);
    ctx->securityOptions = securityOptions;
    (*env)->ReleaseStringUTFChars(env, targetName, target);
}

/* The token: "<target>|<flags>|" followed by the bytes of the server token. */
static jbyteArray securityToken(JNIEnv *env, jlong nativeDataPtr, jbyteArray serverToken, jint securityFlags)
{
    Context *ctx = context(nativeDataPtr);
    char header[64];
    jsize headerLength, targetLength, serverLength;
    jbyteArray token;

    if (ctx == NULL || ctx->targetName == NULL) {
        throwException(env, "the security context is not initialised");
        return NULL;
    }
    targetLength = (jsize)strlen(ctx->targetName);
    headerLength = snprintf(header, sizeof header, "|%d|", (int)securityFlags);
    serverLength = serverToken == NULL ? 0 : (*env)->GetArrayLength(env, serverToken);

    token = (*env)->NewByteArray(env, targetLength + headerLength + serverLength);
    if (token == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, token, 0, targetLength, (const jbyte *)ctx->targetName);
    (*env)->SetByteArrayRegion(env, token, targetLength, headerLength, (const jbyte *)header);
    if (serverLength > 0) {
        jbyte *server = (*env)->GetByteArrayElements(env, serverToken, NULL);
        if (server == NULL)
            return NULL;
        (*env)->SetByteArrayRegion(env, token, targetLength + headerLength, serverLength, server);
        (*env)->ReleaseByteArrayElements(env, serverToken, server, JNI_ABORT);
    }
    return token;
}

JNIEXPORT jlong JNICALL Java_com_ellefen_util_UtilType2DLLInterface04_nativeCreate(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Context));
}

JNIEXPORT void JNICALL Java_com_ellefen_util_UtilType2DLLInterface04_nativeInitialize2(
    JNIEnv *env, jobject self, jlong nativeDataPtr, jstring targetName, jint securityOptions)
{
    initialize(env, nativeDataPtr, targetName, securityOptions);
}

JNIEXPORT void JNICALL Java_com_ellefen_util_UtilType2DLLInterface04_nativeInitialize(
    JNIEnv *env, jobject self, jlong nativeDataPtr, jstring targetName)
{
    initialize(env, nativeDataPtr, targetName, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_ellefen_util_UtilType2DLLInterface04_nativeGetSecurityToken(
    JNIEnv *env, jobject self, jlong nativeDataPtr, jbyteArray serverToken)
{
    return securityToken(env, nativeDataPtr, serverToken, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_ellefen_util_UtilType2DLLInterface04_nativeGetSecurityToken2(
    JNIEnv *env, jobject self, jlong nativeDataPtr, jbyteArray serverToken, jint securityFlags)
{
    return securityToken(env, nativeDataPtr, serverToken, securityFlags);
}

JNIEXPORT void JNICALL Java_com_ellefen_util_UtilType2DLLInterface04_nativeCleanup(
    JNIEnv *env, jobject self, jlong nativeDataPtr)
{
    Context *ctx = context(nativeDataPtr);

    if (ctx != NULL) {
        free(ctx->targetName);
        free(ctx);
    }
}
