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
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UmengPushIntentServiceTest {

    @After
    public void tearDown() {
        PushMessageCache.getInstance().getPending().clear();
    }

    @Test
    public void umengMessageIsTrackedAndDispatched() {
        deliver("{\"custom\":\"{\\\"id\\\":\\\"5\\\",\\\"packageName\\\":\\\"com.x.video\\\"}\"}");

        assertEquals(1, ShadowLog.getLogsForTag("UTrack").size());
        List<PushBean> pending = PushMessageCache.getInstance().getPending();
        assertEquals(1, pending.size());
        assertEquals("5", pending.get(0).getId());
        assertEquals("com.x.video", pending.get(0).getPackageName());
    }

    @Test
    public void malformedUmengMessageIsDropped() {
        deliver("not json");

        assertTrue(ShadowLog.getLogsForTag("UTrack").isEmpty());
        assertTrue(PushMessageCache.getInstance().getPending().isEmpty());
    }

    private void deliver(String body) {
        Intent intent = new Intent().putExtra("body", body);
        Robolectric.buildService(UmengPushIntentService.class, intent).create().startCommand(0, 1);
    }
}
