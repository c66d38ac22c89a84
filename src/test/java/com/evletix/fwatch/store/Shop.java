package com.evletix.fwatch.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SoftDetailActivity;
import com.evletix.fwatch.activity.SoftGridActicity;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.view.SlideViewSub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The store tests' hands: the phone on Wi-Fi, the way to an app's details. */
public final class Shop {
    private Shop() {
    }

    /**
     * The phone at home: on a Wi-Fi network (the app downloads only over Wi-Fi unless told otherwise),
     * with room on its storage, its media player taking the sounds it is given (a few seconds each).
     */
    static void atHome() {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** The store tab's subject at the position of the first page, opened. */
    public static void openSubject(MainActivity main, int position) {
        main.findViewById(R.id.main_tab_soft).performClick();
        SlideViewSub subjects = main.findViewById(R.id.slide_view_sub);
        Phone.waitUntil("the subject pages", () -> subjects.getChildCount() == 2);
        GridView page = (GridView) subjects.getChildAt(0);
        page.getAdapter().getView(position, null, page).performClick();
    }

    /** The details of the first app of a subject shown as a grid (at the position of the first page). */
    static SoftDetailActivity openFromGrid(MainActivity main, int subject) {
        openSubject(main, subject);
        SoftGridActicity grid = Phone.next(SoftGridActicity.class);
        GridView cells = grid.findViewById(R.id.gridview_subject);
        Phone.waitUntil("the subject's apps", () -> cells.getAdapter() != null && cells.getAdapter().getCount() > 0);
        cells.getAdapter().getView(0, null, cells).findViewById(R.id.iv_subject).performClick();
        return Phone.next(SoftDetailActivity.class);
    }

    /** The row the list shows for the app of that name (as if scrolled to it). */
    static View row(ListView list, String appName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AppDetail && appName.equals(((AppDetail) item).getAppName())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no app " + appName + " in the list");
    }
}
