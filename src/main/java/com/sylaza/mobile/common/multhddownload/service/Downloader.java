/*
 * Downloads one URL into a file with several threads and records each thread's progress so a later
 * run can resume. download starts a background thread that reads the size and name from the
 * server, loads saved per-thread progress from DbService, splits the file into equal blocks with a
 * possibly shorter last one, and then calls startdown on that same thread. startdown pre-sizes the
 * file, starts a DownloadThread for each unfinished block and polls until all are finished,
 * restarting any thread that reports -1. append and update are synchronized because they change
 * shared state: the running total, the per-thread progress array and the database record.
 */
package com.sylaza.mobile.common.multhddownload.service;

import android.content.Context;
import android.util.SparseIntArray;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件下载器
 * 支持多线程下载和断点续传功能
 */
public class Downloader {

  /**
   * 下载链接的地址
   */
  private String downloadUrl;

  /**
   * 文件大小
   */
  private int fileSize = 0;

  /**
   * 指定断点续传文件的存储位置
   */
  private File fileStorageLoc;
  /**
   * 指定文件存储的文件夹
   */
  private File fileSaveDir;

  /**
   * 下载的线程
   */
  private DownloadThread[] threads;

  /**
   * 指定断点文件续传
   */
  private DbService dbService;

  /**
   * 文件总下载路径起始点，是所有的子进程的子段下载点的集合
   */
  private SparseIntArray childDownloadedSizeArr;

  /**
   * 已下载的总大小
   */
  private int downloadedSize;

  /**
   * 指定在文件中分配的数据块大小,具体值根据下载文件大小以及线程数量计算得来
   * 大小 = 文件大小/线程总数
   */
  private int block;

  /**
   * 最后子进程下载的大小
   */
  private int endblock;

  /**
   * 是否退出下载
   */
  private boolean exitFlag;

  /**
   * The array length set in the constructor is the thread count n, which fixes how the file is
   * split and the thread ids 1..n.
   */
  public int getCurThdSize() {
    return threads.length;
  }

  /**
   * Counts the threads saved for this URL in DbService, which can differ from getCurThdSize when
   * an earlier run used another thread count.
   */
  public int getLastThdSize() {
    return dbService.countThread(downloadUrl);
  }

  /**
   * Only sets the flag and stops no running thread; startdown calls it once the whole file is
   * counted as downloaded.
   */
  public void exit() {
    this.exitFlag = true;
  }

  public boolean getExitFlag() {
    return this.exitFlag;
  }

  public int getFileSize() {
    return fileSize;
  }

  //累计已下载大小
  protected synchronized void append(int size) {
    // This total is reported through onDownloading and compared with fileSize at the end of
    // startdown to decide completion.
    downloadedSize += size;
  }

  //更新指定线程最后下载的位置
  protected synchronized void update(int threadId, int pos) {
    //把指定线程ID的线程赋予最新的下载长度，以前的值会被覆盖掉
    childDownloadedSizeArr.put(threadId, pos);

    //更新数据库中的总下载点
    dbService.update(downloadUrl, threadId, pos);
  }

  /**
   * Only stores settings and creates the save directory; no network or file work happens until
   * download. threadNum must be positive, because a negative value fails the array allocation and
   * zero makes the block arithmetic in download divide by zero.
   */
  public Downloader(Context context, String downloadUrl, File fileSaveDir, int threadNum) {
    this.downloadUrl = downloadUrl;
    this.dbService = new DbService(context);
    this.fileSaveDir = fileSaveDir;
    if (!fileSaveDir.exists()) {
      fileSaveDir.mkdirs();
    }
    this.threads = new DownloadThread[threadNum];
  }

