/*
 * Decides when daily log files are deleted: when they are more than one day older than the current
 * day, judged from the day-of-year number in their names, or when they have reached the size
 * limit.
 */
package com.norvibex.lanvodex.Utils;

import java.io.File;

public class RVLogUtils {
    protected static final String FILE_PREFIX = "LogNet_";
    protected static final int MAX_DAYS_TO_LOG = 1;

    protected static boolean shouldLogFileBeDeleted(int currentDay, String filePath) {
        final String substring = new File(filePath).getName().substring(FILE_PREFIX.length());
        // For example, current day 3 and file LogNet_364 give 3 - 364 = -361; adding 365 gives 4,
        // which exceeds MAX_DAYS_TO_LOG. A non-numeric suffix throws NumberFormatException.
        int daysDeltaWithOffset = currentDay - Integer.parseInt(substring);
        int daysDelta = daysDeltaWithOffset < 0 ? daysDeltaWithOffset + 365 : daysDeltaWithOffset;

        return  daysDelta > MAX_DAYS_TO_LOG || isLogFileTooBig(filePath);
    }

    protected static boolean isLogFileTooBig(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }

        File file = new File(filePath);
        // The limit is 100 * 150000 = 15,000,000 bytes; a missing file or an empty path counts as
        // not too big.
        if (file.exists() && file.length() >= 100 * 150000) {
            return true;
        }
        return false;
    }
}
