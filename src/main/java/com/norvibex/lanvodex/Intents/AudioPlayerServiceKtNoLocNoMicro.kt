/*
 * Declares a distinct AudioPlayerServiceKt subclass with no added members or overrides.
 */
package com.norvibex.lanvodex.Intents

class AudioPlayerServiceKtNoLocNoMicro : AudioPlayerServiceKt()
