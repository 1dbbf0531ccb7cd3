/*
 * Chooses which TimelineAckInterface implementation TimelineAckModule provides.
 */
package com.norvibex.lanvodex.Network.timelineAckManager

enum class Variant {
    PROD,
    TEST
}
