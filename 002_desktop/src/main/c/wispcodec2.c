/*
 * libwispcodec2.so: codec2 for nl.norlavo.wisp.voice.VoiceCodec, over Debian's libcodec2.
 *
 * A note is codec2's packed frames back to back; this side knows nothing of the note's format
 * byte, which the Java side adds and checks.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <codec2/codec2.h>

static void throw(JNIEnv *env, const char *class, const char *message)
{
    jclass c = (*env)->FindClass(env, class);
    if (c != NULL) (*env)->ThrowNew(env, c, message);
}

static struct CODEC2 *open_mode(JNIEnv *env, jint mode)
{
    struct CODEC2 *c2 = codec2_create(mode);
    if (c2 == NULL) throw(env, "java/lang/IllegalArgumentException", "codec2 has no such mode");
    return c2;
}

/* Every frame of speech in turn; the last is filled out with silence. */
JNIEXPORT jbyteArray JNICALL
Java_nl_norlavo_wisp_voice_VoiceCodec_nativeEncode(JNIEnv *env, jclass cls, jshortArray pcm, jint mode,
                                                   jboolean equalise)
{
    struct CODEC2 *c2 = open_mode(env, mode);
    if (c2 == NULL) return NULL;
    /* The equaliser lives in the 700C encoder; other modes have none. */
    if (equalise && mode == CODEC2_MODE_700C) codec2_700c_eq(c2, 1);

    const int per = codec2_samples_per_frame(c2), bytes = codec2_bytes_per_frame(c2);
    const jsize samples = (*env)->GetArrayLength(env, pcm);
    const jsize frames = (samples + per - 1) / per;
    jbyteArray out = (*env)->NewByteArray(env, frames * bytes);
    short *speech = calloc(per, sizeof(short));
    unsigned char *coded = malloc((size_t) frames * bytes + 1);

    if (out != NULL && speech != NULL && coded != NULL)
    {
        for (jsize f = 0; f < frames; f++)
        {
            const jsize from = f * per, n = samples - from < per ? samples - from : per;
            memset(speech, 0, per * sizeof(short));
            (*env)->GetShortArrayRegion(env, pcm, from, n, speech);
            codec2_encode(c2, coded + (size_t) f * bytes, speech);
        }
        (*env)->SetByteArrayRegion(env, out, 0, frames * bytes, (const jbyte *) coded);
    }
    else if (out != NULL) { throw(env, "java/lang/OutOfMemoryError", "codec2 buffers"); out = NULL; }
    free(coded);
    free(speech);
    codec2_destroy(c2);
    return out;
}

/* The samples of every whole frame; a torn last frame is left out. */
JNIEXPORT jshortArray JNICALL
Java_nl_norlavo_wisp_voice_VoiceCodec_nativeDecode(JNIEnv *env, jclass cls, jbyteArray note, jint mode)
{
    struct CODEC2 *c2 = open_mode(env, mode);
    if (c2 == NULL) return NULL;

    const int per = codec2_samples_per_frame(c2), bytes = codec2_bytes_per_frame(c2);
    const jsize frames = (*env)->GetArrayLength(env, note) / bytes;
    jshortArray out = (*env)->NewShortArray(env, frames * per);
    unsigned char *coded = malloc((size_t) frames * bytes + 1);
    short *speech = malloc((size_t) frames * per * sizeof(short) + 1);

    if (out != NULL && coded != NULL && speech != NULL)
    {
        (*env)->GetByteArrayRegion(env, note, 0, frames * bytes, (jbyte *) coded);
        for (jsize f = 0; f < frames; f++)
            codec2_decode(c2, speech + (size_t) f * per, coded + (size_t) f * bytes);
        (*env)->SetShortArrayRegion(env, out, 0, frames * per, speech);
    }
    else if (out != NULL) { throw(env, "java/lang/OutOfMemoryError", "codec2 buffers"); out = NULL; }
    free(speech);
    free(coded);
    codec2_destroy(c2);
    return out;
}
