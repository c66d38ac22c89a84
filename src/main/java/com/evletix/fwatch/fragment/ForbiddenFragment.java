/*
 * Shows and edits a watch's list of forbidden time periods, held in forbiddenNew. onCreateView
 * posts a fetch request carrying the cached version. GetForbiddenListener then either takes the
 * returned list and caches it or rebuilds the list from preferences, and records its JSON in
 * savedJson. ForbiddenAdapter renders each period and wires its row to edits, all of which change
 * forbiddenNew in place: weekday boxes go to this fragment's onClick, time labels go through
 * TimeClickListener, showTimePicker and TimeSetListener, and the add button opens a dialog handled
 * by AddDialogClickListener. The action button first switches into edit mode and then calls
 * saveForbidden, which uploads only when the serialized list differs from savedJson.
 */
package com.evletix.fwatch.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.leaking.slideswitch.ToggleButton;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.activity.CourseActivity;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.GetCourseForbiddenNewRsp;
import com.evletix.fwatch.data.api.GetCourseForbiddenReq;
import com.evletix.fwatch.data.api.GetCourseForbiddenRsp;
import com.evletix.fwatch.data.api.SetCourseForbiddenNewReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.CmdSocketService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.ServerConfig;

import java.util.ArrayList;

/**
 * Lists and edits the watch's forbidden time periods.
 */
public final class ForbiddenFragment extends CourseForbiddenFragment implements View.OnClickListener {
    /**
     * Shared with TimeSetListener and AddDialogClickListener, which call notifyDataSetChanged
     * after changing forbiddenNew.
     */
    ForbiddenAdapter adapter2;
    private Context context2;
    /**
     * Hour and minute at which the time picker opens; TimeClickListener sets them from the tapped
     * label just before calling showTimePicker.
     */
    private int pickHour2;
    private int pickMinute2;
    private View rootView2;
    private String token;
    private Integer courseId;
    private Integer watchUserId2;
    private String version;
    private TextView actionText;
    /**
     * Last time chosen in TimeSetListener, in "HH:mm" form.
     */
    String selectedTime2 = "00:00";
    /**
     * Replaced each time the add dialog is built, and read by AddDialogClickListener when its
     * positive button is pressed.
     */
    TimePicker startPicker2;
    TimePicker endPicker2;
    private int position2;
    /**
     * The list being shown and edited. Every list operation in these classes goes through
     * getForbidden() of this object, which may be replaced by a fetch result or a cache load.
     */
    public GetCourseForbiddenNewRsp forbiddenNew;
    public GetCourseForbiddenRsp oldForbidden;
    private ListView listView;
    private LayoutInflater inflater2;
    /**
     * JSON of the list as last fetched, loaded or saved. saveForbidden compares against it to skip
     * unchanged uploads, and SetForbiddenListener copies uploadingJson here once the server
     * accepts it.
     */
    public String savedJson;
    public String uploadingJson;
    /**
     * Set together with the activity's secondPageEdited; it controls the add button, the weekday
     * boxes and the toggles' edit mode.
     */
    private boolean isEdit = false;

    /**
     * Holds one row's views; the add dialog also uses it, filling only the seven weekday boxes.
     */
    final class ItemHolder {
        CheckBox mondayBox;
        CheckBox tuesdayBox;
        CheckBox wednesdayBox;
        CheckBox thursdayBox;
        CheckBox fridayBox;
        CheckBox saturdayBox;
        CheckBox sundayBox;
        TextView startView;
        TextView endView;
        ImageView trashView;
        ToggleButton slideToggle;
        View divider;
    }

    /**
     * Opens the time picker for a row's start or end label, chosen by viewId.
     */
    private final class TimeClickListener implements View.OnClickListener {
        private ItemHolder holder;
        private int viewId;

        TimeClickListener(ItemHolder holder, int viewId) {
            this.holder = holder;
            this.viewId = viewId;
        }

