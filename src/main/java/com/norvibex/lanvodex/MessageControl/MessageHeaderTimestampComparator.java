/*
 * Sorts MessageHeaders oldest first by their double timestamp, so 10.0 comes before 12.5. Equal
 * timestamps, and any comparison involving NaN, return 0.
 */
package com.norvibex.lanvodex.MessageControl;

import java.util.Comparator;

public class MessageHeaderTimestampComparator implements Comparator<MessageHeader> {

    @Override
    public int compare(MessageHeader rsh1, MessageHeader rsh2) {
        double rsh1TimeStamp = rsh1.getTimestamp();
        double rsh2TimeStamp = rsh2.getTimestamp();

        if (rsh1TimeStamp < rsh2TimeStamp) {
            return -1;
        }
        else if(rsh1TimeStamp > rsh2TimeStamp) {
            return 1;
        }
        return 0;
    }
}
