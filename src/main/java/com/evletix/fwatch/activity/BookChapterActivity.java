/*
 * Loads a book's chapter list once in onCreate and then lets the user download the audio for each
 * chapter. ChapterListListener parses the reply with Gson, shows and saves the cover, and refills
 * chapters. ChapterAdapter draws each row from chapters, the downloading map and the local app
 * database. downloadChapter adds a downloading entry that the download callbacks update and then
 * remove, and each change calls notifyDataSetChanged so the row moves between its download,
 * progress and play states. The cover image and the chapter audio files share imageDir, which is
 * built from the user id and the book name.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.app.LocalAppDao;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.data.Book;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 听书章节列表：按 extra "bookid"/"authToken" 取书的章节，点击章节右侧按钮下载音频，
 * 下载完成后以 "listen" 类型、书名为 itemId 存入本地应用库(BookDetailLocalActivity 按书名读取)。
 * 封面图由 ChapterImageSaver 存为 imageDir/imageName.jpg，作为播放时的背景图。
 */
public class BookChapterActivity extends BaseActivity {

	/** 封面图保存目录: 下载目录/用户id/书名/ */
	String imageDir;
	/** 封面图文件名(不含扩展名): 书名 */
	String imageName;

	private String bookId;
	private String authToken;
	private String bookName;
	private String bookDesc;
	private String analytics;
	/**
	 * Stays empty until the chapter list reply supplies an icon; a completed download records
	 * whatever value this holds at that moment.
	 */
	private String bookIcon = "";

	/**
	 * Refilled in place by ChapterListListener, because the adapter reads this list directly.
	 */
	private ArrayList<Book.Node> chapters = new ArrayList<Book.Node>();
	/** contId -> 下载进度(0-100)，正在下载的章节才有 */
	private Map<String, Integer> downloading = new HashMap<String, Integer>();
	private ChapterAdapter adapter;
	private ImageView coverView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_book_chapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookId = getIntent().getStringExtra("bookid");
		authToken = getIntent().getStringExtra("authToken");
		bookName = getIntent().getStringExtra("bookName");
		bookDesc = getIntent().getStringExtra("bookDesc");
		analytics = getIntent().getStringExtra("analytics");
		setTitleBar().setTitle(bookName == null ? "" : bookName);

		// Built by plain concatenation onto AppState.downloadDir. For example, user id 42 and book
		// name "Tales" give downloadDir + "42/Tales/". A null book name becomes the text "null" in
		// the path.
		imageDir = AppState.downloadDir + UserManager.getInstance().userId + File.separator
				+ bookName + File.separator;
		imageName = bookName;

		coverView = (ImageView) findViewById(R.id.iv_book_cover);
		((TextView) findViewById(R.id.tv_book_desc)).setText(bookDesc);
		ListView listView = (ListView) findViewById(R.id.lv_chapter);
		adapter = new ChapterAdapter(this);
		listView.setAdapter(adapter);

