/*
 * Builds a small tree in a temporary folder and walks it with FileRecursion, recording each
 * BasicFileOperation callback as a text event. The visiting orders of recursion and
 * breadthFirstTraversal are then compared with fixed lists. The name comparator makes those orders
 * deterministic.
 */
package com.ai.ipu.basic.file;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ai.ipu.basic.file.impl.BasicFileOperation;

@RunWith(RobolectricTestRunner.class)
public class FileRecursionTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private final List<String> events = new ArrayList<String>();
	private FileRecursion walker;

	@Before
	public void tree() throws Exception {
		root = tmp.newFolder("root");
		// The tree holds b.txt and a.log at the top, c.txt in sub, d.txt in sub/deep and e.txt in
		// skip. a.log fails the file filter.
		for (String path : new String[] { "b.txt", "a.log", "sub/c.txt", "sub/deep/d.txt", "skip/e.txt" }) {
			File f = new File(root, path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), path.getBytes());
		}
		// .txt files only, and the "skip" directory is left out with its subtree
		walker = new FileRecursion(new BasicFileOperation() {
			public boolean fileFliter(File dir, String name) {
				return name.endsWith(".txt");
			}

			public boolean dirFliter(File dir, String name) {
				return !name.equals("skip");
			}

			public void fileDo(File file) {
				events.add("file " + file.getName());
			}

			public void beforeDirDo(File file) {
				events.add("enter " + file.getName());
			}

			public void dirDo(File file) {
				events.add("dir " + file.getName());
			}
		});
		walker.setFileComparator(new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
	}

	@Test
	public void recursionVisitsChildrenBeforeTheirDirectory() throws Exception {
		walker.recursion(root.getPath());
		// The walk is depth first. beforeDirDo runs on entry, files and subdirectories come in
		// name order, and dirDo runs once a directory's whole subtree is done, so root comes last.
		assertEquals(Arrays.asList("enter root", "file b.txt", "enter sub", "file c.txt", "enter deep", "file d.txt",
				"dir deep", "dir sub", "dir root"), events);
	}

	@Test
	public void breadthFirstHandlesADirectorysEntriesBeforeDescending() throws Exception {
		walker.breadthFirstTraversal(root);
		// No enter events and no dirDo for root appear. A directory's dirDo runs when it is met
		// among its parent's entries, and its own entries follow after the current level.
		assertEquals(Arrays.asList("file b.txt", "dir sub", "file c.txt", "dir deep", "file d.txt"), events);
	}
}
