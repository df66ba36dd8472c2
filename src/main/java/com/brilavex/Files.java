/*
 * Reads, writes and deletes files by name inside the app's private files directory, which is fixed
 * at construction.
 */
package com.brilavex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** 应用私有目录(getFilesDir)下的文件读写 */
public class Files {
	private final File dir;

	public Files(Context context) {
		dir = context.getFilesDir();
	}

	public void WriteByteToFile(String name, byte[] buf, int off, int len, boolean append) throws IOException {
		// With append false the file is truncated first; the stream is closed even if the write
		// fails.
		FileOutputStream fos = new FileOutputStream(new File(dir, name), append);
		try {
			fos.write(buf, off, len);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/** @return 读到的字节数，文件不存在时为0 */
	public int ReadByteToBuf(String name, byte[] buf) throws IOException {
		File f = new File(dir, name);
		if (!f.exists())
			return 0;
		FileInputStream fis = new FileInputStream(f);
		try {
			int total = 0;
			int n;
			// Loops because one read may return fewer bytes; it stops when buf is full or the file
			// ends, so a larger file is cut to buf.length bytes.
			while (total < buf.length && (n = fis.read(buf, total, buf.length - total)) > 0)
				total += n;
			return total;
		} finally {
			fis.close();
		}
	}

	public boolean DeleteFile(String name) {
		// Returns false if the file did not exist or could not be removed.
		return new File(dir, name).delete();
	}
}
