/*
 * Builds a rounded, bordered panel for redeeming points against an order, and as soon as it is
 * built posts a signed query for that order to a remote reward service. The full constructor lays
 * out a close link, a title, the product and amount text, a content area, dividers, a progress
 * spinner and a two-button row, and wires the caller's confirm and cancel listeners to them before
 * calling httpRequst. httpRequst hands a JSON body to SdkHttpTask. Its listener hides the spinner,
 * and on a result of 1 stores the returned exkey in the shared static exChargeKey and renders the
 * returned template as HTML. It also toasts any returned tip through handler. The context-only
 * constructor creates no views, so requests made from it skip every view update.
 */
package com.evletix.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zm.cccharge.ccuser.ZmPaymentInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditPayDialog extends RelativeLayout {
	/**
	 * Vertical pair of an image above a caption, each centred and padded 10 px, whose background
	 * changes with its state once setLayoutBackground is called.
	 */
	class MyImageButton extends LinearLayout {
		ImageView mButtonImage;
		TextView mButtonText;

		public MyImageButton(Context context) {
			super(context);
			mButtonImage = new ImageView(context);
			mButtonText = new TextView(context);
			mButtonImage.setPadding(10, 10, 10, 10);
			mButtonText.setPadding(10, 10, 10, 10);
			mButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
			this.setOrientation(LinearLayout.VERTICAL);

			int buttonWidth = 140;
			int buttonHeight = 80;
			int dip_width = px2dip(context, buttonWidth);
			int dip_height = px2dip(context, buttonHeight);
			LayoutParams param1 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param1.gravity = Gravity.CENTER;
			this.addView(mButtonImage, param1);

			LayoutParams param2 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param2.gravity = Gravity.CENTER;
			this.addView(mButtonText, param2);
		}

		public void setImageResource(int resId) {
			mButtonImage.setImageResource(resId);
		}

		public void setImageResource(Bitmap bitmap) {
			mButtonImage.setImageBitmap(bitmap);
		}

		/**
		 * StateListDrawable shows the first entry whose states all match the view, so the order of
		 * these calls matters. Any focused or pressed state shows pressDraw, a plain enabled view
		 * shows nomarlDraw, and the empty set last catches every remaining case, such as a
		 * disabled view.
		 */
		public void setLayoutBackground(Drawable nomarlDraw,
				Drawable pressDraw, Drawable unableDraw) {
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_focused }, pressDraw);
			bg.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressDraw);
			bg.addState(new int[] { android.R.attr.state_focused }, pressDraw);
			bg.addState(new int[] { android.R.attr.state_pressed }, pressDraw);
			bg.addState(new int[] { android.R.attr.state_enabled }, nomarlDraw);
			bg.addState(new int[] {}, nomarlDraw);
			this.setBackgroundDrawable(bg);
		}

		public void setText(int strId) {
			mButtonText.setText(strId);
		}

		public void setText(CharSequence text) {
			mButtonText.setText(text);
		}

		public void setTextColor(int color) {
			mButtonText.setTextColor(color);
		}
	}

	final public static int DIALOG_STYLE_DEFAULT = 0;
	final public static int DIALOG_STYLE_MM = 1;

	final public static int LEFT_BUTTON_ID = 10000;
	final public static int RIGHT_BUTTON_ID = 10001;

	final public static String DIALOG_BG_COLOR = "#e0e0e0";
	final public static String MM_BTN_TEXT_COLOR = "#ffffff";
	final public static String CONTENT_TEXT_COLOR = "#ffec980f";
	final public static String LIGHT_COLOR = "#0967b1";
	final public static String GRAY_COLOR = "#b4b4b4";

	/**
	 * Base joined in httpRequst with one of the paths below, such as query, to form each request
	 * target.
	 */
	private final String API="http://reward.example:3322";
	public static String query="/sdkreward/query";
	public static final String exchange="/sdkreward/exchange";
	public static String add="/sdkreward/add";
	/**
	 * Set from the exkey field of a successful response; being static, one value is shared by
	 * every instance and outlives any single panel.
	 */
	public static String exChargeKey="";

	/**
	 * View ids used as anchors by the RelativeLayout BELOW rules in initDefaultStyle; each id
	 * assigned to a view must differ from the others, or a rule would anchor to the wrong view.
	 */
	private int TV_ID = 1;
	private static int TV_ID2 = 3;
	private static int TV_ID3 = 4;
	/**
	 * Exposes the id (3) of the product and amount text so callers can find that view inside the
	 * panel.
	 */
	public static final int CONTENT_TEXT_ID = TV_ID2;
	private static int TV_ID4 = 8;
	private static int TV_ID5 = 11;
	private static int ET_ID1 = 12;
	private static int ET_ID2 = 13;
	private static int BT_ID3 = 14;

	private int RL_ID = 2;
	private int RL_ID2 = 7;
	private int BT_ID1 = 5;
	private int BT_ID2 = 6;
	private int RL_ID3 = 9;
	private int GRIDVIEW_ID3 = 10;

	private Dialog dialog;
	private AlertDialog mDlg;
	private SdkHttpTask mHttpTask ;
	private TextView mTvContent;
	private Context context;
	private ProgressBar mProgressBar;


	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that creates
	 * the panel; onResponse routes tips through it so each toast of msg.obj, read as a String, is
	 * shown on that thread.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(context, (String)msg.obj, Toast.LENGTH_SHORT).show();
		}


	};
	String tip="";


	/**
	 * Keeps the supplied dialog and context, then builds the full layout and sends the initial
	 * query; dialogType is not read.
	 */
	@SuppressWarnings("deprecation")
	public CreditPayDialog(Dialog builder,Context context,ZmPaymentInfo prop,
			View.OnClickListener confirmListener,
			View.OnClickListener cancleListener, int dialogType) {
		super(context);
		this.context = context;
		this.dialog = builder;
		initDefaultStyle(context,prop, new int[] { 0, 1 },confirmListener, cancleListener);

	}

	/**
	 * Only stores the context, so mProgressBar and mTvContent stay null and httpRequst's null
	 * checks skip them.
	 */
	public CreditPayDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Resolves a resource by name and type in the given context's package; getIdentifier returns 0
	 * when no such resource exists.
	 */
	private int getResId(Context ctx, String id, String type) {
		return super.getResources().getIdentifier(id, type,
				ctx.getPackageName());
	}

	private void initDefaultStyle(final Context context,ZmPaymentInfo prop,

								  int[] feeValues,
			View.OnClickListener confirmListener,
			final View.OnClickListener cancleListener) {
		context.getAssets();
		int stroakColor = Color.parseColor("#525252");
		int fillColor = Color.parseColor("#e0e1e3");
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(fillColor);
		gd.setCornerRadius(10);
		gd.setStroke(3, stroakColor);
		// Panel background: light fill, 3 px dark stroke and 10 px corners.
		this.setBackgroundDrawable(gd);
		this.setPadding(10,10,10,10);
		TextView sales = new TextView(context);
		sales.setText("关闭");
		sales.setTextColor(Color.parseColor("#000000"));
		sales.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
		LayoutParams param20 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param20.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param20.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param20.setMargins(5, 5, 5, 5);
		this.addView(sales, param20);
		// The close link, pinned top-right, shares the cancel listener with the return button.
		sales.setOnClickListener(cancleListener);

		// -----------------------顶部标题------------------------------

		TextView textDes = new TextView(context);
		textDes.setText("积分兑换");
		textDes.setTextColor(Color.parseColor("#000000"));
		textDes.setGravity(Gravity.CENTER);
		textDes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		textDes.setTypeface(Typeface.DEFAULT_BOLD);
		// The title takes TV_ID so the first divider can be placed below it.
		textDes.setId(TV_ID);
		LayoutParams param1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.addView(textDes, param1);

		ImageView imgViewLown1 = new ImageView(context);
		imgViewLown1.setBackgroundColor(Color.parseColor("#c8c8c8"));
		imgViewLown1.setId(RL_ID);
		LayoutParams param2 = new LayoutParams(LayoutParams.FILL_PARENT, 2);
		param2.addRule(RelativeLayout.BELOW,TV_ID);
		this.addView(imgViewLown1, param2);

		TextView textDes2 = new TextView(context);
		// Product name and amount come from prop and are rendered as HTML; the amount is shown as
		// given, not converted.
		textDes2.setText(Html.fromHtml(String.format(
				"<b>商品：</b><font size='22'> %s </font> <br /><b>金额：</b><font color='red' size='8'>%s</font>元",
				prop.getPayTip(), prop.getAmount())));
		textDes2.setTextColor(Color.parseColor("#000000"));
		textDes2.setPadding(10, 10, 10, 10);
		textDes2.setId(TV_ID2);
		LayoutParams param2I = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		param2I.addRule(RelativeLayout.BELOW, RL_ID);
		param2I.setMargins(10, 5, 5, 5);
		param2I.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.addView(textDes2, param2I);

		ImageView imgViewLown2 = new ImageView(context);
		imgViewLown2.setBackgroundColor(Color.parseColor("#c8c8c8"));
		imgViewLown2.setId(RL_ID2);
		LayoutParams param23 = new LayoutParams(LayoutParams.FILL_PARENT, 2);
		param23.addRule(RelativeLayout.BELOW,TV_ID2);
		this.addView(imgViewLown2, param23);

		mTvContent = new TextView(context);
		mTvContent.setTextColor(Color.parseColor("#000000"));
		// LinkMovementMethod makes links inside the server-supplied HTML template clickable.
		mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
		mTvContent.setPadding(10, 10, 10, 10);
		mTvContent.setId(TV_ID4);
		LayoutParams param3I = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param3I.setMargins(10, 5, 5, 5);
		param3I.addRule(RelativeLayout.BELOW, RL_ID2);
		this.addView(mTvContent, param3I);


		ImageView imgViewLown3 = new ImageView(context);
		imgViewLown3.setBackgroundColor(Color.parseColor("#c8c8c8"));
		imgViewLown3.setId(RL_ID3);
		LayoutParams param241 = new LayoutParams(LayoutParams.FILL_PARENT, 2);
		param241.addRule(RelativeLayout.BELOW,TV_ID4);
		this.addView(imgViewLown3, param241);


		//进度条

		mProgressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleSmall);
		mProgressBar.setVisibility(View.VISIBLE);

		LayoutParams param18 = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		param18.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(mProgressBar, param18);




		LinearLayout ll=new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		Button tv1=new Button(context);
		String aa="兑换";
		tv1.setText(aa);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		tv1.setGravity(Gravity.CENTER);
		tv1.setTextColor(Color.parseColor("#ffffff"));
		// Both buttons reuse param28, whose weight of 1 makes them split the row evenly, each with
		// 2 px side margins.
		LinearLayout.LayoutParams param28 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		param28.weight = 1;
		param28.rightMargin=2;
		param28.leftMargin=2;
		ll.addView(tv1,param28);

		Button tv2=new Button(context);
		String bb="返回";
		tv2.setText(bb);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		tv2.setGravity(Gravity.CENTER);
		tv2.setTextColor(Color.parseColor("#ffffff"));
		ll.addView(tv2,param28);

		LayoutParams param25 = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// The button row sits below the last divider, which sits below the content text, so the
		// layout grows downward with the template length.
		param25.addRule(RelativeLayout.BELOW, RL_ID3);
		param25.addRule(RelativeLayout.CENTER_HORIZONTAL);
		param25.topMargin=5;
		this.addView(ll,param25);
		tv1.setOnClickListener(confirmListener);
		tv2.setOnClickListener(cancleListener);

		GradientDrawable normal=new GradientDrawable();
		normal.setCornerRadius(10);
		normal.setColor(Color.parseColor("#ff7b00"));

		GradientDrawable pressed=new GradientDrawable();
		pressed.setCornerRadius(10);
		pressed.setColor(Color.parseColor("#ca5e00"));

		GradientDrawable unable=new GradientDrawable();
		unable.setCornerRadius(10);
		unable.setColor(Color.parseColor("#ca5e00"));

		// Same state order as MyImageButton.setLayoutBackground: orange when idle, darker when
		// focused or pressed.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, pressed);
		bg.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);
		bg.addState(new int[] { android.R.attr.state_focused }, pressed);
		bg.addState(new int[] { android.R.attr.state_pressed }, pressed);
		bg.addState(new int[] { android.R.attr.state_enabled }, normal);
		bg.addState(new int[] {}, normal);


		tv1.setBackgroundDrawable(bg);

		GradientDrawable normal1=new GradientDrawable();
		normal1.setCornerRadius(10);
		normal1.setColor(Color.parseColor("#b2b2b2"));

		GradientDrawable pressed1=new GradientDrawable();
		pressed1.setCornerRadius(10);
		pressed1.setColor(Color.parseColor("#7d7d7d"));

		GradientDrawable unable1=new GradientDrawable();
		unable1.setCornerRadius(10);
		unable1.setColor(Color.parseColor("#7d7d7d"));

		StateListDrawable bg1 = new StateListDrawable();
		bg1.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, pressed1);
		bg1.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed1);
		bg1.addState(new int[] { android.R.attr.state_focused }, pressed1);
		bg1.addState(new int[] { android.R.attr.state_pressed }, pressed1);
		bg1.addState(new int[] { android.R.attr.state_enabled }, normal1);
		bg1.addState(new int[] {}, normal1);

		tv2.setBackgroundDrawable(bg1);
		try {
			// para and obj carry the same seven fields. The signature is computed over para before
			// sign is added to obj, so any field added to obj must also go into para to be covered
			// by it.
			Map<String,String> para=new HashMap<String,String>();
			para.put("version","1.0");
			para.put("orderid",prop.getOrderid());
			para.put("appid",prop.getAppid());
			para.put("userid",prop.getUid());
			para.put("feeid",prop.getFeeid());
			// Fee in hundredths: amount times 100, formatted with no decimals, so "6.5" gives
			// 650.0 and then "650". prop.getAmount() must parse as a double, because a
			// NumberFormatException is not caught here.
			para.put("fee",String.format("%1$.0f",Double.parseDouble(prop.getAmount())*100));
			para.put("channel",prop.getChannel());
			JSONObject obj=new JSONObject();
			obj.put("version","1.0");
			obj.put("orderid",prop.getOrderid());
			obj.put("appid",prop.getAppid());
			obj.put("userid",prop.getUid());
			obj.put("feeid",prop.getFeeid());
			obj.put("fee",String.format("%1$.0f",Double.parseDouble(prop.getAmount())*100));
			obj.put("channel",prop.getChannel());
			// The sign comes from StringSort.getSign applied to para and the given key string.
			obj.put("sign",StringSort.getSign(para,"YOUR_SIGN_KEY"));
			httpRequst(obj,query);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts pixels to density-independent pixels, rounding to nearest by adding 0.5 before
	 * truncating; at density 2.0, 140 px gives 70.5, stored as 70.
	 */
	public static int px2dip(Context context, float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}


	/**
	 * Posts payInfo as the body to API plus strUrl and shows the spinner until the listener hides
	 * it; with a null context it only logs and returns.
	 */
	public void httpRequst(final JSONObject payInfo,String strUrl) {
		if(context==null)
		{
			Log.d("aee", "context = null");
			return;
		}
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		Log.d("aee", "httpRequst:"+payInfo.toString()+" Url:"+strUrl);
		// A new task is created on every call; the field keeps only the latest one.
		mHttpTask = new SdkHttpTask(context);
		if(mHttpTask != null) {
			mHttpTask.doPost(new SdkHttpListener() {
				@Override
				public void onCancelled() {
					Log.d("aee","onCancelled");
					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
				}

				@Override
				public void onResponse(String response) {
					Log.d("aee","response:"+response);
					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					// A null or empty response is replaced by a placeholder message that is not
					// JSON, so the parse below throws and the catch only prints the trace.
					if(response==null || response.isEmpty()){
						response = "请求没有数据";
					}
					try {
						JSONObject org=new JSONObject(response);
						if(org.has("result"))
						{
							// Only a result of 1 updates exChargeKey and the content text; any
							// other value goes straight to the tip check.
							if(org.getInt("result")==1)
							{
								if(org.has("exkey"))
								{
                                   exChargeKey=org.getString("exkey");
								}
								if(org.has("template"))
								{
									String content=org.getString("template");
									if(mTvContent!=null)
									{
										mTvContent.setText(Html.fromHtml(content));
									}
								}

							}
							// The tip is toasted whenever present, whatever the result; this local
							// shadows the field tip.
							if(org.has("tip"))
							{
								String tip=org.getString("tip");
								if(handler!=null)
								{
									Message msg=new Message();
									msg.obj=tip;
									msg.what=0;
									handler.sendMessage(msg);
								}

							}

						}


					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, payInfo, API + strUrl);
		}
	}

}
