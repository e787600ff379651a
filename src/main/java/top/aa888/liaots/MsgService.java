/*
 * Keeps message checks running in the background. As a foreground service it starts WsClient,
 * repeats MsgPoller.pollOnce on a main-thread Handler, and arms an alarm-clock alarm that fires
 * PollReceiver. A screen receiver switches the poll gap between 3 s with the screen on and 20 s
 * with it off, and holds a partial wake lock while the screen is off. Other code reaches the live
 * service through getInstance, which is non-null between onCreate and onDestroy, to clear unread
 * state, reset after a user switch, or update the name used to filter own messages.
 */
package top.aa888.liaots;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

/**
 * 前台常驻服务：WebSocket + HTTP 兜底轮询 + WakeLock + AlarmManager 定时唤醒。
 */
public class MsgService extends Service {

    private static final String TAG = "MsgService";

    /**
     * The same channel string as in MsgPoller; onCreate creates the channels before
     * startForeground posts on this one.
     */
    private static final String CHANNEL_SERVICE = "channel_service";
    private static final int NOTIF_SERVICE_ID = 1001;

    /**
     * Shared with MsgPoller, which reads my_name to skip own messages.
     */
    private static final String PREFS = "liaots_prefs";
    private static final String KEY_MY_NAME = "my_name";

    /**
     * Delay between pollTask runs; screenOn picks which one applies.
     */
    private static final long POLL_INTERVAL_SCREEN_ON = 3 * 1000L;
    private static final long POLL_INTERVAL_SCREEN_OFF = 20 * 1000L;
    /**
     * Lead time of the single one-shot alarm. When it fires, PollReceiver starts the service,
     * onStartCommand re-arms it, and so the chain repeats about once a minute.
     */
    private static final long ALARM_INTERVAL = 60 * 1000L;

    /**
     * Set in onCreate and cleared in onDestroy; null means there is no running service to call.
     */
    private static MsgService instance = null;

    private SharedPreferences prefs;
    private NotificationManager nm;
    /**
     * shortLock is timed and covers one poll, while screenOffLock is untimed and held from screen
     * off until screen on.
     */
    private PowerManager.WakeLock shortLock;
    private PowerManager.WakeLock screenOffLock;
    private Handler handler;
    private String myName = "";

    public static MsgService getInstance() {
        return instance;
    }

    /**
     * Once the notification is gone, the next count in MsgPoller starts from the new messages
     * alone.
     */
    public void clearUnread() {
        nm.cancel(MsgPoller.NOTIF_MSG_ID);
        BadgeHelper.applyBadge(this, 0);
    }

    /**
     * Clearing baseline_set and last_max_id makes the next poll re-baseline silently instead of
     * announcing the whole list for the new user. These keys must match MsgPoller's constants.
     */
    public void onUserSwitched() {
        prefs.edit()
                .putBoolean("baseline_set", false)
                .putInt("last_max_id", 0)
                .apply();
        nm.cancel(MsgPoller.NOTIF_MSG_ID);
        BadgeHelper.applyBadge(this, 0);
    }

