/*
 * libOPUS.so: the codec manager behind DefaultAudioCodecImpl. One Opus encoder and one Opus
 * decoder per manager; encoder type 4 sets the encoder up for SILK frames (libSILK.so), type 5
 * leaves the mode to Opus.
 */
#include <stdlib.h>
#include <string.h>

#include "lvx_codec.h"

/* The rates AudioQualitySettings offers, by spinner position ("encoder_bitrate_setting"). */
static const int bitrates[] = { 9800, 14000, 20000, 24000, 30000, 35000, 40000 };
#define NUM_BITRATES ((int)(sizeof(bitrates) / sizeof(bitrates[0])))

int lvx_bitrate_for_quality(int quality)
{
    if (quality < 0 || quality >= NUM_BITRATES) return -1;
    return bitrates[quality];
}

static int configure_encoder(lvx_codec *c)
{
    int bitrate = lvx_bitrate_for_quality(c->quality);
    if (bitrate < 0) return -1;
    if (opus_encoder_ctl(c->enc, OPUS_RESET_STATE) != OPUS_OK) return -1;
    if (c->encoder_type == LVX_ENCODER_SILK) {
        if (lvx_silk_configure(c->enc, bitrate) != 0) return -1;
    } else {
        if (opus_encoder_ctl(c->enc, OPUS_SET_SIGNAL(OPUS_AUTO)) != OPUS_OK) return -1;
        if (opus_encoder_ctl(c->enc, OPUS_SET_MAX_BANDWIDTH(OPUS_BANDWIDTH_FULLBAND)) != OPUS_OK) return -1;
        if (opus_encoder_ctl(c->enc, OPUS_SET_BITRATE(bitrate)) != OPUS_OK) return -1;
    }
    if (opus_encoder_ctl(c->enc, OPUS_SET_DTX(c->dtx ? 1 : 0)) != OPUS_OK) return -1;
    return 0;
}

static int application_for(int encoder_type)
{
    return encoder_type == LVX_ENCODER_SILK ? OPUS_APPLICATION_VOIP : OPUS_APPLICATION_AUDIO;
}

static int known_type(int encoder_type)
{
    return encoder_type == LVX_ENCODER_SILK || encoder_type == LVX_ENCODER_OPUS;
}

lvx_codec *lvx_codec_create(int encoder_type, int quality, int dtx)
{
    int err;
    lvx_codec *c;
    if (!known_type(encoder_type) || lvx_bitrate_for_quality(quality) < 0) return NULL;
    c = calloc(1, sizeof(*c));
    if (!c) return NULL;
    c->encoder_type = encoder_type;
    c->quality = quality;
    c->dtx = dtx;
    c->enc = opus_encoder_create(LVX_SAMPLE_RATE, 1, application_for(encoder_type), &err);
    if (err != OPUS_OK || !c->enc) goto fail;
    c->dec = opus_decoder_create(LVX_SAMPLE_RATE, 1, &err);
    if (err != OPUS_OK || !c->dec) goto fail;
    if (configure_encoder(c) != 0) goto fail;
    return c;
fail:
    lvx_codec_destroy(c);
    return NULL;
}

void lvx_codec_destroy(lvx_codec *c)
{
    if (!c) return;
    if (c->enc) opus_encoder_destroy(c->enc);
    if (c->dec) opus_decoder_destroy(c->dec);
    free(c);
}

/* 0 = done, 1 = no such quality (nothing changes) */
int lvx_codec_set_quality(lvx_codec *c, int quality)
{
    int old = c->quality;
    if (lvx_bitrate_for_quality(quality) < 0) return 1;
    c->quality = quality;
    if (configure_encoder(c) != 0) {
        c->quality = old;
        configure_encoder(c);
        return 1;
    }
    return 0;
}

void lvx_codec_set_dtx(lvx_codec *c, int dtx)
{
    c->dtx = dtx;
    opus_encoder_ctl(c->enc, OPUS_SET_DTX(dtx ? 1 : 0));
}

/* 0 = done, 1 = unknown type (nothing changes) */
int lvx_codec_set_encoder_type(lvx_codec *c, int encoder_type)
{
    if (!known_type(encoder_type)) return 1;
    if (encoder_type != c->encoder_type) {
        /* the application may only change on an encoder that has coded nothing since its reset */
        opus_encoder_ctl(c->enc, OPUS_RESET_STATE);
        if (opus_encoder_ctl(c->enc, OPUS_SET_APPLICATION(application_for(encoder_type))) != OPUS_OK) return 1;
        c->encoder_type = encoder_type;
    }
    if (configure_encoder(c) != 0) return 1;
    opus_decoder_ctl(c->dec, OPUS_RESET_STATE);
    return 0;
}

static int valid_frame_size(int samples)
{
    /* 2.5, 5, 10, 20, 40 and 60 ms at 16 kHz */
    return samples == 40 || samples == 80 || samples == 160 || samples == 320
        || samples == 640 || samples == 960;
}

/*
 * Returns the length of the coded frame in out, or 0 when nothing is to be sent: a frame that DTX
 * leaves out (silence; the player fills the time gap), or input that cannot be coded.
 * pcm and out may be the same memory.
 */
int lvx_codec_encode(lvx_codec *c, const opus_int16 *pcm, int samples, unsigned char *out, int out_len)
{
    opus_int16 in[LVX_MAX_FRAME_SAMPLES];
    int n;
    if (!valid_frame_size(samples) || out_len <= 0) return 0;
    memcpy(in, pcm, samples * sizeof(opus_int16));
    n = opus_encode(c->enc, in, samples, out, out_len);
    if (n < 0) return 0;
    if (c->dtx && n <= 2) return 0;
    return n;
}

void lvx_codec_conceal(lvx_codec *c, opus_int16 *pcm, int max_samples)
{
    int n;
    if (max_samples <= 0) return;
    n = opus_decode(c->dec, NULL, 0, pcm, max_samples < LVX_FRAME_SAMPLES ? max_samples : LVX_FRAME_SAMPLES, 0);
    if (n < 0) n = 0;
    if (n < max_samples) memset(pcm + n, 0, (max_samples - n) * sizeof(opus_int16));
}

int lvx_codec_decode(lvx_codec *c, int frame_type, const unsigned char *data, int len,
                     opus_int16 *pcm, int max_samples)
{
    int n;
    if (max_samples <= 0) return LVX_DECODE_OK;
    if (frame_type != LVX_FRAME_ANY_CODEC && frame_type != c->encoder_type) {
        memset(pcm, 0, max_samples * sizeof(opus_int16));
        return LVX_DECODE_REJECTED_CROSSED_CODEC;
    }
    n = opus_decode(c->dec, data, len, pcm,
                    max_samples < LVX_MAX_FRAME_SAMPLES ? max_samples : LVX_MAX_FRAME_SAMPLES, 0);
    if (n < 0) {
        lvx_codec_conceal(c, pcm, max_samples);
        return LVX_DECODE_CONCEALED_BAD_FRAME;
    }
    if (n < max_samples) memset(pcm + n, 0, (max_samples - n) * sizeof(opus_int16));
    return LVX_DECODE_OK;
}
