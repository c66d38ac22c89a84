/*
 * Plays a card deck loaded from a zip resource: each page has an image shown on the play button
 * and a set of audio tracks, and buttons, swipes and taps move between pages or tracks. onStart
 * checks the path and app id extras and then starts LoadCardTask. The task resets the player and
 * card data on the UI thread, loads the resource in the background, and on success enables the
 * controls, plays the current page and decodes the page and background images scaled to the
 * screen. pageIndex and trackIndex are shared by navigation, playback and the completion listener.
 * onDestroy releases the player, card data, pending task and both bitmaps.
 */
package com.evletix.player.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;
import com.evletix.player.R;
import com.evletix.player.bean.CardData;
import com.evletix.player.bean.Resource;
import com.evletix.player.util.FileUtil;
import com.evletix.player.util.StringUtil;

import java.io.IOException;

/**
 * @Description: 卡片播放演示
 */
public class CardActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Minimum horizontal travel in pixels between the start and end of a fling for onFling to
     * change page; shorter flings are ignored.
     */
    private final int swipeDistance = 200;
    private MediaPlayer    mediaPlayer;
    private CardData       cardData;
    private GestureDetector gestureDetector;
    /**
     * Zero-based page shown; the page navigation methods wrap it within 0 to pageCount-1.
     */
    private int pageIndex;
    /**
     * Counts tracks finished or skipped on the current page and may grow past the track count,
     * because playCurrentPage reduces it modulo that count: 4 with 3 tracks plays track 1.
     */
    private int trackIndex;
    /**
     * Copied from the card data after a page plays and kept across saved instance state; onResume
     * replays only when it is non-null.
     */
    private String fileName;
    private String appId;
    private String path;
    private LoadCardTask           loadTask;
    private TextView pageText;
    private TextView               allPageText;
    private ImageView              backButton;
    private ImageView              lastButton;
    private ImageView              nextButton;
    private ImageView              playButton;
    private Bitmap                 backgroundBitmap;
    private Bitmap                 pageBitmap;
    private RelativeLayout         backgroundLayout;
    private AVLoadingIndicatorView progressView;
    
    /**
     * Runs the load in three phases: onPreExecute resets state on the UI thread, doInBackground
     * reads the zip resource, and onPostExecute shows the result or closes the activity.
     */
    private final class LoadCardTask extends AsyncTask<Object, Object, Object> {
        private LoadCardTask() {
        }
        
        @Override
        protected final void onPreExecute() {
            // Releases the player from a previous load, since onStart runs this task again each
            // time the activity restarts.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // Clears old card data so the null check in doInBackground reflects only this load.
            if (cardData != null) {
                cardData.release();
                cardData = null;
            }
            mediaPlayer = new MediaPlayer();
            // A finished track stops and advances the index but nothing starts the next one; the
            // next playCurrentPage call, from a tap or resume, plays it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public final void onCompletion(MediaPlayer player) {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    trackIndex++;
                }
            });
            gestureDetector = new GestureDetector(CardActivity.this);
            // Controls stay disabled until onPostExecute confirms the resource loaded.
            lastButton.setEnabled(false);
            nextButton.setEnabled(false);
            playButton.setEnabled(false);
        }

        @Override
        protected final Object doInBackground(Object ... args) {
            // Only a CardData result is kept; any other Resource type counts as a failure.
            Resource resource = FileUtil.loadZipResource(CardActivity.this, path, appId);
            if (resource instanceof CardData) {
                cardData = (CardData) resource;
            }
            
            return cardData == null ? false : true;
        }
        
        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground always returns a Boolean, so this cast matches it.
            Boolean isResourceOk = (Boolean) obj;
            progressView.hide();
            progressView.setVisibility(View.GONE);
            if (isResourceOk) {
                lastButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                // playCurrentPage also sets the page image and page number, so the lines below
                // repeat that and add the total page count and background.
                playCurrentPage();
                
                if (cardData != null) {
                    allPageText.setText(cardData.getPageCount() + getResources().getString(R.string.player_page));
                    pageText.setText((pageIndex + 1) + getResources().getString(R.string.player_separate));
                    playButton.setImageBitmap(loadPageBitmap(cardData));
                    
                    // Recycles the background from an earlier load before decoding the new one.
                    if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                        backgroundBitmap.recycle();
                        backgroundBitmap = null;
                    }
                    backgroundBitmap = decodeSampledBitmap(FileUtil.tempDir + cardData.backgroundPath);
                    backgroundLayout.setBackground(new BitmapDrawable(backgroundBitmap));
                }
            } else {
                // On failure the caller gets RESULT_CANCELED with the app id, the same result
                // onStart gives for missing extras.
                Intent intent = new Intent();
                intent.putExtra("appid", appId);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        }
    }
    
    /**
     * 加载当前页面图像
     */
    private Bitmap loadPageBitmap(CardData cardData) {
        // Recycles the previous page image first, so only one page bitmap is held at a time.
        if (cardData != null) {
            if (pageBitmap != null && !pageBitmap.isRecycled()) {
                pageBitmap.recycle();
                pageBitmap = null;
            }
            pageBitmap = decodeSampledBitmap(FileUtil.tempDir + ((cardData.pages == null || cardData.pages.length <= pageIndex) ? null : cardData.pages[pageIndex].imagePath));
        }
        return pageBitmap;
    }
    
    /**
     * 加载缩小版图片
     */
    private Bitmap decodeSampledBitmap(String path) {
        Bitmap bitmap = null;
        
        // 计算适当的缩减比例
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills only outWidth and outHeight in options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        WindowManager wm = (WindowManager) CardActivity.this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        
        int currentHeight = options.outHeight;
        int currentWidth = options.outWidth;
        
        // Uses the smaller of the rounded height and width ratios, only when the image is larger
        // than the screen in some dimension: a 3000x4000 image on a 1080x1920 screen gives ratios
        // 3 and 2, so scale 2.
        int scale = 1;
        if (currentHeight > height || currentWidth > width) {
            final int heightRatio = Math.round((float) currentHeight / (float) height);
            final int widthRatio = Math.round((float) currentWidth / (float) width);
            scale = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        
        // 加载缩小版的图片
        options.inSampleSize = scale;
        // ARGB_4444 stores two bytes per pixel, half of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        options.inJustDecodeBounds = false;
        // A decode exception closes the activity and null is returned.
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            finish();
        }
        
        return bitmap;
    }
    
    /**
     * 播放上一页
     */
    private void showPreviousPage() {
        if (cardData != null) {
            // A new page starts from its first track.
            trackIndex = 0;
            // Wraps from the first page to the last: with 5 pages, index 0 becomes 4.
            pageIndex = (pageIndex - 1 < 0 ? cardData.getPageCount() - 1 : pageIndex - 1);
            playButton.setImageBitmap(loadPageBitmap(cardData));
            pageText.setText((pageIndex + 1) + getResources().getString(R.string.player_separate));
            playCurrentPage();
        }
    }
    
    /**
     * 播放下一页
     */
    private void showNextPage() {
        if (cardData != null) {
            trackIndex = 0;
            // Wraps from the last page to the first: with 5 pages, index 4 becomes 0.
            pageIndex = (pageIndex + 1 == cardData.getPageCount() ? 0 : pageIndex + 1);
            playButton.setImageBitmap(loadPageBitmap(cardData));
            pageText.setText((pageIndex + 1) + getResources().getString(R.string.player_separate));
            playCurrentPage();
        }
    }
    
    /**
     * 播放当前页面
     */
    public final void playCurrentPage() {
        try {
            String filePath = null;
            // Returns the player to the idle state so a new data source can be set, whether or not
            // it was playing.
            mediaPlayer.reset();
            if (cardData != null) {
                final int pageIndex = this.pageIndex;
                final String[] tracks;
                if (cardData.pages == null || cardData.pages.length <= pageIndex) {
                    tracks = null;
                } else {
                    tracks = cardData.pages[pageIndex].audioPaths;
                }
                if (tracks != null) {
                    // Local copy of the field reduced to a valid track: trackIndex 5 with 2 tracks
                    // plays track 1.
                    final int trackIndex = this.trackIndex % tracks.length;
                    filePath = FileUtil.tempDir + (cardData.pages == null || cardData.pages.length <= pageIndex || cardData.pages[pageIndex].audioPaths == null || cardData.pages[pageIndex].audioPaths.length <= trackIndex ? null : cardData.pages[pageIndex].audioPaths[trackIndex]);
                }
            }
            // With no audio path the player stays reset and only the image and page number are
            // updated.
            if (filePath != null) {
                mediaPlayer.setDataSource(filePath);
                // prepare is synchronous and blocks the UI thread until the file is ready.
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
            // Audio focus is requested on each call, with no focus listener, even when nothing
            // plays.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        playButton.setImageBitmap(loadPageBitmap(cardData));
        pageText.setText((pageIndex + 1) + getResources().getString(R.string.player_separate));
        if (cardData != null) {
            // Records the file name so onResume knows a card has already played.
            fileName = cardData.fileName;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with ActivityStack; onDestroy removes it.
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.player_activity_card);
        
        Intent it = getIntent();
        if (it != null) {
            // Both extras are checked in onStart before any loading starts.
            path = it.getStringExtra("path");
            appId = it.getStringExtra("appid");
        }

        backButton = (ImageView) findViewById(R.id.back);
        lastButton = (ImageView) findViewById(R.id.last);
        nextButton = (ImageView) findViewById(R.id.next);
        playButton = (ImageView) findViewById(R.id.play);
        pageText = (TextView) findViewById(R.id.page);
        progressView = (AVLoadingIndicatorView) findViewById(R.id.progress_view);
        allPageText = (TextView) findViewById(R.id.all_page);
        backgroundLayout = (RelativeLayout) findViewById(R.id.rl_background);
        // The play button gets no touch listener; taps on it are found by onSingleTapUp through
        // its screen bounds.
        backButton.setOnTouchListener(this);
        lastButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);
    }
    
    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().remove(this);
        
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
        if (cardData != null) {
            cardData.release();
            cardData = null;
        }
        
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        // Stops a load still in progress so it does not touch released state.
        if ((loadTask != null) && (!loadTask.isCancelled())) {
            loadTask.cancel(true);
            loadTask = null;
        }
        
        if (pageBitmap != null && !pageBitmap.isRecycled()) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        super.onDestroy();
    }
    
    public boolean onDown(MotionEvent event) {
        return false;
    }
    
    /**
     * 手势监听
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Compares the x positions where the fling started and ended; velocity is not used. A
        // leftward travel over 200 pixels goes forward, a rightward one goes back.
        if (e1.getX() - e2.getX() > swipeDistance) {
            // 向左播放下一页面
            showNextPage();
        } else if (e2.getX() - e1.getX() > swipeDistance) {
            // 向右播放上一页面
            showPreviousPage();
        }
        // The event is reported as not consumed.
        return false;
    }
    
    public void onLongPress(MotionEvent arg0) {
    }
    
    @Override
    protected void onPause() {
        // Playback is stopped rather than paused, so onResume starts the current track again from
        // its beginning.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        super.onPause();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileName = savedInstanceState.getString("fileName");
    }
    
    @Override
    protected void onResume() {
        // fileName is null on first launch, so this replays only after a card has played or been
        // restored.
        if (fileName != null) {
            playCurrentPage();
        }
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fileName", fileName);
    }
    
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
    
    public void onShowPress(MotionEvent arg0) {
    }
    
    public boolean onSingleTapUp(MotionEvent e) {
        int[] coordinate = new int[2];
        playButton.getLocationOnScreen(coordinate);
        // Hit test in raw screen coordinates against the play button, acting only once card data
        // exists.
        if (coordinate[0] < e.getRawX() && e.getRawX() < coordinate[0] + playButton.getWidth() && coordinate[1] < e.getRawY() && e.getRawY() < coordinate[1] + playButton.getHeight() && cardData != null) {
            // A tap during playback stops the track and moves to the next one; otherwise the
            // current track, possibly already advanced by the completion listener, is played.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                trackIndex++;
            }

            playCurrentPage();
        }
        return false;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if (StringUtil.isEmpty(path) || StringUtil.isEmpty(appId)) {
            // 如果资源路径或者appid不存在,则停止当前演示结束本页面
            Intent intent = new Intent();
            intent.putExtra("appid", appId);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return;
        }
        // Each onStart, including a return from the background, reloads the card; pageIndex is
        // kept, so the same page comes back.
        loadTask = new LoadCardTask();
        loadTask.execute();
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        // Runs for every MotionEvent the view delivers, whatever its action, not only for
        // completed clicks.
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.last) {
            if (cardData != null) {
                showPreviousPage();
            }
        } else if (id == R.id.next) {
            if (cardData != null) {
                showNextPage();
            }
        }
        // Returning false leaves the event unconsumed.
        return false;
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        // Touches no view consumed go to the gesture detector, which calls onFling and
        // onSingleTapUp.
        return gestureDetector.onTouchEvent(event);
    }
}
