/*
 * Appends timestamped log records through a shared LogWriter, and does so only when external
 * storage is mounted. Each record holds the log source, device model, time of day and message.
 */
package com.renletro.reader;

import android.os.Build;
import android.os.Environment;

import com.renletro.log.LogRecord;
import com.renletro.log.LogWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReaderLog {
    static String logTag = null;
    /**
     * The four slots are rewritten, in the order source, model, time and message, on every
     * writeLog call.
     */
    static String[] logLines = new String[4];
    static String logSource = null;
    static LogWriter logWriter = new LogWriter();

    public static String getStorageDir() {
        String storageDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals("mounted");
        if (sdCardExist) {
            storageDir = Environment.getExternalStorageDirectory().toString();
        }
        return storageDir;
    }

    public static void setLogSource(String src) {
        logSource = src;
        // Changing the source also resets the writer.
        logWriter.reset();
    }

    public static void writeLog(String msg) {
        try {
            String logDir = getStorageDir();
            if (logDir == null) {
                return;
            }
            Date now = new Date(System.currentTimeMillis());
            // hh is the 12-hour clock with no AM/PM marker, so 1 pm logs as 01:00:00.000.
            SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss.SSS");
            String timestr = df.format(now);
            String model = Build.MODEL;
            logLines[0] = logSource;
            logLines[1] = model;
            logLines[2] = timestr;
            logLines[3] = msg;
            LogRecord record = new LogRecord("btreader_log",
                    logLines);
            logWriter.write(record);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
