/*
 * Downloads items to the phone, either a card app and a song or two chapters of an audio book,
 * then works through the local-downloads screen reached from the account tab's first row. It
 * checks that screen's two pager tabs, opening items in the music or card player, and the
 * edit-mode delete-all flow. The class runs with PhonePlayer registered as a Robolectric shadow.
 * Each test waits for downloads to finish through the button tags or LocalAppDao. After deleting,
 * it checks that the list, the stored records and the downloaded files are all gone.
 */
package com.evletix.fwatch.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.account.PhonePlayer;
import com.evletix.fwatch.activity.BookChapterActivity;
import com.evletix.fwatch.activity.BookDetailLocalActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SoftDetailActivity;
import com.evletix.fwatch.activity.SoftGridActicity;
import com.evletix.fwatch.activity.SoftListActivity;
import com.evletix.fwatch.activity.SoftListLocalActivity;
import com.evletix.fwatch.app.LocalAppDao;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.view.CaptionImageButton;
import com.evletix.fwatch.view.FixedViewPager;
import com.evletix.player.activity.CardActivity;
import com.evletix.player.activity.MusicActivity;
import com.evletix.player.bean.MusicItem;
import com.evletix.player.notification.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** What was downloaded to the phone: its two tabs, opening an item in the player, deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhonePlayer.class)
public class LocalDownloadsTest {

