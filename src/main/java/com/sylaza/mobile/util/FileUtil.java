package com.sylaza.mobile.util;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

	/** 删除文件或目录（含其下全部内容） */
	public static boolean deleteFile(String path) {
		return delete(new File(path));
	}

	private static boolean delete(File file) {
		// listFiles is null for plain files, so they are deleted directly; a child that fails
		// makes its directory's delete fail.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	/** 创建目录（含上级目录） */
	public static boolean createDir(String path) {
		File dir = new File(path);
		// Returns true when the directory already exists.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** 连接目录与文件名，中间恰有一个分隔符 */
	public static String connectFilePath(String basePath, String fileName) {
		// Strips one separator per side: ("a/", "/b") gives "a/b", but ("a//", "b") gives "a//b".
		if (basePath.endsWith(File.separator)) {
			basePath = basePath.substring(0, basePath.length() - 1);
		}
		if (fileName.startsWith(File.separator)) {
			fileName = fileName.substring(1);
		}
		return basePath + File.separator + fileName;
	}
}