  private String getFileName(HttpURLConnection conn) {
    // Takes the last path segment of the URL, so a URL ending in /a/file.zip gives file.zip; an
    // empty or dot-only tail makes baseName return null, and the name is then sought in the
    // headers.
    String filename = baseName(downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
    if (filename == null) {//如果获取不到文件名称
      // Header indexes are walked until getHeaderField returns null, which marks the end of the
      // list.
      for (int i = 0; ; i++) {
        String mine = conn.getHeaderField(i);
        if (mine == null) {
          break;
        }
        // 第0个头字段可能是状态行，其键为null
        if ("content-disposition".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
          // The value is lower-cased before matching, and the greedy group keeps everything after
          // filename=, so filename="Report.PDF" yields "report.pdf" with its quotes before
          // baseName strips any directory part.
          Matcher m = Pattern.compile(".*filename=(.*)").matcher(mine.toLowerCase());
          if (m.find()) {
            String name = baseName(m.group(1));
            if (name != null) {
              return name;
            }
          }
        }
      }
      // The name is derived from the URL, so a retry of the same URL without a usable name writes
      // the same file that the saved offsets refer to.
      filename = UUID.nameUUIDFromBytes(downloadUrl.getBytes()) + ".tmp";//默认取一个文件名
    }
    return filename;
  }

  /**
   * Cuts everything up to the last forward or back slash and rejects blank, . or .. results, so
   * a/b\c.txt gives c.txt and a/.. gives null.
   */
  private static String baseName(String name) {
    if (name == null) {
      return null;
    }
    String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    String trimmed = base.trim();
    if ("".equals(trimmed) || ".".equals(trimmed) || "..".equals(trimmed)) {
      return null;
    }
    return base;
  }

  /**
   * Returns at once, and all network and file work runs on a new thread. Errors inside that thread
   * reach the listener through onReadyErr and onErr instead of being thrown to the caller.
   */
  public void download(final MulDownloadListener listener) throws Exception {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          URL url = new URL(downloadUrl);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.setConnectTimeout(5 * 1000);
          conn.setRequestMethod("GET");
          conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
          conn.setRequestProperty("Accept-Language", "zh-CN");
          conn.setRequestProperty("Referer", downloadUrl);
          conn.setRequestProperty("Charset", "UTF-8");
          conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
          conn.setRequestProperty("Connection", "Keep-Alive");
          conn.connect();
          // Only a 200 status is accepted; any other status, including 206, is reported as server
          // no response.
          if (conn.getResponseCode() == 200) {
            // getContentLength gives -1 when the length is unknown or does not fit an int, and
            // that case is rejected because the block split needs the exact size.
            fileSize = conn.getContentLength();//根据响应获取文件大小
            if (fileSize <= 0) {
              RuntimeException re = new RuntimeException("Unkown file size ");
              // On a first call fileStorageLoc is still null here, because the name is resolved
              // only after the size check.
              listener.onReadyErr(re, fileStorageLoc, downloadUrl);
              listener.onErr(re, fileStorageLoc, downloadUrl);
              conn.disconnect();
              return;
            }
            String filename = getFileName(conn);
            fileStorageLoc = new File(fileSaveDir, filename);
            SparseIntArray logdata = dbService.getDownloadedLength(downloadUrl);

            /**
             * 判断断点文件的下载数目是否与当前要设置的线程数目相同
             */
            if (getCurThdSize() == logdata.size()) {
              // Saved progress is reused only when it has exactly one entry per current thread;
              // with a different thread count the old values would describe different blocks, so
              // every thread starts again at 0.
              childDownloadedSizeArr = logdata;
              for (int i = 0; i < getCurThdSize(); i++) {
                // Sums the saved progress of ids 1..n; saved values of 100, 50 and 0 give
                // downloadedSize 150.
                downloadedSize += childDownloadedSizeArr.get(i + 1);
              }
            }
            /**
             * 执行第一次下载
             */
            else {
              childDownloadedSizeArr = new SparseIntArray();
              for (int i = 0; i < getCurThdSize(); i++) {
                childDownloadedSizeArr.put(i + 1, 0);
              }
              downloadedSize = 0;
            }
            // Ceiling division makes n blocks cover the whole file; 10 bytes over 3 threads give
            // block 4 and endblock 10 - 2*4 = 2, while 9 bytes give 3 and 3.
            block = (fileSize % getCurThdSize()) == 0 ? (fileSize / getCurThdSize()) : (fileSize / getCurThdSize() + 1);
            endblock = fileSize - ((getCurThdSize() - 1) * block);
            // Each DownloadThread is given the URL rather than this connection, so the size
            // request is closed first.
            conn.disconnect();
            listener.onReady(getFileSize());
            startdown(listener);
          } else {
            RuntimeException re = new RuntimeException("server no response ");
            listener.onReadyErr(re, fileStorageLoc, downloadUrl);
            listener.onErr(re, fileStorageLoc, downloadUrl);
          }
        } catch (Exception e) {
          listener.onReadyErr(e, fileStorageLoc, downloadUrl);
          listener.onErr(e, fileStorageLoc, downloadUrl);
        }
      }
    };
    new Thread(runnable).start();
  }

  private int startdown(MulDownloadListener listener) {
    try {
      // Sets the file to fileSize so each block can be written at its own position; a file that
      // already has the right length is left alone and keeps the bytes from a previous run.
      RandomAccessFile randOut = new RandomAccessFile(fileStorageLoc, "rw");
      if (randOut.length() != this.fileSize) {
        randOut.setLength(this.fileSize);
      }
      randOut.close();
      URL url = new URL(this.downloadUrl);

      // Slot i holds thread id i+1; ids 1..n-1 cover block bytes each and id n covers endblock. A
      // slot is left null when its block is already complete or downloadedSize has reached
      // fileSize.
      for (int i = 0; i < getCurThdSize() - 1; i++) {
        int downLength = childDownloadedSizeArr.get(i + 1);
        if (downLength < block && downloadedSize < fileSize) {//该线程未完成下载时,继续下载
          threads[i] = new DownloadThread(this, url, fileStorageLoc, block, childDownloadedSizeArr.get(i + 1), i + 1);
          threads[i].setPriority(7);
          threads[i].start();
        } else {
          threads[i] = null;//表明可以完成下载或者没有启动
        }
      }
      if (childDownloadedSizeArr.get(getCurThdSize()) < endblock && downloadedSize < fileSize) {
        threads[getCurThdSize() - 1] = new DownloadThread(this, url, fileStorageLoc, endblock, childDownloadedSizeArr.get(getCurThdSize()), getCurThdSize());
        threads[getCurThdSize() - 1].setPriority(7);
        threads[getCurThdSize() - 1].start();
      } else {
        threads[getCurThdSize() - 1] = null;
      }
      // Records the starting progress of every thread id for this URL before polling begins.
      this.dbService.saveDownloadedLength(downloadUrl, childDownloadedSizeArr);
      boolean notFinish = true;//下载未完成
      Thread.sleep(300);
      // Loops until no non-null slot is unfinished, after a 300 ms wait and then every 200 ms. A
      // thread whose getDownloadedLength is -1 is replaced by a new one for the same id, which
      // starts from the progress last stored through update.
      while (notFinish) {// 循环判断所有线程是否完成下载
        Thread.sleep(200);
        notFinish = false;//假定全部线程下载完成
        for (int i = 0; i < getCurThdSize() - 1; i++) {
          if (threads[i] != null && !threads[i].isFinish()) {//如果发现线程未完成下载,则置为true【文件正在下载】
            notFinish = true;
            if (threads[i].getDownloadedLength() == -1) {//如果下载失败,再重新下载
              threads[i] = new DownloadThread(this, url, fileStorageLoc, block, childDownloadedSizeArr.get(i + 1), i + 1);
              threads[i].setPriority(7);
              threads[i].start();
            }
          }
        }

        if (threads[getCurThdSize() - 1] != null && !threads[getCurThdSize() - 1].isFinish()) {
          notFinish = true;
          if (threads[getCurThdSize() - 1].getDownloadedLength() == -1) {
            threads[getCurThdSize() - 1] = new DownloadThread(this, url, fileStorageLoc, endblock, childDownloadedSizeArr.get(getCurThdSize()), getCurThdSize());
            threads[getCurThdSize() - 1].setPriority(7);
            threads[getCurThdSize() - 1].start();
          }
        }
        if (listener != null) {
          listener.onDownloading(downloadedSize);
        }
      }
      // Only a complete download deletes the saved progress and sets the exit flag; when the total
      // falls short, the record stays for a later resume.
      if (downloadedSize == fileSize) {
        dbService.delete(downloadUrl);
        exit();
      }
    } catch (Exception e) {
      // Errors during the download phase go to onDownloadErr and then onErr, while onReadyErr is
      // used only for setup failures in download.
      listener.onDownloadErr(e, fileStorageLoc, downloadUrl);
      listener.onErr(e, fileStorageLoc, downloadUrl);
    }
    // Returns the bytes counted so far, even after an error; download does not use the returned
    // value.
    return this.downloadedSize;
  }

  /**
   * Copies headers in index order until getHeaderField returns null; a status line at index 0 is
   * stored under a null key, and a repeated header name keeps only its last value.
   */
  public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
    Map<String, String> header = new LinkedHashMap<>();
    for (int i = 0; ; i++) {
      String mine = http.getHeaderField(i);
      if (mine == null) {
        break;
      }
      header.put(http.getHeaderFieldKey(i), mine);
    }
    return header;
  }
}
