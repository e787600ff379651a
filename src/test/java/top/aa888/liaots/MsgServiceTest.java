/*
 * Checks MsgService's lifecycle under Robolectric: the foreground notification, the alarm it
 * schedules, the restart when the task is removed, and the cleanup on destroy. It also checks that
 * the alarm reaches PollReceiver and that BadgeHelper's broadcast carries its fields. Reset runs
 * before and after each test so no WsClient outlives it.
 */
package top.aa888.liaots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MsgServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Gives the class name of the component that a PendingIntent's saved intent targets.
     */
    private static String target(android.app.PendingIntent pi) {
        return shadowOf(pi).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void serviceRunsInForegroundWithAlarmAndStopsCleanly() {
        ServiceController<MsgService> controller = Robolectric.buildService(
                MsgService.class, new Intent(app, MsgService.class)).create().startCommand(0, 1);
        MsgService service = controller.get();
        // The static instance is set while the service is created.
        assertSame(service, MsgService.getInstance());

        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("channel_service", running.getChannelId());
        assertEquals(MainActivity.class.getName(), target(running.contentIntent));

        // Both an ordinary alarm aimed at PollReceiver and an alarm clock must be scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(PollReceiver.class.getName(), target(alarm.operation));
        assertNotNull(alarms.getNextAlarmClock());

        // Removing the task must start the service again, which shows up as a started-service
        // intent.
        service.onTaskRemoved(null);
        assertEquals(MsgService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Destroying the service must clear both the static instance and the scheduled alarm.
        controller.destroy();
        assertNull(MsgService.getInstance());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void alarmReachesPollReceiverWhichStartsService() throws Exception {
        ServiceController<MsgService> controller = Robolectric.buildService(MsgService.class).create();
        try {
            // Starts from create() are cleared here, so the start read below can only come from
            // PollReceiver.
            shadowOf(app).clearStartedServices();
            // Sending the alarm's PendingIntent and idling the looper delivers it to PollReceiver,
            // which must start MsgService.
            shadowOf(alarms).peekNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(MsgService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void badgeBroadcastCarriesCount() {
        BadgeHelper.applyBadge(app, 7);
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(7, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
