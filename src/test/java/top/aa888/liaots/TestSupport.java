package top.aa888.liaots;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Clears the app's static state between tests and waits for its background work. */
final class TestSupport {

    private TestSupport() {}

    /** Stops and drops the WsClient of an earlier test, and waits for any poll still running. */
    static void reset() throws Exception {
        Field ws = WsClient.class.getDeclaredField("instance");
        ws.setAccessible(true);
        WsClient old = (WsClient) ws.get(null);
        if (old != null) old.stop();
        ws.set(null, null);
        awaitPoll();
    }

    static void awaitPoll() throws Exception {
        Field running = MsgPoller.class.getDeclaredField("running");
        running.setAccessible(true);
        await(() -> {
            try {
                return !running.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The message notification showing now, or null. */
    static Notification shown(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == MsgPoller.NOTIF_MSG_ID) return n.getNotification();
        }
        return null;
    }

    static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The count of the last badge broadcast, or -1 when none was sent. */
    static int lastBadge(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }
}
