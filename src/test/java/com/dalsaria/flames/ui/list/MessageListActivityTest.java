/*
 * Checks MessageListActivity against the FlamesRig fixture, and MessageServiceImpl before any
 * fetch. The first test starts the rig, opens the list through FlamesClient.openMessageList and
 * builds the activity from the started intent. It waits for the three cached messages, then clicks
 * row 1; that must start MessageDetailActivity for result with o2 as the serializable message
 * extra. The second test only resets and inits the client, so no page has been fetched.
 */
package com.dalsaria.flames.ui.list;

import static com.dalsaria.flames.ui.detail.FlamesRig.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dalsaria.flames.FlamesClient;
import com.dalsaria.flames.FlamesTestReset;
import com.dalsaria.flames.R;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageServiceImpl;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.detail.FlamesRig;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FlamesRig rig;

    @After
    public void tearDown() throws Exception {
        // Both tests assign rig before anything can fail, so there is always one to stop.
        rig.stop();
    }

    @Test
    public void listShowsTheCachedMessagesAndOpensTheChosenOnesDetail() throws Exception {
        rig = new FlamesRig(tmp.newFolder());
        rig.start();
        FlamesClient.openMessageList(rig.app);
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class,
                shadowOf(rig.app).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.fla_activity_message_list_view);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        // Each adapter item is the message title, T plus the openid.
        assertEquals("To2", list.getAdapter().getItem(1));

        // Clicks position 1 with id 1 and no view.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("o2", ((MessageData) detail.getSerializableExtra("message")).getOpenid());
    }

    @Test
    public void beforeAnyFetchTheListLoadsAnEmptyPage() throws Exception {
        rig = new FlamesRig(tmp.newFolder());
        FlamesTestReset.reset();
        FlamesTestReset.initFlames(rig.app);
        // No server runs and no fetch was made; the first page emitted carries a null message
        // list.
        assertNull(new MessageServiceImpl().loadMessageList(null).blockingFirst().getMessageList());
    }
}
