/*
 * Stores resume state for multi-threaded downloads in one SQLite table, with one row per download
 * path and thread id holding the bytes that thread has written. getDownloadedLength reads a path's
 * saved lengths, saveDownloadedLength writes a full set, update advances a single row and delete
 * drops a path. The query and write methods are synchronized on the helper, so concurrent download
 * threads take turns with the database.
 */
package com.sylaza.mobile.common.multhddownload.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseIntArray;

/**
 * 断点续传记录：每个下载地址下各线程已下载的长度
 */
public class DbService extends SQLiteOpenHelper {

  private static final String DB_NAME = "multhddownload.db";

  public DbService(Context context) {
    // Schema version 1. onUpgrade is empty, so raising the version leaves the table as it is.
    super(context, DB_NAME, null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // id is only a surrogate key. Lookups go by downpath and threadid, which carry no unique
    // constraint.
    db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (id INTEGER PRIMARY KEY AUTOINCREMENT, downpath VARCHAR(1000), threadid INTEGER, downlength INTEGER)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  //该地址记录的线程数
  public synchronized int countThread(String path) {
    Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM filedownlog WHERE downpath=?", new String[]{path});
    try {
      // COUNT(*) returns one row; the 0 fallback covers only an empty cursor.
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    } finally {
      cursor.close();
    }
  }

  //各线程已下载的长度，键为线程ID
  public synchronized SparseIntArray getDownloadedLength(String path) {
    SparseIntArray data = new SparseIntArray();
    Cursor cursor = getReadableDatabase().rawQuery("SELECT threadid, downlength FROM filedownlog WHERE downpath=?", new String[]{path});
    try {
      while (cursor.moveToNext()) {
        // If a path has duplicate thread rows, the one read later overwrites the earlier one in
        // the array.
        data.put(cursor.getInt(0), cursor.getInt(1));
      }
    } finally {
      cursor.close();
    }
    return data;
  }

  //保存各线程的下载长度，替换该地址原有的记录
  public synchronized void saveDownloadedLength(String path, SparseIntArray map) {
    SQLiteDatabase db = getWritableDatabase();
    // The delete and the inserts run in one transaction, so a failure leaves either the old rows
    // or the new ones.
    db.beginTransaction();
    try {
      db.execSQL("DELETE FROM filedownlog WHERE downpath=?", new Object[]{path});
      for (int i = 0; i < map.size(); i++) {
        db.execSQL("INSERT INTO filedownlog(downpath, threadid, downlength) VALUES(?,?,?)", new Object[]{path, map.keyAt(i), map.valueAt(i)});
      }
      // Without this mark, endTransaction rolls back every statement.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public synchronized void update(String path, int threadId, int pos) {
    // Changes only an existing row. If no row was saved for this thread, nothing is written.
    getWritableDatabase().execSQL("UPDATE filedownlog SET downlength=? WHERE downpath=? AND threadid=?", new Object[]{pos, path, threadId});
  }

  public synchronized void delete(String path) {
    // Removes every thread row for the path.
    getWritableDatabase().execSQL("DELETE FROM filedownlog WHERE downpath=?", new Object[]{path});
  }
}
