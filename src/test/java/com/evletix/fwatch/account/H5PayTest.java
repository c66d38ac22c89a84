package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ZMBookActivity;
import com.evletix.fwatch.pay.JsBridge;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.rs.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The H5 book city's payment: the page calls the app's JsBridge, which pays through WeChat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class H5PayTest {

    @Test
    public void pagePaysThroughBridgeAndHearsTheResult() {
        Phone.boot();
        Phone.login("13800000000", "123456");
        // as the store opens a show-type-6 item: its title and h5 link
        ZMBookActivity book = Robolectric.buildActivity(ZMBookActivity.class, new Intent()
                .putExtra("title", "书城").putExtra("url", "http://manage.server.example:9032/h5/bookcity.html")).setup().get();
        WebView web = book.findViewById(R.id.help);
        Phone.waitUntil("the book city page", () -> WebEngine.page(web) != null);

        // the page's buy button runs JsBridge.doAction(<its order>)
        String page = WebEngine.page(web);
        int start = page.indexOf("JsBridge.doAction(") + "JsBridge.doAction(".length();
        String order = page.substring(start, page.indexOf(")'>购买", start)).replace("&#39;", "'");
        ((JsBridge) shadowOf(web).getJavascriptInterface("JsBridge")).doAction(order);

        Phone.next(WXPayEntryActivity.class); // WeChat's answer: nothing paid
        Phone.waitUntil("the result told to the page", () -> "javascript:onPaid(-1)".equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }
}
