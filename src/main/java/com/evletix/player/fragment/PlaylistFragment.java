/*
 * Fragment listing the shared playlist held by NotificationHelper and playing the tapped entry.
 * onCreate takes the helper singleton and its playlist list, and the adapter reads that list and
 * the helper's position each time a row is drawn. A click writes position and autoPlay on the
 * helper, sends the POSITION command to the service, then redraws the rows so the highlight moves.
 */
package com.evletix.player.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.player.R;
import com.evletix.player.bean.MusicItem;
import com.evletix.player.notification.NotificationHelper;
import com.evletix.player.service.MusicService;

import java.util.ArrayList;

/**
 * 播放列表页: 列出当前播放列表, 点一项即播放该项
 */
public class PlaylistFragment extends Fragment {
    public NotificationHelper player;
    public ArrayList<MusicItem> musicList;
    public BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = NotificationHelper.getInstance();
        // Keeps the same list object as the helper, so changes made to that list show on the next
        // redraw.
        musicList = player.playlist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.player_fragment_playlist, container, false);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // A null playlist shows an empty list instead of failing.
                return musicList == null ? 0 : musicList.size();
            }

            @Override
            public Object getItem(int position) {
                return musicList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.player_item_music, parent, false));
                // LocalAppDao 把应用名(曲名)放在 imagePath
                view.setText((position + 1) + ". " + musicList.get(position).imagePath);
                // The current track (player.position) is yellow and the others are white. Because
                // this is read per row, notifyDataSetChanged is needed after the position changes.
                view.setTextColor(position == player.position ? Color.YELLOW : Color.WHITE);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position and autoPlay are set on the helper before sendServiceCommand, so the
                // helper already holds the new values when the command goes out.
                player.position = position;
                player.autoPlay = true;
                player.sendServiceCommand(MusicService.POSITION, getActivity());
                adapter.notifyDataSetChanged();
            }
        });
        return listView;
    }
}
