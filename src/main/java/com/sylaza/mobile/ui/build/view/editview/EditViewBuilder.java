/*
 * Base for builders whose view is an EditText: build fetches the field from getEditText and fills
 * it from getText, so subclasses supply both.
 */
package com.sylaza.mobile.ui.build.view.editview;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.sylaza.mobile.ui.build.view.ViewBuilder;

/**
 * 编辑文本框构造
 * 以getEditText()方法为构造核心,引入外来输入，封装外来输入，返回带有数据的View
 */
public abstract class EditViewBuilder extends ViewBuilder{

	public EditViewBuilder(Context context) {
		super(context);
	}

	/**
	 * 内容
	 */
	public abstract String getText();
	
	/**
	 * 构造输入
	 */
	@Override
	public View build() {
		// If getEditText returns the same instance each time, each build overwrites typed input
		// with getText.
		EditText tvSource = getEditText();
		tvSource.setText(getText());
		return tvSource;
	}
	
	public abstract EditText getEditText();
}
