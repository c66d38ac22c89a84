/*
 * Plays a paged book. onCreate reads the path and appid extras, sets the orientation and starts
 * LoadBookTask, which loads the resource off the main thread. If the result is a PagedResource
 * with pages, showPage shows each page's image and plays its audio. Otherwise, or if either extra
 * is empty, the activity finishes with RESULT_CANCELED and both extras. Previous and next wrap
 * around the pages, and a tap on the image replays the current page. onDestroy cancels the task
 * and releases the player, the bitmap and the book.
 */
package com.evletix.player.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;
import com.evletix.player.R;
import com.evletix.player.bean.PageItem;
import com.evletix.player.bean.PagedResource;
import com.evletix.player.bean.Resource;
import com.evletix.player.image.BitmapUtil;
import com.evletix.player.util.FileUtil;
import com.evletix.player.util.StringUtil;

import java.io.IOException;

/**
 * @Description: 图书/绘本播放: 每页一张图片和一段音频, 上一页/下一页翻页, 点图片重播本页
 */
public class BookActivity extends Activity implements View.OnClickListener {
    /**
     * One player is reused for every page; showPage resets it before setting each new source.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Null until loading succeeds; the page buttons do nothing while it is null.
     */
    private PagedResource book;
    private int pageIndex;
    private String path;
    private String appId;
    private LoadBookTask loadTask;
    private ImageView pageView;
    private TextView pageText;
    private TextView allPageText;
    private AVLoadingIndicatorView progressView;
    /**
     * Bitmap of the page on screen, recycled when the page changes and on destroy.
     */
    private Bitmap pageBitmap;

    private final class LoadBookTask extends AsyncTask<Object, Object, Resource> {
        @Override
        protected Resource doInBackground(Object... args) {
            // Runs off the main thread; onPostExecute handles the result.
            return FileUtil.loadZipResource(BookActivity.this, path, appId);
        }

        @Override
        protected void onPostExecute(Resource resource) {
            progressView.hide();
            progressView.setVisibility(View.GONE);
            // Any other result, including null or a book with no pages, ends the activity.
            if (resource instanceof PagedResource && ((PagedResource) resource).pages != null
                    && ((PagedResource) resource).pages.length > 0) {
                book = (PagedResource) resource;
                allPageText.setText(book.pages.length + getResources().getString(R.string.player_page));
                showPage(0);
            } else {
                // 资源无法加载: 把 appid 和 path 交回调用者
                Intent intent = new Intent();
                intent.putExtra("appid", appId);
                intent.putExtra("path", path);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance();
        ActivityStack.push(this);
        Intent it = getIntent();
        path = it.getStringExtra("path");
        appId = it.getStringExtra("appid");
        // 绘本横屏, 图书竖屏
        setRequestedOrientation(it.getBooleanExtra("orientation", false)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.player_activity_book);

        pageView = (ImageView) findViewById(R.id.play);
        pageText = (TextView) findViewById(R.id.page);
        allPageText = (TextView) findViewById(R.id.all_page);
        progressView = (AVLoadingIndicatorView) findViewById(R.id.progress_view);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.last).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        pageView.setOnClickListener(this);

        // Created before the extras check, so onDestroy can release it even after an early finish.
        mediaPlayer = new MediaPlayer();
        // Both extras are required; if either is empty, the caller gets them back with
        // RESULT_CANCELED.
        if (StringUtil.isEmpty(path) || StringUtil.isEmpty(appId)) {
            Intent intent = new Intent();
            intent.putExtra("appid", appId);
            intent.putExtra("path", path);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return;
        }
        loadTask = new LoadBookTask();
        loadTask.execute();
    }

    /**
     * 显示第 index 页并播放该页音频
     */
    private void showPage(int index) {
        pageIndex = index;
        PageItem page = book.pages[index];
        // Clears the image view before recycling, so it never draws a recycled bitmap.
        if (pageBitmap != null && !pageBitmap.isRecycled()) {
            pageView.setImageBitmap(null);
            pageBitmap.recycle();
        }
        // Image and audio names are relative to FileUtil.tempDir; a page without an image shows
        // nothing.
        pageBitmap = page.image == null ? null : BitmapUtil.loadBitmap(FileUtil.tempDir + page.image);
        pageView.setImageBitmap(pageBitmap);
        pageText.setText((index + 1) + getResources().getString(R.string.player_separate));
        try {
            // reset returns the player to idle, which stops the previous page's audio and allows a
            // new data source.
            mediaPlayer.reset();
            if (page.audio != null) {
                mediaPlayer.setDataSource(FileUtil.tempDir + page.audio);
                // prepare is synchronous, so the audio is loaded on the main thread before
                // playback starts.
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (IOException e) {
            // A page whose audio fails to load still shows its image, without sound.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (book != null && id == R.id.last) {
            // Previous from the first page wraps to the last: with 10 pages, index 0 goes to 9.
            showPage(pageIndex == 0 ? book.pages.length - 1 : pageIndex - 1);
        } else if (book != null && id == R.id.next) {
            // Next from the last page wraps to index 0.
            showPage(pageIndex + 1 == book.pages.length ? 0 : pageIndex + 1);
        } else if (book != null && id == R.id.play) {
            // Reloads the same page, which restarts its audio from the beginning.
            showPage(pageIndex);
        }
    }

    @Override
    protected void onPause() {
        // Playback is not restarted when the activity returns; a page change or a tap on the image
        // plays again.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance();
        ActivityStack.remove(this);
        if (loadTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so a load that finishes late
            // cannot show pages on a destroyed activity.
            loadTask.cancel(true);
            loadTask = null;
        }
        mediaPlayer.release();
        if (pageBitmap != null && !pageBitmap.isRecycled()) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        if (book != null) {
            book.clearTemp();
            book = null;
        }
        super.onDestroy();
    }
}
