/*
 * Singleton entry point that sets up the payment modules and runs a payment. doPayment shows the
 * pay-method dialog at once when the ZmPaymentInfo already has an order id. Otherwise it shows a
 * progress dialog and starts GetOrderIdAsyncTask. That task's background step posts device and
 * payment fields as JSON through reqOrderId, and its UI-thread step stores the returned id and
 * opens the same dialog. Picking an item dismisses the dialog and hands the info, order id and
 * listener to AlipayNewCharge or WXinCharge. mContext, mAlertDialog, progress, mPaymentInfo and
 * payListener are shared across these steps, so initSDK or setContext must supply a context before
 * doPayment requests an order id.
 */
package com.evletix.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zm.cccharge.ccuser.ZMPayGetOrderFromServer;
import com.zm.cccharge.ccuser.ZmPaymentInfo;
import com.evletix.sdk.new_alipay.AlipayNewCharge;
import com.evletix.sdk.wxin.WXinCharge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK外部接口
 */
public class EvletixSDK {
	private final int TIMEOUT = 45000; // 计费超时时间
	private String mSid = ""; // 游戏内部ID
	private Context mContext = null; // 上下文
	private static EvletixSDK sdk;
	private boolean mInit = false; // 是否初始化SDK
	private int mActive = 0; // 是否被动计费 （0:主动 1:被动）

	private SDKInfo mSDKInfo;

	/**
	 * Code passed to the init listener when WXinCharge.initSDK returns true.
	 */
	public static final int MSG_ID_ON_MMX_PAYINFO = 10000;

	private boolean mIsFasterPay = false;// 是否对接玩家请求时自动回调

	SDKCallbackListener<String> mInitListener, mLoginListener;
	SDKCallbackListener<OrderInfo> mPayListener;
	SDKCallbackListener<OrderInfo> mFasterListener;
	SDKCallbackListener<OrderInfo> payListener;

	private FasterInfo mFasterInfo;

	private final int MSG_ID_TIMEOUT = 1000;

	private final int MSG_ID_DO_QUICK_PAY = 3;

	private Object mMutex = new Object();

	private PayDialogMgr mPayDialogMgr = null;

	private Dialog tipDialog;

	private AlertDialog mAlertDialog;

	private Dialog mCreditAlertDialog;

	String mOrderID = null;

	public static final String PAY_SERVER = "http://pay.example:9797/userCenter";// 计费服务器地址

	/**
	 * 获取SDK单例
	 * 
	 * @return EvletixSDK
	 */
	public static EvletixSDK defaultSDK() {
		// Created lazily on the first call and returned on every later call, so all callers share
		// the state held in the fields above.
		if (sdk == null) {
			sdk = new EvletixSDK();
		}
		return sdk;
	}

	private void dismissCreditDialog() {
		if (mCreditAlertDialog != null) {
			mCreditAlertDialog.dismiss();
		}
	}

	private void dismissDialog() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * 初始化SDK
	 * 
	 * @param context
	 *          当前上下文
	 * @param sdkParam
	 *          SDK初始化参数
	 * @param callbackListener
	 *          初始化回调接口
	 */
	public void initSDK(Context context, boolean isOnl, SDKParam sdkParam,
			SDKCallbackListener<String> callbackListener)
			throws CallbackListenerNullException {
		// A null listener is rejected before any field changes, so the stored context and listener
		// keep their previous values.
		if (null == callbackListener) {
			throw new CallbackListenerNullException("回调函数为空");
		}

		// While mInit is false, each call resets mActive to 0 (active charging) and replaces the
		// stored context and init listener.
		if (mInit == false) {
			mActive = 0;
			mContext = context;
			mInitListener = callbackListener;

			// With no network the listener gets -20000, and none of the payment modules below is
			// initialized.
			if (NetworkUtil.checkNetworkAvailable(mContext) == false) {
				callbackListener.callback(-20000, "网络连接失败");
			} else {
				// 初始化微信SDK模块
				if (WXinCharge.getInstance().initSDK(mContext, callbackListener)) {
					// The success code is sent only when WXinCharge reports success; the modules
					// below are initialized either way.
					callbackListener.callback(MSG_ID_ON_MMX_PAYINFO, "初始化成功");
				}

				// 初始化支付宝SDK模块
				AlipayNewCharge.getInst().initSDK(mContext);

				ZMPayGetOrderFromServer.getInst().setContext(mContext);
			}
		}
	}

