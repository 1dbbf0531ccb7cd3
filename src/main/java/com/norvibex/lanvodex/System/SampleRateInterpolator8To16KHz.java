/*
 * Doubles the sample rate of a stream of 16-bit audio blocks by copying each input sample and
 * inserting after it a value from a six-tap symmetric filter in fixed point. The last five input
 * samples of each block stay in fields so the next block's first outputs can use them, so one
 * instance must receive one stream's blocks in order; on the first call that history is all zero.
 */
package com.norvibex.lanvodex.System;

import com.norvibex.lanvodex.Utils.RVLog;

public class SampleRateInterpolator8To16KHz 
{
	private RVLog logger;
	
	public SampleRateInterpolator8To16KHz()
	{
		logger = new RVLog("SampleRateInterpolator8To16KHz");
	}
	
	short x_0;
    short x_1;
    short x_2;
    short x_neg_1;
    short x_neg_2;
   
    
    /*
     h = [3, -25, 150, 150, -25, 3] / 256;
     */
    public void interpolate(short[] in_samples, short[] out_samples, int samplesLen) {
        int k2 = 0;
        int sum;

        /*  Interpolate first sample */
        out_samples[k2++] = x_0;
        // Taps sum to 256, so adding 128 and shifting right by 8 rounds to nearest: six inputs of
        // 100 give 30000 - 5000 + 600 + 128 = 25728, and 25728 >> 8 = 100.
        sum  = (x_0 +    x_1 )*150;
        sum -= (x_neg_1 + x_2 )*25;
        sum += (x_neg_2 + in_samples[0])*3;
        sum += 128;
        out_samples[k2++] = (short)
        		(sum >> 8);

        /* Fill out every second sample based on ends not interpolated yet */
        out_samples[k2++] = x_1;
        sum  = (x_1 +    x_2)*150;
        sum -= (x_0 +    in_samples[0])*25;
        sum += (x_neg_1 + in_samples[1])*3;
        sum += 128;
        out_samples[k2++] = (short)(sum >> 8);

        out_samples[k2++] = x_2;
        sum  = (x_2 +    in_samples[0])*150;
        sum -= (x_1 +    in_samples[1])*25;
        sum += (x_0 +    in_samples[2])*3;
        sum += 128;
        out_samples[k2++] = (short)(sum >> 8);

        out_samples[k2++] = in_samples[0];
        sum  = (in_samples[0] + in_samples[1])*150;
        sum -= (x_2 +    in_samples[2])*25;
        sum += (x_1 +    in_samples[3])*3;
        sum += 128;
        out_samples[k2++] = (short)(sum >> 8);

        out_samples[k2++] = in_samples[1];
        sum  = (in_samples[1] + in_samples[2])*150;
        sum -= (in_samples[0] + in_samples[3])*25;
        sum += (x_2 +    in_samples[4])*3;
        sum += 128;
        out_samples[k2++] = (short)(sum >> 8);

        out_samples[k2++] = in_samples[2];
        sum  = (in_samples[2] + in_samples[3])*150;
        sum -= (in_samples[1] + in_samples[4])*25;
        sum += (in_samples[0] + in_samples[5])*3;
        sum += 128;
        out_samples[k2++] = (short)(sum >> 8);

    	
    	// Output lags input by three samples: the six pairs above plus samplesLen - 6 loop pairs
    	// give 2 * samplesLen outputs, so 160 inputs fill 320 outputs, and the last three inputs
    	// wait for the next call. in_samples needs at least six entries.
    	int k1 = 3;

        /* Interpolate rest of samples, */
        while( k1 < samplesLen - 3 ) {
            /* Copy existing samples */
            out_samples[k2++] = in_samples[k1];
            /* Interpolate missing sample */
            sum  = (in_samples[k1]   + in_samples[k1+1])*150;
            sum -= (in_samples[k1-1] + in_samples[k1+2])*25;
            sum += (in_samples[k1-2] + in_samples[k1+3])*3;
            sum += 128;
            out_samples[k2++] = (short)(sum >> 8);
            k1++;
        }

        /* Keep the trailing samples as history for the next call */
        x_neg_1 =  in_samples[k1-1];
        x_neg_2 =  in_samples[k1-2];
        x_0   =    in_samples[k1  ];
        x_1   =    in_samples[k1+1];
        x_2   =    in_samples[k1+2];
    }
}
