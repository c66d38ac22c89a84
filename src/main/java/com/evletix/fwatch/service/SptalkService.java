package com.evletix.fwatch.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.JsonRequest;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.request.param.HttpParamModel;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.activity.SplashActivity;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.rs.R;

import java.util.Date;
import java.util.List;

public class SptalkService extends Service {
	private static final String serverUrl = ServerConfig.talkAskRecvUrl; 
	public static final int LONG_PERIOD = 60 * 60 * 1000;
	public static final int SHORT_PERIOD = 5 * 60 * 1000;
	public static final int DEFAULT_PERIOD = 60 * 1000;
	Date lastSyncTime;
	private JsonRequest<TalkAskRecv> talkRequest;
	
	private NotificationManager notificationManager;
	private static final int[] notifyMessageIds={0, R.string.app_has_new_msg, R.string.watch_has_new_msg};
	static final String TAG = SptalkService.class.getSimpleName();
	
	/**
	 * 停止服务
	 * @param ctx
	 */
	public static void stopIfRunning(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServices = activityManager
				.getRunningServices(Integer.MAX_VALUE);

		boolean isRunning = false;

		if (runningServices == null || runningServices.size() == 0) {
			isRunning = false;
		} else {
			for (int i = 0; i < runningServices.size(); i++) {
				if (runningServices.get(i).service.getClassName().equals(
						SptalkService.class.getName())) {
					isRunning = true;
					break;
				} else {
					isRunning = false;
				}
			}
		}
		if (isRunning) {
			ctx.stopService(new Intent(ctx, SptalkService.class));
		}
	}
	 
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		lastSyncTime = new Date(System.currentTimeMillis());
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if(talkRequest!=null) {
			talkRequest.cancel();
		}
		handler.removeMessages(1);
		handler.removeMessages(2);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logInfo(TAG, "查询离线消息");
		talkAskRecv();
		return super.onStartCommand(intent, flags, startId);
	}
	
	private class TalkAskRecvParam implements HttpParamModel{
		private Integer userid;
		private Integer appuser;
		public TalkAskRecvParam(Integer userid, Integer appuser){
			this.userid=userid;
			this.appuser=appuser;
		}
	}
	
	/**
	 * talk询问消息
	 */
	private void talkAskRecv(){
		Logger.logInfo(TAG, "talkAskRecv()");
		UserManager userManager=UserManager.getInstance();
		Integer userid=userManager.userId;
		if(userid==null){
			Logger.logInfo(TAG, "userid为空！");
			return;
		}
		
		if(talkRequest!=null){
			talkRequest.cancel();
		}
		int talkWatchId=-1;
		talkRequest=new JsonRequest<TalkAskRecv>(serverUrl, TalkAskRecv.class)
		.setMethod(HttpMethods.Post)
		.setHttpBody(new JsonBody(new TalkAskRecvParam(talkWatchId, userid)))
		.setHttpListener(new HttpListener<SptalkService.TalkAskRecv>() {
			@Override
			public void onFailure(HttpException e, Response res) {
				Logger.logInfo(TAG, "查询消息失败！");
				try {
					long currentTime =new Date(System.currentTimeMillis()).getTime();
					long timePeriod = currentTime - lastSyncTime.getTime();
					int nextPeriod = LONG_PERIOD;
					if (timePeriod > 1000 * 30 * 60) {
						nextPeriod = SHORT_PERIOD;
					} else if (timePeriod <= 1000 * 60 * 60) {
						nextPeriod = DEFAULT_PERIOD;
					}
					AlarmScheduler.scheduleAlarm(SptalkService.this, nextPeriod);
				} catch (Exception ex) {
					
				}
			}
			
			@Override
			public void onEnd(Response res) {
				Logger.logInfo(TAG, res.toString());
				
			}

			@Override
			public void onSuccess(TalkAskRecv response, Response res) {
				if (response == null){
					return;
				}
				
				int newNotificationType=0;
				if(response.getAppSelfRet()>0){
					Logger.logInfo(TAG, "forwatch有消息");
					newNotificationType=1;
				}
				if(response.getAppSonRet()>0){
					Logger.logInfo(TAG, "forwatch绑定的手表有消息");
				}
				if(response.getUserRet()>0){
					Logger.logInfo(TAG, "手表有消息");
				}
				handler.sendEmptyMessage(newNotificationType);
				if(newNotificationType != 1) {
					long currentTime =new Date(System.currentTimeMillis()).getTime();
					long timePeriod = currentTime - lastSyncTime.getTime();
					int nextPeriod = LONG_PERIOD;
					if (timePeriod > 1000 * 30 * 60) {
						nextPeriod = SHORT_PERIOD;
					} else if (timePeriod <= 1000 * 60 * 60) {
						nextPeriod = DEFAULT_PERIOD;
					}
					AlarmScheduler.scheduleAlarm(SptalkService.this, nextPeriod);
				}
			}
		});
		LiteHttpHolder.getClient().executeAsync(talkRequest);
	}
	
	class TalkAskRecv implements HttpParamModel{
		private String appselfret; //forwatch中的用户接收消息个数
		private String appsonret; //forwatch中的user绑定的手表接收消息个数
		private String userret; // 手表中的user接收消息个数

		private TalkAskRecv(){
			
		}
		
		public int getAppSelfRet(){
			return !CommonUtils2.isNullOrEmpty(appselfret)?Integer.valueOf(appselfret):0;
		}
		public int getAppSonRet(){
			return !CommonUtils2.isNullOrEmpty(appsonret)?Integer.valueOf(appsonret):0;
		}
		public int getUserRet(){
			return !CommonUtils2.isNullOrEmpty(userret)?Integer.valueOf(userret):0;
		}
	}
	
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 1:
			case 2:
				showNotification(msg.what);
				break;		
			case 3:
				stopSelf();
				break;
			}
		}
	};
	
	//消息通知
	private void showNotification(int msgType) {
		RemoteViews remoteView = createRemoteView();
		PendingIntent intent = createIntent();
		Uri ringtoneUri = Uri.parse("android.resource://" + this.getPackageName() + "/"+R.raw.fwatch_chat_notify);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setContent(remoteView)
				.setContentIntent(intent)
				.setWhen(System.currentTimeMillis())// 移动通信事件发生的时间
				.setTicker(this.getText(notifyMessageIds[msgType]))// 第一次出现通知时顶部弹出的Bar
				.setOngoing(false)
				.setAutoCancel(true)
				.setSound(ringtoneUri)
				.setDefaults(Notification.DEFAULT_ALL);
		
		Notification notification = builder.build();
		notification.icon = R.drawable.notification_lbs_small;
		
		notificationManager.notify(msgType+1000, notification);
	}

	private PendingIntent createIntent() {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		Intent intent = new Intent(this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);
		return contentIntent;
	}

	private RemoteViews createRemoteView() {
		RemoteViews remoteView = new RemoteViews(getPackageName(),
				R.layout.notify_offline_message);
		remoteView.setImageViewResource(R.id.iv_icon, R.drawable.notification_lbs_small);
		remoteView.setTextViewText(R.id.tv_message, "forwatch有新消息！");
		return remoteView;
	}
}
