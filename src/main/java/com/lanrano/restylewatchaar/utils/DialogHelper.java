package com.lanrano.restylewatchaar.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public final class DialogHelper {
    /**
     * The progress dialog currently shown by the activity, or null.
     */
    public static ProgressDialog progressDialog;

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes the progress dialog if one is showing and forgets it.
     */
    public static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
