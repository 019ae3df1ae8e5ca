/*
 * Builder that swaps the positive and negative buttons on ICE_CREAM_SANDWICH (API 14) and older,
 * and otherwise behaves like the plain AppCompat builder.
 */
package com.brivivik.cocosales.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

/**
 * Dealing with button position considering android version
 */
public class AlertDialogButtons extends AlertDialog.Builder {

    public AlertDialogButtons(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AlertDialogButtons(Context context) {
        super(context);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {

        // On those versions the text and listener land in the opposite button slot, so the
        // listener receives the opposite which constant.
        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? super.setNegativeButton(text, listener) : super.setPositiveButton(text, listener);

    }


    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

        return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? super.setPositiveButton(text, listener) : super.setNegativeButton(text, listener);


    }
}
