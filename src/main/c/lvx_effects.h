/* Recording effects (effects.c) and time-stretch (timestretch.c) of libNative_system_jni.so. */
#ifndef LVX_EFFECTS_H
#define LVX_EFFECTS_H

#include <speex/speex_preprocess.h>
#include <sonic.h>

#define LVX_EFFECTS_SAMPLE_RATE   16000
#define LVX_EFFECTS_FRAME_SAMPLES 320

typedef struct lvx_effects {
    SpeexPreprocessState *pp;
    int high_pass;
    float hp_alpha, hp_x1, hp_y1;
    int limiter;
    float limiter_gain;
} lvx_effects;

lvx_effects *lvx_effects_create(void);
void lvx_effects_destroy(lvx_effects *e);
int lvx_effects_set_noise_attenuation(lvx_effects *e, int level);
void lvx_effects_enable_high_pass(lvx_effects *e, int enable);
int lvx_effects_set_agc(lvx_effects *e, int target_dbfs, int compression_gain_db, int limiter);
void lvx_effects_process(lvx_effects *e, spx_int16_t *pcm, int n);

typedef struct lvx_stretch {
    sonicStream stream;
} lvx_stretch;

lvx_stretch *lvx_stretch_create(float factor);
void lvx_stretch_destroy(lvx_stretch *t);
int lvx_stretch_set_factor(lvx_stretch *t, float factor);
int lvx_stretch_process(lvx_stretch *t, const short *in, int in_samples, short *out, int out_samples);

#endif
