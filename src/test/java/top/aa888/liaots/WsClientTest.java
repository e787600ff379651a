/*
 * Runs MsgService against the local chat server's WebSocket and reads the auth frames the server
 * receives. It checks that pushes from others raise notifications while the user's own messages
 * only move the watermark, that renaming or a dropped socket sends a new auth, and that a quick
 * restart leaves one open socket.
 */
package top.aa888.liaots;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;

import chatserver.ChatServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WsClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("liaots_prefs", 0);
    private ChatServer chat;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        chat = new ChatServer();
    }

    @After
    public void tearDown() throws Exception {
        // Reset runs before the server closes, so the client is stopped before its socket goes
        // away.
        TestSupport.reset();
        chat.close();
    }

    private void assertAuth(String user) throws InterruptedException {
        // Waits up to 10 seconds for the server's next received frame and expects exactly one auth
        // frame for the given user.
        assertEquals("{\"action\":\"auth\",\"user\":\"" + user + "\"}", chat.received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void pushNotifiesOthersMessagesAndReconnects() throws Exception {
        prefs.edit().putString("my_name", "me").apply();
        ServiceController<MsgService> service = Robolectric.buildService(MsgService.class).create();
        try {
            assertAuth("me");

            // Bob's push sets the title to the nickname Bob. Cat's push has no nickname, so the
            // username becomes the title and the number rises to 2.
            chat.post("bob", "Bob", "", "", "hello");
            TestSupport.await(() -> TestSupport.shown(app) != null);
            assertEquals("Bob", TestSupport.title(TestSupport.shown(app)));

            chat.post("cat", "", "", "", "hi");
            TestSupport.await(() -> TestSupport.shown(app).number == 2);
            Notification n = TestSupport.shown(app);
            assertEquals("cat", TestSupport.title(n));
            assertEquals("hi", TestSupport.text(n));
            assertEquals(2, TestSupport.lastBadge(app));

            // An own message moves last_max_id to 3, but the number stays at 2.
            chat.post("me", "", "", "", "mine");
            TestSupport.await(() -> prefs.getInt("last_max_id", 0) == 3);
            assertEquals(2, TestSupport.shown(app).number);

            // Renaming while connected must send a fresh auth frame for the new name.
            service.get().setMyName("you");
            assertAuth("you");

            // After the server closes every socket, the client must reconnect and authenticate
            // with the current name.
            chat.closeSockets();
            assertAuth("you");
        } finally {
            service.destroy();
        }
    }

    @Test
    public void quickRestartKeepsOneConnection() throws Exception {
        prefs.edit().putString("my_name", "me").apply();
        // The first service is created and destroyed at once, and a second one starts right after
        // it.
        Robolectric.buildService(MsgService.class).create().destroy();
        ServiceController<MsgService> service = Robolectric.buildService(MsgService.class).create();
        try {
            assertAuth("me");
            // The first socket's close must not drop the second one and open a third.
            Thread.sleep(4000);
            // After four seconds exactly one socket is still open on the server.
            assertEquals(1, chat.sockets.size());
        } finally {
            service.destroy();
        }
    }
}
