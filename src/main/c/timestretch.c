/*
 * Time-stretch behind DefaultTimeStretchImpl: plays 16 kHz mono speech faster or slower at the
 * same pitch, with libsonic. The factor is the speed (2.0 = twice as fast).
 */
#include <stdlib.h>

#include "lvx_effects.h"

lvx_stretch *lvx_stretch_create(float factor)
{
    lvx_stretch *t = calloc(1, sizeof(*t));
    if (!t) return NULL;
    t->stream = sonicCreateStream(LVX_EFFECTS_SAMPLE_RATE, 1);
    if (!t->stream) {
        free(t);
        return NULL;
    }
    sonicSetSpeed(t->stream, factor > 0.0f ? factor : 1.0f);
    return t;
}

void lvx_stretch_destroy(lvx_stretch *t)
{
    if (!t) return;
    sonicDestroyStream(t->stream);
    free(t);
}

/* 0 = done, 1 = refused (sonic has no backwards speed) */
int lvx_stretch_set_factor(lvx_stretch *t, float factor)
{
    if (!(factor > 0.0f)) return 1;
    sonicSetSpeed(t->stream, factor);
    return 0;
}

/*
 * Feeds one frame in; when a whole output frame is ready, fills out with it and returns 1,
 * else returns 0 (out is left as it is).
 */
int lvx_stretch_process(lvx_stretch *t, const short *in, int in_samples, short *out, int out_samples)
{
    if (in_samples > 0 && !sonicWriteShortToStream(t->stream, (short *)in, in_samples)) return 0;
    if (out_samples <= 0 || sonicSamplesAvailable(t->stream) < out_samples) return 0;
    return sonicReadShortFromStream(t->stream, out, out_samples) == out_samples;
}
