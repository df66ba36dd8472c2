/*
 * Checks that the object input stream resolves the classes named in the stream through the class
 * loader it is given.
 */
package eltebex.java_websocket.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
public class ClassLoaderObjectInputStreamTest {
	/**
	 * Static and serializable, so it can be written without an enclosing instance.
	 */
	static class Frame implements Serializable {
		final String text;

		Frame(String text) {
			this.text = text;
		}
	}

	@Test
	public void resolvesClassesThroughTheGivenLoaderOnly() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new Frame("hello"));
		}
		Object read = new ClassLoaderObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()),
				Frame.class.getClassLoader()).readObject();
		assertEquals("hello", ((Frame) read).text);

		// A null parent leaves only the bootstrap loader, which cannot see this test's classes, so
		// reading must fail with ClassNotFoundException when the given loader is the one used.
		ClassLoader bootOnly = new ClassLoader(null) {
		};
		try {
			new ClassLoaderObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()), bootOnly).readObject();
			fail("a loader that cannot see the class does not resolve it");
		} catch (ClassNotFoundException expected) {
		}
	}
}
