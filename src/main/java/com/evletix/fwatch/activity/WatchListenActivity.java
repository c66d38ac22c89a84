/*
 * Runs a remote-listen session with one watch. onCreate checks the watch number from the launching
 * intent, shows a progress dialog, sends command 1 through CmdSocketService and registers
 * CMDReceiver for "fwatch.ACTION_CMD" broadcasts. A successful, returned reply to command 1
 * registers PhoneReceiver and dials the watch. PhoneReceiver attaches CallStateListener once an
 * outgoing call to that exact number is seen, and the listener sends command 32 when that call
 * hangs up. onBackPressed and onDestroy can also send command 32. The flags listenPending,
 * listening and callActive are shared by the activity and its receivers and decide which of these
 * paths run.
 */
package com.evletix.fwatch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.CmdSocketService;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.TelephonyUtils;
import com.evletix.fwatch.view.LoadingDialog;

import java.lang.ref.WeakReference;

public class WatchListenActivity extends  BaseActivity
{

	
	private static final String LOG_TAG = WatchListenActivity.class.getSimpleName();
	private String watchNumber;
	private TextView tipView;
	private PhoneReceiver phoneReceiver;
	private CMDReceiver cmdReceiver;
	private int watchUserId;
	/**
	 * Set on OFFHOOK so that IDLE only counts as a hang-up after a call was really under way; an
	 * IDLE callback before any off-hook state is ignored.
	 */
	private boolean callActive  = false;
	/**
	 * Set as soon as any reply to command 1 is handled; onDestroy sends command 32 only while this
	 * is true.
	 */
	private boolean listening;
	/**
	 * Starts true and is cleared by the first handled command-1 reply or by Back; while true,
	 * CMDReceiver acts on replies and Back cancels instead of leaving.
	 */
	private boolean listenPending = true;

	
	/**
	 * A null bundle leaves watchNumber unchanged. onCreate calls this before it reads the intent,
	 * so a non-null intent then overwrites the restored value.
	 */
	private void initData(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			watchNumber = savedInstanceState.getString("watch_number");
		}
		
