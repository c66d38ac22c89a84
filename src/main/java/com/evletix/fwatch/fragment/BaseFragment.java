/*
 * Lazy-load and visibility hooks for fragments, plus page start/end analytics keyed by the class
 * simple name. loadOnce is reached from onStart and from the first visible hint; its first call
 * only sets lazyLoaded and each later call runs onLazyLoad. Visibility changes and later resumes
 * map to onVisible and onInvisible, with the first resume and the first hide skipped.
 */
package com.evletix.fwatch.fragment;

import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.evletix.player.util.ToastUtil;

public class BaseFragment extends android.support.v4.app.Fragment {
	// loadOnce是否已被调用过
	protected boolean lazyLoaded = false;
	
	private boolean skipFirstResume = true;
	
	private boolean firstVisible = true;
	
	private boolean skipFirstHide = true;
	
	protected int titleRes = 0;

	// 首次调用只设置标记, 之后每次调用都触发onLazyLoad
	private synchronized void loadOnce() {
		// E.g. onStart followed by the first visible hint: onStart sets the flag, the hint then
		// triggers onLazyLoad, and every further onStart triggers it again.
		if (lazyLoaded) {
			onLazyLoad();
		} else {
			lazyLoaded = true;
		}
	}
	
	// 由loadOnce触发的加载
	protected void onLazyLoad() {
	}

	// 再次可见时被调用
	protected void onVisible() {
	}
	
	// 不可见时被调用
	protected void onInvisible() {
	}

	public final void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	public final int getTitleRes() {
		return titleRes;
	}

	public final void showToast(Integer resId) {
		if (getActivity() == null) {
			return;
		}
		ToastUtil.showResource(getActivity().getApplicationContext(), resId);
	}
	
	public final void showToast(String msg) {
		if (getActivity() == null) {
			return;
		}
		ToastUtil.show(getActivity().getApplicationContext(), msg);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		if (getUserVisibleHint()) {
			onInvisible();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		// The first resume is skipped so onVisible does not run on initial display; it runs only
		// on later resumes while the hint is visible.
		if (skipFirstResume) {
			skipFirstResume = false;
		} else {
			if (getUserVisibleHint()) {
				onVisible();
			}
		}
	}

	@Override
    public void onStart() {
        super.onStart();
        loadOnce();
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (firstVisible) {
				firstVisible = false;
				loadOnce();
			} else {
				onVisible();
			}
		} else {
			// The first hide is swallowed; later hides call onInvisible.
			if (skipFirstHide) {
				skipFirstHide = false;
			} else {
				onInvisible();
			}
		}
	}
}
