/*
 * Lets the user pick a date range and fetch the matching consumption records from the server into
 * a list. The two date fields start at one month ago and today. Tapping a field or its layout
 * opens a date picker, which writes the chosen day back as yyyy-MM-dd through the shared
 * formatter. The query button checks both fields, widens them to whole days, and sends an
 * encrypted POST built from the logged-in user's data. On success the result replaces the consumes
 * field that the adapter reads, and the tip view shows when the list comes back empty.
 */
package com.evletix.fwatch.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.data.api.GetConsumeReq;
import com.evletix.fwatch.data.api.GetConsumeRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.ServerConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 消费记录
 *
 */
public class ConsumeRecordActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView listView;
	/**
	 * Row icons by consume type: index 1 is used for TYPE_FIRST, index 2 for TYPE_SECOND, and
	 * index 0 for any other type.
	 */
	public int[] icons = new int[] { R.drawable.ic_launcher, // other
			R.drawable.ic_consume_for_phone, // phone
			R.drawable.ic_consume_for_watch, // watch
	};
	EditText beginTimeEdit;
	EditText endTimeEdit;
	private LinearLayout beginTimeLayout;
	private LinearLayout endTimeLayout;
	public Context context;
	private SimpleDateFormat sdf;
	TextView tipView;
	ConsumeAdapter adapter;
	public List<GetConsumeRsp.Consume> consumes;

	private void showDatePicker(final EditText editText) {
		// The picker always opens on today's date, not on the date already in the field.
		Calendar cal = Calendar.getInstance();
		new DatePickerDialog(this.context, 3, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The Date constructor counts years from 1900 and months from zero, which matches
				// the zero-based month the picker reports, so month index 0 gives January.
				Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
				editText.setText(sdf.format(date));
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_consumption_record;
	}

	@Override
	public void onClick(View v) {
		// Both the text field and its surrounding layout use this listener, and each pair opens
		// the same picker for the same field.
		switch (v.getId()) {
		case R.id.et_begin_time:
		case R.id.begin_time:
			showDatePicker(beginTimeEdit);
			break;
		case R.id.et_end_time:
		case R.id.end_time:
			showDatePicker(endTimeEdit);
			break;
		}
	}

	private final class ConsumeViewHolder {
		public ImageView iconView;
		TextView nameView;
		public TextView dateView;
		public TextView priceView;
	}

	/**
	 * Reads the activity's consumes field on every call, so replacing that list and notifying the
	 * adapter is enough to refresh the rows.
	 */
	final class ConsumeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return consumes == null ? 0 : consumes.size();
		}

		@Override
		public Object getItem(int position) {
			return consumes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ConsumeViewHolder holder;

			if (convertView == null) {
				holder = new ConsumeViewHolder();

				convertView = View.inflate(context,
						R.layout.listitem_consumption_record, null);

				
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_mark_name);
				holder.dateView = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.tv_price);

				convertView.setTag(holder);

			} else {

				holder = (ConsumeViewHolder) convertView.getTag();
			}
			GetConsumeRsp.Consume item = consumes.get(position);
			int iconRes = icons[0];
			if(item.getType()==GetConsumeRsp.ConsumeType.TYPE_SECOND){
				iconRes = icons[2];
			}else if (item.getType()==GetConsumeRsp.ConsumeType.TYPE_FIRST){
				iconRes = icons[1];
			}
			holder.iconView.setImageResource(iconRes);		
			// A non-empty buy item is added in front with a colon, so buy item "A" and app name
			// "B" show as "A:B"; otherwise only the app name appears.
			String userName = CommonUtils2.isNullOrEmpty(item.getBuyItem()) ? "" : item
					.getBuyItem() + ":";
			holder.nameView.setText(userName + item.getAppName());
			holder.dateView.setText(item.getTime());
			holder.priceView.setText(item.getPrice());
			return convertView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setTitleBar(R.string.title_consumption_record);
		beginTimeEdit = (EditText) findViewById(R.id.et_begin_time);
		endTimeEdit = (EditText) findViewById(R.id.et_end_time);
		beginTimeLayout = (LinearLayout) findViewById(R.id.begin_time);
		endTimeLayout = (LinearLayout) findViewById(R.id.end_time);
		tipView = (TextView) findViewById(R.id.tv_tip);
		findViewById(R.id.btn_query).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String mobile = UserManager.getInstance().mobile;
						Integer userid = UserManager.getInstance().userId;
						// 获取开始日期
						String startTime = beginTimeEdit.getText().toString();
						String endTime = endTimeEdit.getText().toString();

						// Both fields must be non-empty; an empty one shows a toast and no request
						// is sent. The text itself is not checked against the date format.
						if (CommonUtils2.isNullOrEmpty(startTime)) {
							showToast(R.string.start_time_null);
							return;
						}
						if (CommonUtils2.isNullOrEmpty(endTime)) {
							showToast(R.string.end_time_null);
							return;
						}
						// The day-only strings are extended to the first and last second of their
						// days, so the range covers both end days in full.
						startTime = startTime + " 00:00:00";
						endTime = endTime + " 23:59:59";

						String token = UserManager.getInstance().token;
						String psd = UserManager.getInstance().password;
						String url = ServerConfig.getConsumeUrl;
						TypedJsonRequest<GetConsumeRsp> req = new TypedJsonRequest<GetConsumeRsp>(
								url, GetConsumeRsp.class)
								.setMethod(HttpMethods.Post)
								.setHeaders(AesUtil.buildEncryptHeaders())
								.setHttpBody(
										new SessionKeyJsonBody(
												new GetConsumeReq(mobile,
														userid, token, psd,
														startTime, endTime)))
								.setHttpListener(
										new AccountErrorListener<GetConsumeRsp>() {

											@Override
											public void onSuccess(
													GetConsumeRsp data,
													Response response) {
												hideProgressDialog();
												// A result greater than zero counts as success.
												// Anything else, including a null response object,
												// shows the load failure toast and leaves the list
												// as it was.
												if (data != null
														&& data.getResult() != null
														&& data.getResult() > 0) {

													consumes = data.getConsume();
													// The adapter is notified in both branches; the tip
													// view is visible only when the returned list is
													// empty.
													if (consumes.size() > 0) {
														tipView.setVisibility(View.GONE);
														adapter.notifyDataSetChanged();
													} else {
														tipView.setVisibility(View.VISIBLE);
														adapter.notifyDataSetChanged();
													}

												} else {
													showToast(R.string.load_buy_fail);
												}

												super.onSuccess(data, response);

											}

											@Override
											public void onFailure(
													HttpException e,
													Response response) {
												hideProgressDialog();
												showToast(R.string.get_buy_fail);
												super.onFailure(e, response);
											}

											@Override
											public void onStart(
													AbstractRequest request) {
												// The progress dialog opens when the request starts
												// and is hidden in onSuccess, onFailure and onEnd.
												showProgressDialog();
												super.onStart(request);
											}

											@Override
											public void onEnd(Response response) {
												hideProgressDialog();
												super.onEnd(response);
											}
										});

						// The request runs asynchronously, so this handler returns at once and the
						// results arrive through the listener above.
						LiteHttpHolder.getClient().executeAsync(req);

					}
				});

		listView = (ListView) findViewById(R.id.lv_consumption_record);
		listView.setDivider(getResources().getDrawable(R.drawable.list_divider));

		// The divider is one density-independent pixel, converted to pixels for the current
		// screen.
		listView.setDividerHeight((int) DisplayUtils.dpToPx(this, 1.0F));
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		Date endDate = cal.getTime();
		// 月份减1；如果系统当前时间8月31号，算出来的是7月31号
		cal.add(Calendar.MONTH, -1);
		Date startDate = cal.getTime();
		// Created before the fields are filled and before any picker can open, since both of them
		// format through it.
		sdf = new SimpleDateFormat("yyyy-MM-dd");

		beginTimeEdit.setText(sdf.format(startDate));
		endTimeEdit.setText(sdf.format(endDate));

		adapter = new ConsumeAdapter();
		listView.setAdapter(adapter);
		beginTimeLayout.setOnClickListener(this);
		endTimeLayout.setOnClickListener(this);
		beginTimeEdit.setOnClickListener(this);
		endTimeEdit.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