        @Override
        public void onClick(View view) {
            // The tag is the row position that getView set on the label.
            int index = (Integer) view.getTag();
            GetCourseForbiddenNewRsp.ForbiddenTimeNew forbiddenTime = forbiddenNew.getForbidden().get(index);
            if (viewId == R.id.txt_forbidden_start) {
                String startTime = forbiddenTime.getStart_time();
                // Parses "HH:mm" by fixed offsets, so the stored time must have at least five
                // characters with the colon at index 2; "07:30" gives hour 7 and minute 30.
                pickHour2 = Integer.parseInt((String) startTime.subSequence(0, 2));
                pickMinute2 = Integer.parseInt((String) startTime.subSequence(3, 5));
                showTimePicker((Integer) view.getTag(), true);
            } else if (viewId == R.id.txt_forbidden_end) {
                String endTime = forbiddenTime.getEnd_time();
                pickHour2 = Integer.parseInt((String) endTime.subSequence(0, 2));
                pickMinute2 = Integer.parseInt((String) endTime.subSequence(3, 5));
                showTimePicker((Integer) view.getTag(), false);
            }
        }
    }

    // Converts the old response format; its weekday string is stored in reverse order
    private static GetCourseForbiddenNewRsp oldToNew(GetCourseForbiddenRsp rsp) {
        // Every converted period gets the same weekday string and disable flag, because the old
        // format holds one of each for the whole response; only the times vary per duration.
        GetCourseForbiddenNewRsp newData = new GetCourseForbiddenNewRsp();
        ArrayList<GetCourseForbiddenNewRsp.ForbiddenTimeNew> forbidden;
        // A null response, or one with no durations, yields an empty response object.
        if (rsp == null)
            return newData;
        if (rsp.getForbiddenTime().getDuration() == null)
            return newData;
        forbidden = new ArrayList<GetCourseForbiddenNewRsp.ForbiddenTimeNew>();
        for (GetCourseForbiddenRsp.Duration d : rsp.getForbiddenTime().getDuration()) {
            GetCourseForbiddenNewRsp.ForbiddenTimeNew newItem = newData.new ForbiddenTimeNew();
            newItem.setStart_time(d.getStart_time());
            newItem.setEnd_time(d.getEnd_time());
            // The old disable flag is the string "1" for on; any other value maps to false.
            if (rsp.getDisable().equals("1")) {
                newItem.setDisable(true);
            } else {
                newItem.setDisable(false);
            }
            String weekDay = rsp.getForbiddenTime().getWeekday();

            // Reversing puts Sunday first, so an old "1000000" becomes "0000001", which the
            // adapter shows as Monday only.
            StringBuffer reverseString = new StringBuffer(weekDay == null ? "0000000" : weekDay);
            newItem.setWeekday(reverseString.reverse().toString());
            forbidden.add(newItem);
        }
        newData.setForbidden(forbidden);
        newData.setVersion(rsp.getVersion());
        newData.setErrMsg(rsp.getErrMsg());
        newData.setResult(rsp.getResult());
        return newData;
    }

    /**
     * Adapts forbiddenNew's list to the ListView, rebinding listeners and state on every getView
     * because row views are recycled.
     */
    final class ForbiddenAdapter extends BaseAdapter {
        /**
         * Each weekday box carries its day id and row position as tags, which onClick reads to
         * find the character to change.
         */
        private void bindCheckBox(CheckBox v, int key, int position) {
            v.setOnClickListener(ForbiddenFragment.this);
            v.setTag(R.id.key0, key);
            v.setTag(R.id.key1, position);
        }

        @Override
        public int getCount() {
            // A missing response or list shows as an empty list.
            if (forbiddenNew == null || forbiddenNew.getForbidden() == null)
                return 0;
            return forbiddenNew.getForbidden().size();
        }

