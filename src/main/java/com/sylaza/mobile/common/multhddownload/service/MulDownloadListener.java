/*
 * Receives Downloader events: onReady and onDownloading are required, the error hooks do nothing
 * by default, and every reported failure also reaches onErr.
 */
package com.sylaza.mobile.common.multhddownload.service;

import java.io.File;

public abstract class MulDownloadListener {

  public abstract void onReady(int filesize);

  public void onReadyErr(Exception ex, File fileStorageLoc, String downloadUrl) {
  }

  public abstract void onDownloading(int length);

  public void onDownloadErr(Exception ex, File fileStorageLoc, String downloadUrl) {
  }

  public void onErr(Exception ex, File fileStorageLoc, String downloadUrl) {
  }

}
