/*
 * Runtime exception that logs itself when it is constructed. Each constructor turns the stack
 * trace and cause chain into text, passes it to Logger wrapped in a TraceException, and writes it
 * to a file in the log directory. Creating an instance is enough to produce the log, whether or
 * not it is thrown.
 */
package com.renletro.log;

import com.renletro.log.Logger;
import com.renletro.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggedException extends RuntimeException {
    private File logDir;
    private DateFormat timestampFormat;

    public LoggedException() {
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        this.logDir = FileUtils.getLogDir();
        // Called last, after the formatter and log directory fields are set, because saveLogFile
        // uses both.
        saveLogFile(this);
    }

    public LoggedException(String detailMessage) {
        super(detailMessage);
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        this.logDir = FileUtils.getLogDir();
        saveLogFile(this);
    }

    private String saveLogFile(RuntimeException caughtException) {
        Throwable exceptionToLog;
        StringBuffer sb = new StringBuffer();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        caughtException.printStackTrace(pw);
        for (exceptionToLog = caughtException.getCause(); exceptionToLog != null; exceptionToLog = exceptionToLog.getCause()) {
            exceptionToLog.printStackTrace(pw);
        }
        pw.close();
        sb.append(sw.toString());
        String result;
        try {
            Logger.log(getClass(), new com.renletro.error.TraceException(sb.toString()));
            long time = System.currentTimeMillis();
            // The name joins the local time, down to the second, with epoch milliseconds, in the
            // form bw-exception-<timestamp>-<millis>.log.
            result = "bw-exception-" + this.timestampFormat.format(new Date()) + "-" + time + ".log";
            // A null log directory skips the file write but still returns the name.
            if (this.logDir != null) {
                FileOutputStream out = new FileOutputStream(this.logDir.getAbsoluteFile() + File.separator + result);
                out.write(sb.toString().getBytes());
                out.close();
            }
        } catch (Exception e) {
            Logger.log(getClass(), e);
            result = null;
        }
        return result;
    }
}
