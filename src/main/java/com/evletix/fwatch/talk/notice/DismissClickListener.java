/*
 * Click handler that closes the dialog's popup when it is showing. It then sets the reference to
 * null, so NoticeDialog's page-load callback, which checks for a non-null popup, will not show it
 * again.
 */
package com.evletix.fwatch.talk.notice;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    final NoticeDialog dialog;

    public DismissClickListener(NoticeDialog paramNoticeDialog) {
        this.dialog = paramNoticeDialog;
    }

    public final void onClick(View paramView) {
        if ((dialog.popup != null) && (dialog.popup.isShowing())) {
            dialog.popup.setFocusable(false);
            dialog.popup.dismiss();
            dialog.popup = null;
        }
    }
}