    /**
     * The name is saved on every call, but WsClient is told only when it differs from the cached
     * value. Null is stored as an empty string.
     */
    public void setMyName(String name) {
        if (name == null) name = "";
        prefs.edit().putString(KEY_MY_NAME, name).apply();
        if (!name.equals(myName)) {
            myName = name;
            Log.i(TAG, "myName updated -> " + myName);
            WsClient.getInstance(this).updateUser(name);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters: prefs, nm and myName must be set before the public methods or the
        // receiver use them, and the channels must exist before startForeground.
        instance = this;
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        myName = prefs.getString(KEY_MY_NAME, "");

        MsgPoller.ensureChannels(this);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        shortLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LiaoTs:shortpoll");
        screenOffLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LiaoTs:screenoff");

        // The main looper runs pollTask and the screen receiver, so pollOnce's own thread carries
        // the network work.
        handler = new Handler(Looper.getMainLooper());

        startForeground(NOTIF_SERVICE_ID, buildServiceNotification());

        WsClient.getInstance(this).start();
        scheduleAlarm();
        registerScreenReceiver();

        // The first poll runs after 1 s; pollTask then reschedules itself until onDestroy removes
        // its callbacks.
        handler.postDelayed(pollTask, 1000);
        Log.i(TAG, "service started, myName=" + myName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request, including those from PollReceiver and onTaskRemoved, polls at once
        // and re-arms the alarm. START_STICKY asks the system to recreate the service if it is
        // killed.
        doPoll();
        scheduleAlarm();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all callbacks stops the pollTask loop, and cancelling the alarm stops
        // PollReceiver from restarting the service.
        handler.removeCallbacksAndMessages(null);
        WsClient.getInstance(this).stop();
        releaseShortLock();
        releaseScreenOffLock();
        unregisterScreenReceiver();
        cancelAlarm();
        instance = null;
    }

    private Notification buildServiceNotification() {
        Intent launch = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, launch, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_SERVICE)
                .setContentTitle(getString(R.string.service_running))
                .setContentText(getString(R.string.service_running_text))
                .setSmallIcon(R.drawable.ic_stat)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            doPoll();
            // The interval is read after each poll, so a screen change applies from the next
            // cycle; with the screen off the gap becomes 20 s.
            long interval = screenOn ? POLL_INTERVAL_SCREEN_ON : POLL_INTERVAL_SCREEN_OFF;
            handler.postDelayed(this, interval);
        }
    };

    /**
     * Written by screenReceiver and read by pollTask.
     */
    private volatile boolean screenOn = true;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
                // Untimed acquire, held until a screen-on event or onDestroy releases it. The
                // isHeld check stops a second acquire from adding a reference count that one
                // release would not clear.
                if (screenOffLock != null && !screenOffLock.isHeld()) {
                    try {
                        screenOffLock.acquire();
                        Log.i(TAG, "SCREEN_OFF: long wake lock acquired");
                    } catch (Exception ignored) {}
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)
                    || Intent.ACTION_USER_PRESENT.equals(action)) {
                // USER_PRESENT is handled like SCREEN_ON. The immediate poll means no wait for the
                // rest of a 20 s screen-off gap.
                screenOn = true;
                releaseScreenOffLock();
                Log.i(TAG, "SCREEN_ON: long wake lock released, immediate poll");
                doPoll();
            }
        }
    };

    private void registerScreenReceiver() {
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_SCREEN_ON);
            f.addAction(Intent.ACTION_USER_PRESENT);
            // Screen on and off broadcasts are only delivered to receivers registered at runtime,
            // so this cannot be a manifest receiver.
            registerReceiver(screenReceiver, f);
        } catch (Exception ignored) {}
    }

    private void unregisterScreenReceiver() {
        try { unregisterReceiver(screenReceiver); } catch (Exception ignored) {}
    }

    private void scheduleAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, PollReceiver.class);
        // Request code 2001 and the PollReceiver intent must match cancelAlarm so both refer to
        // the same PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(this, 2001, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = System.currentTimeMillis() + ALARM_INTERVAL;
        Intent launch = new Intent(this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent showIntent = PendingIntent.getActivity(
                this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAlarmClock alarms fire even in Doze, and showIntent is the alarm's info intent.
        // Setting again with the same pi replaces the earlier alarm.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showIntent), pi);
    }

    private void cancelAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, PollReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 2001, alarmIntent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) am.cancel(pi);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app from recents asks for a fresh foreground start; a refused start is
        // ignored.
        try {
            Intent restart = new Intent(getApplicationContext(), MsgService.class);
            startForegroundService(restart);
        } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    private void doPoll() {
        if (shortLock != null && !shortLock.isHeld()) {
            // The 6 s timed lock covers one pollOnce run and is skipped when a previous lock is
            // still held.
            try { shortLock.acquire(6 * 1000L); } catch (Exception ignored) {}
        }
        MsgPoller.pollOnce(this);
    }

    private void releaseShortLock() {
        try {
            if (shortLock != null && shortLock.isHeld()) shortLock.release();
        } catch (Exception ignored) {}
    }

    private void releaseScreenOffLock() {
        try {
            if (screenOffLock != null && screenOffLock.isHeld()) screenOffLock.release();
        } catch (Exception ignored) {}
    }
}
