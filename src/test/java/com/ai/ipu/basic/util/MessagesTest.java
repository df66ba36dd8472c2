/*
 * Checks that Messages constants hold the texts read from their properties file, using two keys.
 */
package com.ai.ipu.basic.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Test
	public void messagesAreFilledFromTheirPropertiesFile() {
		assertEquals("线程执行过长，停止执行", Messages.THREAD_STOP);
		assertEquals("未能获取文件输入流", Messages.FILE_STREAM_NULL);
	}
}
