/*
 * The README's start command: runs the app as a user would have it, with Robolectric as the
 * Android host and ChatServer as chat.example. Not one of the tests (mvn test leaves it out).
 * It does only the host's part: launches MainActivity, honours the service starts it asks for,
 * makes the chat page's one call (setMyName with -Dliaots.user, default "me"), runs the main
 * looper in real time for -Dliaots.seconds (default 60), and prints every message notification
 * and badge count as it happens.
 */
package chatserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import top.aa888.liaots.MainActivity;
import top.aa888.liaots.MsgPoller;
import top.aa888.liaots.MsgService;
import top.aa888.liaots.R;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        String user = System.getProperty("liaots.user", "me");
        long seconds = Long.getLong("liaots.seconds", 60);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                System.out.println("badge: " + i.getIntExtra("badge_count", -1));
            }
        }, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        try (ChatServer chat = new ChatServer()) {
            System.out.println("chat.example stand-in listening on 127.0.0.1:443; running " + seconds + " s");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            MainActivity.PageBridge page = (MainActivity.PageBridge) shadowOf(
                    (WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("LiaoTs");
            ServiceController<MsgService> service = null;
            Notification shown = null;
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                    if (service == null) {
                        service = Robolectric.buildService(MsgService.class, start).create();
                        page.setMyName(user);
                        System.out.println("service started; page signed in as " + user);
                    }
                    service.withIntent(start).startCommand(0, 1);
                    System.out.println("service start command");
                }
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    Notification n = sbn.getNotification();
                    if (sbn.getId() == MsgPoller.NOTIF_MSG_ID && n != shown) {
                        System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | number " + n.number);
                        shown = n;
                    }
                }
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
                if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    System.out.println("alarm clock fired");
                    shadowOf(am).fireAlarm(alarm);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            if (service != null) service.destroy();
        }
    }
}
