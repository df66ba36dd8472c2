/*
 * Writes log lines to per-name files on external storage. Each write opens a new stream and closes
 * it again. A reset makes each name's next write truncate its file once.
 */
package com.renletro.log;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** 日志文件写入：每个 name 一个文件，追加写；reset 后下一次写入该文件时先清空 */
public class LogWriter {
	private final Set<String> opened = new HashSet<String>();
	private boolean resetCalled = false;

	public static File fileOf(String name) {
		return new File(Environment.getExternalStorageDirectory(), name + ".log");
	}

	public synchronized void reset() {
		opened.clear();
		resetCalled = true;
	}

	public synchronized void write(LogRecord record) throws IOException {
		File file = fileOf(record.name);
		// Before any reset, every write appends. After a reset, a name's first write truncates,
		// and later writes append because the name is then in opened.
		boolean append = !resetCalled || opened.contains(record.name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file, append);
		try {
			out.write((record.line + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
		// The name is added only after a successful write, so a failed write truncates again next
		// time.
		opened.add(record.name);
	}
}
