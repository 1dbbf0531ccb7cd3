/*
 * Computes successive retry delays for one endpoint. The first call returns the initial delay, and
 * later calls inside the window grow geometrically by the scalar. Once the window has elapsed
 * since the backoff started, the sequence restarts. The sequence state lives in
 * currentBackoffDelay and startOfBackoff, so each instance keeps its own sequence; the methods do
 * no locking.
 */
package com.norvibex.lanvodex.Network;

import com.norvibex.lanvodex.Utils.RVLog;

public class BackoffSchedule
{
  private static RVLog logger = new RVLog ("BackoffSchedule");
  String endpoint;
  int initialDelay;
  int scalar;
  long backoffWindowLength;
  long startOfBackoff ;
  long currentBackoffDelay;

  public BackoffSchedule (String _endpoint, int _delay, int _scalar, long _window)
  {
    endpoint = _endpoint;
    initialDelay = _delay;
    scalar = _scalar;
    backoffWindowLength = _window;
    currentBackoffDelay = initialDelay;
  }

  public long getBackoffDelay ()
  {
    long delay = initialDelay;
    long now = System.currentTimeMillis ();
    // Example with initialDelay 1000 and scalar 2: calls inside the window return 1000, 2000,
    // 4000. Only the first call matches here, unless scalar is 1, in which case every call takes
    // this branch and restarts the window.
    if (currentBackoffDelay == initialDelay)
    {
      startOfBackoff = now;
      logger.error ("REQ: " + endpoint + " INITIAL: " + initialDelay);
      currentBackoffDelay *= scalar;
      delay = initialDelay;
    }
    else
    {
      long threshold = now - startOfBackoff;
      if (threshold < backoffWindowLength)
      {
        long presentDelay = currentBackoffDelay;
        currentBackoffDelay = presentDelay * scalar;
        delay = presentDelay;
        logger.error ("REQ: " + endpoint + " NEXT: " +  delay);
      }
      else
      {
        logger.error ("REQ: " + endpoint + " RESET: " + initialDelay + " W: " + backoffWindowLength + " Del: " +  (now - startOfBackoff));
        startOfBackoff = now;
        delay = initialDelay;
        // Preset to initialDelay*scalar so the next call in the new window returns the second step
        // rather than re-entering the first branch; the long cast keeps the product out of int
        // overflow.
        currentBackoffDelay = (long) initialDelay * scalar;
      }
    }
    return delay;
  }
}
