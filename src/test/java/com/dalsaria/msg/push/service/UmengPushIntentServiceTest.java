/*
 * Starts UmengPushIntentService under Robolectric with a raw message in the "body" extra, then
 * checks the shared PushMessageCache pending list. A message whose body.custom holds JSON becomes
 * one PushBean carrying that JSON's id and packageName. Text that is not JSON adds nothing.
 */
package com.dalsaria.msg.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalsaria.msg.push.message.PushMessageCache;
import com.dalsaria.msg.push.net.api.response.bean.PushBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UmengPushIntentServiceTest {

    @After
    public void tearDown() {
        // The cache is a singleton, so beans left pending here would carry into the next test.
        PushMessageCache.getInstance().getPending().clear();
    }

    @Test
    public void umengMessageIsDispatched() {
        deliver("{\"msg_id\":\"uu1\",\"display_type\":\"custom\",\"body\":{\"custom\":\"{\\\"id\\\":\\\"5\\\",\\\"packageName\\\":\\\"com.x.video\\\"}\"}}");

        List<PushBean> pending = PushMessageCache.getInstance().getPending();
        assertEquals(1, pending.size());
        assertEquals("5", pending.get(0).getId());
        assertEquals("com.x.video", pending.get(0).getPackageName());
    }

    @Test
    public void malformedUmengMessageIsDropped() {
        deliver("not json");

        assertTrue(PushMessageCache.getInstance().getPending().isEmpty());
    }

    private void deliver(String body) {
        Intent intent = new Intent().putExtra("body", body);
        // create() then startCommand(0, 1) gives the intent to the service as a system start
        // would, with flags 0 and start id 1.
        Robolectric.buildService(UmengPushIntentService.class, intent).create().startCommand(0, 1);
    }
}
