/*
 * Shows a single-image start screen with an optional start button; tapping it writes to
 * preferences that the splash has been seen, stores the app's version code and name, then notifies
 * a startup listener. newInstance sets the background, the button flag and the listener directly
 * on fields. onCreate restores the first two from saved state and, when no listener was passed in,
 * falls back to the hosting activity if it implements OnStartupListener. onCreateView inflates the
 * layout once and reuses it, detaching it from any previous parent before returning it.
 */
package com.evletix.fwatch.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.AppUtils;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.PrefsHelper;

/**
 * 描述：SplashFragment的实现用于显示启动引导界面.
 * <p>
 */
public final class SplashFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * 描述：OnStartupListener,当点击开始按钮的时候调用该回调方法.
	 * <p>
	 */
	public interface OnStartupListener {
		/**
		 * Called from onClick only after all three preference writes succeed, and only when a
		 * listener is set.
		 */
		void onStartup();
	}

	/**
	 * 上下文.
	 */
	private Context context;

	/**
	 * 需要显示图片.
	 */
	private int backgroundRes;

	/**
	 * 是否显示按钮.
	 */
	private boolean showButton;

	/**
	 * 点击按钮的监听器.
	 */
	private OnStartupListener listener;

	/**
	 * 描述：newInstance函数.
	 *
	 * @param background the background
	 * @param showButton the show button
	 * @param listener   the listener
	 * @return the splash fragment
	 */
	public static SplashFragment newInstance(int background, boolean showButton,
	                                         OnStartupListener listener) {
		// Values go straight into fields rather than into fragment arguments, so after recreation
		// only background and button flag come back (via onSaveInstanceState), while the listener
		// is recovered in onCreate from the activity.
		SplashFragment f = new SplashFragment();

		f.backgroundRes = background;
		f.showButton = showButton;
		f.listener = listener;
		return f;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View v) {
		// Only the start button is handled here; it is given this click listener only when
		// showButton is true.
		switch (v.getId()) {
			case R.id.btn_startup:
				// The listener call sits inside the same try, so a failure in the preference or
				// version lookups is printed and onStartup is not called.
				try {
					// 设置首次启动，不再显示此fragment
					final PreferenceHelper mPrefs = PrefsHelper
							.getPrefs(getActivity());
					mPrefs.putBoolean("splash", false);
					// 保存当前的版本号和版本名称
					mPrefs.putInt("versionCode", AppUtils
							.getVersionCode(context));
					mPrefs.putString("versionName", AppUtils
							.getVersionName(context));

					if (listener != null) {
						listener.onStartup();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * Cached across onCreateView calls so inflation and button wiring happen once per fragment
	 * instance.
	 */
	private View rootView = null;

	/**
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content key gates both values; without it the fields keep what newInstance set, and
		// the button flag falls back to its current value.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(("SplashFragment:Content"))) {
			backgroundRes = savedInstanceState.getInt(("SplashFragment:Content"));
			showButton = savedInstanceState.getBoolean("SplashFragment:ShowButton", showButton);
		}
		// This context is the one used for the version lookups in onClick.
		context = getActivity();
		// A listener given to newInstance takes priority over the activity.
		if (listener == null && getActivity() instanceof OnStartupListener) {
			listener = (OnStartupListener) getActivity();
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_splash, null);
			rootView.findViewById(R.id.splash_image)
					.setBackgroundResource(backgroundRes);

			ImageButton mStartupButton = (ImageButton) rootView
					.findViewById(R.id.btn_startup);
			// GONE removes the button from layout, and no click listener is attached in that case.
			if (showButton) {
				mStartupButton.setVisibility(View.VISIBLE);
				mStartupButton.setOnClickListener(this);
			} else {
				mStartupButton.setVisibility(View.GONE);
			}
		}
		// A reused view may still be attached to an earlier container; Android throws
		// IllegalStateException when adding a view that already has a parent, so it is removed
		// first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read back in onCreate.
		outState.putInt("SplashFragment:Content", backgroundRes);
		outState.putBoolean("SplashFragment:ShowButton", showButton);
	}

}
