package com.evletix.fwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.BaseRspListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** A pre-session request as the app sends it: key headers, a LocalKey body, the key-token answer. */
@RunWith(RobolectricTestRunner.class)
public class PreSessionRequestTest {
    @Test
    public void verifyCodeRequestIsReadBack() throws Exception {
        Phone.boot();
        BaseRsp[] answer = new BaseRsp[1];
        ApiRequests.sendBaseRequest("13912345678", new BaseRspListener(BaseRsp.class, false) {
            @Override
            public void onParsed(BaseRsp rsp) {
                answer[0] = rsp;
            }
        });
        Phone.waitUntil("the verify-code answer", () -> answer[0] != null);
        assertEquals(1, answer[0].getResult().intValue());
        assertNotNull(BackendServer.lastVerifyCode("13912345678"));
    }
}
