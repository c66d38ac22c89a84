/*
 * Full-screen swipe gallery for a list of image URLs passed in the intent, starting at a given
 * index. Each page is an ImageFragment built on demand by a state-saving pager adapter, and a
 * "current/total" text indicator follows page changes. The current page index is saved on rotation
 * and restored over the intent's starting index.
 */
package com.evletix.fwatch.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.evletix.fwatch.fragment.ImageFragment;
import com.evletix.fwatch.rs.R;

import java.util.ArrayList;

public class ImagePagerActivity extends BaseActivity {

	private ViewPager pager;

	private int position;

	private ArrayList<String> imageUrls;

	private final class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ArrayList<String> imageUrls;

		public ImagePagerAdapter(FragmentManager fm, ArrayList<String> imageUrls) {
			super(fm);
			this.imageUrls = imageUrls;
		}

		@Override
		public int getCount() {
			// A missing URL list gives an empty pager rather than an exception here.
			return imageUrls == null ? 0 : imageUrls.size();
		}

		@Override
		public Fragment getItem(int position) {
			ImageFragment fragment = ImageFragment
					.newInstance(imageUrls.get(position));
			return fragment;
		}

	}

	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		if (getIntent() != null) {
			position = getIntent().getIntExtra("image_index", 0);
			imageUrls = getIntent().getStringArrayListExtra("image_urls");
		}
		pager = (ViewPager) findViewById(R.id.image_pager);
		FragmentStatePagerAdapter pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				imageUrls);
		pager.setAdapter(pagerAdapter);
		indicator = (TextView) findViewById(R.id.tv_indicator);
		updateIndicator(position);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				updateIndicator(arg0);
			}
		});
		// A saved position overrides the intent's index, so rotation keeps the page being viewed.
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("STATE_POSITION");
		}
		pager.setCurrentItem(position);
		updateIndicator(position);
	}

	/**
	 * A single image hides the indicator; otherwise index 2 of 5 URLs shows "3/5", converting the
	 * zero-based index to one-based.
	 */
	final void updateIndicator(int index) {
		if (imageUrls.size() == 1) {
			indicator.setVisibility(View.GONE);
		} else {
			indicator.setVisibility(View.VISIBLE);
			String text = (index + 1) + "/" + imageUrls.size();
			indicator.setText(text);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("STATE_POSITION", pager.getCurrentItem());
	}
}