        @Override
        public Object getItem(int position) {
            return forbiddenNew.getForbidden().get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            // position2 is the fragment-wide copy of the last position bound, and it equals
            // position for the tags set below.
            position2 = position;
            Log.i("ForbiddenFragmentNew", "mPosition:" + position2);
            ItemHolder holder;
            // Views are looked up once per new row and kept in the holder stored as the row's tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = View.inflate(context2, R.layout.listitem_forbiddennew, null);
                holder.startView = (TextView) convertView.findViewById(R.id.txt_forbidden_start);
                holder.endView = (TextView) convertView.findViewById(R.id.txt_forbidden_end);
                holder.trashView = (ImageView) convertView.findViewById(R.id.trash);
                holder.divider = convertView.findViewById(R.id.divider);
                holder.slideToggle = (ToggleButton) convertView.findViewById(R.id.btn_slide);
                holder.mondayBox = (CheckBox) convertView.findViewById(R.id.monday);
                holder.tuesdayBox = (CheckBox) convertView.findViewById(R.id.tuesday);
                holder.wednesdayBox = (CheckBox) convertView.findViewById(R.id.wednesday);
                holder.thursdayBox = (CheckBox) convertView.findViewById(R.id.thursday);
                holder.fridayBox = (CheckBox) convertView.findViewById(R.id.friday);
                holder.saturdayBox = (CheckBox) convertView.findViewById(R.id.saturday);
                holder.sundayBox = (CheckBox) convertView.findViewById(R.id.sunday);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            bindCheckBox(holder.mondayBox, R.id.monday, position);
            bindCheckBox(holder.tuesdayBox, R.id.tuesday, position);
            bindCheckBox(holder.wednesdayBox, R.id.wednesday, position);
            bindCheckBox(holder.thursdayBox, R.id.thursday, position);
            bindCheckBox(holder.fridayBox, R.id.friday, position);
            bindCheckBox(holder.saturdayBox, R.id.saturday, position);
            bindCheckBox(holder.sundayBox, R.id.sunday, position);

            holder.startView.setTag(position2);
            holder.endView.setTag(position2);
            holder.trashView.setTag(position2);
            holder.divider.setTag(position2);

            holder.startView.setOnClickListener(new TimeClickListener(holder, R.id.txt_forbidden_start));
            holder.endView.setOnClickListener(new TimeClickListener(holder, R.id.txt_forbidden_end));

            // The tag is read at click time, and notifyDataSetChanged reruns getView, so the rows
            // after a removed one get renumbered tags.
            holder.trashView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    int i = (Integer) arg0.getTag();
                    forbiddenNew.getForbidden().remove(i);
                    adapter2.notifyDataSetChanged();
                }
            });

            // Captured by the toggle listener below, so each rebind points the toggle at the
            // period now shown in this recycled row.
            final GetCourseForbiddenNewRsp.ForbiddenTimeNew forbiddenTime = forbiddenNew.getForbidden().get(position);
            holder.slideToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

                @Override
                public void onToggle(boolean on) {
                    if (on) {
                        forbiddenTime.setDisable(true);
                    } else {
                        forbiddenTime.setDisable(false);
                    }
                }
            });

            // The divider below the last row is hidden, except in edit mode, where the block below
            // shows it again.
            if (position == this.getCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            // The activity flag controls deleting and time editing, while isEdit controls the
            // weekday boxes and toggles; loadOnce and SetForbiddenListener set both together.
            if (!((CourseActivity) getActivity()).secondPageEdited) {
                holder.trashView.setVisibility(View.GONE);
                holder.startView.setClickable(false);
                holder.endView.setClickable(false);
            } else {
                holder.trashView.setVisibility(View.VISIBLE);
                holder.startView.setClickable(true);
                holder.endView.setClickable(true);
                holder.divider.setVisibility(View.VISIBLE);
            }

            holder.mondayBox.setClickable(isEdit);
            holder.tuesdayBox.setClickable(isEdit);
            holder.wednesdayBox.setClickable(isEdit);
            holder.thursdayBox.setClickable(isEdit);
            holder.fridayBox.setClickable(isEdit);
            holder.saturdayBox.setClickable(isEdit);
            holder.sundayBox.setClickable(isEdit);

            holder.slideToggle.setEditMode(isEdit);

            holder.startView.setText(forbiddenTime.getStart_time());
            holder.endView.setText(forbiddenTime.getEnd_time());
            String weekDay = forbiddenTime.getWeekday();
            // disable true shows the toggle on, and false shows it off.
            if (!forbiddenNew.getForbidden().get(position).getDisable()) {
                holder.slideToggle.setToggleOff();
            } else {
                holder.slideToggle.setToggleOn(false);
                holder.slideToggle.setToggleOn(true);
            }

            if (weekDay == null) {
                weekDay = "0000000";
            }
            // Character 6 is Monday, counting down to character 0 for Sunday, so the string needs
            // seven characters; "0100000" checks only Saturday.
            if (weekDay.substring(6, 7).equals("1")) {
                holder.mondayBox.setChecked(true);
            } else {
                holder.mondayBox.setChecked(false);
            }
            if (weekDay.substring(5, 6).equals("1")) {
                holder.tuesdayBox.setChecked(true);
            } else {
                holder.tuesdayBox.setChecked(false);
            }
            if (weekDay.substring(4, 5).equals("1")) {
                holder.wednesdayBox.setChecked(true);
            } else {
                holder.wednesdayBox.setChecked(false);
            }
            if (weekDay.substring(3, 4).equals("1")) {
                holder.thursdayBox.setChecked(true);
            } else {
                holder.thursdayBox.setChecked(false);
            }
            if (weekDay.substring(2, 3).equals("1")) {
                holder.fridayBox.setChecked(true);
            } else {
                holder.fridayBox.setChecked(false);
            }
            if (weekDay.substring(1, 2).equals("1")) {
                holder.saturdayBox.setChecked(true);
            } else {
                holder.saturdayBox.setChecked(false);
            }
            if (weekDay.substring(0, 1).equals("1")) {
                holder.sundayBox.setChecked(true);
            } else {
                holder.sundayBox.setChecked(false);
            }
            // Keeps the add button's visibility in step with isEdit whenever rows are rebound.
            setEditMode(isEdit);
            return convertView;
        }
    }

    /**
     * Receives the fetch sent from onCreateView and shows a progress dialog while it runs.
     */
    private class GetForbiddenListener extends AccountErrorListener {
        @Override
        public void onEnd(Response response) {
            Log.i("ForbiddenFragmentNew", "http.onEnd");
            if (getActivity() != null) {
                ((CourseActivity) getActivity()).hideProgressDialog();
            }
            if (response.isConnectSuccess()) {
                Log.i("ForbiddenFragmentNew", "ForbiddenListener.onEnd():" + response.toString());
            }
            super.onEnd(response);
        }

        @Override
        public void onFailure(HttpException arg0, Response response) {
            Log.i("ForbiddenFragmentNew", "http.onFailure");
            showToast(R.string.forbidden_time_fail);
            super.onFailure(arg0, response);
        }

        @Override
        public void onStart(AbstractRequest arg0) {
            Log.i("ForbiddenFragmentNew", "http.onStart");
            ((CourseActivity) getActivity()).showProgressDialog();
            super.onStart(arg0);
        }

        @Override
        public void onSuccess(Object object, Response arg1) {
            GetCourseForbiddenNewRsp rsp = (GetCourseForbiddenNewRsp) object;
            Log.i("ForbiddenFragmentNew", "http.onSuccess");
            if (arg1.isConnectSuccess()) {
                Log.i("ForbiddenFragmentNew", "ForbiddenListener.onEnd():" + arg1.toString());
            }
            if (rsp != null) {
                if (rsp.getForbidden() != null) {
                    // forbiddenNew is replaced only when the response carries a list; otherwise
                    // the result codes below are read from the object held before.
                    forbiddenNew = rsp;
                }

                // Result 1 makes this response the saved baseline. It caches the response's
                // version, which is sent with the next fetch, and its raw JSON, both in
                // preferences keyed by course id and watch user id.
                if (forbiddenNew.getResult() == 1) {
                    Gson gson = new Gson();
                    savedJson = gson.toJson(forbiddenNew);
                    PrefsHelper.getPrefs(context2).putString(
                            (String.valueOf(courseId) + "forbiddenVersion" + String.valueOf(watchUserId2)),
                            forbiddenNew.getVersion());
                    PrefsHelper.getPrefs(context2).putString(
                            String.valueOf(courseId) + "forbiddenNew" + String.valueOf(watchUserId2),
                            arg1.getRequest().getDataParser().getRawString());
                } else if (forbiddenNew.getResult() == -1) {
                    // Result -1 only shows the server's message, if there is one.
                    if (!CommonUtils2.isNullOrEmpty(rsp.getErrMsg())) {
                        showToast(rsp.getErrMsg());
                    }
                } else if (forbiddenNew.getResult() == 0) {
                    // Result 0 rebuilds the list from preferences, using the new-format cache
                    // first and otherwise the old-format cache converted by oldToNew. The key
                    // built by concatenation matches the one written above; course 12 with watch
                    // 34 gives "12forbiddenNew34".
                    String str = PrefsHelper.getPrefs(context2).getString(courseId + "forbiddenNew" + watchUserId2,
                            null);
                    Gson gson = new Gson();
                    if (str == null) {
                        // With no old cache, the default "null" parses to null under Gson, and
                        // oldToNew turns that into an empty response.
                        String rawString = PrefsHelper.getPrefs(context2).getString(
                                courseId + "forbidden" + watchUserId2, "null");
                        oldForbidden = gson.fromJson(rawString, GetCourseForbiddenRsp.class);
                        forbiddenNew = oldToNew(oldForbidden);
                    } else {
                        forbiddenNew = gson.fromJson(str, GetCourseForbiddenNewRsp.class);
                    }
                    savedJson = gson.toJson(forbiddenNew);
                    adapter2.notifyDataSetChanged();
                }
                adapter2.notifyDataSetChanged();
            }
            super.onSuccess(object, arg1);
        }
    }

    /**
     * Receives the result of the save request sent by saveForbidden.
     */
    private final class SetForbiddenListener extends AccountErrorListener {
        private boolean succeeded = false;

        @Override
        public void onEnd(Response response) {
            Log.i("ForbiddenFragmentNew", "setForbiddenListener.onEnd");
            if (response.isConnectSuccess()) {
                Log.i("ForbiddenFragmentNew", "setForbiddenListener.onEnd():" + response.toString());
            }
            super.onEnd(response);
        }

        @Override
        public void onFailure(HttpException arg0, Response response) {
            Log.i("ForbiddenFragmentNew", "setForbiddenListener.onFailure+" + arg0);
            showToast(R.string.data_netfail);
            ((CourseActivity) getActivity()).thirdPageEdited = false;
            ((CourseActivity) getActivity()).hideProgressDialog();
            super.onFailure(arg0, response);
        }

        @Override
        public void onStart(AbstractRequest arg0) {
            Log.i("ForbiddenFragmentNew", "setForbiddenListener.onStart");
            ((CourseActivity) getActivity()).showProgressDialog(true);
            super.onStart(arg0);
        }

        @Override
        public void onSuccess(Object object, Response arg1) {
            BaseRsp rsp = (BaseRsp) object;
            Log.i("ForbiddenFragmentNew", "setForbiddenListener.onSuccess");
            // On acceptance, edit mode is left and command 2 is started for this watch through
            // CmdSocketService. The uploaded JSON becomes the new baseline, so an immediate
            // re-save sends nothing.
            if (rsp != null && rsp.getResult() == 1) {
                if (isAdded()) {
                    actionText.setText(getResources().getString(R.string.edit));
                    ((CourseActivity) getActivity()).secondPageEdited = false;
                }
                isEdit = false;
                setEditMode(isEdit);
                adapter2.notifyDataSetChanged();
                if (getActivity() != null) {
                    CmdSocketService.startCommand(context2, 2, watchUserId2);
                }
                savedJson = uploadingJson;
            } else {
                // On rejection, isEdit and secondPageEdited stay set, so the list can be corrected
                // and saved again; only thirdPageEdited is cleared and the progress dialog hidden.
                if (rsp != null)
                    showToast(rsp.getErrMsg());
                ((CourseActivity) getActivity()).thirdPageEdited = false;
                ((CourseActivity) getActivity()).hideProgressDialog();
            }
            super.onSuccess(rsp, arg1);
        }
    }

    /**
     * Shows the add button only in edit mode.
     */
    private void setEditMode(boolean editable) {
        if (editable) {
            rootView2.findViewById(R.id.add_forbiden).setVisibility(View.VISIBLE);
        } else {
            rootView2.findViewById(R.id.add_forbiden).setVisibility(View.GONE);
        }
    }

    /**
     * Opens a 24-hour picker at pickHour2:pickMinute2, and TimeSetListener writes the result back
     * to the period at index.
     */
    private void showTimePicker(int index, boolean isStart) {
        new TimePickerDialog(context2, AlertDialog.THEME_HOLO_LIGHT, new TimeSetListener(this, isStart, index),
                pickHour2, pickMinute2, true).show();
    }

    @Override
    public void loadOnce() {
        // The first tap enters edit mode and turns the button into save. The next tap saves,
        // unless the activity's fourthPageEdited is set, in which case it only shows is_request.
        this.actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("ForbiddenFragmentNew", "点击");
                if (!((CourseActivity) getActivity()).secondPageEdited) {
                    actionText.setText(getResources().getString(R.string.save));
                    ((CourseActivity) (getActivity())).secondPageEdited = true;
                    isEdit = true;
                    setEditMode(isEdit);
                    adapter2.notifyDataSetChanged();
                } else if (!((CourseActivity) getActivity()).fourthPageEdited) {
                    saveForbidden();
                    adapter2.notifyDataSetChanged();
                } else {
                    showToast(R.string.is_request);
                }
            }
        });
    }

    @Override
    public void saveForbidden() {
        if (forbiddenNew == null) {
            forbiddenNew = new GetCourseForbiddenNewRsp();
        }
        Gson gson = new Gson();
        uploadingJson = gson.toJson(forbiddenNew);
        // An unchanged list leaves edit mode without sending a request; if thirdPageEdited is set
        // and firstPageEdited is not, the activity is also finished.
        if (uploadingJson.equals(savedJson)) {
            actionText.setText(getResources().getString(R.string.edit));
            ((CourseActivity) (getActivity())).secondPageEdited = false;
            isEdit = false;
            setEditMode(isEdit);
            adapter2.notifyDataSetChanged();
            if (((CourseActivity) getActivity()).thirdPageEdited && !((CourseActivity) getActivity()).firstPageEdited) {
                getActivity().finish();
            }
            return;
        }

        // Every period must have a weekday string with at least one day set, and both times. The
        // first failing period shows its toast and stops the save, and a missing list stops it
        // with no toast.
        boolean isContinue = true;
        if (forbiddenNew != null) {
            if (forbiddenNew.getForbidden() == null) {
                isContinue = false;
            } else {
                for (GetCourseForbiddenNewRsp.ForbiddenTimeNew forbidden : forbiddenNew.getForbidden()) {
                    if (CommonUtils2.isNullOrEmpty(forbidden.getWeekday()) || forbidden.getWeekday().equals("0000000")) {
                        showToast(R.string.week_no_save);
                        isContinue = false;
                        break;
                    }

                    if (forbidden.getStart_time() == null || forbidden.getEnd_time() == null) {
                        showToast(R.string.time_no_save);
                        isContinue = false;
                        break;
                    }
                }
            }
        }

        if (isContinue) {
            // The limit is checked on the byte length of the whole serialized response, although
            // only its list is sent.
            if (uploadingJson.getBytes().length < 3500) {
                SetForbiddenListener listener = new SetForbiddenListener();
                // The request body combines token (the user's mobile), courseId (the user id), the
                // session token, the watch user id and the current list.
                String sessionKey = UserManager.getInstance().token;
                TypedJsonRequest request = (TypedJsonRequest) new TypedJsonRequest(
                        ServerConfig.setForbiddenNewUrl, BaseRsp.class)
                        .setMethod(HttpMethods.Post)
                        .setHeaders(AesUtil.buildEncryptHeaders())
                        .setHttpBody(new SessionKeyJsonBody(new SetCourseForbiddenNewReq(token, courseId,
                                sessionKey, watchUserId2, forbiddenNew.getForbidden())))
                        .setHttpListener(listener);
                LiteHttpHolder.getClient().executeAsync(request);
            } else {
                showToast(R.string.forbidden_data);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // index stays 0 for the Sunday box, which has no case of its own.
        int index = 0;
        // Both tags were set by bindCheckBox in the adapter.
        int dayId = (Integer) view.getTag(R.id.key0);
        int position = (Integer) view.getTag(R.id.key1);
        GetCourseForbiddenNewRsp.ForbiddenTimeNew forbiddenTime = forbiddenNew.getForbidden().get(position);
        // The weekday string runs from Sunday (index 0) to Monday (index 6)
        switch (dayId) {
            case R.id.monday:
                index = 6;
                break;
            case R.id.tuesday:
                index = 5;
                break;
            case R.id.wednesday:
                index = 4;
                break;
            case R.id.thursday:
                index = 3;
                break;
            case R.id.friday:
                index = 2;
                break;
            case R.id.saturday:
                index = 1;
                break;
            default:
                break;
        }
        // A null weekday string is treated as "0000000"; otherwise it must be 7 characters long.
        // For example, checking Tuesday on "0000000" gives "0000010".
        String weekDay = forbiddenTime.getWeekday();
        StringBuffer buffer = new StringBuffer(weekDay == null ? "0000000" : weekDay);
        // A CheckBox toggles before its click listener runs, so isChecked already reflects this
        // click.
        if (((CheckBox) view).isChecked()) {
            forbiddenTime.setWeekday(buffer.replace(index, index + 1, "1").toString());
        } else {
            forbiddenTime.setWeekday(buffer.replace(index, index + 1, "0").toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation. The fetch is sent each time, but the layout, action button
        // and adapter are set up only once, because rootView2 is kept.
        context2 = getActivity();
        inflater2 = inflater;
        token = UserManager.getInstance().mobile;
        courseId = UserManager.getInstance().userId;
        watchUserId2 = getArguments().getInt("watch_userid");
        version = "0";
        // The cached version, or "0" when none is stored, is sent with the fetch.
        version = PrefsHelper.getPrefs(context2).getString(courseId + "forbiddenVersion" + watchUserId2, "0");
        GetForbiddenListener listener = new GetForbiddenListener();
        String sessionKey = UserManager.getInstance().token;
        TypedJsonRequest request = (TypedJsonRequest) new TypedJsonRequest(
                ServerConfig.getForbiddenNewUrl, GetCourseForbiddenNewRsp.class)
                .setMethod(HttpMethods.Post)
                .setHeaders(AesUtil.buildEncryptHeaders())
                .setHttpBody(new SessionKeyJsonBody(new GetCourseForbiddenReq(token, courseId, sessionKey,
                        watchUserId2, version)))
                .setHttpListener(listener);
        LiteHttpHolder.getClient().executeAsync(request);

        if (rootView2 == null) {
            rootView2 = inflater.inflate(R.layout.fragment_forbiddennew, null);
            actionText = (TextView) getActivity().findViewById(R.id.btn_text);
            actionText.setText(R.string.edit);
            listView = (ListView) rootView2.findViewById(R.id.listview_forbidden);
            adapter2 = new ForbiddenAdapter();
            listView.setAdapter(adapter2);
        }

        // Each press builds a fresh dialog, replacing startPicker2 and endPicker2 with that
        // dialog's pickers.
        rootView2.findViewById(R.id.add_forbiden).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View layout = inflater2.inflate(R.layout.dialog_forbidden_timepicer_new, null);
                final ItemHolder holder = new ItemHolder();

                startPicker2 = (TimePicker) layout.findViewById(R.id.timePicker1);
                endPicker2 = (TimePicker) layout.findViewById(R.id.timePicker2);
                holder.mondayBox = (CheckBox) layout.findViewById(R.id.monday);
                holder.tuesdayBox = (CheckBox) layout.findViewById(R.id.tuesday);
                holder.wednesdayBox = (CheckBox) layout.findViewById(R.id.wednesday);
                holder.thursdayBox = (CheckBox) layout.findViewById(R.id.thursday);
                holder.fridayBox = (CheckBox) layout.findViewById(R.id.friday);
                holder.saturdayBox = (CheckBox) layout.findViewById(R.id.saturday);
                holder.sundayBox = (CheckBox) layout.findViewById(R.id.sunday);
                startPicker2.setIs24HourView(true);
                endPicker2.setIs24HourView(true);
                // The positive button gets no listener here; its real listener is set only after
                // show() returns, because getButton needs a shown dialog. Replacing the button's
                // own click listener also stops the dialog from closing by itself, so
                // AddDialogClickListener decides when to dismiss it.
                AlertDialog dlg = new AlertDialog.Builder(context2, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getResources().getString(R.string.add_time))
                        .setView(layout)
                        .setPositiveButton(
                                getResources().getString(R.string.ok), null
                        )
                        .show();

                dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new AddDialogClickListener(ForbiddenFragment.this, holder, dlg));
            }
        });
        // Attaches the action button's listener, again on each view creation.
        loadOnce();
        return rootView2;
    }

}