	public void login(Context context, SDKCallbackListener<String> callbackListener)
			 {
	}

	/*
	 * 取消支付时通知支付回调
	 */
	public void payCancel() {
		// Reports -2 with null data; nothing is sent while either the listener or the context is
		// unset.
		if (null != mPayListener && null != mContext) {
			mPayListener.callback(-2, null);
		}
	}

	public void setContext(Context context) {
		// A null argument is ignored and the previous context is kept.
		if (null != context) {
			mContext = context;
		}
	}

	public void setActive(int active) {
		mActive = active;
	}

	public int getActive() {
		return mActive;
	}

	public void setSid(String sid) {
		mSid = sid;
	}

	public String getSid() {
		return mSid;
	}

	public Context getContext() {
		return mContext;
	}

	public SDKInfo getInfo() {
		return mSDKInfo;
	}

	public void setDialogSytle(int style) {
		// Has no effect while mPayDialogMgr is null.
		if (mPayDialogMgr != null) {
			mPayDialogMgr.setPayDialogStyle(style);
		}
	}

	/**
	 * Called from doInBackground, so the HTTP post runs off the UI thread. Returns the server's
	 * orderid, or an empty string when the status is not 200, code is not 1, orderid is absent, or
	 * an exception is thrown.
	 */
	private String reqOrderId(ZmPaymentInfo zmInfo) {
		String orderId = ""; 

		JSONObject jsonRequest = new JSONObject();
		try {
			final PhoneUtils info = PhoneUtils.getInfo(mContext);
			int chargetype = 0;

			jsonRequest.put("prover", 10);

			jsonRequest.put("imsi", info.getImsi());
			jsonRequest.put("iccid", info.getIccid());
			jsonRequest.put("imei", info.getImei()); // 手机IMEI号
			jsonRequest.put("apkver", info.getApkVersion()); // 应用版本号
			// A null appid is sent as 0; otherwise the string must parse as an int.
			jsonRequest.put("apkid", zmInfo.getAppid() == null ? 0 : Integer
					.parseInt(zmInfo.getAppid()));

			jsonRequest.put("partner", zmInfo.getChannel());
			jsonRequest.put("uid", 0);
			jsonRequest.put("chargetype", chargetype);
			jsonRequest.put("chargeseq", zmInfo.getFeeid() == null ? 0 : Integer
					.parseInt(zmInfo.getFeeid()));
			// The amount string is scaled by 100, e.g. "6.5" is sent as 650.0.
			jsonRequest.put("fee", Float.valueOf(zmInfo.getAmount()) * 100.0F);
			jsonRequest.put("ext", zmInfo.getExpand());
			jsonRequest.put("sdkindx", 0);
			jsonRequest.put("appid", zmInfo.getAppid() == null ? 0 : Integer
					.parseInt(zmInfo.getAppid()));
			jsonRequest.put("refer", "");
			jsonRequest.put("feename", zmInfo.getFeeName());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If a put throws, the fields added before it are still posted.
		String postData = jsonRequest.toString();
		Log.i("aee", "getorderid post :" + postData);
		try {
			//同步请求
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://order.example:8989/imorder/OrderReq");
			StringEntity entity = new StringEntity(postData, "UTF-8");
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				// 取出返回字符串
				String strResult = EntityUtils.toString(response.getEntity());
				Log.i("aee", "getorderid rece:" + strResult);
				JSONObject result = new JSONObject(strResult);
				String coode = "";
				if (result.has("code")) {
					coode = String.valueOf(result.getInt("code"));
					// Only code 1 together with an orderid key gives a non-empty result; any other
					// code leaves the empty string.
					if (Integer.parseInt(coode) == 1) {
						if (result.has("orderid")) {// result success
							orderId = result.getString("orderid");
						}
					}
				}
			} else {// server fail
				orderId = "";
			}
		} catch (Exception e) {
			orderId = "";
			e.printStackTrace();
		}
		// Dismisses the progress dialog opened by doPayment and clears the field, so the next
		// doPayment opens a fresh one.
		if (EvletixSDK.this.progress != null) {
			progress.dismiss();
			progress = null;
		}
		return orderId;
	}


