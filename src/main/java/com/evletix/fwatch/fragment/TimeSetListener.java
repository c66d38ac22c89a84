/*
 * Applies a time picked for an existing period's start or end, found by index in the fragment's
 * forbiddenNew list, and then refreshes adapter2. The chosen time is also left in the fragment's
 * selectedTime2.
 */
package com.evletix.fwatch.fragment;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.evletix.fwatch.data.api.GetCourseForbiddenNewRsp;
import com.evletix.fwatch.rs.R;

import java.util.ArrayList;

final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final ForbiddenFragment fragment;
    final boolean isStart;
    final int index;

    TimeSetListener(final ForbiddenFragment fragment, final boolean isStart, final int index) {
        this.fragment = fragment;
        this.isStart = isStart;
        this.index = index;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Zero padding keeps the "HH:mm" form that the string comparisons below depend on; 7 and 5
        // give "07:05".
        String hourStr = hour < 10 ? "0" + Integer.toString(hour) : Integer.toString(hour);
        String minuteStr = minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute);
        fragment.selectedTime2 = hourStr + ":" + minuteStr;

        ArrayList<GetCourseForbiddenNewRsp.ForbiddenTimeNew> forbiddenTimes = fragment.forbiddenNew.getForbidden();

        if (isStart) {
            // The duplicate check covers every period, including the one being edited, so picking
            // its current start again is refused too.
            for (int i = 0; i < forbiddenTimes.size(); i++) {
                if (fragment.selectedTime2.equals(forbiddenTimes.get(i).getStart_time())) {
                    fragment.showToast(R.string.time_fail);
                    return;
                }
            }

            // A start must stay strictly before the period's end, and an end strictly after its
            // start; a failed check leaves the entry unchanged.
            if (fragment.selectedTime2.compareTo(forbiddenTimes.get(index).getEnd_time()) >= 0) {
                fragment.showToast(R.string.edit_fail);
                return;
            } else {
                forbiddenTimes.get(index).setStart_time(fragment.selectedTime2);
            }
        } else {
            if (fragment.selectedTime2.compareTo(forbiddenTimes.get(index).getStart_time()) <= 0) {
                fragment.showToast(R.string.edit_fail);
                return;
            } else {
                forbiddenTimes.get(index).setEnd_time(fragment.selectedTime2);
            }
        }
        fragment.adapter2.notifyDataSetChanged();
    }
}
