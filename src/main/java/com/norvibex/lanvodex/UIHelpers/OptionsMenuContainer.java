/*
 * Lets the holder of an options menu be told to rebuild it.
 */
package com.norvibex.lanvodex.UIHelpers;

public interface OptionsMenuContainer {
    void invalidateMenu();
}
