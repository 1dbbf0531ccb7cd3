/*
 * Chooses a conversation subject by a fixed order of preference, and decides whether a profile
 * fetch is still needed when no subject could be found.
 */
package com.norvibex.lanvodex.ConversationList;

import org.apache.commons.lang3.StringUtils;

public final class ConversationSubjectFallbackUtil
{
    private ConversationSubjectFallbackUtil()
    {
    }

    /**
     * Example: ("  ", "Trip", "Chat") returns "Trip". ("", "Chat", "Chat") skips the message
     * subject because it equals the fallback, and returns "Chat" through the fallback. Blank means
     * null, empty or whitespace only.
     */
    public static String chooseFinalSubject(String currentSubject, String subjectFromMessages, String fallbackSubject)
    {
        if (!StringUtils.isBlank(currentSubject))
        {
            return currentSubject;
        }
        if (!StringUtils.isBlank(subjectFromMessages) && !StringUtils.equals(subjectFromMessages, fallbackSubject))
        {
            return subjectFromMessages;
        }
        return fallbackSubject;
    }

    /**
     * True only when both flags are true.
     */
    public static boolean shouldRequestMissingSubjectProfile(boolean subjectMissingAfterFallback, boolean profileFetchSupported)
    {
        return subjectMissingAfterFallback && profileFetchSupported;
    }
}