		Logger.logInfo(LOG_TAG, "initData():watch_number=" + watchNumber);	
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_watch_listen;
	}


	

	
	/**
	 * cmdReceiver is still null when onCreate finished early on a bad number, and phoneReceiver
	 * exists only after a successful reply, hence the null checks. LISTEN_NONE detaches the
	 * call-state listener so TelephonyManager stops calling into a finished activity.
	 */
	@Override
	protected void onDestroy()
	{
	
		if (cmdReceiver != null)
		{
			this.unregisterReceiver(cmdReceiver);
		}
		
		if(phoneReceiver!=null)
		{
			this.unregisterReceiver(phoneReceiver);
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneReceiver.callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		
		if(listening)
		{
			CmdSocketService.startCommand(this, 32, watchUserId);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Logger.logInfo(LOG_TAG, "onRestoreInstanceState():watch_number=" + watchNumber);	
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Logger.logInfo(LOG_TAG, "onSaveInstanceState():watch_number=" + watchNumber);	
		// The key must match the one read back in initData.
		outState.putString("watch_number", watchNumber);
		super.onSaveInstanceState(outState);
	}

	/**
	 * When lockOutside is false, Back on the dialog goes first to onProgressDialogKey and
	 * otherwise dismisses the dialog and goes through this activity's onBackPressed, which cancels
	 * a pending listen. When lockOutside is true, the key listener consumes no key.
	 */
	@Override
	public void initProgressDialog(final boolean lockOutside)
	{
		mProgressDialog = LoadingDialog.create(this);
		if (lockOutside)
		{
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (!lockOutside)
				{
					if (onProgressDialogKey(dialog, keyCode, event))
					{
						return true;
					}
					else if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						dialog.dismiss();
						onBackPressed();
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * The first Back during a pending listen sends command 32, clears listenPending so later
	 * replies are ignored, and keeps the screen open with the ended tip. Only a later Back leaves.
	 */
	@Override
	public void onBackPressed()
	{
		if(listenPending)
		{
			hideProgressDialog();
			listenPending = false;
			CmdSocketService.startCommand(this, 32, watchUserId);
			tipView.setText(R.string.listen_end);	
		}
		else
		{
			super.onBackPressed();	
		}	
	}

	/**
	 * Static and holding only a WeakReference, so its registration with TelephonyManager does not
	 * keep the activity alive; callbacks after the activity is collected return at once.
	 */
	private static final  class CallStateListener extends PhoneStateListener
	{

		private WeakReference<WatchListenActivity>  activityRef;
		public CallStateListener(WatchListenActivity activity)
		{
			activityRef  =new WeakReference<WatchListenActivity>(activity);
		}

		@Override
		public final void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			
			WatchListenActivity act = activityRef.get();
			if(act==null)
			{
				return;
			}
			
			switch (state)
			{
				case TelephonyManager.CALL_STATE_RINGING: // 来电状态：第一次振铃的时候
					Logger.logInfo(LOG_TAG, "call OUT:" + "响铃:来电号码" + incomingNumber);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: // 拨号状态：摘机的时候
					Logger.logInfo(LOG_TAG, "call OUT:" +"拨出");
					act.callActive = true;
					break;
				case TelephonyManager.CALL_STATE_IDLE:	// 挂断状态：挂机的时候
					// For example, RINGING then IDLE with no OFFHOOK in between does nothing here.
					if(act.callActive)
					{
					 	act.callActive = false;
						Logger.logInfo(LOG_TAG, "call OUT:" +"挂断");
					// 通知手表结束监听
						CmdSocketService.startCommand(act, 32, act.watchUserId);
						act.listening = false;
						act.tipView.setText(R.string.listen_end);	
						
					}
					break;
			}	
		}
		
	}
	
	
	/**
	 * Registered for PHONE_STATE as well, but it acts only on NEW_OUTGOING_CALL. The match is an
	 * exact string comparison, so the dialed number must be written the same way as watchNumber.
	 */
	public class PhoneReceiver  extends BroadcastReceiver
	{
		CallStateListener	callStateListener = new CallStateListener(WatchListenActivity.this);

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String outgoingNumber = null;
			if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
			{
				outgoingNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
				Logger.logInfo(LOG_TAG, "call OUT:" + outgoingNumber);
				
		
				if(outgoingNumber.equals(watchNumber))
				{
					TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					tManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				}	
			}	
		}
		
	}
	

	/**
	 * Missing extras default to cmd 0, which is ignored, and to result 1, so a missing result
	 * never counts as offline. A reply that is successful but not isBack matches no branch and
	 * leaves listenPending true for a later reply.
	 */
	public class CMDReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			boolean successed = intent.getBooleanExtra("successed", false);
			boolean isBack = intent.getBooleanExtra("isBack", false);
			int cmd = intent.getIntExtra("cmd", 0);
			int result = intent.getIntExtra("result", 1);
			
			
            if (cmd == 1&&listenPending)
            {

            	listening = true;
            	if (successed && isBack)
				{
            		 hideProgressDialog();
            		 showToast(R.string.listen_success);
                     // PhoneReceiver is registered before the call starts so that the
                     // NEW_OUTGOING_CALL broadcast for this call is caught.
                     phoneReceiver = new PhoneReceiver();
                     IntentFilter filter	= new IntentFilter();
                     filter.addAction("android.intent.action.PHONE_STATE");
                     filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
                     registerReceiver(phoneReceiver, filter);
                    
                    /* 拨打手机电话 */ 
                    try
					{
						Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + watchNumber));
						startActivity(callIntent);
					}
					catch (Exception e)
					{
						// Any exception from starting the call only shows this toast;
						// listenPending is still cleared below.
						showToast(R.string.open_call);
					}
                    listenPending = false;
				
                /* 手表离线 */
				}
            	else if (!successed && isBack && result == 0)
				{
            		
                    showSyncFailDialog(R.string.watch_outline, R.string.listen_failed_outline);
                    tipView.setText(R.string.listen_sync_failed_title);
                    hideProgressDialog();
         
                    listening = false;
                    listenPending = false;
				}
            	
            	/*命令发送失败 */
				else if(!successed)
				{	
					showSyncFailDialog(R.string.listen_sync_failed_title, R.string.listen_sync_failed);
					tipView.setText(R.string.listen_sync_failed_title);
					hideProgressDialog();
					
					listening = false;
					listenPending = false;
				}
            }
		}

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		

		// initData runs first, so the intent extras below take precedence over a restored number.
		this.initData(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent!=null)
		{
			watchNumber = intent.getStringExtra("watch_number");
			watchUserId = intent.getIntExtra("watchUserId", 0);
		}
		
		setTitleBar(R.string.watch_listen);
		
		
		tipView = (TextView) findViewById(R.id.listen_tip);
		
		// An empty or invalid number finishes the activity before any command is sent or
		// cmdReceiver is registered.
		if(TextUtils.isEmpty(watchNumber))
		{
			showToast(R.string.watch_phone_null);
			finish();
			return;
		}
		else if(!TelephonyUtils.isValidPhoneNumber(watchNumber))
		{
			showToast(R.string.watchphone_err);
			finish();
			return;
		}
		
		showProgressDialog();
		/*开始监听 */
		CmdSocketService.startCommand(this, 1, watchUserId);
		cmdReceiver = new CMDReceiver();
    	IntentFilter filter = new IntentFilter();
		filter.addAction("fwatch.ACTION_CMD");
		registerReceiver(cmdReceiver, filter);	

	}
}
