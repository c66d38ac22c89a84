/*
 * Shows a screen where the user picks one of twenty preset habits from a two-page swipeable grid,
 * can edit its name, and submits it for the watch user whose id arrives as the "watch_userid"
 * intent extra. Each grid tap copies the icon and name at the same index of iconIds and nameIds
 * into the header and stores that index in selectedIndex, which is later sent as the habit type.
 * The title bar's complete button builds an encrypted JSON POST sent through LiteHttpHolder, and
 * further presses do nothing while that request is pending. A positive server result sets
 * RESULT_OK and closes the activity. The watch user id survives recreation through the saved-state
 * bundle under the same key.
 */
package com.evletix.fwatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.viewpagerindicator.CirclePageIndicator;
import com.evletix.fwatch.data.api.AddHabitReq;
import com.evletix.fwatch.data.api.AddHabitRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.TitleBar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener only for the title bar's complete button; any other view id falls
 * through to the default branch.
 */
public class AddHabitActivity extends BaseActivity implements View.OnClickListener {

    static final String TAG = AddHabitActivity.class.getSimpleName();

    /**
     * Id of the watch user the habit is added for, read from the intent extra (default 0) or the
     * saved bundle and sent as the child user id.
     */
    private Integer userId;
    private TitleBar titleBar;
    private TextView completeButton;
    private HabitGridView habitGrid;
    private HabitGridView secondGrid;
    private HabitGridAdapter firstAdapter;
    private HabitGridAdapter secondAdapter;
    private ViewPager viewPager;
    private HabitPagerAdapter pagerAdapter;
    private Context context;
    CircleImageView habitIcon;
    EditText habitNameEdit;
    /**
     * Time in milliseconds of the last accepted complete press; it starts at 0, so the first press
     * passes the debounce check.
     */
    private long lastClickTime;
    /**
     * Holds the two grid pages in page order; HabitPagerAdapter reads the page count and the views
     * straight from this list.
     */
    private List<View> pageViews = new ArrayList<View>();
    /**
     * Request currently in flight, or null; while it is non-null the complete button does nothing,
     * and the callbacks reset it when the request ends, fails or is refused.
     */
    TypedJsonRequest<AddHabitRsp> pendingRequest;
    /**
     * Index into iconIds and nameIds of the chosen habit; it starts at 0 to match the icon and
     * name shown first, and it is sent as the habit type.
     */
    Integer selectedIndex = Integer.valueOf(0);
    private final int pageSize = 10;      //每页的内容
    private final int clickIntervalMs = 1000;    //按钮点击间隔