    @Test
    public void downloadsOpenInThePlayerAndAreDeleted() {
        Phone.boot();
        BackendServer.reset();
        Shop.atHome();
        MainActivity main = Phone.login("13800000000", "123456");
        // Grid cell 2 opens the card app; tag 1 on its phone button marks the download as
        // finished.
        SoftDetailActivity card = Shop.openFromGrid(main, 2); // 识字卡片
        CaptionImageButton cardButton = card.findViewById(R.id.ib_cmd_mobile);
        cardButton.performClick();
        Phone.waitUntil("the cards downloaded", () -> (Integer) cardButton.getTag() == 1);
        Shop.openSubject(main, 1); // 儿歌精选
        SoftListActivity songs = Phone.next(SoftListActivity.class);
        ListView songList = songs.findViewById(R.id.listview_soft);
        Phone.waitUntil("the songs", () -> songList.getAdapter().getCount() > songList.getFooterViewsCount());
        View song = Shop.row(songList, "小星星");
        // Clicking the song's row starts its download; the wait then reads the tag on that row's
        // own phone button.
        song.performClick();
        CaptionImageButton songButton = song.findViewById(R.id.ib_cmd_mobile);
        Phone.waitUntil("the song downloaded", () -> (Integer) songButton.getTag() == 1);

        main.findViewById(R.id.main_tab_account).performClick();
        ((ListView) main.findViewById(R.id.account_list)).performItemClick(null, 0, 0);
        SoftListLocalActivity local = Phone.next(SoftListLocalActivity.class);
        FixedViewPager tabs = local.findViewById(R.id.pager);
        // Both tab pages must exist as pager children before tab 0's list is read.
        Phone.waitUntil("the tabs", () -> tabs.getChildCount() == 2);
        ListView apps = tabs.getChildAt(0).findViewById(R.id.lv_list);
        // The first tab lists both downloads: the cards and the song.
        assertEquals(2, apps.getAdapter().getCount());

        // the song plays in a playlist of what was downloaded from its subject
        Shop.row(apps, "小星星").findViewById(R.id.ib_cmd_mobile).performClick();
        TextView title = Phone.next(MusicActivity.class).findViewById(R.id.tv_musictitle);
        Phone.waitUntil("the song playing", () -> "小星星".contentEquals(title.getText()));
        List<MusicItem> playing = NotificationHelper.getInstance().playlist;
        // The playlist holds only the one song downloaded from its subject, and its audio path
        // points at a real file.
        assertEquals(1, playing.size());
        assertTrue(new File(playing.get(0).audioPath).isFile());
        // the cards open in the card player, page by page
        Shop.row(apps, "识字卡片").findViewById(R.id.ib_cmd_mobile).performClick();
        CardActivity cards = Phone.next(CardActivity.class);
        TextView pages = cards.findViewById(R.id.all_page);
        // The card player shows "2页" once the downloaded cards are unpacked into pages.
        Phone.waitUntil("the cards unpacked", () -> pages.getText().toString().equals("2页"));

        // the listening tab holds nothing yet
        local.findViewById(R.id.radio1).performClick();
        // radio1 moves the pager to item 1, and the edit button is disabled there because nothing
        // is in the listening tab.
        assertEquals(1, tabs.getCurrentItem());
        assertFalse(local.findViewById(R.id.btn_text).isEnabled());
        // Back on the first tab, the edit steps below act on the two downloaded apps.
        local.findViewById(R.id.radio0).performClick();

        // The records are read before deleting so their file paths can still be checked
        // afterwards.
        List<AppDetail> kept = LocalAppDao.loadAllLocalApps();
        local.findViewById(R.id.btn_text).performClick(); // 编辑
        local.findViewById(R.id.tv_delete_all).performClick();
        local.findViewById(R.id.tv_delete).performClick();
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.btn_ok).performClick();
        // Confirming empties the list and the stored records, and every file that was kept is
        // removed from disk.
        assertEquals(0, apps.getAdapter().getCount());
        assertTrue(LocalAppDao.loadAllLocalApps().isEmpty());
        for (AppDetail app : kept) {
            assertFalse(new File(app.getPath()).exists());
        }
    }

    @Test
    public void bookChaptersAreHeardAndDeletedFromTheListeningTab() throws Exception {
        Phone.boot();
        BackendServer.reset();
        Shop.atHome();
        MainActivity main = Phone.login("13800000000", "123456");
        Shop.openSubject(main, 4); // 听书馆
        SoftGridActicity books = Phone.next(SoftGridActicity.class);
        GridView cells = books.findViewById(R.id.gridview_subject);
        // Subject 4 opens a grid holding a single book; its cell view is built from the adapter
        // and its image clicked.
        Phone.waitUntil("the books", () -> cells.getAdapter() != null && cells.getAdapter().getCount() == 1);
        cells.getAdapter().getView(0, null, cells).findViewById(R.id.iv_subject).performClick();
        BookChapterActivity book = Phone.next(BookChapterActivity.class);
        ListView chapters = book.findViewById(R.id.lv_chapter);
        Phone.waitUntil("the chapters", () -> chapters.getAdapter().getCount() == 3);
        // The phone buttons of the first two of the three chapters are clicked, so two downloads
        // run.
        for (int i = 0; i < 2; i++) {
            chapters.getAdapter().getView(i, null, chapters).findViewById(R.id.iv_phone).performClick();
        }
        // The downloads finish asynchronously, so the wait is on the stored record count reaching
        // 2.
        Phone.waitUntil("two chapters downloaded", () -> LocalAppDao.loadAllLocalApps().size() == 2);

        main.findViewById(R.id.main_tab_account).performClick();
        ((ListView) main.findViewById(R.id.account_list)).performItemClick(null, 0, 0);
        SoftListLocalActivity local = Phone.next(SoftListLocalActivity.class);
        local.findViewById(R.id.radio1).performClick();
        FixedViewPager tabs = local.findViewById(R.id.pager);
        Phone.waitUntil("the tabs", () -> tabs.getChildCount() == 2);
        // Tab page 1 is the listening tab; it groups the two chapters under one book entry.
        ListView groups = tabs.getChildAt(1).findViewById(R.id.lv_list);
        assertEquals(1, groups.getAdapter().getCount());
        View group = groups.getAdapter().getView(0, null, groups);
        // The group row's texts must be exactly the title and "2个内容", in that order.
        assertEquals(Arrays.asList("西游记", "2个内容"), Phone.texts(group));
        groups.performItemClick(group, 0, 0);

        BookDetailLocalActivity detail = Phone.next(BookDetailLocalActivity.class);
        ListView heard = detail.findViewById(R.id.lv_book_list);
        assertEquals(2, heard.getAdapter().getCount());
        heard.getAdapter().getView(1, null, heard).findViewById(R.id.iv_phone).performClick();
        TextView chapter = Phone.next(MusicActivity.class).findViewById(R.id.tv_musictitle);
        // Playing the second heard chapter shows its title in the music player.
        Phone.waitUntil("the chapter playing", () -> "第二回 悟彻菩提真妙理".contentEquals(chapter.getText()));
        List<MusicItem> playing = NotificationHelper.getInstance().playlist;
        assertEquals(2, playing.size());
        // The playlist holds both downloaded chapters with position 1, i.e. zero-based, on the
        // chapter that was clicked.
        assertEquals(1, NotificationHelper.getInstance().position);

        detail.findViewById(R.id.btn_text).performClick(); // 编辑
        detail.findViewById(R.id.tv_delete_all).performClick();
        detail.findViewById(R.id.tv_delete).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_ok).performClick();
        // Deleting all from the book's detail empties its list and removes every stored record.
        assertEquals(0, heard.getAdapter().getCount());
        assertTrue(LocalAppDao.loadAllLocalApps().isEmpty());
    }

}
