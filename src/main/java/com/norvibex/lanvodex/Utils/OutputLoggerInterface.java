/*
 * Receives log output one line at a time, each tagged with an integer priority.
 */
package com.norvibex.lanvodex.Utils;

public interface OutputLoggerInterface
{
    public void println(int priority, String line);
}
