/*
 * Fragment showing a cover image and a single current lyric line. Views are bound in onCreateView
 * and cleared in onDestroyView, where the cover bitmap is also recycled. showLrc checks tipView
 * first, so calls made after the view is gone do nothing. Parsed lyrics are cached per title, so
 * the lyric file is read again only when the title changes.
 */
package com.evletix.player.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.player.R;
import com.evletix.player.view.LrcView;

import java.util.List;

/**
 * 封面页: 当前歌曲的封面, 下方一行显示当前歌词; 由 MusicActivity 按播放广播更新
 */
public class CoverFragment extends Fragment {
    public static final String TAG = CoverFragment.class.getSimpleName();

    public ImageView coverView;
    public TextView tipView;
    public boolean playing;
    public String lastTitle;
    public Bitmap coverBitmap;

    private List<LrcView.LrcLine> lrcLines;
    private String lrcTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.player_fragment_cover, container, false);
        coverView = (ImageView) root.findViewById(R.id.player_cover);
        tipView = (TextView) root.findViewById(R.id.player_cover_lrc);
        lastTitle = null;
        return root;
    }

    @Override
    public void onDestroyView() {
        coverView = null;
        tipView = null;
        // The fragment frees coverBitmap's pixels when its view goes away, and only if it was not
        // already recycled.
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
        }
        coverBitmap = null;
        super.onDestroyView();
    }

    /**
     * 显示 posMs 时刻的那一行歌词; 换歌后重新读歌词文件
     */
    public void showLrc(int posMs, String lrcPath, String title) {
        if (tipView == null) {
            return;
        }
        // The cache key is the title, not lrcPath: two tracks with the same title would share one
        // parsed lyric list until the title changes.
        if (lrcLines == null || lrcTitle == null || !lrcTitle.equals(title)) {
            lrcLines = LrcView.parse(lrcPath);
            lrcTitle = title;
        }
        int line = LrcView.lineAt(lrcLines, posMs);
        // lineAt returns -1 before the first timestamp, and that blanks the line instead of
        // indexing the list.
        tipView.setText(line < 0 ? "" : lrcLines.get(line).text);
        tipView.setVisibility(View.VISIBLE);
    }
}