		showProgressDialog();
		// Asks for the chapter list with the fixed string arguments "1", "100" and "0";
		// ChapterListListener handles the reply. The progress dialog opened just before is closed
		// on both the success and the failure path.
		ApiRequests.getChapterList(bookId, authToken, "1", "100", "0", new ChapterListListener());
	}

	private final class ChapterListListener extends HttpListener<String> {

		@Override
		public void onSuccess(String data, Response<String> response) {
			hideProgressDialog();
			Book book = null;
			try {
				// A parse exception is printed and leaves book null, which ends in the same
				// failure toast as a missing node list.
				book = new Gson().fromJson(data, Book.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (book == null || book.getNodes() == null) {
				showToast(R.string.get_data_fail);
				return;
			}
			// The icon is shown in the header and loaded a second time through ChapterImageSaver,
			// which writes it to disk. An empty or null icon skips both steps.
			bookIcon = book.getBookIcon();
			if (!CommonUtils2.isNullOrEmpty(bookIcon)) {
				ImageLoader.getInstance().displayImage(bookIcon, coverView);
				ImageLoader.getInstance().loadImage(bookIcon, new ChapterImageSaver(BookChapterActivity.this));
			}
			// Old rows are cleared before the new ones are added, so the list always mirrors the
			// latest reply.
			chapters.clear();
			chapters.addAll(book.getNodes());
			adapter.notifyDataSetChanged();
			super.onSuccess(data, response);
		}

		@Override
		public void onFailure(HttpException e, Response<String> response) {
			hideProgressDialog();
			showToast(R.string.get_data_fail);
			super.onFailure(e, response);
		}
	}

	/**
	 * 下载一个章节的音频到 imageDir/contId.mp3，完成后存入本地应用库。
	 */
	private void downloadChapter(final Book.Node chapter) {
		final String contId = chapter.getContId();
		// The file name comes from contId alone, so two chapters with the same contId would write
		// to one file.
		final String path = imageDir + contId + ".mp3";
		// The analytics event is sent only when the "analytics" extra was given. It is named by
		// that extra plus "_Download" and carries the chapter's contId under "appid".
		if (!CommonUtils2.isNullOrEmpty(analytics)) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("appid", contId);
			MobclickAgent.onEvent(this, analytics + "_Download", map);
		}
		// Setting 0% before the download starts makes the row switch to its progress state at once
		// and drops its click listener, so the same row can't start a second download.
		downloading.put(contId, 0);
		adapter.notifyDataSetChanged();
		FileDownloader.getImpl().create(chapter.getPlayUrl()).setPath(path)
				.setListener(new FileDownloadSampleListener() {
					@Override
					protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
						// A totalBytes of 0 or less leaves the percent unchanged. The long
						// multiplication avoids int overflow: 30,000,000 of 60,000,000 bytes gives
						// 50, while the int product of 3,000,000,000 would not fit.
						if (totalBytes > 0) {
							downloading.put(contId, (int) (soFarBytes * 100L / totalBytes));
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					protected void completed(BaseDownloadTask task) {
						// The entry is removed before the local save and the refresh, so getView
						// falls through to the database check, finds contId there and shows the
						// play icon.
						downloading.remove(contId);
						// The book's data is packed into AppDetail fields as follows: itemId holds
						// the book name, supportSdk the auth token, developer the book
						// description, description the chapter length, and mark the numeric book
						// id.
						AppDetail detail = new AppDetail();
						detail.setAppId(contId);
						detail.setAppName(chapter.getName());
						detail.setAppType(1);
						detail.setType("listen");
						detail.setItemId(bookName);
						detail.setIconUrl(bookIcon);
						detail.setDescription(chapter.getFileTimeSpan());
						detail.setSupportSdk(authToken);
						detail.setDeveloper(bookDesc);
						try {
							detail.setMark(Integer.parseInt(bookId));
						} catch (NumberFormatException e) {
							detail.setMark(0);
						}
						detail.setPath(path);
						FWApplication.getInstance().getLocalAppDao()
								.saveLocalApp(detail, path, "listen", bookName);
						showToast(R.string.download_success);
						adapter.notifyDataSetChanged();
					}

					@Override
					protected void error(BaseDownloadTask task, Throwable e) {
						downloading.remove(contId);
						showToast(R.string.get_data_fail_retry);
						adapter.notifyDataSetChanged();
					}

					// Only shows a toast; the downloading entry is left as it is.
					@Override
					protected void warn(BaseDownloadTask task) {
						showToast(R.string.already_in_download);
					}
				}).start();
	}

	/**
	 * Each row's right-hand icon has three states, checked in this order. While downloading it
	 * shows the percent and has no click. If the chapter is already in the local app database it
	 * shows the play icon, and a click only shows a toast. Otherwise it shows the download icon,
	 * and a click calls downloadChapter.
	 */
	private final class ChapterAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		ChapterAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return chapters.size();
		}

		@Override
		public Object getItem(int position) {
			return chapters.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_bookchapter, null);
				// The selection box from the shared row layout is hidden once, when the view is
				// inflated; recycled rows keep it hidden.
				convertView.findViewById(R.id.cb_select).setVisibility(View.GONE);
			}
			final Book.Node chapter = chapters.get(position);
			((TextView) convertView.findViewById(R.id.tv_chapter_name)).setText(chapter.getName());
			TextView timeView = (TextView) convertView.findViewById(R.id.tv_chapter_time);
			ImageView actionView = (ImageView) convertView.findViewById(R.id.iv_phone);
			Integer progress = downloading.get(chapter.getContId());
			// The in-progress check comes first, so a chapter being downloaded shows its percent
			// even if it is already saved locally.
			if (progress != null) {
				timeView.setText(progress + "%");
				actionView.setImageResource(R.drawable.icon_downloading);
				actionView.setOnClickListener(null);
			} else if (LocalAppDao.isAppInLocalDb(chapter.getContId())) {
				timeView.setText(chapter.getFileTimeSpan());
				actionView.setImageResource(R.drawable.icon_mobile_play);
				actionView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showToast(R.string.already_downloaded);
					}
				});
			} else {
				timeView.setText(chapter.getFileTimeSpan());
				actionView.setImageResource(R.drawable.icon_download);
				actionView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						downloadChapter(chapter);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Writes a loaded image to the activity's imageDir as imageName plus ".jpg"; the other callbacks
	 * do nothing.
	 */
	static final class ChapterImageSaver implements ImageLoadingListener {

		/**
		 * imageDir and imageName are read when loading completes, not when the saver is created.
		 */
		final BookChapterActivity activity;
		
		ChapterImageSaver(BookChapterActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		public final void onLoadingCancelled(String imageUri, View view) {
		}

		@Override
		public final void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			// A null bitmap writes nothing.
			if (bitmap != null) {
				String dirPath = activity.imageDir;
				// String.valueOf turns a null imageName into "null", which gives the file name
				// "null.jpg".
				String fileName = (new StringBuilder(String.valueOf(activity.imageName))).append(".jpg").toString();
				File file = new File(dirPath);
				// The mkdirs result is unchecked; if it fails, opening the stream throws
				// FileNotFoundException, which is only logged.
				if (!file.exists())
					file.mkdirs();
				File imageFile = new File(dirPath, fileName);
				try {
					// An existing file of the same name is overwritten.
					FileOutputStream fileoutputstream = new FileOutputStream(imageFile);
					// Quality 100 is the top of the 0–100 JPEG quality range.
					bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
					fileoutputstream.flush();
					fileoutputstream.close();
				} catch (FileNotFoundException filenotfoundexception) {
					filenotfoundexception.printStackTrace();
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
				}
			}
		}

		@Override
		public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public final void onLoadingStarted(String imageUri, View view) {
		}
	}
}
