/*
 * Native audio codec of the app: 16-bit mono PCM at 16 kHz, 20 ms frames (320 samples, 640 bytes),
 * coded with libopus.
 *
 * Encoder types (the byte stored with every frame):
 *   4 = SILK: Opus in its SILK (speech) mode, voice signal, wideband.   -> libSILK.so
 *   5 = OPUS: Opus with its own mode choice.                            -> libOPUS.so
 *   6 = "whatever this manager codes": frames replayed or filled by the DTX expander.
 */
#ifndef LVX_CODEC_H
#define LVX_CODEC_H

#include <opus/opus.h>

#define LVX_SAMPLE_RATE      16000
#define LVX_FRAME_SAMPLES    320
#define LVX_MAX_FRAME_SAMPLES 5760

#define LVX_ENCODER_SILK     4
#define LVX_ENCODER_OPUS     5
#define LVX_FRAME_ANY_CODEC  6

/* decode results, as DefaultAudioCodecImpl reads them */
#define LVX_DECODE_OK                     0
#define LVX_DECODE_REJECTED_CROSSED_CODEC 1
#define LVX_DECODE_CONCEALED_BAD_FRAME    2

typedef struct lvx_codec {
    int encoder_type;
    int quality;        /* index into the bitrate table */
    int dtx;
    OpusEncoder *enc;
    OpusDecoder *dec;
} lvx_codec;

/* libSILK.so */
int lvx_silk_configure(OpusEncoder *enc, int bitrate);

/* libOPUS.so */
int lvx_bitrate_for_quality(int quality);
lvx_codec *lvx_codec_create(int encoder_type, int quality, int dtx);
void lvx_codec_destroy(lvx_codec *c);
int lvx_codec_set_quality(lvx_codec *c, int quality);
void lvx_codec_set_dtx(lvx_codec *c, int dtx);
int lvx_codec_set_encoder_type(lvx_codec *c, int encoder_type);
int lvx_codec_encode(lvx_codec *c, const opus_int16 *pcm, int samples, unsigned char *out, int out_len);
int lvx_codec_decode(lvx_codec *c, int frame_type, const unsigned char *data, int len,
                     opus_int16 *pcm, int max_samples);
void lvx_codec_conceal(lvx_codec *c, opus_int16 *pcm, int max_samples);

#endif
