/*
 * Turns chat messages into one Android message notification from two sources: pollOnce fetches the
 * message list over HTTP on a worker thread, and notifyFromPush handles a single message handed in
 * by the push path. Both share the liaots_prefs preferences. There, last_max_id is a high-water
 * mark of the largest message id already handled, baseline_set records that a first poll stored
 * that mark silently, and my_name filters out the user's own messages. Each path adds its new
 * count to the number on the live NOTIF_MSG_ID notification, then passes the total to
 * postNotification and BadgeHelper.applyBadge. Both call ensureChannels first so channel_msg
 * exists before posting.
 */
package top.aa888.liaots;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP 兜底轮询：拉 messages → 比对 last_max_id → 出通知 → 更新角标。
 */
public final class MsgPoller {

    /**
     * Every message notification uses this id, so each post replaces the previous one. MsgService
     * cancels by it, and both count paths look it up among active notifications.
     */
    public static final int NOTIF_MSG_ID = 1002;

    /**
     * MsgService declares the same string for its foreground notification, so the two must stay
     * equal.
     */
    private static final String CHANNEL_SERVICE = "channel_service";
    static final String CHANNEL_MSG = "channel_msg";

    /**
     * MsgService reads and resets these same keys (it writes baseline_set and last_max_id as
     * literals), so renaming one side splits the state.
     */
    private static final String PREFS = "liaots_prefs";
    private static final String KEY_MY_NAME = "my_name";
    private static final String KEY_LAST_MAX_ID = "last_max_id";
    private static final String KEY_BASELINE = "baseline_set";

    private static final String API_URL = "https://chat.example/api.php";

    /**
     * Set while a poll thread is in flight, so calls from the timer, screen-on receiver or alarm
     * return at once instead of stacking requests. The thread's finally block clears it.
     */
    private static volatile boolean running = false;

    private MsgPoller() {}

    /**
     * 创建通知通道。每次 pollOnce 都会调用。
     * channel_service: IMPORTANCE_LOW, channel_msg: IMPORTANCE_HIGH + notify 铃声
     */
    public static void ensureChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // 前台服务持续通知通道（低重要度）
        NotificationChannel svcCh = new NotificationChannel(
                CHANNEL_SERVICE,
                ctx.getString(R.string.channel_service),
                NotificationManager.IMPORTANCE_LOW
        );
        svcCh.setDescription(ctx.getString(R.string.channel_service_desc));
        svcCh.setShowBadge(false);
        nm.createNotificationChannel(svcCh);

        // 消息通知通道（高重要度 + 自定义 notify 铃声）
        NotificationChannel msgCh = new NotificationChannel(
                CHANNEL_MSG,
                ctx.getString(R.string.channel_msg),
                NotificationManager.IMPORTANCE_HIGH
        );
        msgCh.setDescription(ctx.getString(R.string.channel_msg_desc));
        // The sound points at the raw notify resource of this package. Android keeps a channel's
        // sound and importance once the channel exists, so changes here only reach channels that
        // do not exist yet.
        Uri ringtone = Uri.parse("android.resource://"
                + ctx.getPackageName() + "/" + R.raw.notify);
        msgCh.setSound(ringtone, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        msgCh.enableVibration(true);
        // Timings in ms alternate off and on: wait 0, buzz 400, pause 200, buzz 400.
        msgCh.setVibrationPattern(new long[]{0, 400, 200, 400});
        msgCh.setShowBadge(true);
        nm.createNotificationChannel(msgCh);
    }

    // ─────────────────────────────────────────────────────────────
    // 轮询
    // ─────────────────────────────────────────────────────────────

