/*
 * Runs MainActivity under Robolectric and checks the page load, the service start and the guide
 * dialogs. It also checks that the JavaScript bridge reaches a live MsgService, whose stored name,
 * watermark, notification and badge are read back from shared preferences and the shadow managers.
 * Each test exempts the app from battery optimisation or turns notifications off to choose which
 * of the two dialogs appears.
 */
package top.aa888.liaots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Stops any WsClient left over from a previous test and waits for a running poll, so
        // static state doesn't leak between tests.
        TestSupport.reset();
    }

    /**
     * Drives the shadow PowerManager that showBatteryGuide queries. Without this call the app
     * counts as not exempt, and the battery dialog appears.
     */
    private void exemptFromBatteryOptimization(boolean exempt) {
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    /**
     * Idling the main looper after the click lets queued work run, such as the dismiss listener
     * that opens the badge guide.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsChatSiteAndStartsService() {
        exemptFromBatteryOptimization(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        View loading = activity.findViewById(R.id.loading);
        assertEquals("https://chat.example/", shadowOf(web).getLastLoadedUrl());
        // The loading overlay stays visible until onPageFinished is called by hand on the next
        // line.
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://chat.example/");
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(MsgService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // No dialog appears because the app is exempt and notifications are enabled by default.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageCallsReachServiceAndOpeningClearsUnread() throws Exception {
        exemptFromBatteryOptimization(true);
        ServiceController<MsgService> service = Robolectric.buildService(MsgService.class).create();
        try {
            // The push is posted before the activity exists. Its onResume then clears it, which is
            // why no notification remains and the badge reads 0.
            MsgPoller.notifyFromPush(app, 5, "bob", "", "hi", "");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertNull(TestSupport.shown(app));
            assertEquals(0, TestSupport.lastBadge(app));

            MainActivity.PageBridge page = (MainActivity.PageBridge) shadowOf(
                    (WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("LiaoTs");
            page.setMyName("alice");
            SharedPreferences prefs = app.getSharedPreferences("liaots_prefs", 0);
            assertEquals("alice", prefs.getString("my_name", ""));

            // Baseline_set is forced to true and a notification is raised, so the next lines can
            // show that onUserSwitched resets the flag, zeroes last_max_id and removes the
            // notification.
            prefs.edit().putBoolean("baseline_set", true).apply();
            MsgPoller.notifyFromPush(app, 6, "bob", "", "hi", "");
            page.onUserSwitched();
            assertFalse(prefs.getBoolean("baseline_set", true));
            assertEquals(0, prefs.getInt("last_max_id", -1));
            assertNull(TestSupport.shown(app));

            // After the switch the count starts again from zero, so one push gives a badge of 1.
            MsgPoller.notifyFromPush(app, 7, "bob", "", "hi", "");
            assertEquals(1, TestSupport.lastBadge(app));
            page.clearUnread();
            assertNull(TestSupport.shown(app));
            assertEquals(0, TestSupport.lastBadge(app));
        } finally {
            // The service is destroyed in finally so its instance doesn't outlive a failing test.
            service.destroy();
        }
    }

    @Test
    public void batteryGuideAsksUntilExemptThenBadgeGuideFollows() {
        // Notifications are off and the app isn't exempt, so both guides are due. The battery
        // guide must come first.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.battery_guide_title), shadowOf(battery).getTitle());

        // The positive button opens the battery settings and dismisses the dialog, and the
        // dismissal brings up the badge guide.
        click(battery, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        AlertDialog badge = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.badge_guide_title), shadowOf(badge).getTitle());

        click(badge, AlertDialog.BUTTON_POSITIVE);
        settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void badgeGuideShownOnlyWhenNotificationsOff() {
        exemptFromBatteryOptimization(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only notifications are turned off now, so the battery step is skipped and the badge
        // guide is the latest dialog.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog badge = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(badge);
        assertEquals(app.getString(R.string.badge_guide_title), shadowOf(badge).getTitle());
        click(badge, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(badge.isShowing());
    }
}
