/*
 * Resolves a page name to basePath + "template" + separator + name + ".html"; for example, "home"
 * under base "/a/" gives /a/template/home.html. initBasePath must run first, or the path begins
 * with "null".
 */
package com.sylaza.mobile.frame.template;

import java.io.File;

/**
 * 模板页面：页面名 → 基础路径下 template 目录中的 html 文件
 */
public class TemplateManager {

	private static String basePath;

	public static void initBasePath(String path) {
		basePath = path;
	}

	public static File getTemplateFile(String pageName) {
		return new File(basePath + "template" + File.separator + pageName + ".html");
	}
}