    public static void pollOnce(final Context ctx) {
        // Extra calls while a poll runs are dropped rather than queued.
        if (running) return;
        running = true;
        ensureChannels(ctx);
        // Network and JSON work run on a new thread because callers include the main thread. Every
        // exit, including the early returns, passes through finally, which resets running.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // Read before the request, so the comparisons below use the mark as it stood when
                // this poll began.
                int lastMaxId = prefs.getInt(KEY_LAST_MAX_ID, 0);

                // The request passes last_id=0 instead of the stored mark, so ids already handled
                // are filtered locally against lastMaxId below.
                URL url = new URL(API_URL + "?action=messages&last_id=0");
                conn = (HttpURLConnection) url.openConnection();
                // Each timeout is 5 s; a timeout throws and ends up in the catch block.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "LiaoTs/1.0");

                // A non-200 status ends the poll without touching the stored mark.
                if (conn.getResponseCode() != 200) return;

                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();

                // The body is read as a JSON object with a success flag and a messages array whose
                // entries carry id, type, username, subtype and message.
                JSONObject resp = new JSONObject(sb.toString());
                if (!resp.optBoolean("success", false)) return;

                JSONArray messages = resp.optJSONArray("messages");
                if (messages == null || messages.length() == 0) return;

                // Takes the largest id in the batch whatever the sender or type; ids 41, 45, 43
                // give 45. A missing or unparseable id counts as 0, and a batch with no positive
                // id stops here.
                int maxId = 0;
                for (int i = 0; i < messages.length(); i++) {
                    int id = messages.getJSONObject(i).optInt("id", 0);
                    if (id > maxId) maxId = id;
                }
                if (maxId == 0) return;

                // 首次启动：建立基线，不通知
                boolean baselined = prefs.getBoolean(KEY_BASELINE, false);
                // On the first successful poll, or after onUserSwitched clears the flag, the whole
                // history would look new. So only the mark is stored and nothing is shown.
                if (!baselined) {
                    prefs.edit()
                         .putBoolean(KEY_BASELINE, true)
                         .putInt(KEY_LAST_MAX_ID, maxId)
                         .apply();
                    return;
                }

                // Stops when nothing is newer than the mark, for example stored 45 and batch max
                // 45. It also stops when a push has already moved the mark past this batch.
                if (maxId <= lastMaxId) return;

                String myName = prefs.getString(KEY_MY_NAME, "");
                int newCount = 0;
                String lastSender = "";
                String lastMessage = "";
                String lastSubtype = "";
                // Counts entries above the old mark that are neither type system nor from myName,
                // and the last one in array order supplies the sender, subtype and text shown.
                // Example: mark 40 with new ids 41 (own), 42 (system), 43 and 44 (others) gives
                // newCount 2 and shows message 44.
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    if (m.optInt("id", 0) <= lastMaxId) continue;
                    String type = m.optString("type", "");
                    String user = m.optString("username", "");
                    if ("system".equals(type)) continue;
                    if (user.equals(myName)) continue;
                    newCount++;
                    lastSender = user;
                    lastSubtype = m.optString("subtype", "");
                    lastMessage = m.optString("message", "");
                }

                // 持久化最新水位
                prefs.edit().putInt(KEY_LAST_MAX_ID, maxId).apply();

