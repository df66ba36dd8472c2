/*
 * Walks a directory tree and hands each accepted entry to an IFileOperation. The operation's
 * filters decide which entries are listed, and an optional comparator orders each directory's
 * entries. recursion visits depth-first and calls beforeDirDo on entering and dirDo on leaving
 * each directory. breadthFirstTraversal handles all entries of one directory, then descends into
 * each subdirectory in turn.
 */
package com.ai.ipu.basic.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileRecursion {
	private IFileOperation fileOper;
	private Comparator<File> fileComparator;

	FilenameFilter fileFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String name) {
			// An entry that is not a regular file, including a missing one, goes to dirFliter.
			File file = new File(dir, name);
			if (file.isFile()) {
				return fileOper.fileFliter(dir, name);
			} else {
				return fileOper.dirFliter(dir, name);
			}

		}
	};

	public FileRecursion(IFileOperation fileOper) {
		this.fileOper = fileOper;
	}

	/**
	 * 递归遍历所有的文件,遍历子目录后文件
	 *
	 * @param dir
	 * @throws Exception
	 */
	public void recursion(String dir) throws Exception {
		recursion(new File(dir));
	}

	void recursion(File file) throws Exception {
		if (file.isDirectory()) {
			fileOper.beforeDirDo(file);
			File[] tmps = file.listFiles(fileFilter);
			// listFiles returns null on an I/O error. Treating that as empty still lets dirDo run
			// for the directory.
			if (tmps == null) {
				tmps = new File[0];
			}

			// 文件排序
			if (fileComparator != null) {
				Arrays.sort(tmps, fileComparator);
			}

			// 对文件/子目录进行遍历
			for (File tmp : tmps) {
				recursion(tmp);
			}

			fileOper.dirDo(file);
		} else if (file.isFile()) {
			fileOper.fileDo(file);
		}
	}

	/**
	 * 广度优先遍历所有的文件,遍历子目录前文件
	 *
	 * @param file
	 * @throws Exception
	 */
	public void breadthFirstTraversal(File file) throws Exception {

		// 对文件/子目录进行遍历,放到一个文件夹列表
		File[] files = file.listFiles(fileFilter);
		if (files == null) {
			return;
		}

		// 文件排序
		if (fileComparator != null) {
			Arrays.sort(files, fileComparator);
		}

		// 如果遇到子目录，保存，稍后遍历
		List<File> dirs = new ArrayList<File>();

		// The starting directory itself gets no callback, and beforeDirDo is never called here.
		// For a/{x, b/{y}, c/{z}} the order is x, b, c, y, z.
		for (File sub : files) {
			if (sub.isDirectory()) {
				fileOper.dirDo(sub);
				dirs.add(sub);
			} else {
				fileOper.fileDo(sub);
			}
		}

		for (File dir : dirs) {
			breadthFirstTraversal(dir);
		}

	}

	public void setFileComparator(Comparator<File> fileComparator) {
		this.fileComparator = fileComparator;
	}

}
