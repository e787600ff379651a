/*
 * Asks the launcher to set the number on the app icon by sending one broadcast that carries the
 * count, this package's name and MainActivity's class name.
 */
package top.aa888.liaots;

import android.content.Context;
import android.content.Intent;

/**
 * 桌面角标：通过通用的 BADGE_COUNT_UPDATE 广播设置启动器图标上的数字，0 为清除。
 */
public final class BadgeHelper {

    private BadgeHelper() {}

    public static void applyBadge(Context ctx, int count) {
        Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        i.putExtra("badge_count", count);
        i.putExtra("badge_count_package_name", ctx.getPackageName());
        i.putExtra("badge_count_class_name", MainActivity.class.getName());
        ctx.sendBroadcast(i);
    }
}
