/*
 * Drives MsgPoller.pollOnce against the local chat server and checks the notification, the badge
 * and the stored last_max_id watermark. Each test starts after one poll that already saw a single
 * message, so the watermark is 1 and no notification is shown.
 */
package top.aa888.liaots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;

import chatserver.ChatServer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsgPollerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("liaots_prefs", 0);
    private ChatServer chat;

    /**
     * The message posted before the first poll gets id 1. That poll only sets the baseline, so
     * later ids start at 2.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        chat = new ChatServer();
        prefs.edit().putString("my_name", "me").apply();
        chat.post("ann", "", "", "", "before the app started");
        poll();
    }

    @After
    public void tearDown() throws Exception {
        chat.close();
    }

    /**
     * pollOnce returns before its work is done, so the helper waits for MsgPoller's running flag
     * to drop.
     */
    private void poll() throws Exception {
        MsgPoller.pollOnce(app);
        TestSupport.awaitPoll();
    }

    @Test
    public void firstAnswerSetsBaselineThenNewMessagesNotify() throws Exception {
        assertNull(TestSupport.shown(app));
        assertEquals(1, prefs.getInt("last_max_id", 0));

        // Ids 2 and 3 come in one poll. The title names the last sender, cat, with the count 2,
        // the text is cat's message, and number and badge both read 2.
        chat.post("bob", "Bob", "", "", "hello");
        chat.post("cat", "", "", "", "hi all");
        poll();
        Notification n = TestSupport.shown(app);
        assertEquals("cat 等 2 条新消息", TestSupport.title(n));
        assertEquals("hi all", TestSupport.text(n));
        assertEquals(2, n.number);
        assertEquals(2, TestSupport.lastBadge(app));
        assertEquals(3, prefs.getInt("last_max_id", 0));
    }

    @Test
    public void ownAndSystemMessagesOnlyMoveWatermark() throws Exception {
        // A message from the stored name "me" and one of type system move the watermark from 1 to
        // 3 without raising a notification.
        chat.post("me", "", "", "", "mine");
        chat.post("server", "", "system", "", "bob joined");
        poll();
        assertNull(TestSupport.shown(app));
        assertEquals(3, prefs.getInt("last_max_id", 0));
    }

    @Test
    public void bodyIsImageTextOrCutAndNumberAddsToShown() throws Exception {
        // An image subtype shows the image_msg string instead of the upload path.
        chat.post("bob", "", "", "image", "/upload/1.png");
        poll();
        Notification n = TestSupport.shown(app);
        assertEquals("bob", TestSupport.title(n));
        assertEquals(app.getString(R.string.image_msg), TestSupport.text(n));

        // This text is 100 characters, so it is cut to its first 60 followed by an ellipsis.
        // Number becomes 2 because it adds to the one notification already shown.
        String longText = "0123456789".repeat(10);
        chat.post("bob", "", "", "", longText);
        poll();
        n = TestSupport.shown(app);
        assertEquals(longText.substring(0, 60) + "…", TestSupport.text(n));
        assertEquals(2, n.number);
        assertEquals(2, TestSupport.lastBadge(app));
    }

    @Test
    public void failedAnswersChangeNothing() throws Exception {
        String body = "{\"success\":true,\"messages\":[{\"id\":5,\"username\":\"bob\",\"message\":\"x\"}]}";
        // One response is an HTTP 500 and the other has success set to false. Neither may notify
        // or move the watermark past 1, even though both name id 5.
        QueueDispatcher queue = new QueueDispatcher();
        queue.enqueueResponse(new MockResponse().setResponseCode(500).setBody(body));
        queue.enqueueResponse(new MockResponse().setBody(body.replace("true", "false")));
        chat.server.setDispatcher(queue);
        poll();
        poll();
        assertNull(TestSupport.shown(app));
        assertEquals(1, prefs.getInt("last_max_id", 0));
    }
}
