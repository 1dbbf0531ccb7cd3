/*
 * Download callbacks: the resulting Uri on success, an integer progress value, or an error message
 * and code.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.net.Uri;

public interface GenericDownloadListener {
  void onDownloaded(Uri uri);
  void onProgress(int progress);
  void onFailed(String errorMessage, int errorCode);
}
