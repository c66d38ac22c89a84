/*
 * Shows a two-page pager for the watch given by the watch_userid extra. Page 0 is a
 * CourseFragment; page 1 is a forbidden-period fragment whose class depends on the watch version
 * held by WatchManager. Swiping is blocked, so only the radio0 and radio1 buttons change pages.
 * Each switch sets the title-bar action text to edit or save from that page's edited flag and
 * calls loadOnce on the page's fragment. A broadcast receiver is registered in onCreate and
 * removed in onDestroy, and it closes the progress dialog when a command-2 result arrives.
 */
package com.evletix.fwatch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.fragment.CourseForbiddenFragment;
import com.evletix.fwatch.fragment.CourseFragment;
import com.evletix.fwatch.fragment.ForbiddenFragment;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.view.FixedViewPager;
import com.evletix.fwatch.view.TitleBar;

/**
 * 禁止使用时段设置
 */
public class CourseActivity extends BaseActivity implements View.OnClickListener {
	public final static String TAG = CourseActivity.class.getSimpleName();

	/**
	 * Public flags that onPageSelected reads to label the title button: false shows edit and true
	 * shows save. Only the first two are read in this class, and none is written here.
	 */
	public boolean firstPageEdited = false;
	public boolean secondPageEdited = false;
	public boolean thirdPageEdited = false;
	public boolean fourthPageEdited = false;

	/**
	 * Text of the title bar's right-hand button, which onCreate creates from layout_btn_text.
	 */
	TextView actionText;

	private FixedViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	/**
	 * Both fragment fields are filled by the adapter's getItem and stay null until the pager
	 * builds its pages.
	 */
	CourseFragment firstFragment;
	CourseForbiddenFragment courseFragment;

	private CMDReceiver cmdReceiver;
	/**
	 * Page 0 is the timetable (CourseFragment), page 1 the forbidden periods; radio0 and radio1
	 * switch between them.
	 */
	private static int pageCount = 2;
	private static int firstPageIndex = 0;
	private static int secondPageIndex = 1;

	/**
	 * Holds the watch_userid extra, or 0 when the activity has no intent or the extra is missing.
	 */
	private Integer watchUserId;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radio0:
			// The false argument switches pages without the scroll animation.
			viewPager.setCurrentItem(firstPageIndex, false);
			break;
		case R.id.radio1:
			viewPager.setCurrentItem(secondPageIndex, false);
			break;
		default:
			break;
		}
	}

	public final class CourseFragmentAdapter extends FragmentPagerAdapter {
		public CourseFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int pos) {
			if (watchUserId == null) {
				return null;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("watch_userid", watchUserId);
			if (pos == firstPageIndex) {
				firstFragment = new CourseFragment();
				firstFragment.setArguments(bundle);
				return firstFragment;
			}
			WatchInfoRsp info = WatchManager.getInstance().findWatch(watchUserId);
			if (info != null) {
				// Example: version 104 or 110 gives ForbiddenFragment, and version 103 or a null
				// version gives CourseForbiddenFragment. Either instance is stored in the
				// CourseForbiddenFragment field, so ForbiddenFragment is a subtype of that class.
				Integer version = info.getVersion();
				// 104 及以上版本使用新的禁用时段页面
				if (version != null && version >= 104) {
					courseFragment = new ForbiddenFragment();
				} else {
					courseFragment = new CourseForbiddenFragment();
				}
				courseFragment.setArguments(bundle);
				return courseFragment;
			}
			return null;
		}

		@Override
		public final int getCount() {
			return pageCount;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_course);
		Intent intent = getIntent();
		if (intent != null) {
			// getIntExtra returns 0 when the extra is absent, so after this block watchUserId is
			// always non-null.
			watchUserId = intent.getIntExtra("watch_userid", 0);
		} else {
			watchUserId = 0;
		}
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.forbidden_time);
		View rightView = titleBar.addRightView(R.layout.layout_btn_text);
		actionText = (TextView) rightView.findViewById(R.id.btn_text);

		viewPager = (FixedViewPager) this.findViewById(R.id.pager);
		pagerAdapter = new CourseFragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		findViewById(R.id.radio0).setOnClickListener(this);
		findViewById(R.id.radio1).setOnClickListener(this);
		// Both pages are built at the first layout and the later one takes the title button, so
		// the first page takes it back once they exist (onPageSelected does it on each switch).
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				firstFragment.loadOnce();
			}
		});
		// 拦截触摸，禁止左右滑动翻页
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming the event here keeps it from the pager entirely, which leaves radio0
				// and radio1 as the only page switches.
				return true;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// A fragment field can still be null here if getItem returned null. Any exception
				// in this block is dropped, and the title text then stays as it was.
				try {
					switch (arg0) {
					case 0:
						Log.i(TAG, "切换至第一页");
						if (!firstPageEdited) {
							actionText.setText(R.string.edit);
						} else {
							actionText.setText(R.string.save);
						}
						firstFragment.loadOnce();
						break;
					case 1:
						Log.i(TAG, "切换至第二页");
						if (!secondPageEdited) {
							actionText.setText(R.string.edit);
						} else {
							actionText.setText(R.string.save);
						}
						courseFragment.loadOnce();
						break;

					default:
						break;
					}
				} catch (Exception e) {

				}
			}
		});
		cmdReceiver = new CMDReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("fwatch.ACTION_CMD");
		// Stays registered for the life of the activity, and onDestroy unregisters it only when
		// the field was set.
		registerReceiver(cmdReceiver, intentFilter);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		if (cmdReceiver != null) {
			unregisterReceiver(cmdReceiver);
		}
		super.onDestroy();
	}

	/**
	 * 接收服务,更新界面
	 */
	public class CMDReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Command 2 carries a sync result. Success with isBack hides the dialog and shows the
			// sync toast. Any failure only hides the dialog. Success without isBack leaves the
			// dialog open.
			boolean successed = intent.getBooleanExtra("successed", false);
			boolean isBack = intent.getBooleanExtra("isBack", false);
			int cmd = intent.getIntExtra("cmd", 0);
			switch (cmd) {
			case 2:
				if (successed && isBack) {
					hideProgressDialog();
					showToast(R.string.course_sync_succ);
				} else if (!successed) {
					hideProgressDialog();
				}
				break;
			default:
				break;
			}
		}
	}
}
