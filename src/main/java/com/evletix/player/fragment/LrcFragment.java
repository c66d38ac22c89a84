/*
 * Fragment holding a scrolling lyric view, a plain-text view and an empty placeholder, all bound
 * in onCreateView and nulled in onDestroyView. parseLrc reads a whole text file into tipView, so
 * it must be called only while the view exists, because tipView is null otherwise.
 */
package com.evletix.player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evletix.player.R;
import com.evletix.player.view.LrcView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * 歌词页: 有 lrc 歌词时滚动显示 (lrcView), 只有文本文件时显示全文 (tipView)
 */
public class LrcFragment extends Fragment {
    public View root;
    public LrcView lrcView;
    public TextView tipView;
    public View emptyView;
    public String lastTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.player_fragment_lrc, container, false);
        lrcView = (LrcView) root.findViewById(R.id.player_lrc_view);
        tipView = (TextView) root.findViewById(R.id.player_lrc_text);
        emptyView = root.findViewById(R.id.player_lrc_empty);
        lastTitle = null;
        return root;
    }

    @Override
    public void onDestroyView() {
        root = null;
        lrcView = null;
        tipView = null;
        emptyView = null;
        super.onDestroyView();
    }

    /**
     * 读出文本歌词文件, 全文显示在 tipView; 文件读不出时抛出异常
     */
    public void parseLrc(String path) throws Exception {
        StringBuilder text = new StringBuilder();
        // The file is read as UTF-8. A missing file throws from FileInputStream before the try
        // block, so there is no reader to close in that case.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } finally {
            // Closing in finally releases the file even when readLine throws.
            reader.close();
        }
        // trim removes the newline appended after the last line, plus any leading blank lines.
        tipView.setText(text.toString().trim());
    }
}
