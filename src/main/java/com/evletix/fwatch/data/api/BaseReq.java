/*
 * Base request that records the current device at construction time. App version and company come
 * from the application context, SIM and device identifiers from TelephonyManager, and screen size
 * and density from the default display. Field initializers fill os, model and system version after
 * the BaseReqMini constructor and before this body runs.
 */
package com.evletix.fwatch.data.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.util.AppUtils;
import com.evletix.fwatch.util.CompanyUtil;

/**
 * HTTP请求消息基类
 * 
 */
public class BaseReq extends BaseReqMini {

	private String package_name;
	private String os = "android";
	private String model = Build.MODEL;
	private String system_ver = Build.VERSION.RELEASE;
	private int version;
	private String version_name;
	private String company;
	private String imsi;
	private String imei;
	private String iccid;
	private int scrw;
	private int scrh;
	private float scrn_density;
	private float scrn_density_dpi;
	private boolean is_sdk = false;

	public BaseReq(String mobile) {
		super(mobile, null, null);
		
		Context context = FWApplication.getAppContext();
		version = AppUtils.getVersionCode(context);
		version_name = AppUtils.getVersionName(context);
		company = CompanyUtil.getCompany(context);
		
		TelephonyManager telephonyManager = (TelephonyManager) context.
					getSystemService(Context.TELEPHONY_SERVICE);
		imsi = telephonyManager.getSubscriberId();
		imei = telephonyManager.getDeviceId();
		iccid = telephonyManager.getSimSerialNumber();
		
		WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Width and height are pixel sizes of the default display as it is when the request is
		// built.
		scrw = wmManager.getDefaultDisplay().getWidth();
		scrh = wmManager.getDefaultDisplay().getHeight();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		wmManager.getDefaultDisplay().getMetrics(displayMetrics);
		scrn_density = displayMetrics.density;
		scrn_density_dpi = displayMetrics.densityDpi;

		package_name = context.getPackageName();
		
	}
    public BaseReq(String mobile, int app_userid, String token) {
        // The one-argument constructor passes a null user id and token to BaseReqMini, so they are
        // set here only after all the device data has been collected.
        this(mobile);
        setApp_userid(app_userid);
        setToken(token);
    }

}
