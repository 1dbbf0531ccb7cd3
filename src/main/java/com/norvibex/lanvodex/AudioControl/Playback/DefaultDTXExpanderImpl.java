/*
 * Fills gaps in a frame stream whose time offsets jump by more than one frame period. addFrame
 * compares each frame's offset with the last accepted one. On a gap it keeps a copy of the frame
 * after the gap and a count of missing slots. getNextFrame then yields null once per slot before
 * handing back that copy. setExpansionPercentage shrinks the pending count, and the change takes
 * effect on the next getNextFrame call.
 */
package com.norvibex.lanvodex.AudioControl.Playback;

import com.norvibex.lanvodex.AudioControl.AudioFrame;
import com.norvibex.lanvodex.Utils.RVLog;

public class DefaultDTXExpanderImpl implements DTXExpanderInterface
{
	private RVLog logger 						 = new RVLog("DefaultDTXExpanderImpl");
	private long previousFrameTime 				 = 0;
	private long currentFrameTime  				 = 0;
	
	private AudioFrame endOfExpansionFrame 		 = null;
	private int expansionPercentage				 = 100;
	private int numExpansionFrames 				 = 0;
	private boolean recalcExpansionFrames;
	
	private long interFramePeriod			 	 = 0;
	
	public static final int LOWER_LIMIT_AFTER_EXPANSION_REDUCE = 3;

	public DefaultDTXExpanderImpl(long interFramePeriod)
	{
		this.interFramePeriod = interFramePeriod;
	}

	@Override
	public void addFrame(AudioFrame frame)
	{
		// Frames older than the last accepted one are dropped, but a frame with offset 0 always
		// passes.
		if (frame.getTimeOffset() < currentFrameTime && 
		    frame.getTimeOffset() != 0)
		{
			return;
		}
				
		previousFrameTime = currentFrameTime;
		currentFrameTime = frame.getTimeOffset();		


		long difference = 0;
		// A zero previous time means there is no baseline yet, so no gap is measured.
		if (previousFrameTime != 0)
			difference = currentFrameTime - previousFrameTime;

		if (difference > interFramePeriod)							
		{
			endOfExpansionFrame = AudioFrame.copy(frame);
		
			// Missing slots are (gap - period) / period, truncated; e.g. period 20 with offsets
			// 100 then 180 gives (80 - 20) / 20 = 3.
			numExpansionFrames = (int) ((float)(difference - interFramePeriod) / (float)interFramePeriod);
		}
		else
			numExpansionFrames = 0;
	}

	
	public boolean inExpansion()
	{
		return (numExpansionFrames != 0);
	}
	
	
	// Returns null for each empty frame that fills a detected gap, then the frame that followed the gap.
	@Override
	public AudioFrame getNextFrame()
	{
		if (recalcExpansionFrames)
		{
			if (expansionPercentage < 100)
			{
				int oldExpansion = numExpansionFrames;
				numExpansionFrames = (int)((float)numExpansionFrames * ((float)expansionPercentage/(float)100.0));
				// E.g. 4 pending frames at 50% gives 2, which is raised to the floor of 3, while 8
				// at 50% stays 4.
				if (oldExpansion > LOWER_LIMIT_AFTER_EXPANSION_REDUCE && numExpansionFrames < LOWER_LIMIT_AFTER_EXPANSION_REDUCE)
				{
					numExpansionFrames = LOWER_LIMIT_AFTER_EXPANSION_REDUCE;
				}
			}
			recalcExpansionFrames = false;
		}

		
		if (numExpansionFrames > 0)
		{
			numExpansionFrames--;
			return null;
		}
		else
		{	
			if (endOfExpansionFrame != null)
			{			
				AudioFrame tempFrame = AudioFrame.copy(endOfExpansionFrame);
				endOfExpansionFrame = null;
				return tempFrame;
			}
			else
				return null;
		}
	}

	public int setExpansionPercentage(int percent) 
	{
		int result 			= 1;
		if(percent 			>= 10 && percent <= 100)
		{
			expansionPercentage 	= percent;
			recalcExpansionFrames	= true;
			result 					= 0;
		}
		return result;		
	}	
	
}
