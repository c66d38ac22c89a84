/*
 * Lets the signed-in phone user pick a relation to a watch and submit a bind request. onCreate
 * reads the watch user id, verify code, watch mobile and the list of already-bound apps from the
 * intent; a non-null watch mobile sets fromWatchMobile. The relation comes from the eight-cell
 * preset grid (RelationAdapter, with a single choice kept in checked) or from the custom text
 * field, which takes precedence when it is non-empty. Without a watch mobile, the user is first
 * checked against the bound list and then shown a dialog that lists the bound users
 * (BindAppAdapter) and an editable verify message; its OK button posts the request. With a watch
 * mobile, the same kind of request is posted at once. Both paths POST a BindWatchReq to
 * ServerConfig.bindUrl and finish the activity on a positive result.
 */
package com.evletix.fwatch.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.WatchBindAppListRsp.WatchAppInfo;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.BindWatchReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.HeadImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class WatchRelationActivity extends BaseActivity
{

    private GridView relationGrid;
    private Button nextButton;
    /**
     * Holds at most one bind-verify dialog; dismissDialog clears it so the next Next tap builds a
     * fresh one.
     */
    Dialog dialog;

    LinearLayout requestLayout;

    LinearLayout bindTipLayout;
    TextView requestText;
    EditText verifyEdit;
    EditText customRelationEdit;

    /**
     * Text of the last tapped grid cell; stays null until a cell is tapped.
     */
    String selectedRelation;

    /**
     * Taken from the verify_code extra, or 0 when that extra is absent; it is sent unchanged in
     * the bind request.
     */
    Integer verifyCode;

    Integer watchUserId;

    String watchMobile;

    /**
     * Order matters: grid positions index this array and checked in parallel, so both must keep
     * the same length.
     */
    int[] relationNames =
            new int[] { R.string.father, R.string.mother, R.string.grandpa, R.string.grandma, R.string.grandfather,
                    R.string.grandmother, R.string.uncle, R.string.auntie };

    /**
     * Eight entries to match relationNames; after any tap exactly one is true.
     */
    boolean checked[] = new boolean[8];

    RelationAdapter gridAdapter;

    /**
     * Users already bound to the watch, from the "bindlist" extra. The duplicate check and
     * BindAppAdapter both read it.
     */
    ArrayList<WatchAppInfo> bindApps = null;

    /**
     * Chooses between the dialog path (false) and the direct request path (true).
     */
    boolean fromWatchMobile = false;

    /**
     * Relation resolved on the latest Next tap; the dialog's OK handler reads it later.
     */
    String relation;

    /**
     * A dialog that exists but is not showing is neither dismissed nor cleared.
     */
    public final void dismissDialog()
    {
        if(dialog!=null&&dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;  
        } 
    }

    /**
     * Falls back from beizhu to nickname to the user id. For example, beizhu "" and nickname "Tom"
     * give "Tom"; if both are empty, an app_userid of 1024 gives "1024".
     */
    public static String getDisplayName(WatchAppInfo appInfo)
    {
        String  displayName  = appInfo.beizhu;
        if (CommonUtils2.isNullOrEmpty(displayName))
        {
            displayName = appInfo.nickname;
            if (CommonUtils2.isNullOrEmpty(displayName))
            {
                displayName = appInfo.app_userid.toString();
            }
        }
        return displayName;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_relation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // ADJUST_PAN pans the window to keep the focused field visible instead of resizing the
        // layout.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Intent intent = getIntent();
        if (intent != null)
        {
            // getIntExtra supplies 0 when an id or code extra is missing.
            watchUserId = intent.getIntExtra("watch_userid", 0);
            verifyCode = intent.getIntExtra("verify_code", 0);
            watchMobile = intent.getStringExtra("watch_mobile");
            bindApps = (ArrayList<WatchAppInfo>) intent.getSerializableExtra("bindlist");
        }

        // Only the presence of watch_mobile selects the direct path; even an empty string counts.
        if (watchMobile != null)
        {
            fromWatchMobile = true;
        }

        setTitleBar(R.string.relation);

        CircleImageView headImage = (CircleImageView) findViewById(R.id.iv_head);

        String headUrl = UserManager.getInstance().headUrl;

        if (!CommonUtils2.isNullOrEmpty(headUrl))
        {
            ImageLoader.getInstance().displayImage(headUrl, headImage, HeadImageOptions.getDefaultOptions());
        }
        else
        {
            headImage.setImageResource(R.drawable.ic_headuser);
        }

        relationGrid = (GridView) findViewById(R.id.gridview);

        gridAdapter = new RelationAdapter();
        relationGrid.setAdapter(gridAdapter);

        customRelationEdit = (EditText) findViewById(R.id.et_relation);

        nextButton = (Button) findViewById(R.id.btn_next);

        relationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Only the tapped position ends up true. selectedRelation is set from position on
                // every pass, so it always ends up as the tapped name. For example, tapping
                // position 1 gives {false, true, false, ...} and the "mother" string.
                for (int i = 0; i < checked.length; i++)
                {
                    if (i == position)
                    {

                        checked[i] = true;

                    }
                    else
                    {
                        checked[i] = false;
                    }

                    selectedRelation = getResources().getString(relationNames[position]);
                }

                // Redraws every cell so that the previously checked box is cleared.
                gridAdapter.notifyDataSetChanged();

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Reset on each tap so that a relation from an earlier tap does not carry over.
                relation = null;
                if (selectedRelation != null)
                {
                    relation = selectedRelation;
                }

                String customEdit = customRelationEdit.getText().toString();

                // Custom text overrides the grid: grid "father" plus typed "coach" sends "coach".
                if ((customEdit != null && !customEdit.equals("")))
                {
                    relation = customEdit;

                }

                if (relation == null || relation.equals(""))
                {
                    showToast(R.string.relation_tip);
                }
                else
                {
                     
                    if (!fromWatchMobile)
                    {
                        boolean isnew = true;

                        int userId = UserManager.getInstance().userId;// 本地userid

                        // Finds the local user among the bound apps by comparing app_userid with
                        // the session userId.
                        for (int i = 0; i < bindApps.size(); i++)
                        {
                            if (bindApps.get(i).getApp_userid().intValue() == userId) // 获取的好友列表中包括自己（说明已经绑定）
                            {
                                isnew = false;
                                break;
                            }
                        }
                    
                        // finish() does not return from this handler, so the isFinishing check
                        // below is what stops the dialog from being built for an already-bound
                        // user.
                        if(!isnew)
                        {
                            showToast(R.string.has_bind);
                            WatchRelationActivity.this.finish();
                            
                        }
                        
                        if (!isFinishing())
                        {   
                            // Closes any dialog left over from an earlier Next tap before a new
                            // one is created.
                            if (dialog != null)
                            {   
                                dismissDialog();
                            }
                            // 手机绑定手表
                            LayoutInflater inflater = getLayoutInflater();
                            View layout = inflater.inflate(R.layout.dialog_bind_verify, null);
                            dialog = new AlertDialog.Builder(WatchRelationActivity.this).create();
                            dialog.show();
                            // The dialog can only be closed by its own buttons or by the request
                            // ending.
                            dialog.setCancelable(false);  // 设置成不可以消除
                            // 清除不可聚焦标志，让对话框中的输入框可以弹出软键盘
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            // The content view is set after show() on the AlertDialog created
                            // without a builder view, so the inflated layout replaces the default
                            // content.
                            dialog.setContentView(layout);
                    
                            bindTipLayout = (LinearLayout) layout.findViewById(R.id.ll_bind_tip);
                            requestLayout = (LinearLayout) layout.findViewById(R.id.ll_request);
                            
                            requestText = (TextView) layout.findViewById(R.id.tv_request);
                            verifyEdit = (EditText) layout.findViewById(R.id.et_verify);
                            // Prefills the message with the "i_am" text followed by the relation,
                            // for example that text plus "mother".
                            verifyEdit.setText(getResources().getString(R.string.i_am) + relation);
    
                            ListView listView = (ListView) layout.findViewById(R.id.lv_list);
                            BindAppAdapter adapter = new BindAppAdapter();
                            listView.setAdapter(adapter);
	                        
	
                            // With more than three bound users, the list is capped at three rows.
                            // The first row is measured with unspecified specs (0, 0) and the
                            // divider height is added. For example, a 120px row and a 2px divider
                            // give 3 × 122 = 366px. With three or fewer users, the layout's own
                            // height stays.
                            if (bindApps.size() > 3)
                            {
                                View itemView = adapter.getView(0, null, listView);
                                itemView.measure(0, 0);
                                int listHeight = itemView.getMeasuredHeight() + listView.getDividerHeight();
                                int listTotalHeight = listHeight * 3;
                                ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
                                layoutParams.height = listTotalHeight;
                            }
	
                            layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                	dismissDialog();                         
                                }           
                            });
	
                            // In this path fromWatchMobile is false, so a non-empty verify text is
                            // required before anything is sent.
                            layout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    
                                    String mobile = UserManager.getInstance().mobile;
                                    Integer userId = UserManager.getInstance().userId;//   phoneUserID
                                    String verifyText = null;
                                    if (!fromWatchMobile)
                                    {
                                        // 已经有该手表的管理者了。等待管理者审核
                                        verifyText = verifyEdit.getText().toString();
                                        if (CommonUtils2.isNullOrEmpty(verifyText))
                                        {
                                            showToast(getResources().getString(R.string.verify_tip));
                                            return;
                                        }
                                    }
                                   
                                    // Copies the fields into locals that are captured by the
                                    // request below.
                                    Integer custUserid = watchUserId;
                                    String custMobile = watchMobile;

                                    Integer verifyCode2 = verifyCode;
                                    String relation2 = relation;

                                    // Callbacks arrive after the click has returned. onStart swaps
                                    // the bind tip for the request-in-progress layout, and onEnd
                                    // dismisses the dialog after success or failure alike.
                                    AccountErrorListener listener = new AccountErrorListener()
                                    {

                                        @Override
                                        public void onFailure(HttpException e, Response response)
                                        {
                                            showToast(R.string.bind_fail);
                                            super.onFailure(e, response);
                                        }

                                        @Override
                                        public void onSuccess(Object t, Response response)
                                        {

                                            BaseRsp appRelationRsp = (BaseRsp) t;
                                            if (appRelationRsp != null)
                                            {
                                                // Only a result above zero counts as success. Zero
                                                // or a negative result shows bind_fail, with the
                                                // server message in brackets when there is one, such
                                                // as "bind_fail[msg]".
                                                if (appRelationRsp.getResult()>0)
                                                {
                                                	if (fromWatchMobile)
                                                    {
                                                	    showToast(R.string.bind_success);
                                                        WatchManager.getInstance().upsertWatch(new WatchInfoRsp(watchUserId));
                                                        int phoneUserId = UserManager.getInstance().userId;
                                                        WatchChatRequests.getPhoneFriendList(phoneUserId,ChatManager.getInstance().getAddressVersion(phoneUserId)); 
                                                    }
                                                    else
                                                    {
                                                    	showToast(R.string.verify_request_success);
                                                    }
                                                    
                                                    // Finishes only on success; on failure the user
                                                    // stays on this screen and can try again.
                                                    WatchRelationActivity.this.finish();
                                                    
                                                    
                                                }
                                                else
                                                {
                                                    if (!CommonUtils2.isNullOrEmpty(appRelationRsp.getErrMsg()))
                                                    {
                                                    	
                                                        showToast(getResources().getString(R.string.bind_fail)
                                                                + "[" + appRelationRsp.getErrMsg() + "]");
                                                    }
                                                    else
                                                    {
                                                        showToast(R.string.bind_fail);
                                                    }
                                                   
                                                }
                                            }
                                            else
                                            {
                                                // A null parsed body is reported as a parse failure
                                                // rather than as a bind failure.
                                                showToast(R.string.parse_fail);
                                            }

                                            super.onSuccess(appRelationRsp, response);
                                        }

                                        @Override
                                        public void onStart(AbstractRequest request)
                                        {
                                            if (!fromWatchMobile)
                                            {
                                            	bindTipLayout.setVisibility(View.GONE);
                                                requestLayout.setVisibility(View.VISIBLE);
                                            }
                                            super.onStart(request);
                                        }

                                        @Override
                                        public void onEnd(com.litesuits.http.response.Response response)
                                        {
                                        	// Runs after both success and failure, so the dialog
                                        	// never outlives its request.
                                        	WatchRelationActivity.this.dismissDialog();
                                           super.onEnd(response);
                                        }
                                    };
                                  
                                    String token = UserManager.getInstance().token;
                                    // The nickname is sent after passing through
                                    // PinyinUtils.getPinyinInitial, not as stored.
                                    String nickName = PinyinUtils.getPinyinInitial(UserManager.getInstance().nickname);
                                    String url = ServerConfig.bindUrl;
                                    // A POST with headers from AesUtil.buildEncryptHeaders and the
                                    // request object wrapped in a SessionKeyJsonBody; the response
                                    // is parsed as BaseRsp.
                                    TypedJsonRequest<BaseRsp> appRelationRequest =
                                            (TypedJsonRequest<BaseRsp>) new TypedJsonRequest<BaseRsp>(url, BaseRsp.class).setMethod(HttpMethods.Post)
                                                    .setHeaders(AesUtil.buildEncryptHeaders())
                                                    .setHttpBody(new SessionKeyJsonBody(new BindWatchReq(mobile,userId,token,custUserid,custMobile,verifyCode2,nickName,verifyText,relation2)))    
                                                    .setHttpListener(listener);

                                    // Asynchronous, so the OK handler returns at once and all UI
                                    // updates happen in the listener.
                                    LiteHttpHolder.getClient().executeAsync(appRelationRequest);
                                }

                            });
                            
                        } 

                    }
                    else
                    {
                        // 设置关系
                        String mobile = UserManager.getInstance().mobile;
                        // In this path fromWatchMobile is true, so verifyText stays null and no
                        // dialog or verify message is involved.
                        Integer userId = UserManager.getInstance().userId;//   phoneUserID
                        String verifyText = null;
                        if (!fromWatchMobile)
                        {
                            // 已经有该手表的管理者了。等待管理者审核
                            verifyText = verifyEdit.getText().toString();
                            if (CommonUtils2.isNullOrEmpty(verifyText))
                            {
                                showToast(getResources().getString(R.string.verify_tip));
                                return;
                            }
                        }
                       
                        // The watch id and mobile here come straight from the intent, together
                        // with the verify code.
                        Integer custUserid = watchUserId;
                        String custMobile = watchMobile;

                        Integer verifyCode2 = verifyCode;
                        String relation2 = relation;

                        // No onStart override here, because this path has no dialog layouts to
                        // switch.
                        AccountErrorListener listener = new AccountErrorListener()
                        {

                            @Override
                            public void onFailure(HttpException e, Response response)
                            {
                                showToast(R.string.bind_fail);
                                super.onFailure(e, response);
                            }

                            @Override
                            public void onSuccess(Object t, Response response)
                            {

                                BaseRsp appRelationRsp = (BaseRsp) t;
                                if (appRelationRsp != null)
                                {
                                    // On success this path stores the watch locally through
                                    // upsertWatch and asks for the phone user's friend list,
                                    // passing the address version ChatManager holds for that user,
                                    // before finishing.
                                    if (appRelationRsp.getResult() > 0)
                                    {
                                        if (fromWatchMobile)
                                        {
                                            showToast(R.string.bind_success);
                                            WatchManager.getInstance().upsertWatch(new WatchInfoRsp(watchUserId));
                                            int phoneUserId = UserManager.getInstance().userId;
                                            WatchChatRequests.getPhoneFriendList(phoneUserId,ChatManager.getInstance().getAddressVersion(phoneUserId)); 
                                        }
                                        else
                                        {
                                            requestText.setText(R.string.verify_request_success);
                                        }
                                        WatchRelationActivity.this.finish();

                                    }
                                    else
                                    {
                                        if (!CommonUtils2.isNullOrEmpty(appRelationRsp.getErrMsg()))
                                        {
                                            showToast(getResources().getString(R.string.bind_fail) + "["
                                                    + appRelationRsp.getErrMsg() + "]");
                                        }
                                        else
                                        {
                                            showToast(R.string.bind_fail);
                                        }

                                    }

                                }
                                else
                                {
                                    showToast(R.string.parse_fail);
                                }

                                // The parsed response, possibly null, is still passed on to the
                                // base listener.
                                super.onSuccess(appRelationRsp, response);
                            }

                            
                            @Override
                            public void onEnd(com.litesuits.http.response.Response response)
                            {
                                // When no dialog is showing, dismissDialog does nothing.
                                WatchRelationActivity.this.dismissDialog();
                               super.onEnd(response);
                            }
                        };
                      
                        String token = UserManager.getInstance().token;
                        String nickName = PinyinUtils.getPinyinInitial(UserManager.getInstance().nickname);
                        String url = ServerConfig.bindUrl;
                        TypedJsonRequest<BaseRsp> appRelationRequest =
                                (TypedJsonRequest<BaseRsp>) new TypedJsonRequest<BaseRsp>(url, BaseRsp.class).setMethod(HttpMethods.Post)
                                        .setHeaders(AesUtil.buildEncryptHeaders())
                                        .setHttpBody(new SessionKeyJsonBody(new BindWatchReq(mobile, userId, token,
                                                custUserid, custMobile, verifyCode2, nickName, verifyText, relation2)))
                                        .setHttpListener(listener);

                        LiteHttpHolder.getClient().executeAsync(appRelationRequest);

                    }
                }
            }
        });

    }

    /**
     * One checkbox cell per preset relation; getItem and getItemId both return just the position.
     */
    final class RelationAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return relationNames.length;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RelationViewHolder holder;
            if (convertView == null)
            {
                holder = new RelationViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.griditem, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);

            }
            else
            {
                holder = (RelationViewHolder) convertView.getTag();
            }

            // Text and checked state are reset on every bind because cells are recycled; without
            // the explicit false branch, a reused cell would keep a stale check.
            holder.checkBox.setText(relationNames[position]);

            if (checked[position])
            {
                holder.checkBox.setChecked(true);
            }
            else
            {
                holder.checkBox.setChecked(false);
            }

            return convertView;
        }

    }

    /**
     * Caches the cell's checkbox so recycled views skip findViewById.
     */
    private final class RelationViewHolder
    {
        CheckBox checkBox;
    }

    /**
     * One row per entry in bindApps, showing the avatar, the display name from getDisplayName and
     * the mobile number.
     */
    final class BindAppAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return bindApps.size();
        }

        @Override
        public Object getItem(int position)
        {

            return bindApps.get(position);
        }

        @Override
        public long getItemId(int position)
        {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            AppViewHolder appview = null;
            if (convertView == null)
            {
                appview = new AppViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.dialog_listitem, null);
                appview.avatar = (CircleImageView) convertView.findViewById(R.id.iv_icon);
                appview.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                appview.mobileView = (TextView) convertView.findViewById(R.id.tv_mobile);
                convertView.setTag(appview);
            }
            else
            {
                appview = (AppViewHolder) convertView.getTag();

            }

            WatchAppInfo appInfo = bindApps.get(position);

            String headUrl = appInfo.head_url;

            // An empty head URL falls back to the bundled default avatar, so a recycled row never
            // keeps another user's image.
            if (!CommonUtils2.isNullOrEmpty(headUrl))
            {
                ImageLoader.getInstance().displayImage(headUrl, appview.avatar, HeadImageOptions.getDefaultOptions());
            }
            else
            {
                appview.avatar.setImageResource(R.drawable.ic_headuser);
            }

            appview.nameView.setText(WatchRelationActivity.getDisplayName(appInfo));
            appview.mobileView.setText(appInfo.app_mobile);

            return convertView;
        }

    }

    /**
     * Caches a row's avatar, name and mobile views, stored as the row's tag.
     */
    private final class AppViewHolder
    {

        private CircleImageView avatar;
        private TextView nameView;
        private TextView mobileView;

    }

}
