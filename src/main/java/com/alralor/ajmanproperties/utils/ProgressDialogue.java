/*
 * A ProgressDialog whose static show sets the title and message, makes it non-cancelable and
 * displays it, then returns it so the caller can dismiss it later.
 */
package com.alralor.ajmanproperties.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner the screens show while a request runs.
 */
public class ProgressDialogue extends ProgressDialog {

    public ProgressDialogue(Context context) {
        super(context);
    }

    public static ProgressDialogue show(Context context, CharSequence title, CharSequence message) {
        ProgressDialogue dialog = new ProgressDialogue(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Back and outside touches cannot close it, so the caller must dismiss the returned dialog
        // itself.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
