/*
 * Upload callbacks that report progress, or a failure with a Throwable and an int code, next to
 * three fixed code constants.
 */
package com.norvibex.lanvodex.MessagingUtilities;

public interface GenericUploadListener {
  int NO_CONNECTIVITY = 3000;
  int CANCELLED_BY_USER = 3001;
  int GENERIC_ERROR = 3005;
    void onTransfer(int progress);

    void onFailed(Throwable t, int errorCode);
}
