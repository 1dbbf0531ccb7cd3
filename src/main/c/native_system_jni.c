/*
 * libNative_system_jni.so: the JNI side of DefaultAudioCodecImpl (codec manager in libOPUS.so and
 * libSILK.so), DefaultAudioEffectProcessorImpl (effects.c) and DefaultTimeStretchImpl
 * (timestretch.c). Audio arrays are 16-bit PCM in the machine's byte order, as AudioRecord and
 * AudioTrack hand them over; a context is the address of the native state, 0 or -1 for none.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "lvx_codec.h"
#include "lvx_effects.h"

#define CODEC(ctx) ((lvx_codec *)(intptr_t)(ctx))
#define EFFECTS(ctx) ((lvx_effects *)(intptr_t)(ctx))
#define STRETCH(ctx) ((lvx_stretch *)(intptr_t)(ctx))
#define NONE(ctx) ((ctx) == 0 || (ctx) == -1)

#define MAX_PCM_SAMPLES LVX_MAX_FRAME_SAMPLES

static int pcm_samples(JNIEnv *env, jbyteArray a)
{
    int n = a ? (int)(*env)->GetArrayLength(env, a) / 2 : 0;
    return n > MAX_PCM_SAMPLES ? MAX_PCM_SAMPLES : n;
}

/* ---------------------------------------------------------------- DefaultAudioCodecImpl */

JNIEXPORT jlong JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioCodecImpl_initCodecManager(
        JNIEnv *env, jclass cls, jint encoderType, jint quality, jboolean dtxStatus)
{
    lvx_codec *c = lvx_codec_create(encoderType, quality, dtxStatus == JNI_TRUE);
    return c ? (jlong)(intptr_t)c : -1;
}

JNIEXPORT void JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioCodecImpl_releaseResourceNative(
        JNIEnv *env, jclass cls, jlong ctx)
{
    if (NONE(ctx)) return;
    lvx_codec_destroy(CODEC(ctx));
}

JNIEXPORT jint JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioCodecImpl_setQualityNative(
        JNIEnv *env, jclass cls, jlong ctx, jint quality)
{
    if (NONE(ctx)) return 1;
    return lvx_codec_set_quality(CODEC(ctx), quality);
}

JNIEXPORT void JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioCodecImpl_enableDTXNative(
        JNIEnv *env, jclass cls, jlong ctx, jboolean enable)
{
    if (NONE(ctx)) return;
    lvx_codec_set_dtx(CODEC(ctx), enable == JNI_TRUE);
}

JNIEXPORT jint JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioCodecImpl_setEncoderTypeNative(
        JNIEnv *env, jclass cls, jlong ctx, jint encoderType)
{
    if (NONE(ctx)) return 1;
    return lvx_codec_set_encoder_type(CODEC(ctx), encoderType);
}

JNIEXPORT jint JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioCodecImpl_encodeFrameNative(
        JNIEnv *env, jclass cls, jlong ctx, jbyteArray pcmArray, jbyteArray encodedArray)
{
    opus_int16 pcm[MAX_PCM_SAMPLES];
    unsigned char out[4000];
    int samples, out_len, n;
    if (NONE(ctx) || !pcmArray || !encodedArray) return 0;
    samples = pcm_samples(env, pcmArray);
    (*env)->GetByteArrayRegion(env, pcmArray, 0, samples * 2, (jbyte *)pcm);
    out_len = (int)(*env)->GetArrayLength(env, encodedArray);
    if (out_len > (int)sizeof(out)) out_len = sizeof(out);
    n = lvx_codec_encode(CODEC(ctx), pcm, samples, out, out_len);
    if (n > 0) (*env)->SetByteArrayRegion(env, encodedArray, 0, n, (const jbyte *)out);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioCodecImpl_decodeFrameNative(
        JNIEnv *env, jclass cls, jlong ctx, jint encoderType, jbyteArray encodedArray, jint frameSize,
        jbyteArray decodedArray)
{
    opus_int16 pcm[MAX_PCM_SAMPLES];
    unsigned char *data = NULL;
    int samples, len, code;
    if (NONE(ctx) || !decodedArray) return LVX_DECODE_OK;
    samples = pcm_samples(env, decodedArray);
    len = encodedArray ? (int)(*env)->GetArrayLength(env, encodedArray) : 0;
    if (frameSize < len) len = frameSize;
    if (len < 0) len = 0;
    if (len > 0) {
        data = malloc(len);
        if (!data) return LVX_DECODE_CONCEALED_BAD_FRAME;
        (*env)->GetByteArrayRegion(env, encodedArray, 0, len, (jbyte *)data);
    }
    if (len > 0) {
        code = lvx_codec_decode(CODEC(ctx), encoderType, data, len, pcm, samples);
    } else {
        lvx_codec_conceal(CODEC(ctx), pcm, samples);
        code = LVX_DECODE_CONCEALED_BAD_FRAME;
    }
    free(data);
    (*env)->SetByteArrayRegion(env, decodedArray, 0, samples * 2, (const jbyte *)pcm);
    return code;
}

JNIEXPORT void JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioCodecImpl_concealMissingFrameNative(
        JNIEnv *env, jclass cls, jlong ctx, jint encoderType, jbyteArray decodedArray)
{
    opus_int16 pcm[MAX_PCM_SAMPLES];
    int samples;
    if (NONE(ctx) || !decodedArray) return;
    samples = pcm_samples(env, decodedArray);
    lvx_codec_conceal(CODEC(ctx), pcm, samples);
    (*env)->SetByteArrayRegion(env, decodedArray, 0, samples * 2, (const jbyte *)pcm);
}

/* ---------------------------------------------------------------- DefaultAudioEffectProcessorImpl */

JNIEXPORT jlong JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioEffectProcessorImpl_initEffectsProcessor(
        JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)lvx_effects_create();
}

