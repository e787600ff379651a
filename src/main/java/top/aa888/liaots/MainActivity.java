/*
 * Opens the chat site in a WebView and starts MsgService in the foreground. The page reaches the
 * running service through PageBridge, which is exposed to JavaScript. Each resume clears the
 * unread count. On first creation the activity walks the user through two dialogs in a fixed
 * order: a battery-optimisation guide first, then a notification and badge guide, and each is
 * shown only when its setting is off.
 */
package top.aa888.liaots;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 启动页：WebView 显示聊天站点，并拉起 {@link MsgService}。
 */
public class MainActivity extends Activity {

    private static final String CHAT_URL = "https://chat.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Final because the anonymous WebViewClient below captures it. The overlay stays visible
        // until the first page finishes loading.
        final View loading = findViewById(R.id.loading);
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Every bridge method looks up MsgService.getInstance() on each call and does nothing
        // while it is null, so page calls made before the service exists are dropped.
        webView.addJavascriptInterface(new PageBridge(), "LiaoTs");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loading.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(CHAT_URL);

        startForegroundService(new Intent(this, MsgService.class));
        showBatteryGuide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 用户正在看聊天页，未读清零
        MsgService svc = MsgService.getInstance();
        // getInstance() is null when the service isn't running, and then nothing is cleared.
        if (svc != null) svc.clearUnread();
    }

    /** 未免除电池优化时引导设置；关闭后再看角标。 */
    private void showBatteryGuide() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // When the app is already exempt, the battery dialog is skipped and the badge check runs
        // at once.
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
            showBadgeGuide();
            return;
        }
        Intent settings = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
        // The dismiss listener fires whichever button closes the dialog, so the badge guide always
        // follows the battery guide.
        showGuide(R.string.battery_guide_title, R.string.battery_guide_msg,
                R.string.battery_guide_ok, R.string.battery_guide_later, settings)
                .setOnDismissListener(d -> showBadgeGuide());
    }

    /** 通知被关闭或消息通道不显示角标时引导设置。 */
    private void showBadgeGuide() {
        // This runs first because getNotificationChannel returns null for a channel that was never
        // created, and ch is dereferenced below.
        MsgPoller.ensureChannels(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = nm.getNotificationChannel(MsgPoller.CHANNEL_MSG);
        // Both conditions must hold to skip the dialog. Notifications turned off app-wide, or a
        // message channel that can't show badges, brings up the guide.
        if (nm.areNotificationsEnabled() && ch.canShowBadge()) return;
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        showGuide(R.string.badge_guide_title, R.string.badge_guide_msg,
                R.string.badge_guide_ok, R.string.badge_guide_later, settings);
    }

    /**
     * The dialog is returned so a caller can attach a dismiss listener. The negative button has no
     * handler and only dismisses the dialog.
     */
    private AlertDialog showGuide(int title, int msg, int ok, int later, Intent settings) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, (d, w) -> startActivity(settings))
                .setNegativeButton(later, null)
                .create();
        dialog.show();
        return dialog;
    }

    /** 聊天页通过 window.LiaoTs 告诉 App 当前登录的用户。 */
    public static class PageBridge {
        @JavascriptInterface
        public void setMyName(String name) {
            MsgService svc = MsgService.getInstance();
            if (svc != null) svc.setMyName(name);
        }

        @JavascriptInterface
        public void onUserSwitched() {
            MsgService svc = MsgService.getInstance();
            if (svc != null) svc.onUserSwitched();
        }

        @JavascriptInterface
        public void clearUnread() {
            MsgService svc = MsgService.getInstance();
            if (svc != null) svc.clearUnread();
        }
    }
}
