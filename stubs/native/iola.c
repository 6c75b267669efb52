/*
 * Stand-in for the maker's native "iola" crypto library, which can't be had. Each native method
 * of the IOLA digests and signatures is forwarded to a static method of the Java class
 * stubs.iola.Iola (stubs/native/src/main/java), which does the work with Bouncy Castle.
 * The Maven build compiles this file into target/native/libiola.so before the tests.
 */
#include <jni.h>
#include <stdarg.h>

/* Calls the static int method name(sig) of stubs.iola.Iola; a missing class or method leaves its
   Java error pending for the caller. */
static jint forward(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, "stubs/iola/Iola");
    jmethodID method = cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
    jint result;
    va_list args;

    if (method == NULL)
        return -1;
    va_start(args, sig);
    result = (*env)->CallStaticIntMethodV(env, cls, method, args);
    va_end(args);
    return result;
}

JNIEXPORT jint JNICALL Java_kz_obsaren_crypto_digests_IolaGOST3411Digest_GetHash(JNIEnv *env, jobject self,
        jbyteArray data, jint dataLen, jbyteArray hashBuf, jintArray hashBufSize)
{
    return forward(env, "hash", "(Z[BI[B[I)I", JNI_FALSE, data, dataLen, hashBuf, hashBufSize);
}

JNIEXPORT jint JNICALL Java_kz_obsaren_crypto_digests_IolaSha1Digest_GetHashSha1(JNIEnv *env, jobject self,
        jbyteArray data, jint dataLen, jbyteArray hashBuf, jintArray hashBufSize)
{
    return forward(env, "hash", "(Z[BI[B[I)I", JNI_TRUE, data, dataLen, hashBuf, hashBufSize);
}

JNIEXPORT jint JNICALL Java_kz_obsaren_jce_provider_JDKIolaRSASignature_SignHash(JNIEnv *env, jobject self,
        jbyteArray hash, jint hashLen, jint hashAlg, jbyteArray privateKey, jint privateKeyLen,
        jbyteArray signature, jintArray signSize)
{
    return forward(env, "rsaSign", "([BII[BI[B[I)I", hash, hashLen, hashAlg, privateKey, privateKeyLen,
            signature, signSize);
}

JNIEXPORT jint JNICALL Java_kz_obsaren_jce_provider_JDKIolaRSASignature_VerifyHash(JNIEnv *env, jobject self,
        jbyteArray hash, jint hashLen, jint hashAlg, jbyteArray publicKey, jint publicKeyLen,
        jbyteArray signature, jint signatureLen)
{
    return forward(env, "rsaVerify", "([BII[BI[BI)I", hash, hashLen, hashAlg, publicKey, publicKeyLen,
            signature, signatureLen);
}

JNIEXPORT jint JNICALL Java_kz_obsaren_jce_provider_JDKIolaGOST3410Signer_SignHash(JNIEnv *env, jobject self,
        jbyteArray hash, jint hashLen, jbyteArray privateKey, jint pkLen, jbyteArray signature, jintArray signLen)
{
    return forward(env, "gostSign", "([BI[BI[B[I)I", hash, hashLen, privateKey, pkLen, signature, signLen);
}

JNIEXPORT jint JNICALL Java_kz_obsaren_jce_provider_JDKIolaGOST3410Signer_VerifyHashEx(JNIEnv *env, jobject self,
        jbyteArray hash, jint hashLen, jstring algorithm, jbyteArray keyParams, jint keyParamsLen,
        jbyteArray publicKey, jint pkLen, jbyteArray signature, jintArray signLen)
{
    return forward(env, "gostVerify", "([BILjava/lang/String;[BI[BI[B[I)I", hash, hashLen, algorithm, keyParams,
            keyParamsLen, publicKey, pkLen, signature, signLen);
}
