/*
 * Recording effects behind DefaultAudioEffectProcessorImpl, on 20 ms frames of 16 kHz 16-bit mono
 * PCM: a first-order high-pass filter (rumble and DC below about 80 Hz), speexdsp's noise
 * suppression and automatic gain control, and a peak limiter.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include <speex/speex_preprocess.h>

#include "lvx_effects.h"

#define HIGH_PASS_CUTOFF_HZ 80.0f
#define LIMIT_LEVEL 29204.0f /* -1 dBFS */

lvx_effects *lvx_effects_create(void)
{
    int off = 0, on = 1;
    float rc, dt;
    lvx_effects *e = calloc(1, sizeof(*e));
    if (!e) return NULL;
    e->pp = speex_preprocess_state_init(LVX_EFFECTS_FRAME_SAMPLES, LVX_EFFECTS_SAMPLE_RATE);
    if (!e->pp) {
        free(e);
        return NULL;
    }
    speex_preprocess_ctl(e->pp, SPEEX_PREPROCESS_SET_DENOISE, &on);
    speex_preprocess_ctl(e->pp, SPEEX_PREPROCESS_SET_AGC, &off);
    speex_preprocess_ctl(e->pp, SPEEX_PREPROCESS_SET_DEREVERB, &off);
    rc = 1.0f / (2.0f * (float)M_PI * HIGH_PASS_CUTOFF_HZ);
    dt = 1.0f / LVX_EFFECTS_SAMPLE_RATE;
    e->hp_alpha = rc / (rc + dt);
    e->high_pass = 1;
    e->limiter_gain = 1.0f;
    return e;
}

void lvx_effects_destroy(lvx_effects *e)
{
    if (!e) return;
    speex_preprocess_state_destroy(e->pp);
    free(e);
}

/* level: attenuation in dB, 0 = off. 0 = done, 1 = refused. */
int lvx_effects_set_noise_attenuation(lvx_effects *e, int level)
{
    int denoise = level > 0 ? 1 : 0;
    int suppress = -level;
    if (level < 0) return 1;
    speex_preprocess_ctl(e->pp, SPEEX_PREPROCESS_SET_DENOISE, &denoise);
    if (denoise) speex_preprocess_ctl(e->pp, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &suppress);
    return 0;
}

void lvx_effects_enable_high_pass(lvx_effects *e, int enable)
{
    e->high_pass = enable;
    e->hp_x1 = 0.0f;
    e->hp_y1 = 0.0f;
}

/*
 * target_dbfs: level the gain control aims at, in dB below full scale (0 = gain control off);
 * compression_gain_db: the most gain it may add; limiter: keep peaks under -1 dBFS.
 * 0 = done, 1 = refused.
 */
int lvx_effects_set_agc(lvx_effects *e, int target_dbfs, int compression_gain_db, int limiter)
{
    int agc = target_dbfs > 0 ? 1 : 0;
    if (target_dbfs < 0 || compression_gain_db < 0) return 1;
    speex_preprocess_ctl(e->pp, SPEEX_PREPROCESS_SET_AGC, &agc);
    if (agc) {
        float level = 32767.0f * powf(10.0f, -(float)target_dbfs / 20.0f);
        speex_preprocess_ctl(e->pp, SPEEX_PREPROCESS_SET_AGC_LEVEL, &level);
        speex_preprocess_ctl(e->pp, SPEEX_PREPROCESS_SET_AGC_MAX_GAIN, &compression_gain_db);
    }
    e->limiter = limiter;
    return 0;
}

static void high_pass(lvx_effects *e, spx_int16_t *pcm, int n)
{
    int i;
    float x1 = e->hp_x1, y1 = e->hp_y1, a = e->hp_alpha;
    for (i = 0; i < n; i++) {
        float x = pcm[i];
        float y = a * (y1 + x - x1);
        x1 = x;
        y1 = y;
        pcm[i] = (spx_int16_t)(y > 32767.0f ? 32767.0f : (y < -32768.0f ? -32768.0f : y));
    }
    e->hp_x1 = x1;
    e->hp_y1 = y1;
}

static void limit(lvx_effects *e, spx_int16_t *pcm, int n)
{
    int i, peak = 0;
    float target, g, step;
    for (i = 0; i < n; i++) {
        int v = pcm[i] < 0 ? -pcm[i] : pcm[i];
        if (v > peak) peak = v;
    }
    target = peak > LIMIT_LEVEL ? LIMIT_LEVEL / (float)peak : 1.0f;
    if (target <= e->limiter_gain) {
        /* attack: the whole frame at the lower gain */
        g = target;
        step = 0.0f;
    } else {
        /* release: rise slowly, gliding across the frame (never above this frame's own limit) */
        target = e->limiter_gain + (target - e->limiter_gain) * 0.1f;
        g = e->limiter_gain;
        step = (target - g) / n;
    }
    for (i = 0; i < n; i++) {
        g += step;
        pcm[i] = (spx_int16_t)(pcm[i] * g);
    }
    e->limiter_gain = target;
}

void lvx_effects_process(lvx_effects *e, spx_int16_t *pcm, int n)
{
    if (e->high_pass) high_pass(e, pcm, n);
    if (n == LVX_EFFECTS_FRAME_SAMPLES) speex_preprocess_run(e->pp, pcm);
    if (e->limiter) limit(e, pcm, n);
}