	/**
	 * 显示信用支付对话框
	 * @param context
	 * @param fst
	 * @param sec
	 * @param userInfo
	 */
	private Dialog showCreditDialog(Context context,
			View.OnClickListener fst,
			View.OnClickListener sec, 
			ZmPaymentInfo userInfo) {
			final Dialog dialog = new Dialog(context);
			
			// CreditPayDialog receives the dialog itself along with both click listeners; the
			// dialog is shown before its background and content are set.
			View openTipView = new CreditPayDialog(dialog, context, userInfo, fst, sec, 1);
			dialog.show();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.setContentView(openTipView);
		return dialog;
		
	}

	private AlertDialog showPayDialog(Context context,
			AdapterView.OnItemClickListener onItemClickListener,
			final View.OnClickListener onClickListener, String payTip,String amount) {
		DisplayMetrics dm = new DisplayMetrics();

		WindowManager wm = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(dm);

		AlertDialog dialog = new AlertDialog.Builder(context).create();
		if (!dialog.isShowing()) {
			dialog.show();
		}
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		// Uses the shorter screen side minus 10 pixels, so the width is the same in either
		// orientation. For example, 1080x1920 gives 1070.
		int mScreenWidth = (dm.widthPixels > dm.heightPixels) ? dm.heightPixels
				: dm.widthPixels;
		mScreenWidth -= 10;

		window.setGravity(Gravity.CENTER);

		android.view.WindowManager.LayoutParams lp = dialog.getWindow()
				.getAttributes();
		lp.x = 0;
		lp.x = 0;
		lp.width = mScreenWidth;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		ViewGroup.LayoutParams layoupParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Item positions from this view are compared against PaymentDialog.Paytype values in the
		// callers' item listeners.
		PaymentDialog dialogView = new PaymentDialog(context, dialog, payTip,
				amount, onItemClickListener, onClickListener, 1);
		window.addContentView(dialogView, layoupParams);
		// Attributes are applied after the content is added, giving the computed width and a
		// wrap-content height.
		window.setAttributes(lp);
		return dialog;
	}

  /**
   * 异步请求订单号，完成后弹出支付对话框
   */
  public class GetOrderIdAsyncTask extends AsyncTask<Object, Object, String> {

      @Override
      protected String doInBackground(Object... params) {

      	// The info and listener go into outer fields so that onPostExecute and the item listener
      	// can reach them; the argument order is fixed by doPayment's execute call.
      	mPaymentInfo = (ZmPaymentInfo)params[0];
      	payListener = (SDKCallbackListener<OrderInfo>)params[1];
          return reqOrderId(mPaymentInfo);
      }