    /**
     * Parallel to nameIds: the same index gives a habit's icon and its default name, and twenty
     * entries fill exactly two pages of pageSize items.
     */
    int[] iconIds = {
            R.drawable.ic_habit_get_up, R.drawable.ic_habit_dress, R.drawable.ic_habit_brush, R.drawable.ic_habit_wash,
            R.drawable.ic_habit_vegetables, R.drawable.ic_habit_drink, R.drawable.ic_habit_fruit, R.drawable.ic_habit_take_nap,
            R.drawable.ic_habit_not_eat_snacks, R.drawable.ic_habit_homework, R.drawable.ic_habit_sport_target, R.drawable.ic_habit_sleep,
            R.drawable.ic_habit_housework, R.drawable.ic_habit_dinner, R.drawable.ic_habit_draw, R.drawable.ic_habit_exercise,
            R.drawable.ic_habit_music, R.drawable.ic_habit_learn_eng, R.drawable.ic_habit_less_tv, R.drawable.ic_habit_read};
    int[] nameIds = {R.string.habit_get_up, R.string.habit_dress, R.string.habit_brush, R.string.habit_wash,
            R.string.habit_vegetables, R.string.habit_drink, R.string.habit_fruit, R.string.habit_take_nap,
            R.string.habit_not_eat_snacks, R.string.habit_do_homework, R.string.habit_sport_target, R.string.habit_sleep_early,
            R.string.habit_housework, R.string.habit_dinner, R.string.habit_draw, R.string.habit_exercise,
            R.string.habit_music, R.string.habit_learn_eng, R.string.habit_less_tv, R.string.habit_read};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_habit;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_text: {
                long currentTime = System.currentTimeMillis(); // 连续两次点击如果小于点击间隔，则忽略本次点击
                // A press counts as fast when it comes less than clickIntervalMs after the last
                // accepted one. For example, after a press accepted at 5000, a press at 5400 (gap
                // 400) is dropped and lastClickTime stays 5000, while one at 6100 (gap 1100)
                // passes. A gap of zero or less is not treated as fast.
                boolean fastClick = (0 < currentTime - lastClickTime && currentTime - lastClickTime < clickIntervalMs);
                if (!fastClick) {
                    // Only accepted presses move the reference time, so a burst of quick taps
                    // cannot keep pushing the window forward.
                    lastClickTime = currentTime;
                }
                if (!fastClick) {
                    // The edited text is sent as it stands, so a name the user changed replaces
                    // the preset name while the type still comes from selectedIndex.
                    String habitName = habitNameEdit.getText().toString();
                    // Keeps a second submission from starting while one is already pending.
                    if (pendingRequest == null) {
                        Integer habitType = selectedIndex;
                        // Captured before the local userId below shadows the field: childUserId is
                        // the watch user from the intent, while the local userId is the signed-in
                        // account from UserManager.
                        Integer childUserId = userId;
                        AccountErrorListener callback = new AccountErrorListener() {

                            @Override
                            public final void onStart(AbstractRequest request) {
                                super.onStart(request);
                                showProgressDialog();
                            }

                            @Override
                            public final void onSuccess(Object object, Response response) {
                                AddHabitRsp rsp = (AddHabitRsp) object;
                                super.onSuccess(rsp, response);
                                Logger.logInfo(TAG, "success");
                                hideProgressDialog();
                                // A missing body or a result of zero or less counts as a refusal.
                                // The server message is shown when there is one, and
                                // pendingRequest is cleared so the user can retry.
                                if (rsp == null || rsp.getResult() <= 0) {
                                    if (rsp != null) {
                                        showToast(rsp.getErrMsg());
                                    }
                                    pendingRequest = null;
                                } else {
                                    // A positive result returns RESULT_OK with an empty Intent so
                                    // the caller can react, then closes this screen.
                                    showToast(Integer.valueOf(R.string.add_habit_success));
                                    Intent data = new Intent();
                                    AddHabitActivity.this.setResult(Activity.RESULT_OK, data);
                                    AddHabitActivity.this.finish();
                                }
                            }

                            @Override
                            public final void onFailure(HttpException e, Response response) {
                                super.onFailure(e, response);
                                Logger.logInfo(TAG, "fail");
                                hideProgressDialog();
                                showToast(Integer.valueOf(R.string.add_habit_fail));
                                pendingRequest = null;
                            }

                            @Override
                            public final void onEnd(Response response) {
                                super.onEnd(response);
                                hideProgressDialog();
                                pendingRequest = null;
                            }
                        };
                        String mobile = UserManager.getInstance().mobile;
                        Integer userId = UserManager.getInstance().userId;
                        String token = UserManager.getInstance().token;
                        String url = ServerConfig.addHabitUrl;
                        // Builds a POST whose headers come from AesUtil.buildEncryptHeaders and
                        // whose body wraps an AddHabitReq carrying the account fields, the watch
                        // user id, the name and the habit type.
                        TypedJsonRequest<AddHabitRsp> request = new TypedJsonRequest<AddHabitRsp>(url, AddHabitRsp.class)
                                .setMethod(HttpMethods.Post)
                                .setHeaders(AesUtil.buildEncryptHeaders())
                                .setHttpBody(new SessionKeyJsonBody(new AddHabitReq(mobile, userId, token, childUserId, habitName, habitType)))
                                .setHttpListener(callback);
                        LiteHttpHolder.getClient().executeAsync(request);
                        pendingRequest = request;
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = AddHabitActivity.this;
        // Restores userId from a saved bundle first; when an intent is present, its extra (default
        // 0) then replaces that value.
        initData(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            userId = intent.getIntExtra("watch_userid", 0);
        }
        titleBar = setTitleBar(R.string.add_habit);
        // The complete button is inflated into the title bar's right side and reaches onClick
        // through its btn_text id.
        View rightView = titleBar.addRightView(R.layout.layout_btn_text);
        completeButton = (TextView) rightView.findViewById(R.id.btn_text);
        completeButton.setText(R.string.complete);
        completeButton.setOnClickListener(this);
        habitIcon = (CircleImageView) findViewById(R.id.iv_habit);
        habitNameEdit = (EditText) findViewById(R.id.et_habit_name);
        habitNameEdit.getPaint().setFakeBoldText(true);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // Each page is a five-column grid, so pageSize items per page make two rows of five.
        habitGrid = new HabitGridView(context);
        habitGrid.setNumColumns(5);
        firstAdapter = new HabitGridAdapter(context, 0);
        habitGrid.setAdapter(firstAdapter);
        pageViews.add(habitGrid);
        secondGrid = new HabitGridView(context);
        secondGrid.setNumColumns(5);
        secondAdapter = new HabitGridAdapter(context, 1);
        secondGrid.setAdapter(secondAdapter);
        pageViews.add(secondGrid);
        pagerAdapter = new HabitPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        indicator.setFillColor(getResources().getColor(R.color.titlebg));
        // A transparent selector keeps the grids from drawing their own pressed or focused
        // highlight on cells.
        habitGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        secondGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Shows the first preset before any tap, so the header agrees with the initial
        // selectedIndex of 0.
        habitIcon.setImageResource(iconIds[0]);
        habitNameEdit.setText(nameIds[0]);
        // Moves the cursor to the end of the filled-in name.
        habitNameEdit.setSelection(habitNameEdit.getText().length());
        habitGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                habitIcon.setImageResource(iconIds[position]);
                habitNameEdit.setText(nameIds[position]);
                habitNameEdit.setSelection(habitNameEdit.getText().length());
                selectedIndex = position;
            }
        });
        secondGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The second page holds items pageSize onward, so its positions are shifted by 10;
                // for example, tapping position 3 selects index 13 for the icon, the name and the
                // type.
                habitIcon.setImageResource(iconIds[position + 10]);
                habitNameEdit.setText(nameIds[position + 10]);
                habitNameEdit.setSelection(habitNameEdit.getText().length());
                selectedIndex = 10 + position;
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.logInfo(TAG, "onRestoreInstanceState():watch_userid=" + userId);
        // Reads the id from the bundle again before the superclass restores view state.
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logInfo(TAG, "onSaveInstanceState():watch_userid=" + userId);
        // The key must match the one read in initData and passed by the caller as an intent
        // extra.
        outState.putInt("watch_userid", userId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets userId from the bundle only when one is given; with a null bundle the current value is
     * kept.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("watch_userid");
        }
        Logger.logInfo(TAG, "initData():watch_userid=" + userId);
    }

    /**
     * Serves the prebuilt grids in pageViews; each page's view is also its key object, so
     * isViewFromObject is a plain identity check.
     */
    private final class HabitPagerAdapter extends PagerAdapter {

        @Override
        public final int getCount() {
            return pageViews.size();
        }

        @Override
        public final boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added for this position.
            container.removeView(pageViews.get(position));
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
    }

    /**
     * Adapts one slice of iconIds to a grid page; pageIndex selects which block of pageSize
     * entries it shows.
     */
    private final class HabitGridAdapter extends BaseAdapter {
        private Context context;
        private int pageIndex;

        public HabitGridAdapter(Context context, int index) {
            this.context = context;
            pageIndex = index;
        }

        @Override
        public final int getCount() {
            // A page gets a full pageSize items while its end stays within the array, and the
            // remainder otherwise. With twenty icons, page 0 gives 10 (10 < 21) and page 1 gives
            // 10 (20 < 21); with twenty-five icons, page 2 would give 25 % 10 = 5.
            return ((pageIndex + 1) * pageSize) < (iconIds.length + 1) ? pageSize : (iconIds.length % pageSize);// 当前页的条目数
        }

        @Override
        public final long getItemId(int position) {
            // The item id is the name string resource and the item is the drawable resource, both
            // at the page-adjusted index.
            return nameIds[pageIndex * pageSize + position];
        }

        @Override
        public final Object getItem(int position) {
            return iconIds[pageIndex * pageSize + position];
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder h;
            // Maps a page position to the shared arrays; page 1, position 3 reads index 13.
            int idx = pageIndex * pageSize + position;
            // Reuses convertView when one is given and caches its icon view in an ItemHolder tag,
            // so findViewById runs only when a cell is first inflated.
            if (convertView == null) {
                h = new ItemHolder();
                convertView = getLayoutInflater().inflate(R.layout.gridview_habit_item, null);
                h.icon = (CircleImageView) convertView.findViewById(R.id.iv_habit);
                convertView.setTag(h);
            } else {
                h = (ItemHolder) convertView.getTag();
            }
            h.icon.setImageResource(iconIds[idx]);
            return convertView;
        }
    }

    /**
     * A GridView that, under a wrap-content height, measures tall enough for all its rows instead
     * of scrolling, and draws lines along cell edges.
     */
    private final class HabitGridView extends GridView {

        public HabitGridView(Context context) {
            super(context);
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int expandSpec = heightMeasureSpec;
            if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
                // An AT_MOST spec with a very large size lets every row be measured. The value is
                // shifted right by two because a MeasureSpec keeps its mode in the top two bits
                // and leaves 30 bits for the size.
                expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, expandSpec);
        }

        @Override
        protected final void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            View v = getChildAt(0);
            int width = getWidth();
            int itemWidth = v.getWidth();
            // The column count is derived from the first child's width rather than from
            // getNumColumns.
            int numColumns = width / itemWidth;
            int childCount = getChildCount();
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.transparent));
            for (int i = 0; i < childCount; i++) {
                View cellView = getChildAt(i);
                // The last cell of each row gets only a bottom line, cells in an incomplete final
                // row get only a right line, and every other cell gets both. With 10 children and
                // 5 columns, cells 4 and 9 get bottom lines, and because 10 % 5 = 0 no cell counts
                // as part of a partial row.
                if ((i + 1) % numColumns == 0) {
                    // Each edge is thickened by drawing one-pixel lines side by side, as many as
                    // DisplayUtils.dpToPx(context, 1f) returns.
                    for (int j = 0; j < DisplayUtils.dpToPx(context, 1f); j++) {
                        canvas.drawLine(cellView.getLeft(), cellView.getBottom() + j, cellView.getRight(), cellView.getBottom() + j, paint);
                    }
                } else if ((i + 1) > (childCount - (childCount % numColumns))) {
                    for (int j = 0; j < DisplayUtils.dpToPx(context, 1f); j++) {
                        canvas.drawLine(cellView.getRight() + j, cellView.getTop(), cellView.getRight() + j, cellView.getBottom(), paint);
                    }
                } else {
                    for (int k = 0; k < DisplayUtils.dpToPx(context, 1f); k++) {
                        canvas.drawLine(cellView.getRight() + k, cellView.getTop(), cellView.getRight() + k, cellView.getBottom(), paint);
                        canvas.drawLine(cellView.getLeft(), cellView.getBottom() + k, cellView.getRight(), cellView.getBottom() + k, paint);
                    }
                }
            }
        }
    }

    /**
     * Per-cell view holder, stored as the cell's tag.
     */
    private final class ItemHolder {
        CircleImageView icon;
    }
}
