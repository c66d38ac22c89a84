/*
 * Shows the local entries saved under one book name, which comes from the Intent, in a list that
 * can be sorted ascending or descending and edited for deletion. The entries live in details, and
 * the parallel checkedStates list holds one flag per row. Every reload rebuilds both lists so
 * their sizes match, and every row drawing reads its checkbox from that flag. The title-bar text
 * button switches select mode, which reveals the checkboxes and the delete bar; a deletion removes
 * the entry from the DAO and from both lists in step. The list position is restored on resume by
 * remembering the name of the first visible row.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.app.AppOperations;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;

public class BookDetailLocalActivity extends BaseActivitySoft implements
		View.OnClickListener {

	private TitleBar titleBar;
	private ListView listView;

	/**
	 * Set from the "bookname" extra in onCreate; while it is null no entries are loaded and the
	 * list stays empty.
	 */
	private String bookName;

	TextView editButton;
	TextView selectAllView;
	private TextView deleteView;
	private TextView orderView;

	private RelativeLayout addLayout;
	private RelativeLayout orderLayout;
	RelativeLayout deleteLayout;

	String selectedAppName;

	ChapterAdapter adapter;

	/**
	 * One flag per entry in details, index for index; getView reads it by position, so it must be
	 * rebuilt whenever details is replaced.
	 */
	public ArrayList<Boolean> checkedStates = new ArrayList();

	/**
	 * True while edit mode is on: checkboxes are shown, and row taps toggle flags instead of doing
	 * nothing.
	 */
	boolean selectMode = false;

	ArrayList<AppDetail> details = new ArrayList<AppDetail>();

	/**
	 * Reloads the entries for bookName in the order the order label currently shows: if it
	 * displays the descending text, the descending query runs, otherwise the ascending one. It
	 * then resets every flag to false and refreshes the list, so adapter and orderView must
	 * already exist when it runs.
	 */
	private void loadDetails() {
		details.clear();
		if (bookName != null) {
			if (getResources().getString(R.string.desc_order)
					.equals(orderView.getText().toString())) {
				details = FWApplication.getInstance()
						.getLocalAppDao()
						.loadLocalAppsByItemDesc(bookName);
			} else {
				details = FWApplication.getInstance()
						.getLocalAppDao()
						.loadLocalAppsByItem(bookName);
			}
		}
		// If the DAO returns null, the flags are left as they were and getCount reports zero rows.
		if (details != null) {
			checkedStates.clear();
			for (int i = 0; i < details.size(); i++) {
				checkedStates.add(false);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Cached child views of one list row, stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	final class ChapterViewHolder {
		public CheckBox checkBox;
		TextView timeView;
		TextView titleView;
		ImageView iconView;
	}

	/**
	 * Draws the rows of details and reads the activity's details, checkedStates and selectMode
	 * directly, so callers change those fields and then notify it.
	 */
	private final class ChapterAdapter extends BaseAdapter {

		private Context context;

		public ChapterAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return (details == null) ? 0 : details.size();
		}

		@Override
		public Object getItem(int position) {
			return details.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final AppDetail detail = details.get(position);
			ChapterViewHolder holder = null;
			if (convertView == null) {
				holder = new ChapterViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listitem_bookchapter, null);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.cb_select);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tv_chapter_name);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tv_chapter_time);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_phone);
				convertView.setTag(holder);
			} else {
				holder = (ChapterViewHolder) convertView.getTag();
			}
			// The checkbox is set from checkedStates on every bind, because a recycled row view
			// still carries the state of whichever entry it showed before.
			if (checkedStates != null) {
				holder.checkBox.setChecked(checkedStates.get(position));
			}
			if (selectMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			holder.timeView.setText(detail.getDescription());
			holder.titleView.setText(detail.getAppName());
			// A new listener on each bind captures this row's entry, so tapping the icon opens the
			// entry now shown rather than one from an earlier use of the view.
			holder.iconView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppOperations.getInstance().openApp(context, detail, null);
				}
			});

			return convertView;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_local_book_detail;
	}

	@Override
	public void onBack() {
		// Returns RESULT_OK with the "result" extra set to 1 before the normal back handling runs.
		Intent intent = new Intent();
		intent.putExtra("result", 1);
		setResult(RESULT_OK, intent);
		super.onBack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens BookChapterActivity with fields of the first entry, and does nothing when there
		// are no entries. The mark is cast to int, which drops any fraction, before it becomes the
		// "bookid" string.
		case R.id.rl_add: {
			if (details.size() > 0) {
				Intent i = new Intent(BookDetailLocalActivity.this,
						BookChapterActivity.class);
				i.putExtra("bookid", String.valueOf((int) details.get(0)
						.getMark()));
				i.putExtra("authToken", details.get(0).getSupportSdk());
				i.putExtra("bookName", details.get(0).getItemId());
				i.putExtra("bookDesc", details.get(0).getDeveloper());
				startActivity(i);
			}
		}
			break;
		case R.id.rl_order: {
			if (bookName != null && details.size() > 0) {
				// The label holds the current order and flips together with the reload. Showing
				// the ascending text loads the descending list and switches the label, and the
				// reverse also holds; text that matches neither leaves details unchanged.
				String text = orderView.getText().toString();
				if (text != null
						&& text.equals(getResources().getString(R.string.order))) {
					orderView
							.setText(getResources().getString(R.string.desc_order));
					details = FWApplication
							.getInstance().getLocalAppDao()
							.loadLocalAppsByItemDesc(bookName);
				} else if (text != null
						&& text.equals(getResources().getString(
								R.string.desc_order))) {
					orderView
							.setText(getResources().getString(R.string.order));
					details = FWApplication
							.getInstance().getLocalAppDao()
							.loadLocalAppsByItem(bookName);
				}
			}
			// The flags are reset even when the order did not change, so any pending selection is
			// cleared.
			if (details != null) {
				checkedStates.clear();
				for (int i = 0; i < details.size(); i++) {
					checkedStates.add(false);
				}
			}
			adapter.notifyDataSetChanged();
		}
			break;
		case R.id.tv_delete_all: {
			// Select all and cancel all share one view. Its current text decides whether every
			// flag becomes true or false, and the text then flips to the opposite action.
			String text = ((TextView) v).getText().toString();
			if (text != null
					&& text.equals(getResources().getString(
							R.string.select_all))) {
				selectAllView.setText(R.string.cancel_all);
				for (int i = 0; i < checkedStates.size(); i++) {
					checkedStates.set(i, true);

				}
			} else if (text != null
					&& text.equals(getResources().getString(
							R.string.cancel_all))) {
				selectAllView.setText(R.string.select_all);
				for (int i = 0; i < checkedStates.size(); i++) {
					checkedStates.set(i, false);

				}

			}
			adapter.notifyDataSetInvalidated();
		}
			break;
		case R.id.tv_delete: {
			ArrayList<Boolean> checkedList = checkedStates;
			boolean isChecked = false;
			// Deletion goes ahead only when at least one flag is set; otherwise a toast appears
			// and no dialog opens.
			for (int i = 0; i < checkedList.size(); i++) {
				if (checkedList.get(i)) {
					isChecked = true;
					break;
				}
			}
			if (isChecked) {
				showDeleteDialog(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkedStates.size() > 0 && selectMode) {
							// The index moves on only when nothing is removed, because each
							// removal shifts later entries down by one. For flags [true, false,
							// true], index 0 is removed, giving [false, true]; index 0 is now
							// false, so the index moves to 1, and that entry is removed. The flag
							// is removed first, but details is still read at the same index, so
							// the two lists stay aligned.
							for (int i = 0; i < checkedStates.size();) {
								if (checkedStates.get(i)) {
									checkedStates.remove(i);
									FWApplication
											.getInstance()
											.getLocalAppDao()
											.removeLocalApp(details.get(i), "listen");
									details.remove(i);
								} else {
									i++;
								}
							}

						}
						// When the list becomes empty, the edit button reverts to its edit text
						// and is disabled and recoloured, and the delete bar is hidden.
						if (details.size() == 0) {
							editButton.setText(getResources().getString(
									R.string.edit));

							editButton.setEnabled(false);
							editButton
									.setTextColor(getResources().getColor(
											R.color.textcolor5));
							selectAllView.setText(R.string.select_all);
							deleteLayout.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
						dismissDeletePopup();
					}
				});
			} else {
				showToast(R.string.unselect);
			}
		}
			break;
		case R.id.btn_text: {
			// The button text alternates between edit and cancel and shows or hides the delete
			// bar. selectMode flips on every press whatever the text, and leaving select mode
			// clears all flags, so the next edit starts with nothing chosen.
			String text = ((TextView) v).getText().toString();
			if (text != null
					&& text.equals(getResources().getString(R.string.edit))) {
				editButton.setText(R.string.cancel);

				deleteLayout.setVisibility(View.VISIBLE);
			} else if (text != null
					&& text.equals(getResources()
							.getString(R.string.cancel))) {
				editButton.setText(R.string.edit);
				selectAllView.setText(R.string.select_all);
				deleteLayout.setVisibility(View.GONE);
			}
			if (selectMode) {
				selectMode = false;
				for (int i = 0; i < checkedStates.size(); i++) {
					checkedStates.set(i, false);
				}

			} else {
				selectMode = true;
			}
			adapter.notifyDataSetInvalidated();
		}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			bookName = intent.getStringExtra("bookname");
		}
		// The title falls back to the unknown-name string when no book name was passed.
		titleBar = setTitleBar(R.string.unknown_name);
		if (bookName != null) {
			titleBar.setTitle(bookName);
		}
		View view = titleBar.addRightView(R.layout.layout_btn_text);
		editButton = (TextView) view.findViewById(R.id.btn_text);

		deleteLayout = (RelativeLayout) findViewById(R.id.rl_delete);
		selectAllView = (TextView) findViewById(R.id.tv_delete_all);
		deleteView = (TextView) findViewById(R.id.tv_delete);

		listView = (ListView) findViewById(R.id.lv_book_list);

		orderView = (TextView) findViewById(R.id.tv_order);
		addLayout = (RelativeLayout) findViewById(R.id.rl_add);
		orderLayout = (RelativeLayout) findViewById(R.id.rl_order);

		// The adapter is attached before loadDetails runs, because loadDetails notifies it.
		adapter = new ChapterAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader
				.getInstance(), false, true, new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Remembers the name of the first visible entry so that onResume can scroll back
				// to it after reloading.
				if (details.size() > 0) {
					selectedAppName = details.get(firstVisibleItem)
							.getAppName();
				}
			}
		}));

		loadDetails();

		editButton.setOnClickListener(this);
		selectAllView.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		addLayout.setOnClickListener(this);
		orderLayout.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside select mode a row tap does nothing here. In select mode the checkbox is
				// toggled and its new state is copied into checkedStates, which getView uses when
				// the row is drawn again.
				if (selectMode) {
					ChapterViewHolder holder = (ChapterViewHolder) view
							.getTag();
					holder.checkBox.toggle();
					if (holder.checkBox.isChecked()) {
						checkedStates.set(position, true);
					} else {
						checkedStates.set(position, false);
					}
				}

			}
		});
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * The row to scroll to on resume; it keeps its last value when the remembered name is no
	 * longer found.
	 */
	private int selectedIndex = 0;

	@Override
	protected void onResume() {
		// Entries are reloaded on every resume, so the list shows the current DAO contents. The
		// remembered name is then looked up in the fresh list to pick the row to scroll to.
		loadDetails();
		if (selectedAppName != null) {
			for (int i = 0; i < details.size(); i++) {
				if (selectedAppName.equals(details.get(i).getAppName())) {
					selectedIndex = i;
					break;
				}
			}
		}
		listView.setSelection(selectedIndex);
		super.onResume();
	}
}
