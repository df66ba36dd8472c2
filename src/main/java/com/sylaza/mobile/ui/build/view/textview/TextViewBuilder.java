/*
 * Template builder for a TextView. build() puts the subclass's text into the subclass's view and
 * returns the text view itself, without passing it through getParentView.
 */
package com.sylaza.mobile.ui.build.view.textview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sylaza.mobile.ui.build.view.ViewBuilder;

/**
 * 文本框构建器
 */
public abstract class TextViewBuilder extends ViewBuilder {

	public TextViewBuilder(Context context) {
		super(context);
	}

	/**
	 * 文本框UI部分
	 */
	public abstract TextView getTextView();

	/**
	 * 文本内容
	 */
	protected abstract String getText();

	@Override
	public View build() {
		TextView textView=getTextView();
		textView.setText(getText());
		return textView;
	}
}
