/*
 * Declares an empty final class in the AudioControl package, with no fields or methods.
 */
package com.norvibex.lanvodex.AudioControl;

public final /* synthetic */ class AudioTrackNativeInterface$$ExternalSyntheticApiModelOutline0 {
}
