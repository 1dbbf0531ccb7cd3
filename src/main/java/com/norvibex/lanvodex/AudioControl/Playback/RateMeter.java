/*
 * Decides whether ticks arrive at a steady live rate. Every tick is counted. Once a window of
 * liveWindowFrameCount × frameTimeMs milliseconds has elapsed, the count is checked against the
 * expected frame count and the window restarts. Four consecutive passing windows set liveRate, and
 * nothing here clears it again.
 */
package com.norvibex.lanvodex.AudioControl.Playback;

import com.norvibex.lanvodex.Utils.RVLog;

public class RateMeter {
	
	static RVLog logger 			           = new RVLog("RateMeter");
	private static final int PERIODS_FOR_CONFIDENCE    = 4;
	private static final float FUZZY_FACTOR            = 1.2f ;
	private static final float LIVE_WINDOW_TIME_SIGMA = 1.25f;
	
	private boolean liveRate;
		
	private long lastArrival;
	private int frameTimeMs;
	private int liveWindowAccum;
	private int liveWindowAverage;
	private int liveWindowTime;  //LiveFrameCount * frameTimeMs
	private int liveWindowFrameCount;
	private long lastCalculatedLiveTimeMs;
	private float upperFuzzyLiveRatio;
	private float LowerFuzzyLiveRatio;
	
	private int score;

	public RateMeter(int liveWindowFrameCount, int frameTimeMs)
	{
		this.liveWindowTime   = liveWindowFrameCount * frameTimeMs;
		this.liveWindowFrameCount = liveWindowFrameCount;
		this.frameTimeMs      = frameTimeMs;
		// The upper ratio reduces to 1.2 and the lower to about 0.833 of the expected frame count.
		this.upperFuzzyLiveRatio = ((float)liveWindowFrameCount * FUZZY_FACTOR) / (float)liveWindowFrameCount;
		this.LowerFuzzyLiveRatio = (float)liveWindowFrameCount / ((float)liveWindowFrameCount * FUZZY_FACTOR);
	}

	public void tick() 
	{
		liveWindowAccum++;
		
		long currentMS = System.nanoTime()/1000000;
		
		// The first tick sets the window start and is still counted in that window.
		if (lastCalculatedLiveTimeMs == 0)
			lastCalculatedLiveTimeMs = currentMS;
		
		long elapsedTime = currentMS-lastCalculatedLiveTimeMs;
				
		if (elapsedTime >= liveWindowTime)
		{
			liveWindowAverage      = (int)(elapsedTime / frameTimeMs);

			if (liveRate == false)
			{
				float ratio = (float) liveWindowAccum / (float)liveWindowFrameCount;
				
				// A window counts toward confidence when the frame count is within the fuzzy range and it did not take too long
				if (ratio >= LowerFuzzyLiveRatio && 
					ratio <= upperFuzzyLiveRatio &&
					elapsedTime < (liveWindowTime * LIVE_WINDOW_TIME_SIGMA))
				{
					score++;

					if (score >= PERIODS_FOR_CONFIDENCE)
					{
						liveRate = true;
						score = 0;
					}
				}
				else
				{
					// A failing window resets the streak, so the passing windows must be
					// consecutive.
					score = 0;
				}
			}
				
			liveWindowAverage      = 0;
			liveWindowAccum        = 0;
			lastCalculatedLiveTimeMs  = currentMS;				
		}
	}
		
	@Override
	public String toString() {
		return "RateMeter [liveRate=" + liveRate + ", lastArrival="
				+ lastArrival + ", frameTimeMs=" + frameTimeMs
				+ ", liveWindowAccum=" + liveWindowAccum
				+ ", liveWindowAverage=" + liveWindowAverage
				+ ", liveWindowTime=" + liveWindowTime
				+ ", liveWindowFrameCount=" + liveWindowFrameCount
				+ ", lastCalculatedLiveTimeMs=" + lastCalculatedLiveTimeMs
				+ ", upperFuzzyLiveRatio=" + upperFuzzyLiveRatio
				+ ", LowerFuzzyLiveRatio=" + LowerFuzzyLiveRatio + ", score="
				+ score + "]";
	}

	public boolean isLiveRate()
	{
		return liveRate;
	}
}
