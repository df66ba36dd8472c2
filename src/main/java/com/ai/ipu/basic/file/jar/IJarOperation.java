/*
 * Callbacks that filter and act on entries given by name as strings.
 */
package com.ai.ipu.basic.file.jar;

/**
 * jar包操作接口
 */
public interface IJarOperation {
	public boolean fileFliter(String aStrFileName);

	public void fileDo(String aStrFileName) throws Exception;

	public boolean dirFliter(String aStrDirName);
}
