/*
 * Handles the positive button of the add-period dialog. It reads the fragment's two time pickers
 * and the dialog's weekday boxes, checks them, and appends a new period to the fragment's shared
 * forbiddenNew list. Each failed check shows a toast and returns, leaving the dialog open. Only a
 * successful add refreshes adapter2 and dismisses the dialog. It relies on ForbiddenFragment
 * having set startPicker2 and endPicker2 when it built the dialog.
 */
package com.evletix.fwatch.fragment;

import android.app.AlertDialog;
import android.view.View;

import com.evletix.fwatch.data.api.GetCourseForbiddenNewRsp;
import com.evletix.fwatch.rs.R;

import java.util.ArrayList;

final class AddDialogClickListener implements View.OnClickListener {
    final ForbiddenFragment fragment;
    final ForbiddenFragment.ItemHolder holder;
    final AlertDialog dialog;

    AddDialogClickListener(ForbiddenFragment fragment, ForbiddenFragment.ItemHolder holder, AlertDialog dialog) {
        this.fragment = fragment;
        this.holder = holder;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Hours and minutes are zero-padded to "HH:mm" so that plain string comparison matches
        // time order. For example, 9:05 becomes "09:05", which sorts before "10:00", while an
        // unpadded "9:05" would sort after it.
        String start = (fragment.startPicker2.getCurrentHour() < 10 ? "0"
                + Integer.toString(fragment.startPicker2.getCurrentHour())
                : Integer.toString(fragment.startPicker2.getCurrentHour())) + ":"
                + (fragment.startPicker2.getCurrentMinute() < 10 ? "0"
                + Integer.toString(fragment.startPicker2.getCurrentMinute())
                : Integer.toString(fragment.startPicker2.getCurrentMinute()));

        String end = (fragment.endPicker2.getCurrentHour() < 10 ? "0"
                + Integer.toString(fragment.endPicker2.getCurrentHour())
                : Integer.toString(fragment.endPicker2.getCurrentHour())) + ":"
                + (fragment.endPicker2.getCurrentMinute() < 10 ? "0"
                + Integer.toString(fragment.endPicker2.getCurrentMinute())
                : Integer.toString(fragment.endPicker2.getCurrentMinute()));

        // Equal or reversed times fall through to add_fail, so a period must end strictly after it
        // starts; "22:00" to "06:00" is refused.
        if (start.compareTo(end) < 0) {
            if (fragment.forbiddenNew == null) {
                fragment.forbiddenNew = new GetCourseForbiddenNewRsp();
            }

            // Two periods may not share a start time, even when their weekdays differ.
            if (fragment.forbiddenNew != null && fragment.forbiddenNew.getForbidden() != null) {
                for (int i = 0; i < fragment.forbiddenNew.getForbidden().size(); i++) {
                    if (start.equals(fragment.forbiddenNew.getForbidden().get(i).getStart_time())) {
                        fragment.showToast(R.string.time_fail);
                        return;
                    }
                }
            }

            GetCourseForbiddenNewRsp.ForbiddenTimeNew forbiddenTime = fragment.forbiddenNew.new ForbiddenTimeNew();
            forbiddenTime.setStart_time(start);
            forbiddenTime.setEnd_time(end);

            // The string runs from Sunday to Monday, the order in which the adapter reads it back,
            // so only Monday checked gives "0000001".
            String weekdays = (holder.sundayBox.isChecked() ? "1" : "0")
                    + (holder.saturdayBox.isChecked() ? "1" : "0")
                    + (holder.fridayBox.isChecked() ? "1" : "0")
                    + (holder.thursdayBox.isChecked() ? "1" : "0")
                    + (holder.wednesdayBox.isChecked() ? "1" : "0")
                    + (holder.tuesdayBox.isChecked() ? "1" : "0")
                    + (holder.mondayBox.isChecked() ? "1" : "0");

            if (weekdays.equals("0000000")) {
                fragment.showToast(R.string.week_no_save);
                return;
            }

            forbiddenTime.setWeekday(weekdays);
            // New periods start with disable true, which the list shows as the toggle switched on.
            forbiddenTime.setDisable(true);

            if (fragment.forbiddenNew.getForbidden() == null) {
                ArrayList<GetCourseForbiddenNewRsp.ForbiddenTimeNew> forbidden =
                        new ArrayList<GetCourseForbiddenNewRsp.ForbiddenTimeNew>();
                fragment.forbiddenNew.setForbidden(forbidden);
            }

            fragment.forbiddenNew.getForbidden().add(forbiddenTime);
            fragment.adapter2.notifyDataSetChanged();
            dialog.dismiss();
        } else {
            fragment.showToast(R.string.add_fail);
        }
    }
}
