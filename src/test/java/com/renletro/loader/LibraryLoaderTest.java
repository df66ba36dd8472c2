/*
 * Checks that LibraryLoader finds a module's native library only under the folder named by the
 * idcard.sdk.current.fullpath property, and fails before that property is set. Once a module's
 * library has loaded, the loader keeps reporting success for it even after the property points
 * nowhere. clear() removes the property after the test so it cannot reach other tests in the same
 * JVM.
 */
package com.renletro.loader;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class LibraryLoaderTest {
	@After
	public void clear() {
		System.clearProperty("idcard.sdk.current.fullpath");
	}

	@Test
	public void loadsFromTheModuleFolderOnceAndFailsWithoutIt() throws Exception {
		LibraryLoader loader = LibraryLoader.getInstance();
		assertFalse(loader.loadLibrary("reader", "zipcopy"));
		// a copy of the JDK's libzip.so stands in for a module's native library
		File root = Files.createTempDirectory("sdk").toFile();
		new File(root, "reader").mkdirs();
		// The file is placed as reader/libzipcopy.so, the lib<name>.so path the loader must find
		// for module "reader" and name "zipcopy".
		Files.copy(new File(System.getProperty("java.home"), "lib/libzip.so").toPath(),
				new File(root, "reader/libzipcopy.so").toPath());
		System.setProperty("idcard.sdk.current.fullpath", root.getPath());
		assertFalse(loader.loadLibrary("reader", "nosuchlib"));
		assertTrue(loader.loadLibrary("reader", "zipcopy"));
		System.setProperty("idcard.sdk.current.fullpath", "/nonexistent");
		// This succeeds with a bad path because zipcopy is already loaded for "reader"; the same
		// name under module "other" still fails.
		assertTrue(loader.loadLibrary("reader", "zipcopy"));
		assertFalse(loader.loadLibrary("other", "zipcopy"));
	}
}
