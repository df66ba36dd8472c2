/*
 * Builds an AlertDialog whose content view comes from a ViewBuilder, using that builder's context.
 */
package com.sylaza.mobile.ui.build.dialog;

import android.app.AlertDialog;

import com.sylaza.mobile.ui.build.view.ViewBuilder;

/**
 * 自定义AlertDialog
 * 使用对里面的控件制定了封装
 * @see ViewBuilder 显示内容为ViewBuilder生成的View
 */
public class DefineAlertDialog extends AlertDialog.Builder{

	public DefineAlertDialog(ViewBuilder builder) {
		super(builder.getContext());
		createDialog(builder);
	}

	/**
	 * Runs inside the constructor, so an override sees its own subclass fields still
	 * uninitialised.
	 */
	protected void createDialog(ViewBuilder builder){
        this.setView(builder.build());
	}
}
