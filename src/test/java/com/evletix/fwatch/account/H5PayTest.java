package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ZMBookActivity;
import com.evletix.fwatch.pay.JsBridge;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.rs.wxapi.WXPayEntryActivity;
import com.evletix.fwatch.store.Shop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The H5 book city's payment, from the store: the page calls the app's JsBridge, which pays through WeChat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class H5PayTest {

    @Test
    public void pagePaysThroughBridgeAndHearsTheResult() {
        Phone.boot();
        BackendServer.addAccount("13800000006", "123456", "小华爸爸"); // registered just now
        Shop.openSubject(Phone.login("13800000006", "123456"), 5); // the store tab's 书城
        ZMBookActivity book = Phone.next(ZMBookActivity.class);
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
