/*
 * Declares queryAudioBlacklist, the one method SystemAudioManager implements from here.
 */
package com.norvibex.lanvodex.System;

public interface SystemAudioManagerInterface {

    void queryAudioBlacklist();
}
