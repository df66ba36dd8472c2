/*
 * A simple EditViewBuilder that creates one EditText on first use and fills it with text set
 * through a chainable setter, using empty text when none is set.
 */
package com.sylaza.mobile.ui.build.view.editview;

import android.content.Context;
import android.widget.EditText;

/**
 * 简单输入框
 *
 * @see EditViewBuilder
 */
public class SimpleEditView extends EditViewBuilder {
    protected String text;
    protected EditText editText;

    public SimpleEditView(Context context) {
        super(context);
    }

    @Override
    public EditText getEditText() {
        // Keeping the instance means repeated build calls return the same EditText.
        if (editText == null) {
            editText = new EditText(context);
        }
        return editText;
    }

    @Override
    public String getText() {
        return text == null ? "" : text;
    }

    public SimpleEditView setText(String text) {
        this.text = text;
        return this;
    }
}
