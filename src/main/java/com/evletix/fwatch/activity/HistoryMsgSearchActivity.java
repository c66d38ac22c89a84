/*
 * Shows the current user's chat partners whose pinyin or display name contains the typed text, as
 * rows with avatar, last message, time and unread badge. The parent search activity passes each
 * query to search(), which filters the friend list from ChatManager and swaps the result into
 * searchResults. The adapter and the click handler both index searchResults, so that one list is
 * shared state. Tapping a row opens ChatActivity for that user or group and closes this screen.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.view.HeadImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会话记录 搜索
 */
public class HistoryMsgSearchActivity extends CommonSearchActivity {

    /**
     * Same list object as ChatManager's allFriends, not a copy, so searches see the manager's
     * current contents.
     */
    private List<ChatFriend> friends;

    private SearchResultAdapter adapter;

    /**
     * Shown only when a non-empty query finds no match.
     */
    private TextView noResultView;

    // 用来记录数据
    List<ChatFriend> searchResults = new ArrayList<ChatFriend>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        friends = ChatManager.getInstance().allFriends;
        adapter = new SearchResultAdapter();
        resultList.setAdapter(adapter);
        noResultView = (TextView) findViewById(R.id.tv_no_result);
        // Tapping a result opens its conversation and finishes this screen, so Back does not
        // return to the search.
        noResultView.setText(R.string.history_without_user);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Reads searchResults rather than the adapter, which is valid because the adapter
                // renders exactly this list in the same order.
                ChatFriend chatFriend = searchResults.get(position);
                if (chatFriend != null) {
                    Intent intent = new Intent(HistoryMsgSearchActivity.this,
                            ChatActivity.class);
                    intent.putExtra("user_id", chatFriend.getUserId());
                    // Both ids are passed; ChatActivity receives the group id even for one-to-one
                    // chats.
                    intent.putExtra("group_id", chatFriend.getGrounpId());
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * An empty query returns null and leaves searchResults, the adapter and the no-result view
     * unchanged.
     */
    @Override
    protected final Object search(String condition) {
        List<ChatFriend> result = null;
        if (TextUtils.isEmpty(condition)) {
            result = null;
        } else {

            // 不区分大小写，模糊查询(既可匹配中文也可匹配拼音)
            result = new ArrayList<ChatFriend>();
            result.clear();
            // Quoting makes the query a literal, so characters such as "." or "(" match themselves
            // rather than acting as regex syntax.
            String chineseRegex = Pattern.quote(condition);
            for (ChatFriend item : friends) {
                String name = item.getPinYin();
                // Case-insensitive find() is a substring test: the query "li" matches pinyin
                // "LiSi" as well as "xiaoli".
                Pattern p = Pattern.compile(chineseRegex,
                        Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(name);
                if (m.find()) {
                    result.add(item);
                    continue;
                } else {
                    Pattern p2 = Pattern.compile(chineseRegex,
                            Pattern.CASE_INSENSITIVE);
                    String temp = item.getShowName();
                    Matcher m2 = p2.matcher(temp);
                    if (m2.find()) {
                        result.add(item);
                        continue;
                    }
                }
            }
            if (result.size() == 0) {
                noResultView.setVisibility(View.VISIBLE);
            } else {
                noResultView.setVisibility(View.GONE);
            }
            // Replaced before notifyDataSetChanged so the adapter's count and rows come from the
            // new list.
            searchResults = result;
            adapter.notifyDataSetChanged();
        }
        return result;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    static final class SearchResultViewHolder {
        CircleImageView iconView;
        TextView nicknameView;
        TextView lastMsgView;
        TextView timeView;
        TextView countView;
    }

    public final class SearchResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return searchResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Rows are recycled: a null view is inflated and tagged once, later calls reuse the
            // cached holder.
            SearchResultViewHolder holder = null;
            ChatFriend chatFriend = searchResults.get(position);

            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.friend_msg_item, null);
                holder = new SearchResultViewHolder();
                holder.lastMsgView = (TextView) view.findViewById(R.id.tv_msg);
                holder.nicknameView = (TextView) view
                        .findViewById(R.id.tv_nicname);
                holder.iconView = (CircleImageView) view
                        .findViewById(R.id.friend_icon);
                holder.timeView = (TextView) view
                        .findViewById(R.id.tv_msg_time);
                holder.countView = (TextView) view
                        .findViewById(R.id.tv_msg_count);
                view.setTag(holder);
            } else {
                holder = (SearchResultViewHolder) view.getTag();
            }

            holder.lastMsgView.setText(chatFriend.getLastMsg());

            String showName = chatFriend.getShowName();
            holder.nicknameView.setText(showName);

            String imgUrl = chatFriend.getIconUrl();
            // Avatar choice: a non-empty URL is loaded asynchronously; otherwise user id 0 gets
            // the default head, a positive group id the group head, and anything else the default
            // head.
            if (!TextUtils.isEmpty(imgUrl)) {
                ImageLoader.getInstance().displayImage(imgUrl, holder.iconView,
                        HeadImageOptions.getDefaultOptions());
            } else {
                int _userId = chatFriend.getUserId();
                if (_userId == 0) {
                    holder.iconView.setImageResource(R.drawable.default_head);
                } else {
                    if (chatFriend.getGrounpId() > 0) {
                        holder.iconView
                                .setImageResource(R.drawable.ic_default_group_head);
                    } else {
                        holder.iconView.setImageResource(R.drawable.default_head);
                    }
                }
            }

            holder.timeView.setText(chatFriend.getLastChatTime());

            // Group rows get no device icon; one-to-one rows show a right-hand icon for the
            // partner's device type, or none for an unknown type.
            if (chatFriend.getGrounpId() > 0) {
                // Every branch sets the drawables explicitly, so a recycled row never keeps the
                // previous partner's icon.
                holder.nicknameView.setCompoundDrawablesWithIntrinsicBounds(0,
                        0, 0, 0);
            } else {
                if (chatFriend.getDeviceType() == ChatFriend.DEVICE_PHONE) {

                    holder.nicknameView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_phone4, 0);
                } else if (chatFriend.getDeviceType() == ChatFriend.DEVICE_WACTH) {

                    holder.nicknameView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_watch4, 0);
                } else if (chatFriend.getDeviceType() == ChatFriend.DEVICE_TOY) {

                    holder.nicknameView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_toy, 0);
                } else if (chatFriend.getDeviceType() == ChatFriend.DEVICE_MTK) {

                    holder.nicknameView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_mtk, 0);
                } else {
                    holder.nicknameView.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, 0, 0);
                }
            }

            int cnt = chatFriend.getUnreadMsgCount();
            // A count of 0 hides the badge; any other count is shown as its decimal text.
            if (cnt == 0) {
                holder.countView.setVisibility(View.GONE);
            } else {
                holder.countView.setVisibility(View.VISIBLE);
                holder.countView.setText(Integer.toString(cnt));
            }

            return view;
        }

    }
}
