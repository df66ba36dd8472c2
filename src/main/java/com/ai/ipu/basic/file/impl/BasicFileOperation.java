/*
 * Default callbacks that accept every directory and do nothing around directories, leaving the
 * file filter and file action to subclasses.
 */
package com.ai.ipu.basic.file.impl;

import com.ai.ipu.basic.file.IFileOperation;

import java.io.File;

/**
 * 文件基本操作类
 */
public abstract class BasicFileOperation implements IFileOperation {

	@Override
	public boolean dirFliter(File dir, String vCase) {
		return true;
	}

	@Override
	public void beforeDirDo(File file) throws Exception {
	}

	@Override
	public void dirDo(File file) throws Exception {
	}

}
