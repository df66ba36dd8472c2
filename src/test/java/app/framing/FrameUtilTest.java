/*
 * Checks FrameUtil's two framing calls against fixed byte arrays.
 */
package app.framing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.ralvivan.mediator.ReaderTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the readers' sandbox, where app.framing is instrumented and loadLibrary is skipped. */
@RunWith(RobolectricTestRunner.class)
public class FrameUtilTest extends ReaderTestBase {

	@Test
	public void framesPutHeadAndTailAroundTheData() {
		int[] length = new int[1];
		// frameWithLength adds head 126 and tail 127, so three bytes become five, and reports that
		// length through the one-element array. frame keeps the size and overwrites the first and
		// last bytes.
		assertArrayEquals(new byte[] { 126, 1, 2, 3, 127 }, FrameUtil.frameWithLength(new byte[] { 1, 2, 3 }, length));
		assertEquals(5, length[0]);
		assertArrayEquals(new byte[] { 126, 2, 3, 127 }, FrameUtil.frame(new byte[] { 9, 2, 3, 9 }));
	}
}
