/*
 * Serves as the common parent for the app's screens. It adds an optional custom title bar, keeps
 * each instance in ActivityStack for its lifetime and reports page start and end to analytics. It
 * keeps several popups in separate fields: a loading dialog, a shared confirm or relogin popup, a
 * reused sync-failure popup, a picture-select dialog and a firewall popup. Most are built by an
 * init method, shown by a show method and dismissed by a hide method. On each resume, if the
 * stored user note is empty and the screen is not one of four sign-in screens, it tears down the
 * session, chat sockets and command service and restarts at the splash screen.
 */
package com.evletix.fwatch.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.player.util.ToastUtil;
import com.evletix.fwatch.receiver.ReLoginReceiver;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.CmdSocketService;
import com.evletix.fwatch.socket.ChatSocketClient;
import com.evletix.fwatch.socket.ServerAddressHolder;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.view.LoadingDialog;
import com.evletix.fwatch.view.TitleBar;
import com.evletix.player.service.MusicService;

import java.util.List;

public class BaseActivity extends FragmentActivity {
	/**
	 * Created lazily on the first showProgressDialog call and reused after that; onDestroy
	 * dismisses it if it is showing.
	 */
	public LoadingDialog mProgressDialog;
	private TitleBar    mTitleBar;
	private View syncFailView;
	private PopupWindow syncFailDialog;
	/**
	 * Shared by showDialog and showNetErrorDialog, so building one replaces whichever popup of the
	 * two was held before.
	 */
	protected PopupWindow dialog;
	/**
	 * Set only after the delayed relogin popup actually appears and cleared by hideDialog; while
	 * true, showNetErrorDialog ignores new calls.
	 */
	private boolean reloginIsShowing = false;
	private Dialog selectDialog;
	private PopupWindow fireWallDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The default getLayoutId returns 0, which skips the content view and the title bar
		// entirely, leaving mTitleBar null so every setTitleBar overload returns null.
		int layoutId = getLayoutId();
		if (layoutId > 0) {
			// requestWindowFeature must run before setContentView (calling it later throws), and
			// setFeatureInt must run after it for the custom title layout to take effect.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(layoutId);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
			getWindow().setBackgroundDrawableResource(R.color.whitesmoke);
			initTitleBar();
			
		}
		// Paired with removeActivity in onDestroy; onResume relies on this stack to find the top
		// activity.
		ActivityStack.getInstance().activityStack.add(this);
		
		// Push startup failures are printed and ignored so that onCreate still completes.
		try {
			PushAgent.getInstance(this).onAppStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted under id 102 each time any subclass screen becomes
		// visible.
		notificationManager.cancel(102);
	}

	@Override
    protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

