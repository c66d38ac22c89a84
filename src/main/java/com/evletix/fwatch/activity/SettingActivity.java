/*
 * Settings screen that shows how much space the app's root directory uses, keeps a sync switch in
 * step with a stored preference, checks for updates, clears cache or chat records, and logs out.
 * onCreate finds the views, computes the size label through the recursive getDirSize walk, and
 * sends every row click to onClick, which picks the action by view id. The cache, chat-record and
 * logout actions run only from the confirm listener passed to showDialog, and each of those
 * listeners closes the dialog itself with hideDialog. Update checks go out through VersionChecker,
 * with this activity as the callback, and return in onVersionResult.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.leaking.slideswitch.ToggleButton;
import com.evletix.fwatch.data.api.CheckVersionRsp;
import com.evletix.fwatch.receiver.ReLoginReceiver;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.VersionChecker;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.notice.NoticeManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.UpdateManager;

import java.io.File;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, VersionChecker.VersionCallback {

	private VersionChecker updateChecker;
	private ToggleButton onlyWifiToggle;
	private RelativeLayout aboutLayout;
	private RelativeLayout updateLayout;
	private RelativeLayout cleanCacheLayout;
	private RelativeLayout cleanRecordLayout;
	private RelativeLayout exitLayout;
	private TextView sizeText;
	Context context;
	/**
	 * Time in milliseconds of the last accepted update click; a later click within clickInterval
	 * (1500 ms) of it is dropped.
	 */
	private long lastClickTime;
	private final int clickInterval = 1500;

	/**
	 * 获取缓存大小
	 * 
	 * @param dirPath 目录路径
	 * @return 目录下所有文件的总字节数
	 */
	private long getDirSize(String dirPath) {
		// Sums file lengths depth first; directory entries add nothing themselves. listFiles gives
		// null for a missing path or a plain file, so such a path counts as 0.
		long dirSize = 0;
		File dir = new File(dirPath);
		File[] fileArray = dir.listFiles();
		if (fileArray != null) {
			for (int i = 0; i < fileArray.length; i++) { // 遍历目录下文件
				if (fileArray[i].isDirectory()) { // 如果还是文件夹,递归获取文件大小
					dirSize += this.getDirSize(fileArray[i].getAbsolutePath());
				} else {
					dirSize += fileArray[i].length();
				}
			}
		}
		return dirSize;
	}

	/**
	 * 刷新缓存大小
	 */
	private void refreshCacheSize() {
		if (this.sizeText == null) {
			return;
		}
		long size = this.getDirSize(AppState.rootDir);
		String sizeStr = null;
		// Integer division truncates at each step: 1,572,864 bytes is 1536 KB, which is not under
		// 1024, so the label shows 1MB; anything under 1024 bytes shows 0KB.
		if (size / 1024 < 1024) {
			sizeStr = size / 1024 + "KB";
		} else {
			sizeStr = size / (1024 * 1024) + "MB";
		}
		this.sizeText.setText(sizeStr);
	}

	/**
	 * Removes every file below dirPath but leaves the directories, dirPath included, in place; a
	 * missing path returns at once.
	 */
	private void deleteDir(String dirPath) {
		File dir = new File(dirPath);
		File[] fileArray = dir.listFiles();
		if (fileArray == null) {
			return;
		}
		for (int i = 0; i < fileArray.length; i++) { // 遍历目录下文件
			if (fileArray[i].isDirectory()) { // 如果还是文件夹,递归删除
				this.deleteDir(fileArray[i].getAbsolutePath());
			} else {
				fileArray[i].delete();
			}
		}
	}

	@Override
	public void onVersionResult(CheckVersionRsp result) {
		// A null response or a null result code counts as a failed check.
		if (result == null || result.getResult() == null) {
			this.showToast(R.string.update_version_fail);
		} else {
			// Every non-null result goes to UpdateManager first; a result code of 0 also shows the
			// already-latest toast.
			new UpdateManager(this).handleVersionResponse(result); // 升级处理
			if (result.getResult().equals(0)) { // 版本号相同
				this.showToast(R.string.now_version);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setting;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_about_us:
			if (context != null) {
				Intent intent = new Intent(context,
						AboutActivity.class);
				context.startActivity(intent);
			}
			break;
		case R.id.rl_update: {
			// 连续屏蔽
			long curClickTime = System.currentTimeMillis();
			boolean needStop;
			// A click less than 1500 ms after the last accepted one is ignored; a zero or negative
			// gap, as after a clock change, is accepted and resets the timestamp.
			if (0 < curClickTime - lastClickTime
					&& curClickTime - lastClickTime < clickInterval) {
				needStop = true;
			} else {
				lastClickTime = curClickTime;
				needStop = false;
			}
			if (!needStop) {
				// The checker is created on the first accepted click and reused after that.
				if (this.updateChecker == null) {
					this.updateChecker = new VersionChecker();
				}
				if (this.updateChecker != null) {
					// Only an exception thrown by checkVersion itself is reported here; results
					// come back through onVersionResult.
					try {
						this.updateChecker.checkVersion(this);
					} catch (Exception e) {
						this.showToast(R.string.update_version_fail);
						e.printStackTrace();
					}
				}
			}
		}
			break;
		case R.id.rl_clean_cache:
			// 清理缓存
			showDialog(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteDir(AppState.rootDir);
					// Re-walking the directory after the delete makes the label show whatever
					// space is still used.
					refreshCacheSize();
					hideDialog();

				}
			}, getResources().getString(R.string.clean_all_data));
			break;
		case R.id.rl_clean_record:
			this.showDialog(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 清楚聊天记录的业务，清除的数据
					ChatManager.getInstance().allFriends.clear();
					ChatManager.getInstance().messages.clear();
					ChatManager.getInstance().dbManager.store.db.delete("tchat", null, null);
					// 从本地清除所有聊天的记录
					for (ChatFriend f : ChatManager.getInstance().mobileFriends) {
						ChatManager.getInstance().updateVerificationFlag(
								f.getUserId(), f.getGrounpId(), 0);
					}
					for (ChatFriend f : ChatManager.getInstance().otherFriends) {
						ChatManager.getInstance().updateVerificationFlag(
								f.getUserId(), f.getGrounpId(), 0);
					}
					for (ChatFriend f : ChatManager.getInstance().groups) {
						ChatManager.getInstance().updateVerificationFlag(
								f.getUserId(), f.getGrounpId(), 0);
					}
					// The user id is appended with no separator, so rootDir must end with one for
					// this to name a folder inside it.
					String path = AppState.rootDir
							+ UserManager.getInstance().userId;
					FileUtils.deleteFile(new File(path));

					hideDialog();
					Toast.makeText(
							SettingActivity.this,
							getResources().getString(R.string.clean_success),
							Toast.LENGTH_SHORT).show();
				}
			}, getResources().getString(R.string.clean_chatRecords_ok));
			break;
		case R.id.rl_exit:
			showDialog(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Drops the NoticeManager instance reference and clears WatchManager before
					// the credentials are blanked.
					hideDialog();
					// 退出登录
					// 清空各类信息
					NoticeManager.instance = null;
					WatchManager.getInstance().clear();
					// Blank credentials are persisted by save() before the relogin request, so
					// the next launch does not reuse them.
					UserManager.getInstance().token = "";// token上次的记录
					UserManager.getInstance().password = "";
					UserManager.getInstance().save();
					// Relogin is requested last, after all local state has been cleared and saved.
					ReLoginReceiver.requestRelogin();

				}
			}, getResources().getString(R.string.account_exit));

			break;
		default:
			break;
		}
	}

	// 初始化界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for starting the about screen and for reading the preferences in the toggle
		// listener.
		this.context = SettingActivity.this;
		// 设置标题
		this.setTitleBar(R.string.setting);

		// 只有wifi才可以同步开关
		this.onlyWifiToggle = (ToggleButton) this.findViewById(R.id.btn_slide);
		// 关于我们
		this.aboutLayout = (RelativeLayout) this.findViewById(R.id.rl_about_us);
		// 更新版本
		this.updateLayout = (RelativeLayout) this.findViewById(R.id.rl_update);
		// 清理缓存
		this.cleanCacheLayout = (RelativeLayout) this
				.findViewById(R.id.rl_clean_cache);
		// 清理聊天记录
		this.cleanRecordLayout = (RelativeLayout) this
				.findViewById(R.id.rl_clean_record);
		// 退出登录
		this.exitLayout = (RelativeLayout) this.findViewById(R.id.rl_exit);
		// 占用缓存文字
		this.sizeText = (TextView) this.findViewById(R.id.tv_size);
		// 获取缓存大小显示
		this.refreshCacheSize();
		// Listeners are attached only after every row has been looked up, so one onClick serves
		// all five rows.
		this.aboutLayout.setOnClickListener(this);
		this.updateLayout.setOnClickListener(this);
		this.cleanCacheLayout.setOnClickListener(this);
		this.cleanRecordLayout.setOnClickListener(this);
		this.exitLayout.setOnClickListener(this);

		// 设置按钮状态
		this.onlyWifiToggle.setToggle(AppState.isSyncEnabled());
		this.onlyWifiToggle
				.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
					@Override
					public void onToggle(boolean on) {
						if (on) {
							AppState.setSyncEnabled(true);
							SettingActivity.this
									.showToast(R.string.only_wifi_can_download);
							PrefsHelper.getPrefs(context).putBoolean("isOnlyWifi", true);
						} else {
							AppState.setSyncEnabled(false);
							SettingActivity.this
									.showToast(R.string.close_only_wifi_can_download);
							PrefsHelper.getPrefs(context).putBoolean("isOnlyWifi", false);
						}
					}
				});
	}

}
