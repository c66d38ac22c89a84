/*
 * Shows a watch user's daily gift and praise counters and lets the app user send a praise of one
 * to five stars. onCreate posts a fetch request (action 3003), and a GiftListener reports back
 * through onSuccess or onError, which rebuild the digit images and star row from the GiftRsp. If
 * the response's star count is zero, tapping a star chooses the count and enables the submit
 * button; onClick then posts the praise (action 3001), and its response goes through the same
 * onSuccess path. The flags praiseRequested and alreadyPraised carry state between the click
 * handler and that callback.
 */
package com.lanrano.restylewatchaar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.request.JsonRequest;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.request.param.HttpParamModel;
import com.lanrano.restylewatchaar.utils.DialogHelper;
import com.lanrano.restylewatchaar.utils.GiftCallback;
import com.lanrano.restylewatchaar.utils.GiftListener;
import com.lanrano.restylewatchaar.utils.GiftRsp;
import com.lanrano.restylewatchaar.utils.JsonUtils;
import com.lanrano.restylewatchaar.utils.LiteHttpHolder;
import com.lanrano.restylewatchaar.utils.NetworkUtils;
import com.lanrano.restylewatchaar.utils.RestyleLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftUpActivity extends Activity implements OnClickListener,
		GiftCallback {

	TextView nickText;
	TextView stepText;
	Button submitButton;

	RelativeLayout backLayout;

	LinearLayout giftTodayLayout;
	LinearLayout giftTodayUserLayout;
	LinearLayout giftTotalLayout;
	LinearLayout starLayout;

	ImageView[] starImages;

	String watchUserId;
	String appUserId;
	String watchNickName;
	/**
	 * Stars the user has chosen or, after a response, the server's gift_star_count; zero in a
	 * response is what keeps the stars clickable.
	 */
	int starCount = 0;

	/**
	 * Set just before a praise request so the next successful response shows the thank-you toast
	 * once, then cleared.
	 */
	boolean praiseRequested = false;
	Context context;
	/**
	 * Becomes true when a response reports a nonzero star count, and nothing shown resets it, so
	 * later submit clicks only show the already-praised toast.
	 */
	boolean alreadyPraised = false;

	// Renders each digit of the counters as a "shuzi_<digit>" mipmap image.
	private void showNumbers(int giftToday, int giftTodayUser, int giftTotal) {
		// Each character of the decimal string picks one image, so 120 becomes shuzi_1, shuzi_2,
		// shuzi_0; views are appended, so callers must clear the layouts first.
		String number_giftToday = String.valueOf(giftToday);
		String number_giftTodayUser = String.valueOf(giftTodayUser);
		String number_giftTotal = String.valueOf(giftTotal);
		// One LayoutParams instance is shared by every digit view in all three rows.
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < number_giftToday.length(); i++) {
			String this_number = "shuzi_" + number_giftToday.charAt(i);
			RestyleLog.log("this " + this_number);
			int this_resourceId = getResources().getIdentifier(this_number,
					"mipmap", getPackageName());
			RestyleLog.log("this id " + this_resourceId);
			ImageView img = new ImageView(this);
			img.setImageResource(this_resourceId);
			giftTodayLayout.addView(img);
			img.setLayoutParams(layoutParams);
		}
		for (int i = 0; i < number_giftTodayUser.length(); i++) {
			String this_number = "shuzi_" + number_giftTodayUser.charAt(i);
			RestyleLog.log("this " + this_number);
			int this_resourceId = getResources().getIdentifier(this_number,
					"mipmap", getPackageName());
			ImageView img = new ImageView(this);
			img.setImageResource(this_resourceId);
			giftTodayUserLayout.addView(img);
			img.setLayoutParams(layoutParams);
		}
		for (int i = 0; i < number_giftTotal.length(); i++) {
			String this_number = "shuzi_" + number_giftTotal.charAt(i);
			RestyleLog.log("this " + this_number);
			int this_resourceId = getResources().getIdentifier(this_number,
					"mipmap", getPackageName());
			ImageView img = new ImageView(this);
			img.setImageResource(this_resourceId);
			giftTotalLayout.addView(img);
			img.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Ids for the fetch request; onCreate passes the app user as source and the watch user as
	 * target.
	 */
	class Gift implements HttpParamModel {
		String gift_source;
		String gift_target;

		public Gift(String gift_source, String gift_target) {
			this.gift_source = gift_source;
			this.gift_target = gift_target;
		}

		public String getGift_source() {
			return gift_source;
		}

		public String getGift_target() {
			return gift_target;
		}

		public void setGift_source(String gift_source) {
			this.gift_source = gift_source;
		}

		public void setGift_target(String gift_target) {
			this.gift_target = gift_target;
		}
	}

	/**
	 * Same ids as Gift plus the chosen star count, sent with the praise request.
	 */
	class Praise implements HttpParamModel {
		String gift_source;
		String gift_target;
		int gift_star_count;

		public Praise(int gift_star_count, String gift_source,
				String gift_target) {
			this.gift_source = gift_source;
			this.gift_target = gift_target;
			this.gift_star_count = gift_star_count;
		}

		public String getGift_source() {
			return gift_source;
		}

		public int getGift_star_count() {
			return gift_star_count;
		}

		public String getGift_target() {
			return gift_target;
		}

		public void setGift_source(String gift_source) {
			this.gift_source = gift_source;
		}

		public void setGift_star_count(int gift_star_count) {
			this.gift_star_count = gift_star_count;
		}

		public void setGift_target(String gift_target) {
			this.gift_target = gift_target;
		}

	}

	/**
	 * Wraps the action code and the Gift payload that JsonBody posts for the fetch.
	 */
	class GetGiftJson implements HttpParamModel {
		int actionid;
		Gift data;

		public GetGiftJson(int actionid, Gift data) {
			this.actionid = actionid;
			this.data = data;
		}

		public int getActionid() {
			return actionid;
		}

		public Gift getData() {
			return data;
		}

		public void setActionid(int actionid) {
			this.actionid = actionid;
		}

		public void setData(Gift data) {
			this.data = data;
		}
	}

	/**
	 * Wraps the action code and the Praise payload that JsonBody posts when the user submits.
	 */
	class GetPraiseJson implements HttpParamModel {
		int actionid;
		Praise data;

		public GetPraiseJson(int actionid, Praise data) {
			this.actionid = actionid;
			this.data = data;
		}

		public int getActionid() {
			return actionid;
		}

		public Praise getData() {
			return data;
		}

		public void setActionid(int actionid) {
			this.actionid = actionid;
		}

		public void setData(Praise data) {
			this.data = data;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		this.setContentView(R.layout.activity_gift);
		// Both ids must come from the launching Intent; if either is null or empty, no request is
		// made and only an error toast is shown.
		this.watchUserId = this.getIntent().getStringExtra("watchUserId");
		this.watchNickName = this.getIntent().getStringExtra("watchNickName");
		this.appUserId = this.getIntent().getStringExtra("appUserId");

		this.nickText = (TextView) this.findViewById(R.id.tv_watch_user_nick);
		this.stepText = (TextView) this.findViewById(R.id.tv_step);
		this.submitButton = (Button) this.findViewById(R.id.ib_submit);

		this.backLayout = (RelativeLayout) this
				.findViewById(R.id.iv_left_back);
		this.backLayout.setBackgroundResource(R.drawable.rs_btn_common);
		this.backLayout.setOnClickListener(this);

		this.giftTodayLayout = (LinearLayout) this
				.findViewById(R.id.ll_iv_jrdz);
		this.giftTodayUserLayout = (LinearLayout) this
				.findViewById(R.id.ll_iv_jrdzrs);
		this.giftTotalLayout = (LinearLayout) this
				.findViewById(R.id.ll_iv_ljdzs);
		this.starLayout = (LinearLayout) this.findViewById(R.id.ll_star);

		// Placeholder step count and a disabled submit button until the first successful response
		// fills in real values.
		this.stepText.setText(this.getText(R.string.today_step) + "0");
		this.nickText.setText(this.watchNickName);
		this.submitButton.setEnabled(false);

		if (this.watchUserId != null && this.watchUserId.length() > 0
				&& this.appUserId != null && this.appUserId.length() > 0) {
			if (NetworkUtils.getNetworkType(this) != NetworkUtils.NETWORK_NONE) {
				// Action 3003 goes into both the request body and the GiftListener, which delivers
				// the result to onSuccess or onError.
				GetGiftJson getGiftJson = new GetGiftJson(3003, new Gift(
						this.appUserId, this.watchUserId));
				JsonRequest<GiftRsp> jsonRequest = new JsonRequest<GiftRsp>(
						"http://api.watch-service.example:8085/api/mobile_api.form",
						GiftRsp.class)
						.setMethod(HttpMethods.Post)
						.setHttpBody(new JsonBody(getGiftJson) {

						})
						.setHttpListener(new GiftListener(this, 3003));
				// The request runs asynchronously, so the views stay at their placeholder state
				// until a callback arrives.
				LiteHttpHolder.getLiteHttp(this.context).executeAsync(
						jsonRequest);
			} else {
				DialogHelper.showToast(this, "网络无法连接!");
			}
		} else {
			DialogHelper.showToast(this, "参数错误");
		}
	}

	/**
	 * Copies the response into a JSONObject so that onSuccess can read every field through
	 * JsonUtils with null or zero defaults; on a JSONException the trace is printed and the partly
	 * filled object is returned.
	 */
	private static JSONObject buildJson(GiftRsp rsp) {
		JSONObject data = new JSONObject();
		try {
			data.put("gift_star_count", rsp.getGift_star_count());
			data.put("status", rsp.getStatus());
			data.put("gift_total", rsp.getGift_total());
			data.put("user_nick", rsp.getUser_nick());
			data.put("gift_today_user", rsp.getGift_today_user());
			data.put("gift_today", rsp.getGift_today());
			data.put("step_today", rsp.getStep_today());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	@Override
	public final void onSuccess(final GiftRsp data) {
		DialogHelper.dismissProgress();
		// Only status 1 counts as success; a null response or any other status leads to the
		// failure toast and leaves the views as they were.
		if (data != null && data.getStatus() == 1) {
			if (this.praiseRequested) {
				this.praiseRequested = false;
				DialogHelper.showToast(this, "感谢您的点赞，孩子的成长需要您的鼓励和赞美！");
			}
			JSONObject json = buildJson(data);
			// All four containers are emptied first because showNumbers and the star loop only
			// append, so a second response would otherwise double the images.
			this.giftTotalLayout.removeAllViews();
			this.starLayout.removeAllViews();
			this.giftTodayLayout.removeAllViews();
			this.giftTodayUserLayout.removeAllViews();

			// Submit starts disabled with no listener; the branches below turn it back on, either
			// after a star tap or when a praise already exists.
			this.submitButton.setEnabled(false);
			this.submitButton.setOnClickListener(null);
			String nick = JsonUtils.getStringOrNull(json, "user_nick");
			if (nick != null && nick.length() > 0) {
				this.nickText.setText(nick);
			}

			int giftToday = JsonUtils.getIntOrZero(json, "gift_today");
			int giftTodayUser = JsonUtils.getIntOrZero(json, "gift_today_user");
			int giftTotal = JsonUtils.getIntOrZero(json, "gift_total");
			this.starCount = JsonUtils
					.getIntOrZero(json, "gift_star_count");
			int stepToday = JsonUtils.getIntOrZero(json, "step_today");

			this.stepText.setText("" + this.getText(R.string.today_step)
					+ stepToday);
			this.showNumbers(giftToday, giftTodayUser, giftTotal);

			// The row always has five stars; tags 1 to 5 record each star's position so the click
			// handler can recover it.
			starImages = new ImageView[5];
			LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(2, 2, 2, 2);
			for (int i = 0; i < 5; i++) {
				ImageView this_star = new ImageView(this);
				starImages[i] = this_star;
				this_star.setLayoutParams(layoutParams);
				starLayout.addView(this_star);
				this_star.setTag(i + 1);
				this_star.setImageResource(R.mipmap.heixiaolian);
				
				// When the star count is zero, the stars choose a rating; otherwise they only
				// repeat the already-praised message.
				if (this.starCount == 0) {
					this_star.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping star n sets starCount to n, makes children n to 4 dark and
							// children 0 to n-1 lit; for example, tapping star 3 lights 0, 1 and 2
							// and darkens 3 and 4.
							int count = Integer.parseInt(v.getTag()
									.toString());
							switch (count) {
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:

								starCount = count;
								for (int i = count; i < 5; i++) {
									ImageView tempImageView = ((ImageView) starLayout.getChildAt(i));
									tempImageView.setImageResource(R.mipmap.heixiaolian);
								}
								for (int i = 0; i < count; i++) {
									ImageView tempImageView = ((ImageView) starLayout.getChildAt(i));

									tempImageView.setImageResource(R.mipmap.xiaolian);
								}
								
								
								submitButton.setEnabled(true);
								submitButton
										.setOnClickListener(GiftUpActivity.this);
							// Case 5 falls through to this break, which only ends the switch.
							default:
								break;
							}
						}
					});
				} else {
					// Submit is enabled here so that a tap reaches onClick, which sees
					// alreadyPraised and shows the already-praised toast instead of sending.
					this.alreadyPraised = true;
					submitButton.setEnabled(true);
					this.submitButton.setOnClickListener(this);
					this_star.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogHelper.showToast(GiftUpActivity.this,
									"今天已经点赞了，请明天再来!");
						}
					});
				}
			}
			// Lights the first starCount stars from the response; the i<5 check stops a count
			// above five from reading a child that does not exist, so 7 lights all five.
			for (int i = 0; i < this.starCount; i++) {
				if(i<5){
				 ImageView tempImageView = ((ImageView) starLayout.getChildAt(i));
				tempImageView.setImageResource(R.mipmap.xiaolian);}
			}
		} else {
			DialogHelper.showToast(this, "显示数据获取失败!");
		}
	}

	@Override
	public final void onError() {
		// Clears the progress dialog opened by a praise submit so a failed request doesn't leave
		// the non-cancelable spinner on screen.
		DialogHelper.dismissProgress();
		DialogHelper.showToast(this, "网络异常!");
	}

	@Override
	public void onClick(View v) {
		if (v == this.submitButton) {
			// The flag comes from the last successful response, so a user who has already praised
			// today gets a toast and no request.
			if (!this.alreadyPraised) {
				if (NetworkUtils.getNetworkType(this) != NetworkUtils.NETWORK_NONE) {
					// The dialog is stored on DialogHelper so that onSuccess and onError can close
					// it through dismissProgress.
					DialogHelper.progressDialog = new ProgressDialog(this,
							R.style.rs_customProgressDialog);
					View progressbarView = View.inflate(this,
							R.layout.loading2, null);
					DialogHelper.progressDialog.setMessage("");
					DialogHelper.progressDialog.setCancelable(false);
					DialogHelper.progressDialog.show();
					// The custom loading view is set after show() so the dialog's own layout,
					// built on first show, doesn't replace it.
					DialogHelper.progressDialog
							.setContentView(progressbarView);
					// Set before sending so that onSuccess can tell a praise response from the
					// initial fetch and show the thank-you toast.
					this.praiseRequested = true;
					// The star count sent is whatever the last star tap stored, from 1 to 5,
					// because submit is only enabled after a tap in this branch.
					GetPraiseJson getPraiseJson = new GetPraiseJson(3001,
							new Praise(this.starCount, this.appUserId,
									this.watchUserId));
					JsonRequest<GiftRsp> jsonRequest = new JsonRequest<GiftRsp>(
							"http://api.watch-service.example:8085/api/mobile_api.form",
							GiftRsp.class)
							.setMethod(HttpMethods.Post)
							.setHttpBody(new JsonBody(getPraiseJson))
							.setHttpListener(
									new GiftListener(this, 3001));
					LiteHttpHolder.getLiteHttp(this.context).executeAsync(
							jsonRequest);
				} else {
					DialogHelper.showToast(this, "网络无法连接!");
				}
			} else {
				DialogHelper.showToast(this, "今天已经点赞了，请明天再来!");
			}
		}
		// Tapping the back area closes the activity, discarding any pending result.
		if (v == this.backLayout) {
			finish();
		}
	}
}