                // By here the mark has moved to maxId even when newCount is 0, so filtered own or
                // system messages are not counted again on the next poll.
                if (newCount > 0) {
                    NotificationManager nm = (NotificationManager)
                            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Adds the number already on the live message notification: 3 shown plus 2 new
                    // posts 5. If the user dismissed it, counting restarts at newCount.
                    int totalBadge = newCount;
                    if (nm != null) {
                        // 在已有消息通知的数量上累加
                        for (StatusBarNotification n : nm.getActiveNotifications()) {
                            Notification prev = n.getNotification();
                            if (n.getId() == NOTIF_MSG_ID && prev != null) {
                                totalBadge += prev.number;
                                break;
                            }
                        }
                    }
                    postNotification(ctx, totalBadge,
                            newCount, lastSender,
                            lastSubtype, lastMessage);
                    // The badge gets the same total as the notification number.
                    BadgeHelper.applyBadge(ctx, totalBadge);
                }

            } catch (Exception e) {
                // Network, JSON and posting errors are logged and swallowed. A failure before the
                // mark is written leaves it unchanged, so the next trigger fetches those messages
                // again.
                Log.w("MsgPoller", "poll failed: " + e.getMessage());
            } finally {
                // Also frees the connection after a non-200 answer or a failed read.
                if (conn != null) conn.disconnect();
                running = false;
            }
        }).start();
    }

    // ─────────────────────────────────────────────────────────────
    // WS 推送触发的本地通知
    // ─────────────────────────────────────────────────────────────

    public static void notifyFromPush(Context ctx, int msgId, String senderName,
                                      String displayName, String message, String subtype) {
        // Runs on the caller's thread and, unlike pollOnce, ignores baseline_set.
        ensureChannels(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Shares last_max_id with pollOnce, so a message is announced by whichever path sees it
        // first: with mark 50, msgId 51 stores 51 and continues, while msgId 50 returns. A msgId
        // of 0 or below skips both the update and the duplicate check. The mark moves before the
        // sender check, so an own message still advances it.
        int lastMaxId = prefs.getInt(KEY_LAST_MAX_ID, 0);
        if (msgId > lastMaxId) {
            prefs.edit().putInt(KEY_LAST_MAX_ID, msgId).apply();
        } else if (msgId > 0) {
            // Already handled: the HTTP poll announced it, or it is older.
            return;
        }

        String myName = prefs.getString(KEY_MY_NAME, "");
        if (senderName.isEmpty() || senderName.equals(myName)) return;

        // 读取现有通知数量实现累加
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each push adds one to the number on the live message notification, so 4 becomes 5; with
        // none shown it starts at 1.
        int totalBadge = 1;
        if (nm != null) {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                Notification prev = n.getNotification();
                if (n.getId() == NOTIF_MSG_ID && prev != null) {
                    totalBadge = prev.number + 1;
                    break;
                }
            }
        }

        // A non-empty display name replaces the raw sender name in the title.
        String title = (displayName != null && !displayName.isEmpty())
                ? displayName : senderName;
        // A newCount of 1 selects the plain title form in postNotification.
        postNotification(ctx, totalBadge, 1, title, subtype, message);
        BadgeHelper.applyBadge(ctx, totalBadge);
    }

    // ─────────────────────────────────────────────────────────────
    // 发送通知
    // ─────────────────────────────────────────────────────────────

    private static void postNotification(Context ctx, int number,
                                         int newCount,
                                         String senderName,
                                         String subtype,
                                         String message) {
        // A tap reopens MainActivity; SINGLE_TOP with CLEAR_TOP reuses an existing instance
        // instead of stacking a new one.
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // A fixed request code with FLAG_UPDATE_CURRENT means every post reuses one PendingIntent,
        // refreshed with this intent.
        PendingIntent pi = PendingIntent.getActivity(ctx, 3001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Image messages show the image_msg string. Text longer than 60 chars is cut to its first
        // 60 plus an ellipsis, so a 75-char text shows 60 chars and …. Null becomes empty.
        String displayMsg;
        if ("image".equals(subtype)) {
            displayMsg = ctx.getString(R.string.image_msg);
        } else if (message != null && message.length() > 60) {
            displayMsg = message.substring(0, 60) + "…";
        } else {
            displayMsg = message != null ? message : "";
        }

        String title;
        // With several new messages the title names the last sender and the count, for three:
        // sender 等 3 条新消息. An empty sender falls back to new_msg_title in both branches.
        if (newCount > 1) {
            title = (senderName != null && !senderName.isEmpty())
                    ? senderName + " 等 " + newCount + " 条新消息"
                    : ctx.getString(R.string.new_msg_title);
        } else {
            title = (senderName != null && !senderName.isEmpty())
                    ? senderName
                    : ctx.getString(R.string.new_msg_title);
        }

        // Posted on channel_msg, so sound and vibration come from that channel. setNumber stores
        // the total that both callers read back from the active notifications.
        Notification n = new Notification.Builder(ctx, CHANNEL_MSG)
                .setContentTitle(title)
                .setContentText(displayMsg)
                .setSmallIcon(R.drawable.ic_stat)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setNumber(number)  // 角标
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();

        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id replaces any earlier message notification instead of adding another.
        if (nm != null) nm.notify(NOTIF_MSG_ID, n);
    }
}
