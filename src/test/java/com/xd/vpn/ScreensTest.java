/*
 * Drives whole user flows through the running app: the language dialog, the menu and share items,
 * the rating and reward dialogs, interstitials during the connection check, in-app and server
 * updates, and pausing and resuming. Each test gets a fresh AppHost, taps views by their id names,
 * lets time pass with run(ms) and then checks dialogs, toasts, started intents, notifications and
 * alarms through Robolectric shadows. connectWithVpnNetwork reports the networks before ready()
 * and connect() so the app sees them from the start.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.willy.ratingbar.ScaleRatingBar;

import java.time.Duration;

import ne.virtuals.network.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The language, menu, rate, reward, ads, update and lifecycle jobs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Rebuilt for every test so server config edits, stored settings and exit counts don't carry
     * over.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent nextStarted() {
        // Removes the intent from the shadow's queue, so each call sees the next started activity,
        // or null when none is left.
        return shadowOf(host.activity()).getNextStartedActivity();
    }

    /** The tunnel shows as the system's VPN network once it is up, as Android reports it. */
    private void connectWithVpnNetwork() throws Exception {
        // Wi-Fi up, mobile down and the VPN network up are all reported before ready().
        host.network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        host.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        host.network(ConnectivityManager.TYPE_VPN, "VPN", true);
        host.ready();
        host.connect();
    }

    @Test
    public void languageChoiceIsStoredAndTheScreenRestartsInIt() {
        host.ready();
        host.tap("linearLayoutLanguage");
        LinearLayout list = host.frontDialog().findViewById(R.id.language_list);
        // Two languages are offered; the second one is chosen.
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        // After 16000 ms the screen has restarted; the stored code is "fa" and the screen shows
        // text from that table.
        host.run(16000);
        assertEquals("fa", new AppSettings(host.app).prefs.getString("lang", ""));
        assertTrue(host.screen().contains("قطع"));
    }

    @Test
    public void menuShowsMessageSharesAndOpensPrivacy() {
        host.ready();
        // The menu is opened again before each item.
        host.tap("linearMenu");
        host.tap("parent_notification");
        host.run(500);
        assertEquals("Servers are updated every day.",
                ((TextView) host.frontDialog().findViewById(R.id.TXT_content)).getText().toString());
        host.tap("linearMenu");
        host.tap("parent_share");
        host.run(500);
        host.tap("linear_DownloadLink");
        // Each share choice starts a chooser; the chosen content is the intent wrapped in
        // EXTRA_INTENT.
        Intent text = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith(host.server.url() + "download"));
        host.tap("linearMenu");
        host.tap("parent_share");
        host.run(500);
        host.tap("linear_ApkFile");
        Intent apk = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = apk.getParcelableExtra(Intent.EXTRA_STREAM);
        // The APK goes out as a content URI from the app's file provider authority.
        assertEquals("ne.virtuals.network.provider", uri.getAuthority());
        host.tap("linearMenu");
        host.tap("parent_share");
        host.run(500);
        host.tap("linear_PlayStoreLink");
        Intent store = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(store.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=ne.virtuals.network"));
        host.tap("linearMenu");
        host.tap("parent_privacy");
        assertEquals(Uri.parse(host.server.url() + "privacy"), nextStarted().getData());
    }

    @Test
    public void fifthCountedOpenOffersRatingAndHighStarsOpenTheStore() throws Exception {
        // With four opens already stored, this start is the fifth counted one.
        new AppSettings(host.app).editor.putInt("open_app", 4).apply();
        connectWithVpnNetwork();
        host.run(12000);
        // get() throws if no shown dialog holds a rating bar, failing the test.
        Dialog rate = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.ratingBar) != null)
                .findFirst().get();
        ((ScaleRatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        rate.findViewById(R.id.bt_send_review).performClick();
        assertTrue(new AppSettings(host.app).prefs.getBoolean("rate", false));
        assertEquals("play.google.com", nextStarted().getData().getHost());
    }

    @Test
    public void rewardOfferShowsTheRewardedAdAndItsSuccess() throws Exception {
        connectWithVpnNetwork();
        host.run(12000);
        // bt_ok accepts the reward offer; the rewarded ad then completes and the success title
        // shows.
        host.tap("bt_ok");
        host.run(3000);
        assertEquals("SUCCESS - Your Speed Increased",
                ((TextView) host.frontDialog().findViewById(R.id.del_title_txt)).getText().toString());
    }

    @Test
    public void readyInterstitialEndsTheConnectionCheckEarly() throws Exception {
        // The progress wait is set to 60000 ms, so the dialog closing within 15000 ms shows the
        // ready interstitial ended it early.
        host.server.config.put("time_wait_progress_new_ac", 60000).put("Max_Show_Ads", true);
        host.ready();
        host.connect();
        host.run(15000);
        assertFalse(((Dialog) host.field("connectionCheckDialog")).isShowing());
        assertEquals("CONNECTED", ((TextView) host.activity().findViewById(R.id.TXT_title)).getText().toString());
    }

    @Test
    public void inAppUpdateStartsAndACancelOrFailureAsksAgain() throws Exception {
        host.ready();
        FakeAppUpdateManager updates = new FakeAppUpdateManager(host.app);
        // The fake update manager replaces the app's own through the field, before
        // checkInAppUpdate runs.
        updates.setUpdateAvailable(20);
        host.setField("updateManager", updates);
        host.call("checkInAppUpdate");
        host.run(500);
        assertTrue(updates.isConfirmationDialogVisible());
        updates.userRejectsUpdate();
        // A cancel for request code 124 toasts and asks for the update again.
        host.activity().onActivityResult(124, Activity.RESULT_CANCELED, null);
        host.run(500);
        assertEquals("Please Update to latest version", ShadowToast.getTextOfLatestToast());
        assertTrue(updates.isConfirmationDialogVisible());
        // Any other result code toasts "Update Failed!" with that code.
        host.activity().onActivityResult(124, 1, null);
        assertEquals("Update Failed! Result Code: 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverUpdateDialogShowsWhenLastVersionIsNewer() throws Exception {
        // Version 5 from the server is newer than the app's, so the update dialog shows.
        host.server.config.put("last_version", 5);
        host.start();
        host.run(16000);
        host.tap("BTN_update");
        assertEquals(Uri.parse(host.server.url() + "update"), nextStarted().getData());
    }

    @Test
    public void backgroundCheckPostsDisconnectedNotificationAndResumeCounterRestarts() throws Exception {
        host.ready();
        host.controller.pause().resume();
        try {
            // Runs the main-looper tasks due within ten minutes; an exit request surfaces as
            // ExitCaught, which stops idling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        } catch (AppHost.ExitCaught e) {
            // counted by checkExit
        }
        // No exit is asked for while paused before any connection.
        assertEquals(0, host.exits);
        host.connect();
        host.run(12000);
        host.tap("Connection_VPN_Manager");
        host.run(500);
        host.tap("bt_ok");
        host.run(12000);
        // Pausing once connected and running 16000 ms posts a "VPN disconnected" notification.
        host.controller.pause();
        host.run(16000);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("VPN disconnected", notifications.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
        // Eight pause and resume cycles end in at least one exit request and a scheduled alarm.
        for (int resume = 0; resume < 8; resume++) {
            host.controller.pause().resume();
        }
        assertTrue(host.exits > 0);
        assertNotNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