JNIEXPORT jint JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioEffectProcessorImpl_setNoiseAttenuationNative(
        JNIEnv *env, jclass cls, jlong ctx, jint level)
{
    if (NONE(ctx)) return 1;
    return lvx_effects_set_noise_attenuation(EFFECTS(ctx), level);
}

JNIEXPORT void JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioEffectProcessorImpl_enableHighPassFilterNative(
        JNIEnv *env, jclass cls, jlong ctx, jboolean enable)
{
    if (NONE(ctx)) return;
    lvx_effects_enable_high_pass(EFFECTS(ctx), enable == JNI_TRUE);
}

JNIEXPORT jint JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioEffectProcessorImpl_setAGCParametersNative(
        JNIEnv *env, jclass cls, jlong ctx, jint targetLevelDbfs, jint compressionGainDb, jboolean limiter)
{
    if (NONE(ctx)) return 1;
    return lvx_effects_set_agc(EFFECTS(ctx), targetLevelDbfs, compressionGainDb, limiter == JNI_TRUE);
}

JNIEXPORT void JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioEffectProcessorImpl_processEffectsNative(
        JNIEnv *env, jclass cls, jlong ctx, jbyteArray buffer, jbyteArray scratch)
{
    spx_int16_t pcm[MAX_PCM_SAMPLES];
    int samples;
    if (NONE(ctx) || !buffer) return;
    samples = pcm_samples(env, buffer);
    (*env)->GetByteArrayRegion(env, buffer, 0, samples * 2, (jbyte *)pcm);
    lvx_effects_process(EFFECTS(ctx), pcm, samples);
    (*env)->SetByteArrayRegion(env, buffer, 0, samples * 2, (const jbyte *)pcm);
}

JNIEXPORT void JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultAudioEffectProcessorImpl_releaseResourcesNative(
        JNIEnv *env, jclass cls, jlong ctx)
{
    if (NONE(ctx)) return;
    lvx_effects_destroy(EFFECTS(ctx));
}

/* ---------------------------------------------------------------- DefaultTimeStretchImpl */

JNIEXPORT jlong JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultTimeStretchImpl_initializeNative(
        JNIEnv *env, jclass cls, jfloat factor)
{
    return (jlong)(intptr_t)lvx_stretch_create(factor);
}

JNIEXPORT void JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultTimeStretchImpl_releaseResourcesNative(
        JNIEnv *env, jclass cls, jlong ctx)
{
    if (NONE(ctx)) return;
    lvx_stretch_destroy(STRETCH(ctx));
}

JNIEXPORT jboolean JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultTimeStretchImpl_processOneFrameNative(
        JNIEnv *env, jclass cls, jlong ctx, jbyteArray in, jbyteArray out)
{
    short inPcm[MAX_PCM_SAMPLES], outPcm[MAX_PCM_SAMPLES];
    int inSamples, outSamples;
    if (NONE(ctx) || !out) return JNI_FALSE;
    inSamples = pcm_samples(env, in);
    outSamples = pcm_samples(env, out);
    if (inSamples > 0) (*env)->GetByteArrayRegion(env, in, 0, inSamples * 2, (jbyte *)inPcm);
    if (!lvx_stretch_process(STRETCH(ctx), inPcm, inSamples, outPcm, outSamples)) return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, out, 0, outSamples * 2, (const jbyte *)outPcm);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_norvibex_lanvodex_AudioControl_DefaultTimeStretchImpl_setStretchFactorNative(
        JNIEnv *env, jclass cls, jlong ctx, jfloat factor)
{
    if (NONE(ctx)) return 1;
    return lvx_stretch_set_factor(STRETCH(ctx), factor);
}
