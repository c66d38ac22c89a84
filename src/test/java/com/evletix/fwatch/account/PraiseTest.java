/*
 * Checks the praise screen from an add-on library, opened from the home pager for a freshly bound
 * watch. openPraise taps the pager entry and waits for the backend's step count. number rebuilds a
 * row of digit ImageViews into a string from their resource names. The test sends one praise and
 * checks the counters, then checks that a second praise on the same day is refused.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.lanrano.restylewatchaar.GiftUpActivity;
import com.lanrano.restylewatchaar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Praising the child from the home screen, for a watch whose company offers it (F020). */
@RunWith(RobolectricTestRunner.class)
public class PraiseTest {

    /** The number a row of digit pictures shows. */
    private static String number(Activity screen, int row) {
        LinearLayout digits = screen.findViewById(row);
        StringBuilder n = new StringBuilder();
        for (int i = 0; i < digits.getChildCount(); i++) {
            // Each child's drawable resource name, minus its shuzi_ prefix, is one digit: children
            // shuzi_1 and shuzi_6 give "16".
            int picture = shadowOf(((ImageView) digits.getChildAt(i)).getDrawable()).getCreatedFromResId();
            n.append(screen.getResources().getResourceEntryName(picture).replace("shuzi_", ""));
        }
        return n.toString();
    }

    private static GiftUpActivity openPraise(MainActivity main) {
        Phone.tapText(main.findViewById(com.evletix.fwatch.rs.R.id.viewpager), "表扬孩子");
        GiftUpActivity praise = Phone.next(GiftUpActivity.class);
        TextView steps = praise.findViewById(R.id.tv_step);
        // The steps arrive from the backend after the screen opens, so the test waits for them.
        Phone.waitUntil("today's steps", () -> "今日步数：2876".contentEquals(steps.getText()));
        return praise;
    }

    @Test
    public void todaysStepsAndPraiseSentOncePerDay() {
        Phone.boot();
        BackendServer.addAccount("13800000003", "123456", "小亮妈妈");
        BackendServer.bindWatch("13800000003", 20003, "妈妈");
        MainActivity main = Phone.login("13800000003", "123456");
        GiftUpActivity praise = openPraise(main);
        assertEquals("小亮", ((TextView) praise.findViewById(R.id.tv_watch_user_nick)).getText().toString());
        assertEquals("0", number(praise, R.id.ll_iv_jrdz));
        assertEquals("12", number(praise, R.id.ll_iv_ljdzs));
        // Submit stays disabled until a rating is picked.
        assertTrue(!praise.findViewById(R.id.ib_submit).isEnabled());

        LinearLayout stars = praise.findViewById(R.id.ll_star);
        stars.getChildAt(3).performClick(); // four smiles
        praise.findViewById(R.id.ib_submit).performClick();
        Phone.waitUntil("the thanks", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("感谢您的点赞"));
        // After one four-smile praise, today's total is 4 with one praiser, and the overall count
        // is 12 + 4 = 16.
        assertEquals("4", number(praise, R.id.ll_iv_jrdz));
        assertEquals("1", number(praise, R.id.ll_iv_jrdzrs));
        assertEquals("16", number(praise, R.id.ll_iv_ljdzs));
        praise.finish();

        // On a new screen the same day, picking any rating already brings the refusal toast.
        GiftUpActivity again = openPraise(main);
        ((LinearLayout) again.findViewById(R.id.ll_star)).getChildAt(0).performClick();
        assertEquals("今天已经点赞了，请明天再来!", ShadowToast.getTextOfLatestToast());
    }
}
