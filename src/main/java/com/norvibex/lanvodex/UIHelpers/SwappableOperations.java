/*
 * Lets a list say which positions may be moved and swap two of them.
 */
package com.norvibex.lanvodex.UIHelpers;

public interface SwappableOperations {
    boolean isItemSwappable(int pos);
    void swapElements(int fromPos, int toPos);
}
