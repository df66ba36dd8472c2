/*
 * Downloads one byte range of a remote file into a shared local file, resuming from a saved
 * offset. run works out the range from the thread id and the Downloader's file size and thread
 * count, then streams it with an HTTP Range request into the file at that position. Each chunk is
 * reported to the Downloader through update and append. The Downloader's exit flag is checked
 * between reads, and finish and downLength hold the outcome for the Downloader to poll.
 */
package com.sylaza.mobile.common.multhddownload.service;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程：按Range请求下载文件中属于本线程的一段
 */
public class DownloadThread extends Thread {

  private final Downloader downloader;
  private final URL downUrl;
  private final File saveFile;
  /** 本线程负责的数据块大小（最后一个线程为剩余的大小） */
  private final int block;
  /** 本线程已下载的长度，-1 表示下载失败 */
  private int downLength;
  private final int threadId;
  private boolean finish = false;

  public DownloadThread(Downloader downloader, URL downUrl, File saveFile, int block, int downLength, int threadId) {
    this.downloader = downloader;
    this.downUrl = downUrl;
    this.saveFile = saveFile;
    this.block = block;
    this.downLength = downLength;
    this.threadId = threadId;
  }

  @Override
  public void run() {
    // A block already fully downloaded on an earlier run finishes without any request.
    if (downLength >= block) {
      finish = true;
      return;
    }
    try {
      // 前面的线程各占 block 字节，最后一个线程占文件末尾的 block 字节
      int blockStart = threadId == downloader.getCurThdSize() ? downloader.getFileSize() - block : block * (threadId - 1);
      int startPos = blockStart + downLength;
      // endPos is inclusive, as Range expects. Example: blockStart 333 with block 333 requests
      // bytes 333-665.
      int endPos = blockStart + block - 1;
      HttpURLConnection conn = (HttpURLConnection) downUrl.openConnection();
      conn.setConnectTimeout(5 * 1000);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
      InputStream in = conn.getInputStream();
      // Mode rwd writes content synchronously to storage, so the bytes counted in downLength are
      // on disk when they are reported.
      RandomAccessFile out = new RandomAccessFile(saveFile, "rwd");
      try {
        // Each thread seeks to its own offset, so the threads write disjoint parts of the same
        // file.
        out.seek(startPos);
        byte[] buffer = new byte[1024];
        int len;
        while (!downloader.getExitFlag() && (len = in.read(buffer, 0, 1024)) != -1) {
          out.write(buffer, 0, len);
          downLength += len;
          // update receives the thread's running total, and append receives just this chunk's
          // size.
          downloader.update(threadId, downLength);
          downloader.append(len);
        }
      } finally {
        out.close();
        in.close();
        conn.disconnect();
      }
      finish = true;
    } catch (Exception e) {
      // Any failure, including a 5-second connect timeout, sets downLength to -1 and leaves finish
      // false.
      downLength = -1;
    }
  }

  public boolean isFinish() {
    return finish;
  }

  public long getDownloadedLength() {
    return downLength;
  }
}
