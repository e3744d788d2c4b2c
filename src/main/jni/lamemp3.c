/*
 * The native library lamemp3 of com.dalteza.yling.lame.LameMp3: JNI glue over LAME that encodes
 * the recognizer's raw recording (16-bit little-endian mono PCM at 16000 Hz) as an MP3 file.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define SAMPLES 8192

JNIEXPORT jstring JNICALL Java_com_dalteza_yling_lame_LameMp3_getLameVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, get_lame_version());
}

JNIEXPORT void JNICALL Java_com_dalteza_yling_lame_LameMp3_convertmp3(JNIEnv *env, jobject self,
        jstring pcmPath, jstring mp3Path)
{
    if (pcmPath == NULL || mp3Path == NULL) {
        return;
    }
    const char *pcmName = (*env)->GetStringUTFChars(env, pcmPath, NULL);
    const char *mp3Name = (*env)->GetStringUTFChars(env, mp3Path, NULL);
    FILE *pcm = fopen(pcmName, "rb");
    FILE *mp3 = pcm == NULL ? NULL : fopen(mp3Name, "wb");
    if (mp3 != NULL) {
        short samples[SAMPLES];
        /* LAME's worst case for a buffer of n samples: 1.25 n + 7200 bytes */
        unsigned char out[SAMPLES * 5 / 4 + 7200];
        size_t read;
        int written;
        lame_t lame = lame_init();
        lame_set_in_samplerate(lame, 16000);
        lame_set_num_channels(lame, 1);
        lame_set_mode(lame, MONO);
        lame_init_params(lame);
        while ((read = fread(samples, sizeof(short), SAMPLES, pcm)) > 0) {
            written = lame_encode_buffer(lame, samples, NULL, (int) read, out, sizeof(out));
            if (written > 0) {
                fwrite(out, 1, written, mp3);
            }
        }
        written = lame_encode_flush(lame, out, sizeof(out));
        if (written > 0) {
            fwrite(out, 1, written, mp3);
        }
        lame_close(lame);
        fclose(mp3);
    }
    if (pcm != NULL) {
        fclose(pcm);
    }
    (*env)->ReleaseStringUTFChars(env, pcmPath, pcmName);
    (*env)->ReleaseStringUTFChars(env, mp3Path, mp3Name);
}
