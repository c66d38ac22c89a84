/*
 * Drives a chat message list. Each ChatMsg reports a view type from 0 to 6, and getView either
 * creates the matching holder (left or right text, voice or picture, or a notice) or reuses the
 * one stored in a recycled row's tag. It then calls that holder's bind, which fills the shared
 * list_chat_item layout by hiding one side's container and filling the other. Voice rows share one
 * lazily created VoicePlayer around a single MediaPlayer, and the voiceViews map links each voice
 * icon view to the message id it currently shows so the player can find and redraw a row. When a
 * received clip ends, the player plays the next unread received clip further down the list and
 * marks it read in memory and in the tchat table. Avatars, nicknames and taps go through
 * ChatManager and the static ChatActivity.instance, which must exist while rows bind.
 */
package com.evletix.fwatch.adapter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.activity.AccountSettingsActivity;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.FriendDetailActivity;
import com.evletix.fwatch.activity.StrangerDetailActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.talk.ChatDatabaseHelper;
import com.evletix.fwatch.talk.ChatDbManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatGroup;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.ChatMsg;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.FaceUtils;
import com.evletix.fwatch.view.ChatImageView;
import com.evletix.fwatch.view.HeadImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public final class ChatAdapter extends BaseAdapter {
    /**
     * Maps each voice icon view to the id of the message it was last bound to. A recycled row
     * reuses its icon view as the key, so put overwrites the old id. The map therefore holds one
     * entry per voice holder ever created, not one per message.
     */
    @SuppressLint("UseSparseArrays")
    private Map<ImageView, Integer> voiceViews = new HashMap<ImageView, Integer>();
    /**
     * Null until the first voice tap creates it; after that it is kept and reused for every clip.
     * isVoicePlaying and stopVoice treat null as nothing playing.
     */
    public VoicePlayer voicePlayer;
    Context context;
    /**
     * Held by reference, so getCount, getView and the voice handlers read the caller's list live;
     * edits to it show up once notifyDataSetChanged is called.
     */
    List<ChatMsg> messages;
    /**
     * Fetched again from the system service each time a clip starts; it is only used to request
     * transient audio focus.
     */
    private AudioManager audioManager;
    private LayoutInflater inflater;

    /**
     * The context serves as the service source, the resource source and the launcher for detail
     * screens opened from avatar taps. The inflater built from it is used by every holder
     * constructor.
     */
    public ChatAdapter(Context context, List<ChatMsg> messages) {
        this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Linear scan over voiceViews for the view whose stored id equals the message's id. It returns
     * null when no bound row currently shows that message, for example after the row scrolled away
     * and its icon was rebound to another clip. Callers must handle null.
     */
    public ImageView findViewByMsgId(ChatMsg msg) {
        ImageView v = null;
        for (ImageView key : voiceViews.keySet()) {
            Integer id = voiceViews.get(key);
            if (id != null && id.intValue() == msg.getMsgId()) {
                v = key;
                break;
            }
        }
        return v;
    }

    /**
     * Asks the MediaPlayer directly. VoicePlayer.isPlaying differs: it also counts a current
     * message whose play flag is still set.
     */
    public boolean isVoicePlaying() {
        return voicePlayer != null ? voicePlayer.player.isPlaying() : false;
    }

    /**
     * VoicePlayer.stop releases audio focus only while sound is actually playing. This method
     * always abandons focus and restores normal audio mode whenever a player exists. The player's
     * current message is left in place, so a later tap on that same clip acts as a stop toggle.
     */
    public void stopVoice() {
        if (voicePlayer != null) {
            voicePlayer.stop();
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audio.abandonAudioFocus(null);
            audio.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * An empty list yields no rows, so no holder is ever built.
     */
    public int getCount() {
        return this.messages.size();
    }

    public Object getItem(int pos) {
        return this.messages.get(pos);
    }

    /**
     * The position doubles as the id, so ids are not stable when messages are inserted or removed.
     */
    public long getItemId(int p) {
        return p;
    }

    /**
     * Must cover every value getViewType can return. The switch in getView maps 0 through 6, and
     * ListView's recycler only accepts types from 0 to this count minus one.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getViewType();
    }

    /**
     * ListView passes back a convertView only for a row of the same view type, so the tag cast
     * recovers the same holder subclass that built it. msg and msgType are overwritten before
     * every bind, so a reused holder always shows the message at this position. The returned
     * rootView is the recycled view itself when one was passed in.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatMsg msg = messages.get(position);
        ViewHolder holder;
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case 4:
                    holder = new LeftVoiceHolder();
                    break;
                case 1:
                    holder = new RightVoiceHolder();
                    break;
                case 3:
                    holder = new LeftTextHolder();
                    break;
                case 0:
                    holder = new RightTextHolder();
                    break;
                case 5:
                    holder = new LeftPicHolder();
                    break;
                case 2:
                    holder = new RightPicHolder();
                    break;
                case 6:
                    holder = new NoticeHolder();
                    break;
                // An unmapped type gets a bare ViewHolder. Its bind only handles the nickname, so
                // the row shows whatever the layout declares.
                default:
                    holder = new ViewHolder();
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.msg = msg;
        holder.msgType = msg.getMsgType();
        holder.bind(position);
        return holder.rootView;
    }

    /**
     * Wraps one MediaPlayer that is reset and reused for every clip. currentMsg is the message
     * last started and currentView the icon animated for it. The constructor registers the player
     * as its own completion listener, so the end of each clip runs onCompletion, which may chain
     * to the next clip.
     */
    public final class VoicePlayer implements OnCompletionListener {
        public MediaPlayer player = new MediaPlayer();
        ChatMsg currentMsg;
        ImageView currentView;

        public VoicePlayer() {
            player.setOnCompletionListener(this);
        }

        /**
         * True while sound is coming out, or while the current message still carries its play
         * flag. resetIcon is what clears that flag, so after stop this returns false for a
         * finished clip.
         */
        public boolean isPlaying() {
            return player.isPlaying() || (currentMsg != null && currentMsg.isPlayVoice());
        }

        /**
         * Clears the play flag and puts the static left or right icon back on the row that shows
         * the current message, chosen by whether the message was received. If that row is off
         * screen only the flag changes; the next bind of the message reads the flag and draws the
         * static icon.
         */
        public void resetIcon() {
            if (currentMsg != null) {
                currentMsg.setPlayVoice(false);
                ImageView v = findViewByMsgId(currentMsg);
                if (v != null) {
                    if (currentMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV)
                        v.setImageResource(R.drawable.voice_play_left);
                    else
                        v.setImageResource(R.drawable.voice_play_right);
                }
            }
        }

        /**
         * MediaPlayer.stop is an error in the Idle state, and the isPlaying guard avoids calling
         * it when nothing is playing. The icon and flag are reset either way. currentMsg is not
         * cleared here; the toggle paths and onCompletion null it themselves.
         */
        public void stop() {
            if (player.isPlaying()) {
                player.stop();
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audio.abandonAudioFocus(null);
                audio.setMode(AudioManager.MODE_NORMAL);
            }
            resetIcon();
        }

        /**
         * Runs when a clip ends. By then the MediaPlayer no longer reports playing, so the stop
         * call below only resets the icon and play flag and leaves the player alone.
         */
        public void onCompletion(MediaPlayer mp) {
            // The drawable is type-checked before stopping it because currentView may since have
            // been rebound to a row showing a static icon.
            if (currentView != null && currentView.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable voiceAnim = (AnimationDrawable) (currentView.getDrawable());
                if (voiceAnim != null) {
                    voiceAnim.stop();
                }
            }
            stop();
            // No message is tracked, so only the speaker output is restored and nothing is
            // chained.
            if (currentMsg == null) {
                if (ChatActivity.instance != null) {
                    ChatActivity.instance.setSpeakerOutput(true);
                }
                return;
            }

            // 查找下一条未读的接收语音并自动播放
            ChatMsg nextMsg = null;
            // The id is taken before the search because the finished message is located by id, not
            // by position, in case the list changed while it played.
            int currentId = currentMsg.getMsgId();
            // Auto-advance applies only to received clips. A sent clip ending always falls through
            // to the end-of-chain branch.
            if (this.currentMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                int index = -1;
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getMsgId() == currentId) {
                        index = i;
                        break;
                    }
                }

                // If the finished message is no longer in the list, index stays -1 and no next
                // clip is searched.
                if (index >= 0) {
                    // The scan starts at the finished message itself. That message was marked read
                    // before it played, so the match is normally a later unread received voice
                    // message. Example: with [voice A read, text, voice B unread, voice C unread],
                    // A finishing picks B, and B finishing later picks C.
                    for (int i = index; i < messages.size(); i++) {
                        ChatMsg msg = messages.get(i);
                        if (msg.getMsgType() == ChatMsg.MSG_TYPE_VOICE
                                && msg.getMsgState() == ChatMsg.MSG_VOICE_UNREAD
                                && msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                            nextMsg = msg;
                            break;
                        }
                    }
                }
            }

            // End of the chain. Focus is released, the player forgets its message so the next tap
            // starts fresh, and the speaker output is restored.
            if (nextMsg == null) {
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
                this.currentMsg = null;
                if (ChatActivity.instance != null) {
                    ChatActivity.instance.setSpeakerOutput(true);
                }
            } else {
                final ChatMsg msg = nextMsg;
                // May be null when the next clip's row is not on screen. Playback still starts,
                // and when that row binds later its play flag starts the animation there.
                final ImageView anim = findViewByMsgId(msg);
                if (voicePlayer == null) {
                    voicePlayer = new VoicePlayer();
                }
                // The clip is marked read before it plays, both on the message and in the tchat
                // row whose _id equals the message id, so later scans skip it. The database write
                // is skipped while the store is null.
                if (msg.getMsgState() == ChatMsg.MSG_VOICE_UNREAD) {
                    msg.setMsgState(ChatMsg.MSG_VOICE_READ);
                    ChatDbManager dbManager = ChatManager.getInstance().dbManager;
                    if (dbManager.store != null) {
                        ChatDatabaseHelper helper = dbManager.store;
                        ContentValues values = new ContentValues();
                        String[] args = {Integer.toString(msg.getMsgId())};
                        values.put("msg_state", Integer.valueOf(msg.getMsgState()));
                        helper.db.update("tchat", values, "_id=?", args);
                    }
                    if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                        if (anim != null) {
                            // The unread dot sits two levels above the icon view in the row, so it
                            // is looked up from the grandparent. This depends on the nesting in
                            // list_chat_item.
                            View unReadView = ((ViewGroup) (anim.getParent().getParent()))
                                    .findViewById(R.id.iv_voice_circle);
                            unReadView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                final VoicePlayer player = voicePlayer;
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Requests transient focus on the music stream. Release passes a null listener,
                // matching the null given here.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (ChatActivity.instance != null) {
                    // Speaker output is turned off only when the user's voiceMode is 3; any other
                    // mode plays through the speaker.
                    ChatActivity.instance.setSpeakerOutput(UserManager.getInstance().voiceMode != 3);
                }
                // If the player still tracks the same message, the call acts as a toggle: it stops
                // and forgets the message. Otherwise the previous clip's icon is reset if that
                // clip still counts as playing.
                if (player.currentMsg != null) {
                    if (player.currentMsg.getMsgId() == msg.getMsgId()) {
                        player.stop();
                        player.currentMsg = null;
                        return;
                    }
                    player.currentMsg.getMsgId();
                    if (player.isPlaying())
                        player.resetIcon();
                }
                // currentMsg is set before loading so that if anything in the try block throws,
                // stop resets this message's icon and flag.
                player.currentMsg = msg;
                try {
                    // reset returns the reused player to Idle, which setDataSource requires.
                    // prepare is synchronous, so the file named by the message data is loaded on
                    // the calling thread before start.
                    player.player.reset();
                    player.player.setDataSource(msg.getData());
                    player.player.prepare();
                    player.player.start();
                    msg.setPlayVoice(true);

                    // The cast below requires both animated resources to inflate as
                    // AnimationDrawable. If one does not, the exception is caught below and
                    // playback stops.
                    player.currentView = anim;
                    if (player.currentView != null) {
                        if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV)
                            player.currentView.setImageResource(R.drawable.anim_voice_play_left);
                        else
                            player.currentView.setImageResource(R.drawable.anim_voice_play_right);

                        AnimationDrawable voiceAnim = (AnimationDrawable) (player.currentView
                                .getDrawable());
                        if (voiceAnim != null) {
                            voiceAnim.start();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing file or a bad player state, stops the player
                    // and resets the icon. currentMsg still points at the failed message.
                    player.stop();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every holder inflates the full list_chat_item layout, with both left and right containers,
     * and looks up all child views once. Subclasses only toggle visibility and fill the side they
     * use. msgSide keeps its default 0 unless a subclass constructor sets it; getView sets msg and
     * msgType before each bind.
     */
    class ViewHolder {
        public View rootView;
        public TextView leftText;
        public TextView rightText;
        public TextView nickname;
        public TextView timeView;
        public GifImageView leftGif;
        public GifImageView rightGif;
        public View leftContainer;
        public View rightContainer;
        public ImageView voiceCircle;
        public TextView leftRcdTime;
        public TextView rightRcdTime;
        public ChatImageView leftImage;
        public ChatImageView rightImage;
        public CircleImageView leftHead;
        public CircleImageView rightHead;
        public ImageView leftAnim;
        public ImageView rightAnim;

        public int msgSide;
        public int msgType;
        public ChatMsg msg;

        public ViewHolder() {
            // Inflated without a parent, so ListView supplies the layout params when it attaches
            // the row. The tag lets getView recover this holder from a recycled view.
            rootView = inflater.inflate(R.layout.list_chat_item, null);
            rootView.setTag(this);

            timeView = (TextView) rootView.findViewById(R.id.tv_sendtime);
            leftText = (TextView) rootView.findViewById(R.id.tv_chatcontent_left);
            rightText = (TextView) rootView.findViewById(R.id.tv_chatcontent_right);
            nickname = (TextView) rootView.findViewById(R.id.nicname);
            leftGif = (GifImageView) rootView.findViewById(R.id.gv_gif_left);
            rightGif = (GifImageView) rootView.findViewById(R.id.gv_gif_right);
            leftContainer = rootView.findViewById(R.id.rl_recv);
            rightContainer = rootView.findViewById(R.id.rl_send_right);
            voiceCircle = (ImageView) rootView.findViewById(R.id.iv_voice_circle);
            leftRcdTime = (TextView) rootView.findViewById(R.id.rcd_time_left);
            rightRcdTime = (TextView) rootView.findViewById(R.id.rcd_time_right);
            leftImage = (ChatImageView) rootView.findViewById(R.id.tv_image_left);
            rightImage = (ChatImageView) rootView.findViewById(R.id.tv_image_right);
            leftHead = (CircleImageView) rootView.findViewById(R.id.chat_head_left);
            rightHead = (CircleImageView) rootView.findViewById(R.id.chat_head_right);
            leftAnim = (ImageView) rootView.findViewById(R.id.iv_anim_left);
            rightAnim = (ImageView) rootView.findViewById(R.id.iv_anim_right);
        }

        /**
         * Handles only the group nickname. For received rows outside a private chat with
         * nicknameType 1, it shows the sender's display name from the current group, or a fixed
         * placeholder when the sender is not a member. Other nickname types hide the view. In
         * private chats and on the sending side the nickname view is not touched.
         */
        public void bind(final int position) {
            if (msgSide == ChatMsg.MSG_RECV_TYPE_RECV && !ChatActivity.instance.isPrivateChat()) {
                if (ChatActivity.instance.nicknameType == 1) {
                    nickname.setVisibility(View.VISIBLE);
                    ChatGroup group = ChatManager.getInstance().currentGroup;
                    ChatFriend friend = group.getMemberByUserId(msg.getUserId());
                    if (friend == null) {
                        nickname.setText("未命名");
                    } else {
                        nickname.setText(friend.getShowName());
                    }
                } else {
                    nickname.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Received text row. It also shows sticker messages, whose text matches a key in friendMap.
     */
    private final class LeftTextHolder extends ViewHolder {
        public LeftTextHolder() {
            super();
            // Set after super() returns, so the base constructor never sees it, but the base bind
            // does.
            msgSide = ChatMsg.MSG_RECV_TYPE_RECV;
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            rightContainer.setVisibility(View.GONE);
            leftContainer.setVisibility(View.VISIBLE);
            voiceCircle.setVisibility(View.INVISIBLE);
            // The type check means a message whose view type and message type disagree gets only
            // its avatar and time refreshed here.
            if (msg.getMsgType() == ChatMsg.MSG_TYPE_TEXT) {
                // Text equal to a friendMap key is drawn as a GIF: the mapped value plus the text
                // give FaceUtils a drawable id, and the text view is hidden. The text is still
                // written into the hidden view below.
                if (ChatManager.getInstance().friendMap.containsKey(msg.getData())) {
                    String cls = ChatManager.getInstance().friendMap.get(msg.getData());
                    int id = FaceUtils.getFaceResId(cls, msg.getData(), context);
                    leftText.setVisibility(View.GONE);
                    leftGif.setVisibility(View.VISIBLE);
                    leftGif.setImageResource(id);
                } else {
                    leftText.setVisibility(View.VISIBLE);
                    leftGif.setVisibility(View.GONE);
                }
                leftImage.setVisibility(View.GONE);
                leftText.setText(msg.getData());
                leftRcdTime.setText("");
                // Ensures no compound drawable appears beside the text on this reused view.
                leftText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // Avatar source: in a private chat the current friend, in a group the member whose id
            // matches the sender's. A null result passes an empty URI to the image loader with the
            // default head options, and a person without an icon URL gets the built-in default
            // head. Messages not marked as received show the user's own head URL.
            ChatFriend friend = null;
            if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                if (ChatActivity.instance.isPrivateChat()) {
                    friend = ChatManager.getInstance().currentFriend;
                } else {
                    ChatGroup group = ChatManager.getInstance().currentGroup;
                    friend = group.getMemberByUserId(msg.getUserId());
                }

                if (friend == null) {
                    ImageLoader.getInstance().displayImage("", leftHead,
                            HeadImageOptions.getDefaultOptions());
                } else {
                    if (!CommonUtils2.isNullOrEmpty(friend.getIconUrl())) {
                        ImageLoader.getInstance().displayImage(friend.getIconUrl(),
                                leftHead, HeadImageOptions.getDefaultOptions());
                    } else {
                        leftHead.setImageResource(R.drawable.default_head);
                    }
                }
            } else {
                ImageLoader.getInstance().displayImage(
                        UserManager.getInstance().headUrl, leftHead,
                        HeadImageOptions.getDefaultOptions());
            }

            // Final copies let the anonymous listener capture them. clickFriend is the person
            // resolved at bind time, not at tap time.
            final ChatMsg clickMsg = msg;
            final ChatFriend clickFriend = friend;

            leftHead.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // A tap on a sent message's avatar opens account settings. For others the tap
                    // does nothing unless a person was resolved at bind. A known friend opens the
                    // friend detail screen with the sender and group ids. Anyone else opens the
                    // stranger screen with the group member looked up now, or the bind-time person
                    // if that lookup finds nobody. The current user's id is added in both cases.
                    if (clickMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND) {
                        intent.setClass(context, AccountSettingsActivity.class);
                    } else {
                        if (clickFriend == null) {
                            return;
                        }
                        intent.putExtra("user_id", UserManager.getInstance().userId.intValue());
                        ChatFriend friend = ChatManager.getInstance().getFriendByUserId(
                                clickMsg.getUserId());
                        if (friend == null) {
                            ChatGroup group = ChatManager.getInstance().currentGroup;
                            if (group != null) {
                                friend = group.getMemberByUserId(clickMsg.getUserId());
                            }
                            if (friend != null) {
                                intent.putExtra("friend", friend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            } else {
                                intent.putExtra("friend", clickFriend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            }
                        } else {
                            intent.putExtra("friend_id", clickMsg.getUserId());
                            intent.putExtra("groud_id", clickMsg.getGrounpId());
                            intent.setClass(context, FriendDetailActivity.class);
                        }
                    }
                    context.startActivity(intent);
                }
            });

            // The header line shows the message time when isShowTime is set. When the come-from
            // value equals MSG_TYPE_NOTIFY it is always shown and carries the message data
            // instead, so notice text appears in the time slot.
            if (msg.isShowTime()
                    || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
                timeView.setVisibility(View.VISIBLE);
                if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY)
                    timeView.setText(msg.getStrTime());
                else
                    timeView.setText(msg.getData());
            } else {
                timeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Received voice row. voiceAnim is this row's speaker icon; it is made visible once at
     * construction, and it is the key under which the row is registered in voiceViews.
     */
    private final class LeftVoiceHolder extends ViewHolder {
        ImageView voiceAnim;

        public LeftVoiceHolder() {
            super();
            msgSide = ChatMsg.MSG_RECV_TYPE_RECV;
            voiceAnim = (ImageView) rootView.findViewById(R.id.iv_voice_anim_left);
            voiceAnim.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(final int position) {
            super.bind(position);
            rightContainer.setVisibility(View.GONE);
            leftContainer.setVisibility(View.VISIBLE);

            if (msg.getMsgType() == ChatMsg.MSG_TYPE_VOICE) {
                // Integer division truncates: a limit of 60500 ms gives 60 seconds here, while
                // maxSeconds below keeps 60.5.
                int maxTime = ChatActivity.instance.recordLimitMs / 1000;
                // The recorded time (seconds) is capped at the limit and raised to at least 1. The
                // clamped value is written back into the message, so the label below never shows
                // 0".
                if (msg.getRcdTime() > maxTime) {
                    msg.setRcdTime(maxTime);
                }
                if (msg.getRcdTime() <= 0) {
                    msg.setRcdTime(1);
                }
                // The dot marks clips not yet played. The tap handler hides it directly on the row
                // when it marks the clip read.
                if (msg.getMsgState() == ChatMsg.MSG_VOICE_UNREAD) {
                    voiceCircle.setVisibility(View.VISIBLE);
                } else {
                    voiceCircle.setVisibility(View.INVISIBLE);
                }
                {
                    // Bubble width grows with duration. Clips of 2 seconds or less get the
                    // minimum, 60 dp converted to pixels. Longer clips follow the quadratic, whose
                    // coefficients make it pass through (2, min) so both branches meet, and whose
                    // turning point lies at maxSeconds because b = -2a·maxSeconds. The result is
                    // capped at the chat_max_length dimension and stored on the message.
                    float max = context.getResources().getDimension(R.dimen.chat_max_length);
                    float min = DisplayUtils.dpToPx(context, 60);
                    float maxSeconds = ChatActivity.instance.recordLimitMs / 1000.0f;
                    int seconds = msg.getRcdTime();
                    int textLength;
                    // Example with maxSeconds 60, min 120 px and max 600 px: a = (240 + 120 - 600)
                    // / 3604 ≈ -0.0666, b ≈ 7.99 and c ≈ 120 + 0.27 - 15.98 ≈ 104.28. A 10 second
                    // clip then gives -6.66 + 79.91 + 104.28 ≈ 177.5, truncated to 177 px, and a
                    // 60 second clip about 344 px. a is negative whenever max - min exceeds
                    // 4·maxSeconds.
                    if (seconds <= 2) {
                        textLength = (int) min;
                    } else {
                        // 二次函数 y = a*x*x+b*x+c
                        float a = (4 * maxSeconds + min - max) / (maxSeconds * maxSeconds + 4);
                        float b = -2 * a * maxSeconds;
                        float c = min - 4 * a - 2 * b;
                        float l = a * seconds * seconds + b * seconds + c;
                        if (l > max)
                            l = max;
                        textLength = (int) l;
                    }
                    msg.setTextLength(textLength);
                }
                // The voice bubble is the text view with empty text and the computed width; the
                // duration goes into the separate time label.
                leftText.setVisibility(View.VISIBLE);
                leftImage.setVisibility(View.GONE);
                leftText.setText("");
                leftGif.setVisibility(View.GONE);
                // Shows whole seconds followed by a double-quote mark, so a 12 second clip reads
                // as 12 and a quote.
                leftRcdTime.setText(msg.getRcdTime() + "\"");
                leftText.setWidth(msg.getTextLength());

                // Reads the message by position at tap time rather than using the bound msg, so it
                // acts on whatever now sits at that position in the live list. Steps, in order:
                // mark the clip read in memory and in tchat, hide the unread dot, take transient
                // audio focus, set the speaker output, then either toggle off the same clip or
                // switch the shared player to this one.
                leftText.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final ChatMsg msg = messages.get(position);
                        if (voicePlayer == null) {
                            voicePlayer = new VoicePlayer();
                        }
                        final VoicePlayer player = voicePlayer;
                        if (msg.getMsgState() == ChatMsg.MSG_VOICE_UNREAD) {
                            msg.setMsgState(ChatMsg.MSG_VOICE_READ);
                            ChatDbManager dbManager = ChatManager.getInstance().dbManager;
                            if (dbManager.store != null) {
                                ChatDatabaseHelper helper = dbManager.store;
                                ContentValues values = new ContentValues();
                                String[] args = {Integer.toString(msg.getMsgId())};
                                values.put("msg_state", Integer.valueOf(msg.getMsgState()));
                                helper.db.update("tchat", values, "_id=?", args);
                            }
                            if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                                if (voiceAnim != null) {
                                    // Same grandparent lookup of the unread dot as in
                                    // onCompletion.
                                    ViewGroup parent = (ViewGroup) voiceAnim.getParent()
                                            .getParent();
                                    View unReadView = parent.findViewById(R.id.iv_voice_circle);
                                    unReadView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                        audioManager = (AudioManager) context
                                .getSystemService(Context.AUDIO_SERVICE);
                        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        if (ChatActivity.instance != null) {
                            ChatActivity.instance
                                    .setSpeakerOutput(UserManager.getInstance().voiceMode != 3);
                        }
                        // A second tap on the playing clip stops it and clears currentMsg, so the
                        // tap after that starts it again from the beginning.
                        if (player.currentMsg != null) {
                            if (player.currentMsg.getMsgId() == msg.getMsgId()) {
                                player.stop();
                                player.currentMsg = null;
                                return;
                            }
                            player.currentMsg.getMsgId();
                            if (player.isPlaying())
                                player.resetIcon();
                        }
                        // From here on the playback steps match those in onCompletion.
                        player.currentMsg = msg;
                        try {
                            player.player.reset();
                            player.player.setDataSource(msg.getData());
                            player.player.prepare();
                            player.player.start();
                            msg.setPlayVoice(true);

                            // This row's icon becomes the one the player animates and that
                            // onCompletion stops. Inside this block, the local AnimationDrawable
                            // named voiceAnim shadows the field.
                            player.currentView = voiceAnim;
                            if (player.currentView != null) {
                                if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV)
                                    player.currentView
                                            .setImageResource(R.drawable.anim_voice_play_left);
                                else
                                    player.currentView
                                            .setImageResource(R.drawable.anim_voice_play_right);

                                AnimationDrawable voiceAnim = (AnimationDrawable) (player.currentView
                                        .getDrawable());
                                if (voiceAnim != null) {
                                    voiceAnim.start();
                                }
                            }
                        } catch (Exception e) {
                            player.stop();
                            e.printStackTrace();
                        }
                    }
                });
                // On rebind the icon follows the message's play flag. A flagged clip gets the
                // animated drawable, which is started only if it is not already running and the
                // shared player exists and reports playing.
                if (!msg.isPlayVoice()) {
                    voiceAnim.setImageResource(R.drawable.voice_play_left);
                } else {
                    voiceAnim.setImageResource(R.drawable.anim_voice_play_left);
                    Drawable d = voiceAnim.getDrawable();
                    if (d instanceof AnimationDrawable) {
                        AnimationDrawable anim = (AnimationDrawable) d;
                        VoicePlayer player = voicePlayer;
                        if (player != null && player.isPlaying() && !anim.isRunning()) {
                            anim.start();
                        }
                    }
                }
                // Registers this icon under the current message id. A recycled icon overwrites its
                // previous entry, which is why findViewByMsgId stops finding rows that now show
                // other messages.
                voiceViews.put(voiceAnim, msg.getMsgId());
            }
            // Same avatar resolution as the received text row.
            ChatFriend friend = null;
            if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                if (ChatActivity.instance.isPrivateChat()) {
                    friend = ChatManager.getInstance().currentFriend;
                } else {
                    ChatGroup group = ChatManager.getInstance().currentGroup;
                    friend = group.getMemberByUserId(msg.getUserId());
                }

                if (friend == null) {
                    ImageLoader.getInstance().displayImage("", leftHead,
                            HeadImageOptions.getDefaultOptions());
                } else {
                    if (!CommonUtils2.isNullOrEmpty(friend.getIconUrl())) {
                        ImageLoader.getInstance().displayImage(friend.getIconUrl(),
                                leftHead, HeadImageOptions.getDefaultOptions());
                    } else {
                        leftHead.setImageResource(R.drawable.default_head);
                    }
                }
            } else {
                ImageLoader.getInstance().displayImage(
                        UserManager.getInstance().headUrl, leftHead,
                        HeadImageOptions.getDefaultOptions());
            }

            final ChatMsg clickMsg = msg;
            final ChatFriend clickFriend = friend;
            // Same avatar-tap routing as the received text row.
            leftHead.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (clickMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND) {
                        intent.setClass(context, AccountSettingsActivity.class);
                    } else {
                        if (clickFriend == null) {
                            return;
                        }
                        intent.putExtra("user_id", UserManager.getInstance().userId.intValue());
                        ChatFriend friend = ChatManager.getInstance().getFriendByUserId(
                                clickMsg.getUserId());
                        if (friend == null) {
                            ChatGroup group = ChatManager.getInstance().currentGroup;
                            if (group != null) {
                                friend = group.getMemberByUserId(clickMsg.getUserId());
                            }
                            if (friend != null) {
                                intent.putExtra("friend", friend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            } else {
                                intent.putExtra("friend", clickFriend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            }
                        } else {
                            intent.putExtra("friend_id", clickMsg.getUserId());
                            intent.putExtra("groud_id", clickMsg.getGrounpId());
                            intent.setClass(context, FriendDetailActivity.class);
                        }

                    }
                    context.startActivity(intent);
                }
            });

            // Same time-or-notice header rule as the received text row.
            if (msg.isShowTime()
                    || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
                timeView.setVisibility(View.VISIBLE);
                if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY)
                    timeView.setText(msg.getStrTime());
                else
                    timeView.setText(msg.getData());
            } else {
                timeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Received picture row. The preview opens at the message's picture index, not at its list
     * position.
     */
    private final class LeftPicHolder extends ViewHolder {
        public LeftPicHolder() {
            super();
            msgSide = ChatMsg.MSG_RECV_TYPE_RECV;
        }

        @Override
        public void bind(final int position) {
            super.bind(position);
            rightContainer.setVisibility(View.GONE);
            leftContainer.setVisibility(View.VISIBLE);
            voiceCircle.setVisibility(View.INVISIBLE);
            if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
                leftGif.setVisibility(View.GONE);
                leftText.setVisibility(View.GONE);
                leftImage.setVisibility(View.VISIBLE);
                leftRcdTime.setText("");
                // The index is read at bind time, captured by the click listener and also stored
                // as the image view's tag. ChatImageView loads the picture from the message data.
                final int picIndex = msg.getPicMsgIndex();
                leftImage.setTag(picIndex);
                leftImage.loadImage(msg.getData());
                leftImage.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ChatActivity.instance.openPhotoPreview(picIndex);
                    }
                });
            }

            // Avatar and avatar-tap handling below match the received text row.
            ChatFriend friend = null;
            if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                if (ChatActivity.instance.isPrivateChat()) {
                    friend = ChatManager.getInstance().currentFriend;
                } else {
                    ChatGroup group = ChatManager.getInstance().currentGroup;
                    friend = group.getMemberByUserId(msg.getUserId());
                }

                if (friend == null) {
                    ImageLoader.getInstance().displayImage("", leftHead,
                            HeadImageOptions.getDefaultOptions());
                } else {
                    if (!CommonUtils2.isNullOrEmpty(friend.getIconUrl())) {
                        ImageLoader.getInstance().displayImage(friend.getIconUrl(),
                                leftHead, HeadImageOptions.getDefaultOptions());
                    } else {
                        leftHead.setImageResource(R.drawable.default_head);
                    }
                }
            } else {
                ImageLoader.getInstance().displayImage(
                        UserManager.getInstance().headUrl, leftHead,
                        HeadImageOptions.getDefaultOptions());
            }

            final ChatMsg clickMsg = msg;
            final ChatFriend clickFriend = friend;
            leftHead.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (clickMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND) {
                        intent.setClass(context, AccountSettingsActivity.class);
                    } else {
                        if (clickFriend == null) {
                            return;
                        }
                        intent.putExtra("user_id", UserManager.getInstance().userId.intValue());
                        ChatFriend friend = ChatManager.getInstance().getFriendByUserId(
                                clickMsg.getUserId());
                        if (friend == null) {
                            ChatGroup group = ChatManager.getInstance().currentGroup;
                            if (group != null) {
                                friend = group.getMemberByUserId(clickMsg.getUserId());
                            }
                            if (friend != null) {
                                intent.putExtra("friend", friend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            } else {
                                intent.putExtra("friend", clickFriend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            }
                        } else {
                            intent.putExtra("friend_id", clickMsg.getUserId());
                            intent.putExtra("groud_id", clickMsg.getGrounpId());
                            intent.setClass(context, FriendDetailActivity.class);
                        }

                    }
                    context.startActivity(intent);
                }
            });

            // Shows the send time when flagged, or the notice data for the notify come-from value.
            if (msg.isShowTime()
                    || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
                timeView.setVisibility(View.VISIBLE);
                if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY)
                    timeView.setText(msg.getStrTime());
                else
                    timeView.setText(msg.getData());
            } else {
                timeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Notice row. Both message containers are hidden once at construction, and a recycled notice
     * view keeps that state because only notices reuse it.
     */
    private final class NoticeHolder extends ViewHolder {
        public NoticeHolder() {
            super();
            leftContainer.setVisibility(View.GONE);
            rightContainer.setVisibility(View.GONE);
        }

        /**
         * Skips the base nickname logic and only writes the notice text into the time view, whose
         * visibility it leaves as it is.
         */
        @Override
        public void bind(int position) {
            timeView.setText(msg.getData());
        }
    }

    /**
     * Sent text row, with a send-state indicator beside the bubble.
     */
    private final class RightTextHolder extends ViewHolder {
        public RightTextHolder() {
            super();
            msgSide = ChatMsg.MSG_RECV_TYPE_SEND;
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            int msgState;
            leftContainer.setVisibility(View.GONE);
            rightContainer.setVisibility(View.VISIBLE);

            voiceCircle.setVisibility(View.INVISIBLE);
            // NORMAL hides the indicator but keeps its space. SENDING shows the loading animation
            // and starts it only if it is not running. Every other state shows the tip icon, which
            // acts as a retry button.
            msgState = msg.getMsgSendState();
            if (msgState == ChatMsg.MSG_SEND_STATE_NORMAL) {
                rightAnim.setVisibility(View.INVISIBLE);
            } else if (msgState == ChatMsg.MSG_SEND_STATE_SENDING) {
                rightAnim.setVisibility(View.VISIBLE);
                rightAnim.setImageResource(R.drawable.chat_loading);
                AnimationDrawable anim = (AnimationDrawable) rightAnim.getDrawable();
                if (!anim.isRunning()) {
                    anim.start();
                }
            } else {
                rightAnim.setVisibility(View.VISIBLE);
                rightAnim.setImageResource(R.drawable.fb_msg_tip);
                // The listener reads the holder's msg field at tap time, so after a rebind it acts
                // on the message now shown, and the FAIL check turns taps in any other state into
                // no-ops. A retry requeues the message, records SENDING in storage and in memory,
                // then redraws so the row shows the loading animation.
                rightAnim.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_FAIL) {
                            ChatActivity.instance.enqueueMessage(msg);
                            ChatManager.getInstance().updateMsgSendState(msg.getMsgId(),
                                    ChatMsg.MSG_SEND_STATE_SENDING);
                            msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            if (msg.getMsgType() == ChatMsg.MSG_TYPE_TEXT) {
                // Sticker lookup as on the received side, done with get and a null check: a mapped
                // value selects the GIF, otherwise the plain text shows.
                String faceStr = ChatManager.getInstance().friendMap
                        .get(msg.getData());
                if (faceStr != null) {
                    int id = FaceUtils.getFaceResId(faceStr, msg.getData(), context);
                    rightText.setVisibility(View.GONE);
                    rightGif.setVisibility(View.VISIBLE);
                    rightGif.setImageResource(id);
                } else {
                    rightText.setVisibility(View.VISIBLE);
                    rightGif.setVisibility(View.GONE);
                }
                rightImage.setVisibility(View.GONE);
                rightText.setText(msg.getData());
                rightRcdTime.setText("");
                rightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Resolved the same way as on the received side; a message marked as sent shows the
            // user's own head URL.
            ChatFriend friend = null;
            if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                if (ChatActivity.instance.isPrivateChat()) {
                    friend = ChatManager.getInstance().currentFriend;
                } else {
                    ChatGroup group = ChatManager.getInstance().currentGroup;
                    friend = group.getMemberByUserId(msg.getUserId());
                }

                if (friend == null) {
                    ImageLoader.getInstance().displayImage("", rightHead,
                            HeadImageOptions.getDefaultOptions());
                } else {
                    if (!CommonUtils2.isNullOrEmpty(friend.getIconUrl())) {
                        ImageLoader.getInstance().displayImage(friend.getIconUrl(),
                                rightHead, HeadImageOptions.getDefaultOptions());
                    } else {
                        rightHead.setImageResource(R.drawable.default_head);
                    }
                }
            } else {
                ImageLoader.getInstance().displayImage(
                        UserManager.getInstance().headUrl, rightHead,
                        HeadImageOptions.getDefaultOptions());
            }
            
            final ChatMsg clickMsg = msg;
            final ChatFriend clickFriend = friend;
            // Same avatar-tap routing as the received text row, applied to the right-hand head
            // view.
            rightHead.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (clickMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND) {
                        intent.setClass(context, AccountSettingsActivity.class);
                    } else {
                        if (clickFriend == null) {
                            return;
                        }
                        intent.putExtra("user_id", UserManager.getInstance().userId.intValue());
                        ChatFriend friend = ChatManager.getInstance().getFriendByUserId(
                                clickMsg.getUserId());
                        if (friend == null) {
                            ChatGroup group = ChatManager.getInstance().currentGroup;
                            if (group != null) {
                                friend = group.getMemberByUserId(clickMsg.getUserId());
                            }
                            if (friend != null) {
                                intent.putExtra("friend", friend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            } else {
                                intent.putExtra("friend", clickFriend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            }
                        } else {
                            intent.putExtra("friend_id", clickMsg.getUserId());
                            intent.putExtra("groud_id", clickMsg.getGrounpId());
                            intent.setClass(context, FriendDetailActivity.class);
                        }
                    }
                    context.startActivity(intent);
                }
            });

            // Same header rule: the send time when flagged, or the notice data for the notify
            // come-from value.
            if (msg.isShowTime()
                    || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
                timeView.setVisibility(View.VISIBLE);
                if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY)
                    timeView.setText(msg.getStrTime());
                else
                    timeView.setText(msg.getData());
            } else {
                timeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sent voice row. It combines the send-state indicator of the sent text row with the voice
     * bubble, playback and icon handling of the received voice row, using the right-hand views and
     * icons.
     */
    private final class RightVoiceHolder extends ViewHolder {
        ImageView voiceAnim;

        public RightVoiceHolder() {
            super();
            msgSide = ChatMsg.MSG_RECV_TYPE_SEND;
            voiceAnim = (ImageView) rootView.findViewById(R.id.iv_voice_anim_right);
            voiceAnim.setVisibility(View.VISIBLE);
        }

        @Override
        public void bind(final int position) {
            super.bind(position);
            int msgState;
            leftContainer.setVisibility(View.GONE);
            rightContainer.setVisibility(View.VISIBLE);
            voiceCircle.setVisibility(View.INVISIBLE);
            msgState = msg.getMsgSendState();
            if (msgState == ChatMsg.MSG_SEND_STATE_NORMAL) {
                rightAnim.setVisibility(View.INVISIBLE);
            } else if (msgState == ChatMsg.MSG_SEND_STATE_SENDING) {
                // Unlike the sent text row, the loading animation is started on every bind without
                // checking whether it is already running.
                rightAnim.setVisibility(View.VISIBLE);
                rightAnim.setImageResource(R.drawable.chat_loading);
                AnimationDrawable anim = (AnimationDrawable) rightAnim.getDrawable();
                anim.start();
            } else {
                rightAnim.setVisibility(View.VISIBLE);
                rightAnim.setImageResource(R.drawable.fb_msg_tip);
                rightAnim.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_FAIL) {
                            ChatActivity.instance.enqueueMessage(msg);
                            ChatManager.getInstance().updateMsgSendState(msg.getMsgId(),
                                    ChatMsg.MSG_SEND_STATE_SENDING);
                            msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
                            notifyDataSetChanged();
                        }
                    }
                });
            }
            // Same duration-to-width curve as the received voice row, with the same minimum and
            // cap.
            if (msg.getMsgType() == ChatMsg.MSG_TYPE_VOICE) {
                int maxTime = ChatActivity.instance.recordLimitMs / 1000;
                // Capped at the limit (in seconds) and written back into the message. There is no lower
                // bound on this side, so a zero or negative time falls into the minimum-width
                // branch below.
                if (msg.getRcdTime() > maxTime) {
                    msg.setRcdTime(maxTime);
                }
                {
                    float max = context.getResources().getDimension(R.dimen.chat_max_length);
                    float min = DisplayUtils.dpToPx(context, 60);
                    float maxSeconds = ChatActivity.instance.recordLimitMs / 1000.0f;
                    int seconds = msg.getRcdTime();
                    int textLength;
                    if (seconds <= 2) {
                        textLength = (int) min;
                    } else {
                        // 二次函数 y = a*x*x+b*x+c
                        float a = (4 * maxSeconds + min - max) / (maxSeconds * maxSeconds + 4);
                        float b = -2 * a * maxSeconds;
                        float c = min - 4 * a - 2 * b;
                        float l = a * seconds * seconds + b * seconds + c;
                        if (l > max)
                            l = max;
                        textLength = (int) l;
                    }
                    msg.setTextLength(textLength);
                }

                // Here the width is set before the text is cleared; the result matches the
                // received row.
                rightText.setVisibility(View.VISIBLE);
                rightText.setWidth(msg.getTextLength());
                rightImage.setVisibility(View.GONE);
                rightText.setText("");
                rightGif.setVisibility(View.GONE);
                // Without the received side's lower bound, a recorded time of 0 shows as 0
                // followed by the quote mark.
                rightRcdTime.setText(msg.getRcdTime() + "\"");

                // Same flow as the received voice handler. For a sent clip, the unread-dot step
                // runs only if its come-from value is the received one, and the icon uses the
                // right-hand animation.
                rightText.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        final ChatMsg msg = messages.get(position);
                        if (voicePlayer == null) {
                            voicePlayer = new VoicePlayer();
                        }
                        final VoicePlayer player = voicePlayer;
                        if (msg.getMsgState() == ChatMsg.MSG_VOICE_UNREAD) {
                            msg.setMsgState(ChatMsg.MSG_VOICE_READ);
                            ChatDbManager dbManager = ChatManager.getInstance().dbManager;
                            if (dbManager.store != null) {
                                ChatDatabaseHelper helper = dbManager.store;
                                ContentValues values = new ContentValues();
                                String[] args = {Integer.toString(msg.getMsgId())};
                                values.put("msg_state", Integer.valueOf(msg.getMsgState()));
                                helper.db.update("tchat", values, "_id=?", args);
                            }
                            if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                                if (voiceAnim != null) {
                                    ViewGroup parent = (ViewGroup) voiceAnim.getParent()
                                            .getParent();
                                    View unReadView = parent.findViewById(R.id.iv_voice_circle);
                                    unReadView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                        audioManager = (AudioManager) context
                                .getSystemService(Context.AUDIO_SERVICE);
                        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        if (ChatActivity.instance != null) {
                            ChatActivity.instance
                                    .setSpeakerOutput(UserManager.getInstance().voiceMode != 3);
                        }
                        // A tap on the clip that is already current stops it; otherwise the
                        // previous clip's icon is reset before the switch.
                        if (player.currentMsg != null) {
                            if (player.currentMsg.getMsgId() == msg.getMsgId()) {
                                player.stop();
                                player.currentMsg = null;
                                return;
                            }
                            player.currentMsg.getMsgId();
                            if (player.isPlaying())
                                player.resetIcon();
                        }
                        player.currentMsg = msg;
                        try {
                            player.player.reset();
                            player.player.setDataSource(msg.getData());
                            player.player.prepare();
                            player.player.start();
                            msg.setPlayVoice(true);

                            player.currentView = voiceAnim;
                            if (player.currentView != null) {
                                if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV)
                                    player.currentView
                                            .setImageResource(R.drawable.anim_voice_play_left);
                                else
                                    player.currentView
                                            .setImageResource(R.drawable.anim_voice_play_right);

                                AnimationDrawable voiceAnim = (AnimationDrawable) (player.currentView
                                        .getDrawable());
                                if (voiceAnim != null) {
                                    voiceAnim.start();
                                }
                            }
                        } catch (Exception e) {
                            player.stop();
                            e.printStackTrace();
                        }
                    }
                });
                // As on the received side, the icon follows the message's play flag, animating
                // only while the shared player reports playing.
                if (!msg.isPlayVoice()) {
                    voiceAnim.setImageResource(R.drawable.voice_play_right);
                } else {
                    voiceAnim.setImageResource(R.drawable.anim_voice_play_right);
                    Drawable d = voiceAnim.getDrawable();
                    if (d instanceof AnimationDrawable) {
                        AnimationDrawable anim = (AnimationDrawable) d;
                        VoicePlayer player = voicePlayer;
                        if (player.isPlaying() && !anim.isRunning()) {
                            anim.start();
                        }
                    }
                }
                // Keeps findViewByMsgId pointing at this row for the bound message.
                voiceViews.put(voiceAnim, msg.getMsgId());
            }
            // Avatar resolution and tap routing as in the other rows, applied to the right-hand
            // head view.
            ChatFriend friend = null;
            if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                if (ChatActivity.instance.isPrivateChat()) {
                    friend = ChatManager.getInstance().currentFriend;
                } else {
                    ChatGroup group = ChatManager.getInstance().currentGroup;
                    friend = group.getMemberByUserId(msg.getUserId());
                }

                if (friend == null) {
                    ImageLoader.getInstance().displayImage("", rightHead,
                            HeadImageOptions.getDefaultOptions());
                } else {
                    if (!CommonUtils2.isNullOrEmpty(friend.getIconUrl())) {
                        ImageLoader.getInstance().displayImage(friend.getIconUrl(),
                                rightHead, HeadImageOptions.getDefaultOptions());
                    } else {
                        rightHead.setImageResource(R.drawable.default_head);
                    }
                }
            } else {
                ImageLoader.getInstance().displayImage(
                        UserManager.getInstance().headUrl, rightHead,
                        HeadImageOptions.getDefaultOptions());
            }
            
            final ChatMsg clickMsg = msg;
            final ChatFriend clickFriend = friend;
            rightHead.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (clickMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND) {
                        intent.setClass(context, AccountSettingsActivity.class);
                    } else {
                        if (clickFriend == null) {
                            return;
                        }
                        intent.putExtra("user_id", UserManager.getInstance().userId.intValue());
                        ChatFriend friend = ChatManager.getInstance().getFriendByUserId(
                                clickMsg.getUserId());
                        if (friend == null) {
                            ChatGroup group = ChatManager.getInstance().currentGroup;
                            if (group != null) {
                                friend = group.getMemberByUserId(clickMsg.getUserId());
                            }
                            if (friend != null) {
                                intent.putExtra("friend", friend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            } else {
                                intent.putExtra("friend", clickFriend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            }
                        } else {
                            intent.putExtra("friend_id", clickMsg.getUserId());
                            intent.putExtra("groud_id", clickMsg.getGrounpId());
                            intent.setClass(context, FriendDetailActivity.class);
                        }
                    }
                    context.startActivity(intent);
                }
            });
            
            // Time or notice header, chosen as in the other holders.
            if (msg.isShowTime()
                    || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
                timeView.setVisibility(View.VISIBLE);
                if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY)
                    timeView.setText(msg.getStrTime());
                else
                    timeView.setText(msg.getData());
            } else {
                timeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sent picture row: the send-state indicator of the other sent rows plus a picture bubble that
     * opens the preview at the message's picture index.
     */
    private final class RightPicHolder extends ViewHolder {
        public RightPicHolder() {
            super();
            msgSide = ChatMsg.MSG_RECV_TYPE_SEND;
        }

        @Override
        public void bind(final int position) {
            super.bind(position);
            int msgState;
            leftContainer.setVisibility(View.GONE);
            rightContainer.setVisibility(View.VISIBLE);
            voiceCircle.setVisibility(View.INVISIBLE);
            msgState = msg.getMsgSendState();
            if (msgState == ChatMsg.MSG_SEND_STATE_NORMAL) {
                rightAnim.setVisibility(View.INVISIBLE);
            } else if (msgState == ChatMsg.MSG_SEND_STATE_SENDING) {
                rightAnim.setVisibility(View.VISIBLE);
                rightAnim.setImageResource(R.drawable.chat_loading);
                AnimationDrawable anim = (AnimationDrawable) rightAnim.getDrawable();
                anim.start();
            } else {
                rightAnim.setVisibility(View.VISIBLE);
                rightAnim.setImageResource(R.drawable.fb_msg_tip);
                // Same tap-to-retry behavior as the sent text row, guarded by the FAIL check at
                // tap time.
                rightAnim.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_FAIL) {
                            ChatActivity.instance.enqueueMessage(msg);
                            ChatManager.getInstance().updateMsgSendState(msg.getMsgId(),
                                    ChatMsg.MSG_SEND_STATE_SENDING);
                            msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            // Same loading and preview tap as the received picture row. Here the index is captured
            // only by the listener and not stored as a tag.
            if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
                rightGif.setVisibility(View.GONE);
                rightText.setVisibility(View.GONE);
                rightImage.setVisibility(View.VISIBLE);
                rightRcdTime.setText("");
                final int picIndex = msg.getPicMsgIndex();
                rightImage.loadImage(msg.getData());
                rightImage.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        ChatActivity.instance.openPhotoPreview(picIndex);
                    }
                });
            }
            // Avatar resolution and tap routing as in the other rows.
            ChatFriend friend = null;
            if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
                if (ChatActivity.instance.isPrivateChat()) {
                    friend = ChatManager.getInstance().currentFriend;
                } else {
                    ChatGroup group = ChatManager.getInstance().currentGroup;
                    friend = group.getMemberByUserId(msg.getUserId());
                }

                if (friend == null) {
                    ImageLoader.getInstance().displayImage("", rightHead,
                            HeadImageOptions.getDefaultOptions());
                } else {
                    if (!CommonUtils2.isNullOrEmpty(friend.getIconUrl())) {
                        ImageLoader.getInstance().displayImage(friend.getIconUrl(),
                                rightHead, HeadImageOptions.getDefaultOptions());
                    } else {
                        rightHead.setImageResource(R.drawable.default_head);
                    }
                }
            } else {
                ImageLoader.getInstance().displayImage(
                        UserManager.getInstance().headUrl, rightHead,
                        HeadImageOptions.getDefaultOptions());
            }
            
            final ChatMsg clickMsg = msg;
            final ChatFriend clickFriend = friend;
            rightHead.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (clickMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND) {
                        intent.setClass(context, AccountSettingsActivity.class);
                    } else {
                        if (clickFriend == null) {
                            return;
                        }
                        intent.putExtra("user_id", UserManager.getInstance().userId.intValue());
                        ChatFriend friend = ChatManager.getInstance().getFriendByUserId(
                                clickMsg.getUserId());
                        if (friend == null) {
                            ChatGroup group = ChatManager.getInstance().currentGroup;
                            if (group != null) {
                                friend = group.getMemberByUserId(clickMsg.getUserId());
                            }
                            if (friend != null) {
                                intent.putExtra("friend", friend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            } else {
                                intent.putExtra("friend", clickFriend);
                                intent.setClass(context, StrangerDetailActivity.class);
                            }
                        } else {
                            intent.putExtra("friend_id", clickMsg.getUserId());
                            intent.putExtra("groud_id", clickMsg.getGrounpId());
                            intent.setClass(context, FriendDetailActivity.class);
                        }
                    }
                    context.startActivity(intent);
                }
            });
            
            // Same header rule as the other holders.
            if (msg.isShowTime()
                    || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
                timeView.setVisibility(View.VISIBLE);
                if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY)
                    timeView.setText(msg.getStrTime());
                else
                    timeView.setText(msg.getData());
            } else {
                timeView.setVisibility(View.GONE);
            }
        }
    }
}
