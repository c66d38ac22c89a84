/*
 * Binds to a title bar layout already in an activity's view tree. It finds the root, left, middle
 * and right containers and the title text, and sets the back control to finish the activity.
 * Callers then adjust it through chained setters that return this, or inflate extra views into the
 * middle or right containers. The constructor uses rootLayout and backButton straight away, so the
 * tree must contain ll_title_root and iv_back.
 */
package com.evletix.fwatch.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletix.fwatch.rs.R;

public final class TitleBar {

	public ViewGroup rootLayout = null;
	protected ViewGroup leftLayout = null;
	protected ViewGroup middleLayout = null;
	protected ViewGroup rightLayout = null;

	/**
	 * Shared by every view added to the middle or right container, so each added view fills its
	 * container.
	 */
	public LinearLayout.LayoutParams layoutParams = null;

	public LayoutInflater inflater;
	protected TextView titleView = null;
	protected TextView backButton = null;
	Activity activity;

	/**
	 * 顶部标题栏
	 */
	public TitleBar(Activity activity) {
		// Searches the whole decor view for the bar.
		this(activity, activity.getWindow().getDecorView());
	}

	public TitleBar(Activity activity, View roots) {

		this.activity = activity;

		// 标题栏处理
		this.inflater = LayoutInflater.from(activity);
		
		///// 构造栏目
		this.rootLayout = (ViewGroup) roots.findViewById(R.id.ll_title_root);

		// left部分
		this.leftLayout = (ViewGroup) this.rootLayout
				.findViewById(R.id.ll_title_left);

		// right部分
		this.rightLayout = (ViewGroup) this.rootLayout
				.findViewById(R.id.ll_title_right);

		// 布局参数
		this.layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// 中间部分
		this.middleLayout = (ViewGroup) this.rootLayout
				.findViewById(R.id.ll_title_middle);

		// 标题文本
		this.titleView = (TextView) this.rootLayout.findViewById(R.id.title_txt);

		this.backButton = (TextView) this.rootLayout.findViewById(R.id.iv_back);
		// Default back action; setBackClickListener replaces it.
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TitleBar.this.activity.finish();
			}
		});
	}

	/**
	 * A non-null, non-zero resource id takes precedence over the string. Null or 0 falls through
	 * to title, and if both are missing the text stays as it was.
	 */
	private void applyTitle(Integer res, String title) {
		if (res != null && !res.equals(0))
			this.titleView.setText(res);
		else if (title != null)
			this.titleView.setText(title);
	}

	/**
	 * Inflated without a parent, so its sizing comes from layoutParams. The text title is hidden
	 * so the custom view takes its place.
	 */
	public final View addMiddleView(int resId) {
		View v = this.inflater.inflate(resId, null);
		this.middleLayout.addView(v, this.layoutParams);
		this.titleView.setVisibility(View.GONE);
		return v;
	}

	public final TitleBar show() {
		this.rootLayout.setVisibility(View.VISIBLE);
		return this;
	}

	public final TitleBar setBackClickListener(View.OnClickListener l) {
		if (this.backButton != null)
			this.backButton.setOnClickListener(l);
		return this;
	}

	public final TitleBar setTitle(Integer res) {
		this.applyTitle(res, null);
		return this;
	}
	
	public final TitleBar setTitle(String title) {
		this.applyTitle(null, title);
		return this;
	}

	// true removes the left part entirely, false only hides it and keeps its space
	public final TitleBar setLeftVisible(boolean visible) {
		// Each call sets one of the two states; neither argument makes the left part visible.
		if (visible)
			this.leftLayout.setVisibility(View.GONE);
		else
			this.leftLayout.setVisibility(View.INVISIBLE);
		return this;
	}

	public final View addRightView(int resId) {
		View v = this.inflater.inflate(resId, null);
		this.rightLayout.addView(v, this.layoutParams);
		// The right container is made visible on every add.
		this.rightLayout.setVisibility(View.VISIBLE);
		return v;
	}
}
