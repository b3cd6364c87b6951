/*
 * Shows a spinning, indeterminate progress bar as the whole dialog content, styled by DialogTheme.
 * Touching outside the dialog does not dismiss it.
 */
package com.evvemex.jsbridge.page;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.evvemex.jsbridge.R;

/**
 * 加载中对话框
 */
public class LoadDialog extends Dialog {

    public LoadDialog(Context context) {
        super(context, R.style.DialogTheme);
        setCanceledOnTouchOutside(false);
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
    }
}