      /**
       * 在这边被回调
       */
      @Override
      protected void onPostExecute(final String result) {
          super.onPostExecute(result);
          // An empty result only shows a toast; the empty id is still stored and the pay dialog
          // still opens.
          if("".equals(result))
          {
        	  Toast.makeText(mContext, "请求订单号失败,请重试", Toast.LENGTH_SHORT).show();
          }
          mPaymentInfo.setOrderid(result);
          Log.d("user", "onPostExecute:"+result);
          if (mAlertDialog != null) {
              mAlertDialog.dismiss();
          }
          // Built with mContext, not the context passed to doPayment.
          mAlertDialog = showPayDialog(mContext,
                  new AdapterView.OnItemClickListener() {
                      @Override
                      public void onItemClick(AdapterView<?> parent, View view,
                              int position, long id) {
                          // Each branch dismisses the dialog before handing off. A position
                          // matching neither type does nothing and leaves the dialog open.
                          if (position == PaymentDialog.Paytype.ALIPAYTPE.getType()) {

                              if (mAlertDialog != null) {
                                  mAlertDialog.dismiss();
                              }
                              AlipayNewCharge.getInst().alipay(mPaymentInfo, mPaymentInfo.getOrderid(), payListener);

                          } else if (position == PaymentDialog.Paytype.WXINPAYTPE
                                  .getType()) {
                              if (mAlertDialog != null) {
                                  mAlertDialog.dismiss();
                              }
                              WXinCharge.getInstance().wxinpay(mPaymentInfo, mPaymentInfo.getOrderid(), payListener);
                          }
                      }
                  },

                  new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          // Cancelling only closes the dialog; no listener is notified here.
                          if (mAlertDialog != null) {
                              mAlertDialog.dismiss();
                          }
                      }
                  },
                  mPaymentInfo.getPayTip(),
                  mPaymentInfo.getAmount());
      }
      @Override
      protected void onProgressUpdate(Object... values) {
          super.onProgressUpdate(values);
      }
     
  }
  /**
   * Read by GetOrderIdAsyncTask's callbacks; each new task overwrites it with the info passed to
   * doPayment.
   */
  ZmPaymentInfo mPaymentInfo = new ZmPaymentInfo();
  /**
   * 发起支付，没有订单号时先请求订单号
   */
  public void doPayment(final Context context, final ZmPaymentInfo info, final SDKCallbackListener<OrderInfo> payListener) {

  	// A missing appid is filled with a fixed default before any request. info must be non-null,
  	// because getOrderid is called on it next.
  	if(info !=null &&info.getAppid()==null){
  		info.setAppid("6002");
  	}
  	
      if (info.getOrderid() == null) {
        // An existing progress dialog is reused rather than stacked; reqOrderId clears the field
        // once the request ends.
        if(progress ==null){
	      progress = ProgressUtil.show(mContext, "提示",
	              "正在请求订单号，请稍后...");
        }
      // doInBackground reads the arguments by position: info first, then the listener.
      new GetOrderIdAsyncTask().execute(info, payListener);
      } else {
    		  // The order id is captured once, so both branches pay against the id present at call
    		  // time.
    		  final String traceNo = info.getOrderid();
    		  if (mAlertDialog != null) {
    			  mAlertDialog.dismiss();
    		  }
    		  mAlertDialog = showPayDialog(context,
    				  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position == PaymentDialog.Paytype.ALIPAYTPE.getType()) {
				if (mAlertDialog != null) {
					mAlertDialog.dismiss();
				}
    					AlipayNewCharge.getInst().alipay(info, traceNo, payListener);
			} else if (position == PaymentDialog.Paytype.WXINPAYTPE
					.getType()) {
				if (mAlertDialog != null) {
					mAlertDialog.dismiss();
				}
				WXinCharge.getInstance().wxinpay(info,traceNo, payListener);
    						}
					}
				},

				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAlertDialog != null) {
							mAlertDialog.dismiss();
						}
					}
				},
				info.getPayTip(),
				info.getAmount());
    }
  }

	ProgressDialog progress = null;

	/**
	 * Affects only tipDialog; the order-request progress dialog is cleared in reqOrderId.
	 */
	public void dismissProgress() {
		if (tipDialog != null) {
			tipDialog.dismiss();
		}
		tipDialog = null;
	}

	/**
	 * 发送get请求
	 */
	public static String executeHttpGet(String url) {
		// Static and independent of instance state. Returns the body joined without line breaks,
		// because readLine strips them, or null after any exception. The connection is
		// disconnected and the reader closed on both paths.
		HttpURLConnection conn = null; // 用于HTTP通信
		InputStreamReader is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			is = new InputStreamReader(conn.getInputStream());
			final BufferedReader reader = new BufferedReader(is);
			// 以下为StringBuffer,用于接收返回值
			StringBuffer result = new StringBuffer();
			String line = "";
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}

			return result.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return null;
	}

	/**
	 * Same address as the one reqOrderId posts to.
	 */
	private final String mGetOrderIDUrl = "http://order.example:8989/imorder/OrderReq";

}
