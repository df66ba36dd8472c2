/*
 * Checks BitmapUtils.compressBitmap using solid-colour JPEGs written into a temporary folder. It
 * must scale the longer side down to the given size with the aspect ratio kept, write the result
 * to the output path and return that file's Base64. It must return null when the output can't be
 * written.
 */
package com.ai.wosale.func;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a solid-colour JPEG at quality 90 into a new temporary file and returns the path.
	 */
	private String jpeg(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 140, 60));
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	@Test
	public void compressBitmapDownsamplesLongSideAndWritesFile() throws Exception {
		File out = new File(tmp.getRoot(), "small.jpg");
		// Landscape: 400x300 with size 100 scales by 4, giving 100x75.
		String base64 = BitmapUtils.compressBitmap(jpeg(400, 300), out.getPath(), 100);
		byte[] written = Files.readAllBytes(out.toPath());
		// The returned Base64 must decode to exactly the bytes on disk.
		assertArrayEquals(written, Base64.decode(base64, Base64.DEFAULT));
		Bitmap small = BitmapFactory.decodeByteArray(written, 0, written.length);
		assertEquals(100, small.getWidth());
		assertEquals(75, small.getHeight());

		// portrait: the height is the long side
		BitmapUtils.compressBitmap(jpeg(300, 600), out.getPath(), 150);
		// 300x600 with size 150 scales by 4 on the height, giving 75x150.
		small = BitmapFactory.decodeFile(out.getPath());
		assertEquals(75, small.getWidth());
		assertEquals(150, small.getHeight());
	}

	@Test
	public void compressBitmapReturnsNullWhenOutputCannotBeWritten() throws Exception {
		// The no/such directories don't exist, so the write fails and null comes back.
		assertNull(BitmapUtils.compressBitmap(jpeg(200, 100), new File(tmp.getRoot(), "no/such/dir.jpg").getPath(), 50));
	}
}
