/*
 * Runs Downloader against a local RangeFileServer serving seeded random bytes and checks three
 * things. First, several threads, each fetching its own byte range, build a byte-identical file in
 * cache/dl. Second, per-thread offsets saved through DbService let a new Downloader resume. Third,
 * a request for a file the server lacks reaches the listener's error callbacks. Downloading
 * happens on other threads, so every test blocks on a CountDownLatch that the listener counts
 * down.
 */
package com.sylaza.mobile.common.multhddownload.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.util.SparseIntArray;

import stubserver.RangeFileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private RangeFileServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private static byte[] content(int size) {
		byte[] data = new byte[size];
		// The fixed seed 7 yields the same bytes every run, so a failing comparison repeats.
		new Random(7).nextBytes(data);
		return data;
	}

	/** Waits until the downloader reports every byte, then returns the saved file. */
	private File download(Downloader downloader, final int size) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		downloader.download(new MulDownloadListener() {
			public void onReady(int filesize) {
				assertEquals(size, filesize);
			}

			public void onDownloading(int length) {
				// onDownloading gets the running total, so the latch opens only when the total
				// equals the whole file size.
				if (length == size) {
					done.countDown();
				}
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// The file takes the last path segment of the URL and sits in the dl directory passed to
		// the Downloader.
		return new File(context.getCacheDir(), "dl/file.bin");
	}

	@Test
	public void threeThreadsFetchTheirRangesIntoOneFile() throws Exception {
		byte[] data = content(10000);
		server = new RangeFileServer("file.bin", data);
		Downloader downloader = new Downloader(context, server.url("file.bin"), new File(context.getCacheDir(), "dl"), 3);
		File file = download(downloader, data.length);
		// A 300 ms pause follows the last progress report before the file and the stored offsets
		// are checked.
		Thread.sleep(300);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		// the saved offsets are removed once the file is complete
		assertEquals(0, downloader.getLastThdSize());
	}

	@Test
	public void resumesFromTheOffsetsKeptInTheDatabase() throws Exception {
		// 9001 does not divide by 3, so the ranges are 3001, 3001 and 2999 bytes and thread 2
		// starts at offset 3001, matching the copy below.
		byte[] data = content(9001);
		server = new RangeFileServer("file.bin", data);
		String url = server.url("file.bin");
		File dir = new File(context.getCacheDir(), "dl");
		dir.mkdirs();
		// a first run stopped after 1000 bytes of thread 1 and 500 of thread 2; the file holds
		// those bytes, and the rest is junk that must be overwritten
		byte[] partial = new byte[data.length];
		// The 1000 bytes thread 1 already fetched, [0,1000), and the 500 of thread 2, [3001,3501),
		// are real; every other byte is zero and must be overwritten.
		System.arraycopy(data, 0, partial, 0, 1000);
		System.arraycopy(data, 3001, partial, 3001, 500);
		Files.write(new File(dir, "file.bin").toPath(), partial);
		SparseIntArray offsets = new SparseIntArray();
		offsets.put(1, 1000);
		offsets.put(2, 500);
		offsets.put(3, 0);
		// Offsets are stored per URL and thread id 1 to 3; the new Downloader reads all three
		// back, as getLastThdSize shows.
		new DbService(context).saveDownloadedLength(url, offsets);

		Downloader downloader = new Downloader(context, url, dir, 3);
		assertEquals(3, downloader.getLastThdSize());
		File file = download(downloader, data.length);
		Thread.sleep(300);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aServerErrorReachesTheListener() throws Exception {
		server = new RangeFileServer("file.bin", content(10));
		// Two error calls, in any mix of onReadyErr and onErr, must arrive within 10 seconds.
		final CountDownLatch failed = new CountDownLatch(2);
		new Downloader(context, server.url("missing.bin"), new File(context.getCacheDir(), "dl"), 2)
				.download(new MulDownloadListener() {
					public void onReady(int filesize) {
					}

					public void onDownloading(int length) {
					}

					public void onReadyErr(Exception ex, File f, String u) {
						failed.countDown();
					}

					public void onErr(Exception ex, File f, String u) {
						failed.countDown();
					}
				});
		assertTrue(failed.await(10, TimeUnit.SECONDS));
	}
}
