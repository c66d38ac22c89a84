/*
 * Provides a search screen whose input sits in the title bar; after each text change, the results
 * list is shown or hidden. Input passes through a length-limit watcher and an input-filter watcher
 * before it reaches the inner watcher, which calls search with the full current text. The outer
 * limit comes from the search_limit integer resource, and the cancel button in the title bar
 * closes the screen.
 */
package com.evletix.fwatch.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;
import com.evletix.fwatch.view.TitleBar;

/**
 * 公共的搜索界面
 * 
 */
public class CommonSearchActivity extends BaseActivity {
	private EditText searchInput = null;
	/**
	 * Protected so that subclasses can fill it with the results of their own search.
	 */
	protected ListView resultList = null;
	private TextView cancelButton = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_app;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TitleBar titleBar = setTitleBar().setLeftVisible(true);
		View searchView = titleBar.addMiddleView(R.layout.layout_search_app);
		searchInput = (EditText) searchView.findViewById(R.id.edit_search);
		View cancelView = titleBar.addRightView(R.layout.layout_btn_text);
		cancelButton = (TextView) cancelView.findViewById(R.id.btn_text);
		cancelButton.setText(getResources().getString(R.string.cancel));

		resultList = (ListView) findViewById(R.id.listview_soft);

		// 设置输入框监听器
		searchInput.addTextChangedListener(new LengthLimitWatcher(
				searchInput, new InputFilterWatcher(searchInput,
						new TextWatcher() {
							@Override
							public void afterTextChanged(Editable s) {

							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {
								// A non-null return shows the list and null hides it. The base
								// search always returns null, so the list stays hidden unless a
								// subclass overrides search.
								Object rt = search(s.toString());
								if (rt != null) {
									resultList.setVisibility(View.VISIBLE);
								} else {
									resultList.setVisibility(View.GONE);
								}
							}

						},
						255),
				// 长度限制
				getResources().getInteger(R.integer.search_limit)));

		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 开始搜索
	 * 
	 * @param keyword
	 */
	protected Object search(String keyword) {
		return null;
	}

}
