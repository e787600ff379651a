/*
 * Runs on each alarm set by MsgService. It polls once directly, then asks MsgService to start in
 * the foreground, whose onStartCommand arms the next alarm.
 */
package top.aa888.liaots;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AlarmManager 唤醒 BroadcastReceiver。
 *
 * <p>每次被唤醒后执行一次轮询，并尝试拉起 {@link MsgService}。
 */
public class PollReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        MsgPoller.pollOnce(ctx);
        try {
            Intent svcIntent = new Intent(ctx, MsgService.class);
            ctx.startForegroundService(svcIntent);
        } catch (Exception e) {
            // 启动失败时忽略
        }
    }
}
