/*
 * Reports a load's outcome: the loaded data or a failure message.
 */
package com.norvibex.lanvodex.ImageControl;

public interface LoadCallback<T> {
    void onDataLoaded(T data);

    void onLoadFailed(String message);
}
