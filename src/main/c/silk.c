/*
 * libSILK.so: sets an Opus encoder up for SILK frames (encoder type 4). Opus codes speech with its
 * SILK layer when it is told the signal is voice, the band is kept to wideband and the rate is a
 * speech rate.
 */
#include "lvx_codec.h"

int lvx_silk_configure(OpusEncoder *enc, int bitrate)
{
    if (opus_encoder_ctl(enc, OPUS_SET_SIGNAL(OPUS_SIGNAL_VOICE)) != OPUS_OK) return -1;
    if (opus_encoder_ctl(enc, OPUS_SET_MAX_BANDWIDTH(OPUS_BANDWIDTH_WIDEBAND)) != OPUS_OK) return -1;
    if (opus_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate)) != OPUS_OK) return -1;
    if (opus_encoder_ctl(enc, OPUS_SET_VBR(1)) != OPUS_OK) return -1;
    if (opus_encoder_ctl(enc, OPUS_SET_INBAND_FEC(0)) != OPUS_OK) return -1;
    return 0;
}
