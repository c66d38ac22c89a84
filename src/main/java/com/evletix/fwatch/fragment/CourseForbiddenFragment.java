/*
 * Shows and edits a watch's list of forbidden course time periods, with a master on/off switch and
 * seven weekday checkboxes. onCreateView seeds an empty model, posts a fetch that sends the cached
 * version, and builds the views. GetForbiddenListener then either replaces the model or reloads it
 * from the cached copy, and refreshForm pushes it into the widgets. The edit/save button switches
 * between read-only and edit mode through the activity's secondPageEdited flag. ForbiddenAdapter
 * and the add dialog change forbiddenRsp in place, and saveForbidden serializes it, compares it
 * with lastSavedJson and posts it when it has changed.
 */
package com.evletix.fwatch.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.evletix.fwatch.data.api.GetCourseForbiddenReq;
import com.evletix.fwatch.data.api.GetCourseForbiddenRsp;
import com.evletix.fwatch.data.api.SetCourseForbiddenReq;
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
 * 课程 禁用时间段 页
 * 
 */
public class CourseForbiddenFragment extends BaseFragment {
	
	//修改和保存的按钮
	private TextView btnEdit;
	/**
	 * Inflated only once and then kept, so a later onCreateView call reuses this view and the
	 * widgets found inside it.
	 */
	private View rootView;
	//显示时间段
	private ListView lvForbidden;
		/**
		 * Position of the row that getView bound most recently; it is only written to the log.
		 */
		private int mPosition;
		/**
		 * Holder of the row bound most recently; getView overwrites it for every row it binds.
		 */
		private ViewHolder holder;
		ForbiddenAdapter adapter;
		Context context;
		LayoutInflater inflater;
		LinearLayout  screenLockLayout;
	//禁用时间段
		ToggleButton slideSwitch;
	//星期
		private CheckBox monday;
		private CheckBox tuesday;
		private CheckBox wednesday;
		private CheckBox thursday;
		private CheckBox friday;
		private CheckBox saturday;
		private CheckBox sunday;

		TimePicker startPicker;
		TimePicker endPicker;

	//获取设备相关信息
		private  String deviceId;
		private Integer userId;
		private Integer watchUserId;

	//存储时间段等信息类
		public GetCourseForbiddenRsp forbiddenRsp;
		/**
		 * Version string taken from preferences and sent with the fetch request; it falls back to
		 * "0" when nothing is cached.
		 */
		private String forbiddenVersion;
		/**
		 * Disable value as last loaded from the server; the save listeners compare against it to
		 * decide whether the switch must be rolled back.
		 */
		private String lastDisableState;
		/**
		 * Seven-character weekday mask, Monday first, that refreshForm uses to set the checkboxes.
		 */
		private String weekdayMask;
		/**
		 * JSON of the model as last loaded or saved; saveForbidden treats a match with it as
		 * "nothing changed".
		 */
		public String lastSavedJson;
		/**
		 * JSON of the model being saved; it becomes lastSavedJson only when the server answers
		 * result 1.
		 */
		public String pendingJson;
	//时间段表中更新时间时的时间段和编辑页开始和结束时间
		 String selectedTime = "00:00";
		/**
		 * Initial hour and minute for the row time dialogs, parsed from the row's current "HH:mm"
		 * value.
		 */
		private int pickHour;
		private int pickMinute;
	public static final String TAG = CourseForbiddenFragment.class.getSimpleName();
	