	private void initTitleBar() {
		mTitleBar = new TitleBar(this);
		mTitleBar.setBackClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBack();
			}
		});
	    // The bar starts hidden; only the setTitleBar overloads make it visible.
	    mTitleBar.rootLayout.setVisibility(View.GONE);
	}

	public void onBack() {
		finish();
	}

	/**
	 * Hook for subclasses: returning true consumes the key on a non-cancelable loading dialog
	 * before the default back-key dismissal runs.
	 */
	protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}

	protected int getLayoutId() {
		return 0;
	}
	
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		// The list can be null, which is treated as not in the foreground.
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// Both conditions must hold, so a secondary process whose name only starts with the
			// package name does not count.
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	protected TitleBar setTitleBar() {
		return setTitleBar(0);
	}

	protected TitleBar setTitleBar(int rightImgId) {
		if (mTitleBar != null) {
			// Only positive ids reach setTitle; setTitleBar() passes 0, so it shows the bar with
			// whatever title it already has.
			if (rightImgId > 0)
				mTitleBar.setTitle(rightImgId);
			mTitleBar.show();
		}
		return mTitleBar;
	}

	protected TitleBar setTitleBar(String actionBarTitle) {
		if (mTitleBar != null) {
			mTitleBar.setTitle(actionBarTitle);
			mTitleBar.show();
		}
		return mTitleBar;
	}

	public void showProgressDialog() {
		showProgressDialog(false);
	}

	public void showProgressDialog(boolean cancelable) {
		if (!this.isFinishing()) {
			// The dialog is built only once, so the key listener keeps the cancelable value from
			// that first build; later calls with another value change only the outside-touch
			// setting.
			if (mProgressDialog == null&&!this.isFinishing()) {
				initProgressDialog(cancelable);
			}
			if (mProgressDialog != null) {
				// cancelable true means outside touches do not dismiss the dialog, and false means
				// they do.
				mProgressDialog.setCanceledOnTouchOutside(!cancelable);
				if (mProgressDialog != null && !mProgressDialog.isShowing()) {
						mProgressDialog.show();
						// The content view is set after show, replacing the view that
						// LoadingDialog created.
						mProgressDialog.setContentView(R.layout.dialog_progress_view);

				}

			}

		}
	}

	public void hideProgressDialog() {
		// Skipped while the activity is finishing; onDestroy performs the dismissal in that case.
		if(this.isFinishing())
		    return;
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	public void showToast(Integer msg) {
		if (!this.isFinishing())
			ToastUtil.showResource(getApplicationContext(), msg);
	}

	public void showToast(String msg) {
		if (!this.isFinishing())
			ToastUtil.show(getApplicationContext(), msg);
	}

	public void initProgressDialog(final boolean cancelable) {
		mProgressDialog = LoadingDialog.create(this);
		if (cancelable) {
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only a non-cancelable dialog goes through the subclass hook and then the
				// back-key dismissal; otherwise returning false leaves the key to the dialog's
				// default handling.
				if (!cancelable) {
					if (onProgressDialogKey(dialog, keyCode, event)) {
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						return true;
					}
				}
				return false;
			}
		});
	}
	

	//弹出框
	public void showDialog(android.view.View.OnClickListener onClickListener, String noteString) {
		if(!this.isFinishing()){
			try {
				// Any exception from building or showing, such as showAtLocation running before
				// the window is attached, is swallowed and no popup appears.
				initDialog(onClickListener,noteString);
				if(dialog != null && !dialog.isShowing()){
					dialog.setAnimationStyle(R.style.dialog_anim);
					dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					dialog.setFocusable(true);
				}
			} catch (Exception e) {
			}
		}
	}  

	public void hideDialog(){
		if(dialog != null){
			// The field and the relogin flag are cleared only when the popup is showing; a popup
			// that was built but not yet shown stays referenced.
			if(dialog.isShowing()){
				dialog.setFocusable(false);
				dialog.dismiss();
				dialog = null;
				reloginIsShowing = false;
			}
		}
	}

	public void initDialog(android.view.View.OnClickListener onClickListener, String noteString) {
		if(dialog != null){
			hideDialog();
		}
		// Any previously held popup is dismissed first, then a full-screen focusable PopupWindow
		// is built from the shared dialog_back layout.
		View view = getLayoutInflater().inflate(R.layout.dialog_back, null);
		dialog = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		dialog.setOutsideTouchable(false);
		view.setFocusableInTouchMode(true);
		((TextView)view.findViewById(R.id.tv_dialog)).setText(noteString);
		view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});
		// The caller's listener runs alone on OK, so it must call hideDialog itself if the popup
		// should close.
		view.findViewById(R.id.btn_ok).setOnClickListener(onClickListener);
	}
	
	
	public void showNetErrorDialog(int id) {
		if(!this.isFinishing()&&!reloginIsShowing){
			initNetErrorDialog(id);		
			if(dialog != null && !dialog.isShowing()){	
				// The popup is shown by popupHandler after a delay of 1000 ms rather than right
				// away; message 0 carries that request.
				popupHandler.sendEmptyMessageDelayed(0, 1000);
			}	
		}
	}
	
	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs the
	 * activity, which is the main thread.
	 */
	private Handler popupHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// getInstance creates the player stack that finishAll empties (null until a player screen opens)
				com.evletix.player.activity.ActivityStack.getInstance();
				com.evletix.player.activity.ActivityStack.finishAll();
				// 关闭音乐播放服务
				Intent intent = new Intent(BaseActivity.this,MusicService.class);
				BaseActivity.this.stopService(intent);
				// Checked again because the held popup may have been replaced or shown during the
				// delay; the flag is set only if the show succeeds.
				if(dialog != null && !dialog.isShowing()){
					try {
						dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
						dialog.setFocusable(true);
						reloginIsShowing = true;
					} catch (Exception e) {
					}
				}	
				break;

			default:
				break;
			}
		}
	};

	public void initNetErrorDialog(int id) {
		if(dialog != null){
			hideDialog();
		}
		View view = getLayoutInflater().inflate(R.layout.dialog_back, null);
		dialog = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		dialog.setOutsideTouchable(false);
		view.setFocusableInTouchMode(true);
		((TextView)view.findViewById(R.id.tv_dialog)).setText(id);
		// With cancel hidden, the OK button is the only way to close the popup, and it always
		// requests a relogin.
		view.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		view.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
				
				ReLoginReceiver.requestRelogin();
				
			}
		});
	}
	
	public void showSyncFailDialog(int messageid,int statid) {
		if(isFinishing())
		   return;
		try {
			initSyncFailDialog(messageid, statid);
			if (!syncFailDialog.isShowing()) {
				syncFailDialog.setAnimationStyle(R.style.dialog_anim);
				syncFailDialog.showAtLocation(getWindow().getDecorView(),Gravity.CENTER, 0, 0);
				syncFailDialog.setFocusable(true);
			}
		} catch (Exception e) {
		}
	}
	
	public void initSyncFailDialog(int resid,int statid) {
		// After the first call the same view and popup are reused, and only the two texts change;
		// hideSyncFailDialog never clears these fields.
		if ((syncFailView != null) && (syncFailDialog != null)) {
			((TextView) syncFailView.findViewById(R.id.tv_title)).setText(resid);
			((TextView) syncFailView.findViewById(R.id.tv_main)).setText(statid);
		} else {
			syncFailView = LayoutInflater.from(this).inflate(
					R.layout.dialog_sync_fail, null);
			syncFailDialog = new PopupWindow(syncFailView,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			syncFailDialog.setOutsideTouchable(false);
			syncFailDialog.setFocusable(true);
			((TextView) syncFailView.findViewById(R.id.tv_title)).setText(resid);
			((TextView) syncFailView.findViewById(R.id.tv_main)).setText(statid);
			
			syncFailView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (syncFailDialog != null
									&& syncFailDialog.isShowing()) {
								hideSyncFailDialog();
							}
						}
					});
		}
	}
	
	public void hideSyncFailDialog() {
		if (syncFailDialog != null) {
			syncFailDialog.setFocusable(false);
			syncFailDialog.dismiss();
		}
	}
	
	public void showSelectDialog(OnClickListener onclick) {
		// Each call builds a new dialog and overwrites selectDialog without dismissing the
		// previous one; all three rows share one listener, which must tell them apart by view id.
		View view = getLayoutInflater().inflate(R.layout.dialog_picture_select, null);
		view.findViewById(R.id.tv_image_detail).setOnClickListener(onclick);
		view.findViewById(R.id.tv_photo).setOnClickListener(onclick);
		view.findViewById(R.id.tv_picture).setOnClickListener(onclick);
		selectDialog = new AlertDialog.Builder(BaseActivity.this).create();
		selectDialog.show();
		// setContentView runs after show, which replaces the AlertDialog's default content.
		selectDialog.setContentView(view);
	}	
	
	public void hideSelectDialog(){
		if(selectDialog != null && selectDialog.isShowing()){
			selectDialog.dismiss();
		}
	}

	public void showFireWallDialog(int resid,int statid, boolean isAutoStartSetting,
			OnClickListener cancelListener, OnClickListener okListener) {
		if(!this.isFinishing()){
			initFireWallDialog(resid, statid, isAutoStartSetting, cancelListener, okListener);
			if (fireWallDialog != null && !fireWallDialog.isShowing()) {
				fireWallDialog.setAnimationStyle(R.style.dialog_anim);
				fireWallDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				fireWallDialog.setFocusable(true);
			}
		}	
	}
	
	public void initFireWallDialog(int resid,int statid, boolean isAutoStartSetting, OnClickListener cancelListener, OnClickListener okListener) {
		if(fireWallDialog != null){
			hideFireWallDialog();
		}
		View view = getLayoutInflater().inflate(R.layout.firewall_dialog, null);
		fireWallDialog = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		fireWallDialog.setOutsideTouchable(false);
		view.setFocusableInTouchMode(true);
		((TextView)view.findViewById(R.id.tv_title)).setText(resid);
		((TextView)view.findViewById(R.id.tv_main)).setText(statid);
		// The flag only picks the OK button's label; both buttons run the caller's listeners and
		// do not hide the popup themselves.
		if (isAutoStartSetting) {
			((Button)view.findViewById(R.id.btn_ok)).setText(R.string.open_on);
		} else {
			((Button)view.findViewById(R.id.btn_ok)).setText(R.string.ok);
		}
		
		view.findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
		view.findViewById(R.id.btn_ok).setOnClickListener(okListener);
	}
	
	public void hideFireWallDialog(){
		if (fireWallDialog != null) {
			if (fireWallDialog.isShowing()) {
				fireWallDialog.setFocusable(false);
				fireWallDialog.dismiss();
				fireWallDialog = null;
			}
		}
	}

	@Override
	protected void onPause() {
		// The simple class name is the analytics page name; ending the page before onPause mirrors
		// the start-before-resume order in onResume.
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    	MobclickAgent.onPause(this);
    	super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
    	MobclickAgent.onResume(this);
		
		// 用户信息为空且不在登录相关页面时，清理会话并回到启动页
    	if (CommonUtils2.isNullOrEmpty(UserManager.getInstance().userNote)) {
    		String activityName = this.getClass().getName();
			ActivityStack.getInstance();

			// These are fully qualified names, so moving or renaming any of these screens makes it
			// fall under the teardown.
			if (!activityName.equals("com.evletix.fwatch.activity.SplashActivity")
					&& !activityName.equals("com.evletix.fwatch.activity.LoginActivity")
					&& !activityName.equals("com.evletix.fwatch.activity.RegisterActivity")
					&& !activityName.equals("com.evletix.fwatch.activity.ModifyPasswordActivity")) {
				// The session is cleared and saved with a blank token before the sockets and
				// service are stopped, so stored state is already logged out when the splash
				// screen opens.
				WatchManager.getInstance().clear();
				UserManager.getInstance().token = "";
				UserManager.getInstance().save();

				Context context = FWApplication.getAppContext();
				AppState.setInForeground(false);
				WatchChatRequests.sendPing();
				// Pending sends are reset before the manager is closed, and the socket client and
				// ChatManager are destroyed only after that.
				ChatManager.getInstance().resetSendingMsgs();
				ChatManager.getInstance().close();
				ChatSocketClient.getInstance(context).destroyInstance();
				ChatManager.destroy();
				ServerAddressHolder.release();
				// stop service
				context.stopService(new Intent(context, CmdSocketService.class));
				// The top of the stack may be a different screen than this one; if the stack is
				// empty, the services are still torn down but no screen is opened.
				Activity topActivity = ActivityStack.getTopActivity();
				if (topActivity != null) {
					Intent lIntent = new Intent(topActivity, SplashActivity.class);
					// NEW_TASK is added because the splash screen is started from an activity
					// taken from the stack, not from this instance.
					lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					topActivity.startActivity(lIntent);
					ActivityStack.removeActivity(topActivity);
					topActivity.finish();
					// Removes the transition animation so the switch to the splash screen is
					// immediate.
					topActivity.overridePendingTransition(0, 0);
				}
			}
		}
        super.onResume();
	}
			

}
