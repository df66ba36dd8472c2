/*
 * Callbacks used by FileRecursion: two filters choose which listed entries are kept, and the Do
 * methods act on them.
 */
package com.ai.ipu.basic.file;

import java.io.File;

/**
 * 文件操作接口
 */
public interface IFileOperation {
	public boolean fileFliter(File dir, String vCase);

	public void fileDo(File file) throws Exception;

	public boolean dirFliter(File dir, String vCase);

	public void beforeDirDo(File file) throws Exception;

	public void dirDo(File file) throws Exception;
}