	/**
	 * Runs again each time the fragment's view is recreated, so the fetch is sent again and the
	 * listeners are re-attached; the views themselves are built only on the first call.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		this.inflater = inflater;
		//如果已登录获取该用户的userId和mobile，穿戴设备的watchUserId
		deviceId = UserManager.getInstance().mobile;
		userId = UserManager.getInstance().userId;
		// Throws if the fragment was created without arguments; "watch_userid" selects the watch
		// whose periods are shown.
		watchUserId = getArguments().getInt("watch_userid");
		// Seeds a default model with the switch off, so the form has values before the fetch
		// answers.
		forbiddenVersion = "0";
		forbiddenRsp = new GetCourseForbiddenRsp();
		forbiddenRsp.setDisable("0");
		forbiddenRsp. new ForbiddenTime().setWeekday("0000000");
		lastDisableState = forbiddenRsp.getDisable();
		weekdayMask = forbiddenRsp.getForbiddenTime().getWeekday();
		// The preference key joins the two ids around a fixed word; for example, userId 12 and
		// watchUserId 34 give "12forbiddenVersion34".
		forbiddenVersion = PrefsHelper.getPrefs(context)
				.getString(userId + "forbiddenVersion" + watchUserId,"0");

		// Sends the cached version with the request; the listener's result 0 branch then reads the
		// raw response cached under the matching "forbidden" key.
		GetCourseForbiddenReq forbiddenReq = new GetCourseForbiddenReq(
				deviceId, userId, UserManager.getInstance().token,
				watchUserId, forbiddenVersion);

		TypedJsonRequest dataRequest = (TypedJsonRequest) new TypedJsonRequest<>(
				ServerConfig.getForbiddenUrl, GetCourseForbiddenRsp.class)
				.setMethod(HttpMethods.Post)
				.setHeaders(AesUtil.buildEncryptHeaders())
				.setHttpBody(new SessionKeyJsonBody(forbiddenReq))
				.setHttpListener(new GetForbiddenListener());
		// Asynchronous, so the views below are built before any listener callback can run
		// refreshForm.
		LiteHttpHolder.getClient().executeAsync(dataRequest);
		
		if(rootView==null){
			rootView = inflater.inflate(R.layout.fragment_forbidden, null);
			// The edit/save button comes from the activity's layout, not from rootView, so the
			// activity supplies this view.
			btnEdit = (TextView) getActivity().findViewById(R.id.btn_text);
			btnEdit.setText(R.string.edit);
			lvForbidden = (ListView) rootView.findViewById(R.id.listview_forbidden);
			adapter = new ForbiddenAdapter();
			lvForbidden.setAdapter(adapter);
			slideSwitch = (ToggleButton) rootView.findViewById(R.id.btn_slide);
			screenLockLayout = (LinearLayout) rootView.findViewById(R.id.ll_screen_lock);
			monday = (CheckBox) rootView.findViewById(R.id.monday);
			tuesday = (CheckBox) rootView.findViewById(R.id.tuesday);
			wednesday = (CheckBox) rootView.findViewById(R.id.wednesday);
			thursday = (CheckBox) rootView.findViewById(R.id.thursday);
			friday = (CheckBox) rootView.findViewById(R.id.friday);
			saturday = (CheckBox) rootView.findViewById(R.id.saturday);
			sunday = (CheckBox) rootView.findViewById(R.id.sunday);

		}
		//状态切换按钮监听
		slideSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
			@Override
			public void onToggle(boolean on) {
				// Changes only the model's disable field ("1" on, "0" off); nothing is sent until
				// the save button is pressed.
				if(on){
					forbiddenRsp.setDisable("1");
					updateScreenLock();

				}else{
					forbiddenRsp.setDisable("0");
					if (!slideSwitch.getToggleState()) {
						screenLockLayout.setVisibility(View.GONE);
					}

				}
			}
		});

		//弹出添加禁用时间段对话框
		rootView.findViewById(R.id.add_forbiden).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {
						// A fresh dialog layout is inflated on every click, and the picker fields
						// point at its two pickers until the next click.
						final View earningView = inflater.inflate(
								R.layout.dialog_forbidden_timepicer, null);
						startPicker = (TimePicker) earningView.findViewById(R.id.timePicker1);
						endPicker = (TimePicker) earningView.findViewById(R.id.timePicker2);

						//设置24小时制
						startPicker.setIs24HourView(true);
						endPicker.setIs24HourView(true);
						new AlertDialog.Builder(context,3)
								.setTitle(getResources().getString(R.string.add_time))
								.setView(earningView)
								.setPositiveButton(
										getResources()
												.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// Each hour and minute is zero-padded to two digits,
												// so 8:05 becomes "08:05"; this fixed HH:mm form
												// makes the string comparison below follow clock
												// order.
												String   hour;
												String   minute;
												//开始时间
												if (startPicker.getCurrentHour() < 10) {
													hour = "0" + Integer.toString(startPicker.getCurrentHour());
												} else {
													hour = Integer.toString(startPicker.getCurrentHour());
												}
												if (startPicker.getCurrentMinute() < 10) {
													minute = "0"+ Integer.toString(startPicker.getCurrentMinute());
												} else {
													minute = Integer.toString(startPicker.getCurrentMinute());
												}
												String start_time = hour + ":"
														+ minute;
												//结束时间
												if (endPicker.getCurrentHour() < 10) {
													hour = "0" + Integer.toString(endPicker.getCurrentHour());
												} else {
													hour = Integer.toString(endPicker.getCurrentHour());
												}
												if (endPicker.getCurrentMinute() < 10) {
													minute = "0" + Integer.toString(endPicker.getCurrentMinute());
												} else {
													minute = Integer.toString(endPicker.getCurrentMinute());
												}
												String end_time = hour + ":"+ minute;
												//检测时间的合理性，开始时间必须小于结束时间---------begin
												if(start_time.compareTo(end_time)<0){
												// Reached only when the start sorts strictly before
												// the end, e.g. "08:30" before "17:05"; an equal or
												// later start leads to the add_fail toast.
												GetCourseForbiddenRsp.Duration duration = forbiddenRsp.new Duration();

												ArrayList<GetCourseForbiddenRsp.Duration> durationsTimes = forbiddenRsp.getForbiddenTime().getDuration();
												// Rejects a new period whose start equals the start
												// of any existing period, and adds nothing in that
												// case.
												for (int i =0 ; i<durationsTimes.size();i++){
												if(start_time.equals(durationsTimes.get(i).getStart_time())){
													showToast(R.string.time_fail);
													return;
												}
												}
													duration.setStart_time(start_time);
												duration.setEnd_time(end_time);
													// When the model has no ForbiddenTime, one with an
													// empty duration list is attached so the add below
													// has a list to append to.
													if(forbiddenRsp.getForbiddenTime()==null){
														GetCourseForbiddenRsp.ForbiddenTime forbiddenTime = forbiddenRsp.new ForbiddenTime();
														forbiddenTime.setDuration(new ArrayList<GetCourseForbiddenRsp.Duration>());
														forbiddenRsp.setForbiddenTime(forbiddenTime);
													}
												// Changes the model in place; the adapter reads the
												// same list, so notifying it is enough to show the
												// new row.
												forbiddenRsp.getForbiddenTime().getDuration().add(duration);
												adapter.notifyDataSetChanged();
												}else{
												    showToast(R.string.add_fail);
												}
												//检测时间的合理性，开始时间必须小于结束时间---------end
												

											}
										}).show();
					}
				});



		// Attaches the edit/save click handler; setEditMode(false) then starts the page read-only.
		loadOnce();  //为修改/保存按钮设置监听器
		setEditMode(false);//进入只读状态
		return rootView;
	}


	/*注册修改/保存按钮的点击事件*/
	public void loadOnce () { 
		// The first press enters edit mode, the next press saves; the activity flags carry this
		// state, so other pages can see it.
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG,"点击");
				// secondPageEdited false means this page is read-only, so the press turns editing
				// on.
				if(!((CourseActivity)getActivity()).secondPageEdited){//为否时
					setEditMode(true);//变为可编辑
					btnEdit.setText(R.string.save);
					((CourseActivity)getActivity()).secondPageEdited = true;
					// The rows read secondPageEdited when they are bound, so they must be
					// refreshed after the flag is set; the refresh inside setEditMode ran before
					// it.
					adapter.notifyDataSetChanged();
					updateScreenLock();
				}else if(!((CourseActivity)getActivity()).fourthPageEdited){//fourthPageEdited为否时
					saveForbidden(); //保存禁用时间段
					adapter.notifyDataSetChanged();
					if (!slideSwitch.getToggleState()) {
						screenLockLayout.setVisibility(View.GONE);
					}
				}else{
					showToast(R.string.is_request); //正在发出请求，请稍等
				}
			}
		});

	}

	//保存禁用时间段设置，数据未变化时直接退出编辑状态
	public void saveForbidden(){
		// Replaces a null model with an empty one before the weekday mask is read from it.
		if (forbiddenRsp==null){
			forbiddenRsp = new GetCourseForbiddenRsp();
		}
		// Copies the checkbox state into the model, so the comparison below also sees weekday
		// changes.
		if(!buildWeekdayMask().equals(forbiddenRsp.getForbiddenTime().getWeekday())){
			forbiddenRsp.getForbiddenTime().setWeekday(buildWeekdayMask());
		}
		// The whole model is serialized, so a change to the switch, the days or any period makes
		// it differ from lastSavedJson.
		pendingJson = new Gson().toJson(forbiddenRsp);
		boolean is = true;
		if(!pendingJson.equals(lastSavedJson)){
			// The checks below apply only while the switch is on, that is, when disable is null or
			// anything other than "0"; a switched-off state is sent without them.
			if(forbiddenRsp!=null&&(forbiddenRsp.getDisable()==null ||!forbiddenRsp.getDisable().equals("0"))) {
				// At least one weekday must be checked: a null, empty or "0000000" mask blocks the
				// save with the week_no_save toast.
				if(forbiddenRsp.getForbiddenTime()!=null&&!CommonUtils2.isNullOrEmpty(forbiddenRsp.getForbiddenTime().getWeekday())&& !forbiddenRsp.getForbiddenTime().getWeekday().equals("0000000")){
					ArrayList<GetCourseForbiddenRsp.Duration > durationsTimes = forbiddenRsp.getForbiddenTime().getDuration();
					// With days chosen, at least one period is also required; an empty or null
					// list shows time_no_save.
					if(durationsTimes!=null&&durationsTimes.size()!=0){
						is = true;
					}else{
						is = false;
						showToast(R.string.time_no_save);  //时间段没有数据。
					}
				}else{
					is = false;
					showToast(R.string.week_no_save); //时间段天数没有选择。
				}
			}
			if(is) {
				// The serialized model must be under 3500 bytes in the platform's default charset;
				// a larger one is not sent and the forbidden_data toast is shown.
				if(pendingJson.getBytes().length <3500){
					// Sends only the disable flag and the ForbiddenTime, together with the session
					// identifiers; SetForbiddenListener handles the reply.
					SetCourseForbiddenReq setForbiddenRsp = new SetCourseForbiddenReq(deviceId, userId, UserManager.getInstance().token, watchUserId,
							forbiddenRsp.getDisable(), forbiddenRsp.getForbiddenTime());

					TypedJsonRequest dataRequest = (TypedJsonRequest) new TypedJsonRequest<>(
							ServerConfig.setForbiddenUrl, BaseRsp.class)
							.setMethod(HttpMethods.Post)
							.setHeaders(AesUtil.buildEncryptHeaders())
							.setHttpBody(new SessionKeyJsonBody(setForbiddenRsp))
							.setHttpListener(new SetForbiddenListener());
					LiteHttpHolder.getClient().executeAsync(dataRequest);
				}else{
					showToast(R.string.forbidden_data);
				}
			}
		}else{
			// Nothing changed, so the page leaves edit mode without contacting the server.
			btnEdit.setText(R.string.edit);
			((CourseActivity)getActivity()).secondPageEdited = false;
			setEditMode(false);
			// Closes the activity when its thirdPageEdited flag is set and firstPageEdited is not.
			if(((CourseActivity)getActivity()).thirdPageEdited&&!((CourseActivity)getActivity()).firstPageEdited){
				getActivity().finish();
			}

		}
		}


	//设置是否是编辑状态，并显示或隐藏“添加强制时间段”按钮等操作
	private  void setEditMode( boolean editable) {
		// Makes the weekday checkboxes and the switch editable or not, and shows the add button
		// only in edit mode.
		monday.setClickable(editable);
		tuesday.setClickable(editable);
		wednesday.setClickable(editable);
		thursday.setClickable(editable);
		friday.setClickable(editable);
		saturday.setClickable(editable);
		sunday.setClickable(editable);
		slideSwitch.setEditMode(editable);
		if(editable){
			rootView.findViewById(R.id.add_forbiden).setVisibility(View.VISIBLE);
		}else {
			rootView.findViewById(R.id.add_forbiden).setVisibility(View.GONE);
		}
			// Refreshes the rows, although they take their edit state from the activity's
			// secondPageEdited flag, not from the editable argument.
			adapter.notifyDataSetChanged();
	}

	
	/*刷新UI*/
	private void refreshForm() {

		// The switch is off only for a disable value of "0" after trimming; any other value turns
		// it on.
		if(forbiddenRsp.getDisable().trim().equals("0")){
			slideSwitch.setToggleOff();
		}else{
			slideSwitch.setToggleOn();
		}
		// Falls back to no days when the server gave no mask; the substrings below assume at least
		// seven characters.
		if (weekdayMask == null)
			weekdayMask = "0000000";
		// Each character maps to one box, Monday first: "1010000" checks Monday and Wednesday
		// only.
		if(weekdayMask.substring(0, 1).equals("1")){
			monday.setChecked(true);
		}else{
			monday.setChecked(false);
		}
		if(weekdayMask.substring(1, 2).equals("1")){
			tuesday.setChecked(true);
		}else{
			tuesday.setChecked(false);
		}
		if(weekdayMask.substring(2, 3).equals("1")){
			wednesday.setChecked(true);
		}else{
			wednesday.setChecked(false);
		}
		if(weekdayMask.substring(3, 4).equals("1")){
			thursday.setChecked(true);	
		}else{
			thursday.setChecked(false);	
		}
		if(weekdayMask.substring(4, 5).equals("1")){
			friday.setChecked(true);	
		}else{
			friday.setChecked(false);	
		}
		if(weekdayMask.substring(5, 6).equals("1")){
			saturday.setChecked(true);
		}else{
			saturday.setChecked(false);	
		}
		if(weekdayMask.substring(6, 7).equals("1")){
			sunday.setChecked(true);
		}else{
			sunday.setChecked(false);	
		}


		 // A newly loaded form always starts read-only.
		 setEditMode(false);
		 updateScreenLock();
		 adapter.notifyDataSetChanged();

	}

	final void updateScreenLock() {
		// Hides the screen-lock block while the switch is on and leaves it unchanged otherwise.
		if(slideSwitch.getToggleState()){
			screenLockLayout.setVisibility(View.GONE);
		}

	}

	//构造星期值
	private String buildWeekdayMask(){
		// Builds the reverse of the refreshForm mapping, Monday to Sunday; for example, checking
		// only Friday and Sunday gives "0000101".
		StringBuilder sb = new StringBuilder();
		sb.append(monday.isChecked()?"1":"0");
		sb.append(tuesday.isChecked()?"1":"0");
		sb.append(wednesday.isChecked()?"1":"0");
		sb.append(thursday.isChecked()?"1":"0");
		sb.append(friday.isChecked()?"1":"0");
		sb.append(saturday.isChecked()?"1":"0");
		sb.append(sunday.isChecked()?"1":"0");
		return sb.toString();
	}

	/**
	 * Caches one row's views in the row's tag, so a recycled row skips the findViewById calls.
	 */
	private final class ViewHolder {
		//禁用时间段
		TextView startTimeView;
		TextView endTimeView;
		ImageView deleteView;
		View dividerView;

	}

	/**
	 * Shows the model's duration list directly; edits made in the row dialogs write into that same
	 * list.
	 */
	private final class ForbiddenAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returns zero when the model, its ForbiddenTime or its duration list is null, so an
			// empty form shows no rows.
			int size = 0;
			if (forbiddenRsp!=null&&forbiddenRsp.getForbiddenTime()!=null)
				if (forbiddenRsp.getForbiddenTime().getDuration()!=null)
					size = forbiddenRsp.getForbiddenTime().getDuration().size();
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Has no null checks, so it relies on getCount having reported at least position + 1
			// rows.
			return forbiddenRsp.getForbiddenTime().getDuration().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Overwritten by every bound row, so after a refresh it holds the last row drawn, not
			// the row that was clicked.
			mPosition = position;
			Log.i(TAG, "mPosition:" + mPosition);
			// A recycled row keeps its holder in the tag; a new row is inflated and its holder
			// stored there.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context,
						R.layout.listitem_forbidden, null);

				holder.startTimeView = (TextView) convertView.findViewById(R.id.txt_forbidden_start);
				holder.endTimeView = (TextView) convertView.findViewById(R.id.txt_forbidden_end);
				holder.deleteView = (ImageView) convertView.findViewById(R.id.trash);
				holder.dividerView = convertView.findViewById(R.id.divider);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// Recycled views change rows, so the row index is stored on each child, and the click
			// handlers read it when clicked.
			holder.startTimeView.setTag(Integer.valueOf(position));
			holder.endTimeView.setTag(Integer.valueOf(position));
			holder.deleteView.setTag(Integer.valueOf(position));
			holder.dividerView.setTag(Integer.valueOf(position));

			holder.startTimeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the row index from the clicked view's tag, so the handler edits the
					// row the view currently shows.
					final int position = (Integer) v.getTag();
					String start_time =forbiddenRsp.getForbiddenTime().getDuration().get(position).getStart_time();
					// Parses the fixed "HH:mm" layout by position: "07:45" gives hour 7 and minute
					// 45.
					pickHour = Integer.parseInt((String) start_time.subSequence(0, 2));
					pickMinute = Integer.parseInt((String) start_time.subSequence(3, 5));
					final boolean isStart=true;

					Log.i(TAG, "点击了" + mPosition);
					Log.i(TAG, "点击了" + v.getTag());
					new TimePickerDialog(context, 3, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

							String   hour;
							String   minuteStr;

							if (hourOfDay < 10) {
								hour = "0" + Integer.toString(hourOfDay);
							} else {
								hour = Integer.toString(hourOfDay);
							}
							if (minute < 10) {
								minuteStr = "0" + Integer.toString(minute);
							} else {
								minuteStr = Integer.toString(minute);
							}
							selectedTime = hour + ":" + minuteStr;

							ArrayList<GetCourseForbiddenRsp.Duration> durationsTimes = forbiddenRsp.getForbiddenTime().getDuration();
							if (isStart) {
								// A new start must not equal the start of any row; the loop also
								// covers this row, so choosing its current start again shows
								// time_fail.
								for (int i = 0; i < durationsTimes.size(); i++) {
									if (selectedTime.equals(durationsTimes.get(i).getStart_time())) {
										showToast(R.string.time_fail);
										return;
									}
								}
								durationsTimes.get(position).setStart_time(selectedTime);
							} else {
								// A new end is kept only if it sorts after this row's start: with
								// start "09:00", "10:15" is accepted and "08:00" shows edit_fail.
								if (selectedTime.compareTo(durationsTimes.get(position).getStart_time()) > 0) {
									durationsTimes.get(position).setEnd_time(selectedTime);
								} else {
									showToast(R.string.edit_fail);
									return;
								}
							}
							adapter.notifyDataSetChanged();

						}

					}, pickHour, pickMinute, true).show();
				}
			});

			holder.endTimeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same as the start handler, but it reads and edits the end time, so isStart
					// is false and only the end check runs.
					final int position = (Integer) v.getTag();
					String end_time=forbiddenRsp.getForbiddenTime().getDuration().get(position).getEnd_time();
					pickHour = Integer.parseInt((String) end_time.subSequence(0, 2));
					pickMinute = Integer.parseInt((String) end_time.subSequence(3, 5));
					final boolean isStart = false;
					new TimePickerDialog(context, 3, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							String   hour;
							String   minuteStr;
							if (hourOfDay < 10) {
								hour = "0" + Integer.toString(hourOfDay);
							} else {
								hour = Integer.toString(hourOfDay);
							}
							if (minute < 10) {
								minuteStr = "0" + Integer.toString(minute);
							} else {
								minuteStr = Integer.toString(minute);
							}
							selectedTime = hour + ":" + minuteStr;

							ArrayList<GetCourseForbiddenRsp.Duration> durationsTimes = forbiddenRsp.getForbiddenTime().getDuration();
							if (isStart) {
								for (int i = 0; i < durationsTimes.size(); i++) {
									if (selectedTime.equals(durationsTimes.get(i).getStart_time())) {
										showToast(R.string.time_fail);
										return;
									}
								}
								durationsTimes.get(position).setStart_time(selectedTime);
							} else {
								if (selectedTime.compareTo(durationsTimes.get(position).getStart_time()) > 0) {
									durationsTimes.get(position).setEnd_time(selectedTime);
								} else {
									showToast(R.string.edit_fail);
									return;
								}
							}
							adapter.notifyDataSetChanged();

						}

					}, pickHour, pickMinute, true).show();
				}
			});


			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The bounds check skips a delete whose stored index is no longer in the list.
					ArrayList<GetCourseForbiddenRsp.Duration> durationsTimes = forbiddenRsp.getForbiddenTime().getDuration();
					int position = (Integer) v.getTag();
					if(durationsTimes.size()> position){
						forbiddenRsp.getForbiddenTime().getDuration().remove(position);
						adapter.notifyDataSetChanged();
					}	
				}
			});
			
			// In read-only mode the last row has no divider; the edit branch below shows it on
			// every row.
			if(position==getCount()-1){
				holder.dividerView.setVisibility(View.GONE);
			}else{
				holder.dividerView.setVisibility(View.VISIBLE);
			}
			//是否只读状态
			if (!((CourseActivity)getActivity()).secondPageEdited) {  //只读状态
				// Read-only rows hide the delete icon and ignore clicks on their times.
				holder.deleteView.setVisibility(View.GONE);
				holder.startTimeView.setClickable(false);
				holder.endTimeView.setClickable(false);

			} else { //编辑状态(可编辑)
				holder.deleteView.setVisibility(View.VISIBLE);
				holder.startTimeView.setClickable(true);
				holder.endTimeView.setClickable(true);
				holder.dividerView.setVisibility(View.VISIBLE);
			}

			// Each row shows the two stored strings as they are, with no reformatting.
			GetCourseForbiddenRsp.Duration duration =forbiddenRsp.getForbiddenTime().getDuration().get(position);
			holder.startTimeView.setText(duration.getStart_time());
			holder.endTimeView.setText(duration.getEnd_time());

			return convertView;
		}
	}

	/**
	 * 网络请求监听器, 请求服务器的禁用时段,主要用于第一次进入
	 *
	 */
	private final class GetForbiddenListener extends AccountErrorListener {
		@Override
		public void onStart(AbstractRequest abstractRequest) {
			Log.i(TAG, "http.onStart");
			// The progress dialog is shown only when the fragment is attached to a CourseActivity.
			FragmentActivity act= getActivity();
			if(act != null && act instanceof CourseActivity){
				((CourseActivity)act).showProgressDialog();
			}
			super.onStart(abstractRequest);
		}

		@Override
		public void onEnd(Response response) {
			Log.i(TAG, "http.onEnd");
			// Casts without an instanceof check, so it needs the host activity to be a
			// CourseActivity.
			if (getActivity() != null)
				((CourseActivity)getActivity()).hideProgressDialog();
			if (response.isConnectSuccess())
				Log.i(TAG, "ForbiddenListener.onEnd():" + response.toString());
			super.onEnd(response);
		}

		@Override
		public void onSuccess(Object originData, Response response) {
			// The model is replaced only when the reply has a disable value; otherwise the checks
			// below read the result code from the previous model.
			GetCourseForbiddenRsp rsp = (GetCourseForbiddenRsp) originData;
			Log.i(TAG, "http.onSuccess");
			if (response.isConnectSuccess())
				Log.i(TAG, "ForbiddenListener.onEnd():" + response.toString());
			if (rsp != null) {
				if (rsp.getDisable() != null)
					forbiddenRsp = rsp;

				// Result 1 takes the reply as the new baseline and caches its version and raw
				// response text for later fetches.
				if (forbiddenRsp.getResult().intValue() == 1) {
					weekdayMask = forbiddenRsp.getForbiddenTime().getWeekday();
					Gson gson = new Gson();
					lastSavedJson = gson.toJson(forbiddenRsp);
					PrefsHelper
							.getPrefs(context)
							.putString(userId + "forbiddenVersion" + watchUserId,
									forbiddenRsp.getVersion());
					// The raw response body is stored under the "forbidden" key that the result 0
					// branch reads back.
					PrefsHelper
							.getPrefs(context)
							.putString(userId + "forbidden" + watchUserId,
									response.getRequest()
											.getDataParser().getRawString());

				} else if (forbiddenRsp.getResult().intValue() == -1) {
					// Result -1 resets the switch and days to empty and shows the server's message
					// when one is given.
					forbiddenRsp.setDisable("0");
					weekdayMask = "0000000";
					if (!CommonUtils2.isNullOrEmpty(rsp.getErrMsg()))
						showToast(rsp.getErrMsg());
				} else if (forbiddenRsp.getResult().intValue() == 0) { //读取本地缓存
					// Result 0 rebuilds the model from the cached response; the fallback value is
					// the string "null", not JSON for a model.
					String forbidden = PrefsHelper
							.getPrefs(context)
							.getString(userId + "forbidden" + watchUserId, "null");
							Gson gson = new Gson();
							forbiddenRsp = gson.fromJson(forbidden,
							GetCourseForbiddenRsp.class);
					// Takes the mask and the baseline JSON from the cached model, so an unchanged
					// form compares equal at save time.
					weekdayMask = forbiddenRsp.getForbiddenTime().getWeekday();
					lastSavedJson = gson.toJson(forbiddenRsp);
					lastDisableState = forbiddenRsp.getDisable();
				}
				// Runs after every branch and takes the disable state from the model set above.
				lastDisableState = forbiddenRsp.getDisable();
				refreshForm();
			}
			super.onSuccess(originData, response);
		}

		@Override
		public void onFailure(HttpException e, Response response) {
			Log.i(TAG, "http.onFailure");
			// A failed fetch only shows a toast, and the form keeps its seeded defaults.
			showToast(R.string.forbidden_time_fail);
			super.onFailure(e, response);
		}
	}

	/**
	 * 保存禁用时间段的网络请求监听器
	 *
	 */
	private final class SetForbiddenListener extends AccountErrorListener {
		private boolean isDirty = false;

		@Override
		public void onStart(AbstractRequest abstractRequest) {
			// Shows the progress dialog with the true argument; the fetch listener's onStart uses
			// the no-argument form.
			Log.i(TAG, "setForbiddenListener.onStart");
			if (getActivity() instanceof CourseActivity)
				((CourseActivity)getActivity()).showProgressDialog(true);
			super.onStart(abstractRequest);
		}

		@Override
		public void onEnd(Response response) {
			Log.i(TAG, "setForbiddenListener.onEnd");
			if (response.isConnectSuccess())
				Log.i(TAG,
						"setForbiddenListener.onEnd():" + response.toString());
			super.onEnd(response);
		}

		@Override
		public void onSuccess(Object originData, Response response) {
			BaseRsp rsp = (BaseRsp) originData;
			Log.i(TAG, "setForbiddenListener.onSuccess");
			// Only result 1 counts as saved; a null reply or any other code goes to the rollback
			// branch.
			if ((rsp != null) && (rsp.getResult().intValue() == 1)) {
				btnEdit.setText(R.string.edit);
				setEditMode(false);
				if (getActivity() instanceof CourseActivity) {
					// Passes the command number 2 and the watch's id to CmdSocketService once the
					// save is accepted.
					CmdSocketService.startCommand(context,  2, watchUserId);
					((CourseActivity)getActivity()).secondPageEdited = false;
				}
				// The sent JSON becomes the new baseline, so pressing save again with no edits
				// just leaves edit mode.
				lastSavedJson = pendingJson;
			} else {
				// A refused save keeps the page in edit mode with the edits still in the model.
				if(rsp!=null)
					showToast(rsp.getErrMsg());
				// Turns the switch back only when its state differs from the one last loaded, so a
				// save without a switch change leaves it as it is.
				if (!lastDisableState.equals(forbiddenRsp.getDisable()))
					slideSwitch.rollBackToggleWithLis();
				// Clears the activity's thirdPageEdited flag and hides the progress dialog after a
				// refused save.
				if (getActivity() instanceof CourseActivity) {
					((CourseActivity)getActivity()).thirdPageEdited = false;
					((CourseActivity)getActivity()).hideProgressDialog();
				}
			}
			super.onSuccess(rsp, response);
		}

		@Override
		public void onFailure(HttpException e, Response response) {
			Log.i(TAG, "setForbiddenListener.onFailure+" + e);
			showToast(R.string.data_netfail);
			// A network failure undoes the switch the same way a refused save does, and the other
			// edits stay in the model.
			if (!lastDisableState.equals(forbiddenRsp.getDisable()))
				slideSwitch.rollBackToggleWithLis();
			if (getActivity() instanceof CourseActivity) {
				((CourseActivity)getActivity()).thirdPageEdited = false;
				((CourseActivity)getActivity()).hideProgressDialog();
			}
			super.onFailure(e, response);
		}
	}

}
