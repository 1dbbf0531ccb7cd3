/*
 * Takes frames by addFrame; while inExpansion is true, the player pulls frames from getNextFrame.
 */
package com.norvibex.lanvodex.AudioControl.Playback;

import com.norvibex.lanvodex.AudioControl.AudioFrame;

public interface DTXExpanderInterface {
    void addFrame(AudioFrame frame);
    AudioFrame getNextFrame();
    
    int setExpansionPercentage(int percentage);
	boolean inExpansion();
}
