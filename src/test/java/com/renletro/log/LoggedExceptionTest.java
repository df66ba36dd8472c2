/*
 * Checks where LoggedException, LogWriter and ReaderLog write on external storage, and that
 * nothing is written while storage is not mounted. Each test sets the storage state through
 * ShadowEnvironment before logging, because the writers depend on it. read decodes a whole file as
 * UTF-8 for the asserts.
 */
package com.renletro.log;

import static org.junit.Assert.*;

import android.os.Build;
import android.os.Environment;

import com.renletro.reader.ReaderLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggedExceptionTest {
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void constructionWritesTheTraceToAFileAndTheErrorLog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Constructing the exception is enough to write the trace; it is never thrown.
		new LoggedException("boom");
		File[] files = new File(Environment.getExternalStorageDirectory(), "bw-log").listFiles();
		assertEquals(1, files.length);
		// The name holds a four-digit field, five two-digit fields and a final number, all
		// separated by dashes.
		assertTrue(files[0].getName().matches("bw-exception-\\d{4}(-\\d\\d){5}-\\d+\\.log"));
		assertTrue(read(files[0]).contains("com.renletro.log.LoggedException: boom"));
		assertTrue(read(LogWriter.fileOf("error_log")).contains("boom"));
	}

	@Test
	public void aNewWriterKeepsTheEarlierErrorLog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = LogWriter.fileOf("error_log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "earlier\n".getBytes("UTF-8"));
		// The new writer appends; a record's fields are joined with " | " and end in a newline,
		// giving "tag | later".
		new LogWriter().write(new LogRecord("error_log", new String[] { "tag", "later" }));
		assertEquals("earlier\ntag | later\n", read(log));
	}

	@Test
	public void readerLogAppendsOnlyWhileStorageIsMounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new LoggedException("lost");
		ReaderLog.writeLog("lost");
		// With storage removed, neither the reader log file nor the bw-log folder is created.
		assertFalse(LogWriter.fileOf("btreader_log").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "bw-log").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReaderLog.setLogSource("SN01");
		ReaderLog.writeLog("first");
		ReaderLog.writeLog("second");
		String[] lines = read(LogWriter.fileOf("btreader_log")).split("\n");
		assertEquals(2, lines.length);
		// Each line starts with the log source, then Build.MODEL, each followed by " | ".
		assertTrue(lines[0].startsWith("SN01 | " + Build.MODEL + " | "));
		assertTrue(lines[1].endsWith(" | second"));
		// a new source starts the file again
		ReaderLog.setLogSource("SN02");
		ReaderLog.writeLog("third");
		assertTrue(read(LogWriter.fileOf("btreader_log")).startsWith("SN02"));
	}
}
