/*
 * Runs the app's main screen. At launch it posts device and app details to one of several
 * encrypted server domains, stores the returned server list, ad unit ids, timings and feature
 * flags in shared preferences, and then fades the splash into the main layout. A connect tap picks
 * a random server, decrypts its tunnel data, optionally pings its host, and starts one of three
 * tunnel types through a tunnel service, an OpenVPN profile or a ray controller, while a timeout
 * loop watches the "connecting" state. Launch, connect and disconnect each post a wait job and
 * record it in pendingRunnable, pendingHandlers and pendingAdId; an interstitial that shows runs
 * that job early. While authConnecting is set, stopVpn only redraws the disconnected icons and
 * leaves a splash-started tunnel running until the next tap. The lifecycle callbacks tear the
 * tunnel down or end the process when the screen stays paused, and onResume syncs the icons with
 * the live tunnel state.
 */
package com.xd.vpn;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.fyber.FairBid;
import com.fyber.fairbid.ads.FairBidListener;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.mediation.MediatedNetwork;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.jetradarmobile.snowfall.SnowfallView;
import com.skydoves.progressview.ProgressView;
import com.squareup.picasso.Picasso;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;


import helpers.AdHelper;
import helpers.CryptoHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ne.virtuals.network.R;

import okhttp3.OkHttpClient;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tracking.ActivityTracker;

import tunnel.TunnelController;

import vpnui.OpenVpnActivity;

public class MainActivity extends OpenVpnActivity {
    /**
     * Static, so it outlives this instance; null means no connect attempt is being timed.
     * startVpnService and onVpnConnected reset it, and the timeout loop stamps it on its first
     * tick that finds "connecting".
     */
    public static Date lastConnectTime;
    /**
     * Sent to the server as the "version" field and compared in startUpdateFlow; onCreate sets it
     * to 1 on every launch.
     */
    public static int appVersionCode;
    public static String appPackageName;
    /**
     * Set in onCreate and read through getInstance by static helpers, listeners and the ray state
     * receiver; it points at the most recently created screen.
     */
    private static MainActivity instance;
    private ProgressView progressBar;
    private Typewriter typewriter;
    TextView dialogTitleText;
    BottomSheetDialog rewardDialog;
    ImageView dialogIcon;
    Button rewardConfirmButton;
    Button rewardCancelButton;
    /**
     * Encrypted entries that nextDomain rotates through when no VPN is up; vpnDomains is the list
     * it uses while one is. onCreate fills each with four entries.
     */
    private String[] domains;
    private String[] vpnDomains;
    BottomSheetDialog permissionDialog;
    private TextView pingDetailsText;
    private ConsentInformation consentInformation;
    private ImageView disconnectIcon;
    private ImageView connectIcon;
    private ImageView connectingIcon;
    private LinearLayout splashLayout;
    private LinearLayout mainLayout;
    public AppSettings settings;
    private RadioGroup vpnTypeGroup;
    RequestQueue requestQueue;
    private BroadcastReceiver stateReceiver;
    private BottomSheetDialog disconnectDialog;
    BottomSheetDialog connectionCheckDialog;
    private AppUpdateManager updateManager;
    /**
     * Set when the first tap after a splash connection found a Full_Bc interstitial ready. The
     * interstitial's onHide then clears it and calls stopVpn, so the splash tunnel ends only after
     * the ad closes.
     */
    private boolean pendingVpnAuth;
    private SnowfallView snowView;
    LinearLayout toastLayout;
    /**
     * Turns on the extra "+++>" toasts that trace ad and connection events; nothing in this class
     * sets it to true.
     */
    boolean debugMode = false;
    /**
     * True from an interstitial's onShow until its onHide or the next background check.
     * checkBackgroundState reads it so that a pause caused by a full-screen ad does not stop the
     * tunnel or end the process.
     */
    public boolean interstitialShowing = false;
    /**
     * Set in onCreate and onResume and cleared only in onDestroy; ad requests, ad listeners and
     * the connected callback return early while it is false.
     */
    public boolean activityActive = false;
    /**
     * Set before a VPN consent screen or a notification permission request, so that
     * checkBackgroundState does not treat the resulting pause as the user leaving during a splash
     * connection.
     */
    private boolean awaitingPermission = false;
    /**
     * Counts onResume calls in this process; once it reaches maxResumeCount, onResume calls
     * restartApp, and the new process starts counting from zero again.
     */
    private int resumeCount = 0;
    private int maxResumeCount = 8;
    /**
     * Set when FairBid setup begins and cleared only when mediation fails to start, so later
     * callers skip a second setup and just wait 500 ms before requesting.
     */
    private boolean fairBidStarting = false;
    /**
     * Server IP last loaded by connectWithConfig; showConnectionChecker saves it as real_ip and
     * the timeout report sends it as "ip".
     */
    String currentIp = "1.1.1.1";
    /**
     * Moved between "connecting", "connected" and "disconnected" by setConnecting, setConnected
     * and setDisconnected; its translated text is what appears under the connect button.
     */
    public String vpnState = "disconnect";
    /**
     * Set when the disconnect wait job fires while the screen is paused; onResume then runs
     * disconnectAndDismiss two seconds later.
     */
    private boolean pendingStart = false;
    /**
     * "resume" or "pause"; the ping and connect callbacks check it so that a result arriving after
     * the user left tears the attempt down instead of connecting.
     */
    public String lifecycleState = "resume";
    /**
     * Spins the connecting icon; onCreate turns it into an endless one-second linear turn about
     * the icon's centre.
     */
    private RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Holds the 15-second background check posted by onPause; onResume clears it along with both
     * exit handlers.
     */
    Handler pauseHandler = new Handler();
    /**
     * Copied from force_stop_other_vpn in onCreate, before the init request goes out, so the
     * takeover in startVpnDelayed uses the value a previous run stored.
     */
    private boolean forceStopOtherVpn = false;
    /**
     * The wait job an interstitial can cut short, the handlers it was posted on and the placement
     * it waits for. runPendingActionsNow re-posts the job on each handler with no delay and then
     * clears all three.
     */
    private Runnable pendingRunnable = null;
    private String pendingAdId = null;
    private List<Handler> pendingHandlers = new ArrayList<>();
    /**
     * Selected protocol: "xd_sh", "xd_tunnel", "xd_ray" or "openvpn". It is read from the VpnType
     * preference in onCreate, setupVpnTypeOptions and the radio listener.
     */
    private String vpnType = "xd_sh";
    boolean rayConnected = false;
    /**
     * Theme given to every bottom sheet built here; setStatusBarTheme sets it back to the dark
     * sheet style.
     */
    int dialogStyle = R.style.SheetDialog_dark;
    /**
     * Lets a cancelled in-app update prompt reopen from onActivityResult; set in startUpdateFlow.
     */
    private boolean updateRequested = false;
    /**
     * Ping failures allowed in one connect attempt: fetchServerConfig sets it to 5 during a splash
     * connection and 10 otherwise on each pass. pingRetryCount counts failures and is reset on
     * success, at the limit and when startConnection begins.
     */
    private int maxPingRetries = 10;
    private int pingRetryCount = 0;
    // Indexes of the servers drawn in a row whose tunnel data lacks the effective type.
    private final HashSet<Integer> serversWithoutType = new HashSet<>();
    /**
     * True while a tunnel is brought up behind the splash before any tap. It suppresses vibration
     * and the custom toast, and limits server choice to entries marked only_splash.
     */
    public boolean splashConnecting = false;
    /**
     * While true, stopVpn and setConnected return right after updating vpnState, so a tunnel
     * brought up during the splash keeps running under a disconnected-looking button until the
     * next tap.
     */
    public boolean authConnecting = false;
    /**
     * uiHandler runs the splash typewriter steps and waitHandler holds the splash wait job;
     * initSession clears both before posting again.
     */
    Handler uiHandler = new Handler();
    Handler waitHandler = new Handler();
    /**
     * domainTries counts init attempts across both domain lists and is never reset in this class,
     * so a process gets six tries in total before nextDomain returns null.
     */
    int domainIndex = 0;
    private int vpnDomainIndex = 0;
    private int maxDomainTries = 6;
    private int domainTries = 0;
    private final int splashDelay = 500;
    /**
     * Both exit handlers hold ten-minute exits armed by onPause and cleared by onResume.
     */
    Handler exitHandler = new Handler();
    Handler exitHandler2 = new Handler();
    boolean backPressed = false;
    /**
     * Holds the two-minute forced disconnect that scheduleTimeout arms during a splash connection;
     * the next connect tap clears it.
     */
    Handler sessionHandler = new Handler();
    /**
     * Holds the reward timeout posted by onRewardClick; the rewarded listener clears it when an ad
     * turns out to be available or unavailable.
     */
    Handler rewardHandler = new Handler();
    /**
     * Milliseconds of fake progress shown so far, in 500 ms steps; shared by all bars, so starting
     * a new animation restarts the count for whichever bar is running.
     */
    int progressTicks = 0;
    /**
     * Runs the progress loop, the direct positive connection job and the real-connection
     * callbacks. checkInterstitialReady clears everything queued on it, which also drops those
     * jobs.
     */
    final Handler mainHandler = new Handler();
    /**
     * Cleared to make the running progress loop jump to 100% and stop on its next tick.
     */
    boolean progressRunning = false;
    /**
     * Placements requested and not yet seen available or shown; checkInterstitialReady polls them
     * once a second.
     */
    ArrayList<String> pendingAds = new ArrayList<>();
    /**
     * Keeps at most one poll queued, because scheduleAdCheck clears it before posting.
     */
    Handler adCheckHandler = new Handler();

    /**
     * Offers sharing the APK file, the stored download text or the store link; each option closes
     * the sheet before acting.
     */
    private void showShareDialog() {
        BottomSheetDialog bottomDialog = new BottomSheetDialog(this, dialogStyle);
        bottomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomDialog.setContentView(R.layout.dialog_share_options_friends);
        bottomDialog.setCancelable(true);
        View linearLayoutDownloadLink = bottomDialog.findViewById(R.id.linear_DownloadLink);
        View linearLayoutFileApk = bottomDialog.findViewById(R.id.linear_ApkFile);
        View linearLayoutPlayStoreLink = bottomDialog.findViewById(R.id.linear_PlayStoreLink);
        linearLayoutFileApk.setOnClickListener(view -> shareApkClick(bottomDialog, view));
        linearLayoutDownloadLink.setOnClickListener(view -> shareText(bottomDialog, view));
        linearLayoutPlayStoreLink.setOnClickListener(view -> shareLink(bottomDialog, view));
        settings.translateViews(bottomDialog.findViewById(R.id.parent));
        bottomDialog.show();
    }

    /**
     * Called once consent info has been updated; the platform shows its form only when one is
     * required and reports back to onConsentResult.
     */
    private void showConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> onConsentResult(formError));
    }

    private static void dismissDialog(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
    }

    public static MainActivity getInstance() {
        return instance;
    }

    private static void logConsentError(FormError formError) {
        Log.w("=======>", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
    }

    /**
     * A rating above 4 marks the app as rated, which stops onUpdateDialogDismiss from offering the
     * rate sheet again, and opens the store page. A rating of 0 means no star was picked and keeps
     * the sheet open; 1 to 4 thanks the user and closes it.
     */
    private void submitRating(ScaleRatingBar ratingBar, BottomSheetDialog dialog, View view) {
        if (ratingBar.getRating() > 4.0f) {
            settings.editor.putBoolean("rate", true).apply();
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        } else if (ratingBar.getRating() == 0.0f) {
            Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Thanks :(", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    private void openUrl(String linkUrl, View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
    }

    /**
     * Falls back to the store page for this package when no installed activity handles the given
     * link.
     */
    private void openUrlOrStore(String url, View view) {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Global layout listener added by toggleSplash. The view's tag holds the visibility seen last,
     * so the window style switches only when visibility really changes: fullscreen with a white
     * bar for the splash, the themed bar otherwise.
     */
    private void onSplashVisibilityChanged(View linearLayout) {
        int visibility = linearLayout.getVisibility();
        if ((Integer) linearLayout.getTag() != visibility) {
            linearLayout.setTag(linearLayout.getVisibility());
            if (linearLayout.getVisibility() == View.VISIBLE) {
                setFullscreen();
            } else {
                setStatusBarTheme();
            }
        }
    }

    /**
     * onBack decides whether the sheet can be dismissed; checkAppUpdate passes the inverse of
     * update_force. The copied layout parameters widen the sheet to full width once it is shown.
     */
    private void showUpdateDialog(boolean onBack, String link) {
        BottomSheetDialog updater = new BottomSheetDialog(this, dialogStyle);
        updater.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updater.setContentView(R.layout.update_dialog_mini);
        updater.setCancelable(onBack);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(updater.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        updater.findViewById(R.id.BTN_update).setOnClickListener(v -> openUrlOrStore(link, v));
        settings.translateViews(updater.findViewById(R.id.parent));
        updater.show();
        updater.getWindow().setAttributes(lp);
    }

    /**
     * The tunnel data has no "xd_ray" section, so lookups for that choice use the "xd_tunnel"
     * entry.
     */
    private String getEffectiveVpnType() {
        return vpnType.equals("xd_ray") ? "xd_tunnel" : vpnType;
    }

    // Briefly starts a dummy ray connection to take over another active VPN before init.
    private void startVpnDelayed(ConnectCallback callback) {
        try {
            if (isVpnConnected() && !isVpnEnabled() && forceStopOtherVpn) {
                // While rayConnected is set, onVpnConnected and onVpnClosed return at once. It is
                // cleared once the callback below has run.
                rayConnected = true;
                // Storing this fixed config makes request 71 start the ray controller with it;
                // stopVpn then brings it down, and the 2 s wait below lets both settle before init
                // goes on.
                saveRayConfig("vmess://ew0KICAidiI6ICIyIiwNCiAgInBzIjogInRlc3QiLA0KICAiYWRkIjogIjEyNy4wLjAuMSIsDQogICJwb3J0IjogIjg3NjUiLA0KICAiaWQiOiAiOTBlOTA0YWEtZmNkMi00MDc1LWI3MTktOGU4ZWNiZjE5NzQ0IiwNCiAgImFpZCI6ICIxMiIsDQogICJzY3kiOiAibm9uZSIsDQogICJuZXQiOiAidGNwIiwNCiAgInR5cGUiOiAibm9uZSIsDQogICJob3N0IjogIiIsDQogICJwYXRoIjogIiIsDQogICJ0bHMiOiAiIiwNCiAgInNuaSI6ICIiLA0KICAiYWxwbiI6ICIiLA0KICAiZnAiOiAiIg0KfQ==");
                startVpnTypeOnUi("rayvpn");
                stopVpn();
            }
        } catch (Exception ignored) {
        }
        // With no takeover the callback runs on the next loop turn and reports false.
        int delay = rayConnected ? 2000 : 0;
        new Handler().postDelayed(() -> {
            callback.onResult(rayConnected);
            rayConnected = false;
        }, delay);
    }

    /**
     * Several flows post this two or three seconds after disabling the button, so a second tap
     * cannot land in the middle of a start or stop.
     */
    private void enableConnectButton() {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
    }

    // Rotates through the encrypted domain lists; returns null once the retry limit is reached.
    final String nextDomain(boolean useNormalDomain) {
        // && binds tighter than ||, so the plain list is used when no VPN is up or when
        // useNormalDomain is set, and the VPN list otherwise. Every caller passes false, so the
        // choice follows the VPN state alone.
        if (!isVpnEnabled() && !isVpnConnected() || useNormalDomain) {
            Log.e("#####->", "Used NORMAL DOMAIN");
            Log.e("--->", "DOMAIN");
            if (domainTries >= maxDomainTries) {
                return null;
            }
            domainTries++;
            // Each entry is decrypted with two values from settings.secrets; the index then wraps,
            // so with four entries the order runs 0, 1, 2, 3, 0.
            String domain = CryptoHelper.decrypt(settings.secrets.get6bc7738a0c8132416105ddef25ae2a62(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                    domains[domainIndex],
                    settings.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
            if (domainIndex < domains.length - 1) {
                domainIndex++;
            } else {
                domainIndex = 0;
            }
            // A server_url setting stands in for the decrypted domain; the try still counts.
            return settings.prefs.getString("server_url", domain);
        }
        Log.e("#####->", "Used VPN DOMAIN");
        Log.e("--->", "DOMAIN VPN ENABLED");
        if (domainTries >= maxDomainTries) {
            return null;
        }
        domainTries++;
        // Same steps as above on the VPN list, with its own index, but the shared try counter.
        String domain = CryptoHelper.decrypt(settings.secrets.get6bc7738a0c8132416105ddef25ae2a62(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                vpnDomains[vpnDomainIndex],
                settings.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
        if (vpnDomainIndex < vpnDomains.length - 1) {
            vpnDomainIndex++;
        } else {
            vpnDomainIndex = 0;
        }
        return settings.prefs.getString("server_url", domain);
    }

    /**
     * Sets awaitingPermission first so the permission screen's pause is not read as leaving. On
     * API 33 and up the runtime request is used until it has been denied twice, as counted in
     * onRequestPermissionsResult; after that, or on older systems, the app's notification settings
     * page opens.
     */
    private void onNotificationContinue(View view) {
        permissionDialog.dismiss();
        try {
            awaitingPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && settings.prefs.getInt("deny_POST_NOTIFICATIONS", 0) < 2) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112);
            } else {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Run two minutes after a splash connection. Clearing both splash flags first makes stopVpn
     * stop the tunnels instead of only redrawing, and the disconnected icons are redrawn again two
     * seconds later.
     */
    private void forceDisconnect() {
        splashConnecting = false;
        authConnecting = false;
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        new Handler().postDelayed(() -> setDisconnected(), 2000L);
    }

    /**
     * Returns the "img" of the lang_list entry whose "symbol" equals the lang preference (default
     * "en"). It returns the text "null" when nothing matches or the list does not parse, as before
     * the first init reply stores it.
     */
    private String getLanguageImageUrl() {
        try {
            JSONArray languages = new JSONArray(settings.prefs.getString("lang_list", ""));
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                if (language.getString("symbol").equals(settings.prefs.getString("lang", "en"))) {
                    return language.getString("img");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Shows the connected icon, stops the spinner and prints the translated state.
     */
    private void showConnectedState() {
        disconnectIcon.setVisibility(View.INVISIBLE);
        connectIcon.setVisibility(View.VISIBLE);
        rotateAnimation.cancel();
        connectingIcon.setVisibility(View.INVISIBLE);
        pingDetailsText.setText(settings.translate(vpnState));
    }

    /**
     * A 50 ms buzz, skipped during a splash connection; API 26 and up need a VibrationEffect,
     * older versions take the duration directly.
     */
    private void vibrate() {
        if (splashConnecting) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50L);
        }
    }

    /**
     * Builds "<type>:<extra info>" from the active network, or "null" when that cannot be read,
     * for example with no active network. A successful init stores it as last_network, and
     * onConnectClick compares against it.
     */
    private String getNetworkType() {
        String s = "null";
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            s = networkInfo.getType() + ":" + networkInfo.getExtraInfo();
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Shows both the disconnect and the spinning connecting icon while a start is in progress.
     */
    private void showConnectingState() {
        disconnectIcon.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        connectingIcon.setVisibility(View.VISIBLE);
        connectingIcon.startAnimation(rotateAnimation);
        pingDetailsText.setText(settings.translate(vpnState));
    }

    /**
     * Draws a server, checks that it carries tunnel data for the chosen protocol, and hands it to
     * a ping or straight to connectWithConfig. The method calls itself to redraw after a server
     * without matching data and after an error in the ping setup; ping failures come back here
     * through onPingError and onPingRetry.
     */
    private void fetchServerConfig() {
        Log.e("=====>", "Getting Config ...");
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        JSONObject allConfig = new JSONObject();
        JSONObject serverObject;
        JSONObject tunnelConfig;
        try {
            JSONArray serverList = new JSONArray(settings.prefs.getString("server_list", ""));
            JSONArray serverListFiltered = new JSONArray();
            // Splash and auth connections draw only from entries marked only_splash, other
            // connections from the rest. An entry without that field throws, and the catch below
            // passes a null config on.
            if (!splashConnecting && !authConnecting) {
                for (int i = 0; i < serverList.length(); i++) {
                    if (!serverList.getJSONObject(i).getBoolean("only_splash")) {
                        serverListFiltered.put(serverList.getJSONObject(i));
                    }
                }
            } else {
                for (int i = 0; i < serverList.length(); i++) {
                    if (serverList.getJSONObject(i).getBoolean("only_splash")) {
                        serverListFiltered.put(serverList.getJSONObject(i));
                    }
                }
            }
            // The filtered list is used only when it has more than 3 entries. With 10 servers of
            // which 3 are not only_splash, a normal connection draws from all 10; with 4 such
            // servers it draws from those 4.
            if (serverListFiltered.length() > 3) {
                serverList = serverListFiltered;
            }
            // startConnection returns early on an empty list, so the bound given to nextInt is
            // positive.
            int serverIndex = new Random().nextInt(serverList.length());
            serverObject = serverList.getJSONObject(serverIndex);
            allConfig.put("config", serverObject.getString("config"));
            allConfig.put("ray_config", serverObject.getString("ray_config"));
            allConfig.put("ray_config_options", serverObject.getJSONObject("ray_config_options"));
            allConfig.put("ip", serverObject.getString("ip"));
            // Reads as (all three global flags off, or vpnType not "xd_sh") and vpnType neither
            // "xd_tunnel" nor "xd_ray". So "openvpn" connects straight away, "xd_sh" does so only
            // when all three flags are off, and the two other types always go on to the tunnel
            // data.
            if ((!settings.prefs.getBoolean("global_enable_xd_tunnel", true) && !settings.prefs.getBoolean("global_enable_xd_sh", true)
                    && !settings.prefs.getBoolean("global_enable_xd_ray", true) || !vpnType.equals("xd_sh"))
                    && !vpnType.equals("xd_tunnel") && !vpnType.equals("xd_ray")) {
                connectWithConfig(allConfig);
                return;
            }
            // The server's data_tunnel is decrypted with keys built from six settings.secrets
            // getters, passed through decryptConfig, and parsed as a JSON object keyed by
            // protocol.
            tunnelConfig = new JSONObject(decryptConfig(CryptoHelper.decrypt(settings.secrets.get4c0a51c7cda8932593d21e274efd1dff(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                    + "."
                    + settings.secrets.get0cd0ec5955f325c7587f7bda4554bcd6(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                    + "."
                    + settings.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                    serverObject.getString("data_tunnel"),
                    settings.secrets.get5c61c34891ec5879f6d658a16cf14e99(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                    + "."
                    + settings.secrets.get92a03cf1fe62000e7ec664610003135c(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                    + "."
                    + settings.secrets.getfe85113606297a309881305f512359e7(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")))));
            // A server whose decrypted tunnel data has no entry for the effective type is skipped
            // by drawing another random server. pingRetryCount does not advance on this path; once
            // every server of the list has been drawn without one, the search gives up.
            if (!tunnelConfig.has(getEffectiveVpnType())) {
                serversWithoutType.add(serverIndex);
                if (serversWithoutType.size() < serverList.length()) {
                    fetchServerConfig();
                    return;
                }
                serversWithoutType.clear();
                pingDetailsText.setText(settings.translate("Try Again"));
                connectWithConfig(null);
                return;
            }
            serversWithoutType.clear();
            Log.e("----->", "FIND CONFIG");
        } catch (JSONException e) {
            e.printStackTrace();
            connectWithConfig(null);
            return;
        }
        try {
            if (vpnType.equals("xd_tunnel") || vpnType.equals("xd_sh") || vpnType.equals("xd_ray")) {
                Log.e("====>", "ping");
                Log.e("====>", serverObject.getString("ip"));
                // A splash connection gets half the tries so the launch is not held up as long.
                if (splashConnecting) {
                    maxPingRetries = 5;
                } else {
                    maxPingRetries = 10;
                }
                // At the limit the counter is reset, "Try Again" is shown and a null config is
                // passed on, which restarts the app unless a splash connection is running.
                if (pingRetryCount >= maxPingRetries) {
                    pingRetryCount = 0;
                    pingDetailsText.setText(settings.translate("Try Again"));
                    connectWithConfig(null);
                    return;
                }
                // Keeps the server's raw data_tunnel text under the data_tunnel preference.
                settings.editor.putString("data_tunnel", serverObject.getString("data_tunnel")).apply();
                // ping_type comes from the init reply: "http" (the default) sends a GET through
                // Volley, and any other value runs the system ping. In both, a CheckPing of false
                // skips the ping and connects at once.
                if (settings.prefs.getString("ping_type", "http").equals("http")) {
                    pingHttp(allConfig, tunnelConfig, tunnelConfig.getJSONObject(getEffectiveVpnType()).getBoolean("CheckPing"));
                } else {
                    pingTcp(allConfig, tunnelConfig, tunnelConfig.getJSONObject(getEffectiveVpnType()).getBoolean("CheckPing"));
                }
                return;
            }
        } catch (Exception e) {
            // Any failure here, such as a missing CheckPing entry, draws a new server without
            // advancing pingRetryCount.
            Log.e("===========>", "ERROR::::::::::::::" + e);
            fetchServerConfig();
            return;
        }
        connectWithConfig(allConfig);
    }

    private void showDisconnectedState() {
        disconnectIcon.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        rotateAnimation.cancel();
        connectingIcon.setVisibility(View.INVISIBLE);
        pingDetailsText.setText(settings.translate(vpnState));
    }

    /**
     * Maps the four placement names to the unit ids stored by init, giving "null" before one is
     * stored. Any other text, "All" included, comes back unchanged and is used as a unit id.
     */
    private String getFairBidUnitId(String locationAd) {
        if (locationAd.equals("Full_Bc")) {
            return settings.prefs.getString("FairBidUnitId_bc", "null");
        }
        if (locationAd.equals("Full_Ac")) {
            return settings.prefs.getString("FairBidUnitId_ac", "null");
        }
        if (locationAd.equals("Full_Dc")) {
            return settings.prefs.getString("FairBidUnitId_dc", "null");
        }
        return locationAd.equals("Full_Spl") ? settings.prefs.getString("FairBidUnitId_spl", "null") : locationAd;
    }

    /**
     * Posted 1.5 s after the ray controller starts for request 71, and runs the connected path on
     * the current instance.
     */
    private static void reconnectAfterStart() {
        getInstance().onVpnConnected();
    }

    /**
     * Maps the checked radio button to a protocol name; any button other than the SH and RAY ones
     * counts as "xd_tunnel".
     */
    private String getSelectedVpnType(RadioGroup group) {
        View view = findViewById(group.getCheckedRadioButtonId());
        if (view.getId() == R.id.XD_SH_RadioBtn) {
            return "xd_sh";
        }
        if (view.getId() == R.id.XD_RAY_RadioBtn) {
            return "xd_ray";
        }
        return "xd_tunnel";
    }

    /**
     * Poll body. Each pass of the loop tests the placement passed in. A pass that finds it
     * unavailable schedules a poll for entry i, and because scheduleAdCheck cancels the previous
     * poll, the one left queued is for the last entry. An empty list runs no pass, and polling
     * stops.
     */
    private void checkInterstitialReady(String placement) {
        for (int i = 0; i < pendingAds.size(); i++) {
            Log.e("5555==========>", Interstitial.isAvailable(getFairBidUnitId(placement)) + "::::::");
            if (Interstitial.isAvailable(getFairBidUnitId(placement))) {
                try {
                    // Removes by value, since placement is a String, so the matching entry goes
                    // rather than an index.
                    pendingAds.remove(placement);
                } catch (Exception ignored) {
                }
                if (debugMode) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onAvailable", Toast.LENGTH_SHORT).show();
                }
                if (settings.prefs.getBoolean("Max_Show_Ads", true)) {
                    // The open sheet decides which flow the ad belongs to: the connection-check
                    // sheet gets Full_Ac, the disconnect sheet Full_Dc, and otherwise Full_Spl.
                    // The sheet's bar is pinned at 99% and its wait job released before the ad is
                    // shown.
                    if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
                        mainHandler.removeCallbacksAndMessages(null);
                        ((ProgressView) connectionCheckDialog.findViewById(R.id.custom_progressbar)).setLabelText("%99");
                        ((ProgressView) connectionCheckDialog.findViewById(R.id.custom_progressbar)).setProgress(99.0f);
                        mainHandler.removeCallbacksAndMessages(null);
                        // runPendingActions runs only when all three pending fields are set, the
                        // same test the interstitial onShow and the timeout loop use.
                        if (pendingRunnable != null && pendingHandlers.size() > 0 && pendingAdId != null) {
                            progressRunning = false;
                            runPendingActions();
                        }
                        showInterstitialOnUi(0, "Full_Ac");
                    } else if (disconnectDialog != null && disconnectDialog.isShowing()) {
                        mainHandler.removeCallbacksAndMessages(null);
                        ((ProgressView) disconnectDialog.findViewById(R.id.custom_progressbar)).setLabelText("%99");
                        ((ProgressView) disconnectDialog.findViewById(R.id.custom_progressbar)).setProgress(99.0f);
                        mainHandler.removeCallbacksAndMessages(null);
                        if (pendingRunnable != null && pendingHandlers.size() > 0 && pendingAdId != null) {
                            progressRunning = false;
                            runPendingActions();
                        }
                        showInterstitialOnUi(0, "Full_Dc");
                    } else {
                        showInterstitialOnUi(0, "Full_Spl");
                    }
                }
                Log.e("==============>", pendingRunnable + " | " + pendingHandlers + " | " + pendingAdId);
                onInterstitialEvent("onAvailable");
                // The ad is shown once; the placements still waiting keep their poll.
                if (!pendingAds.isEmpty()) {
                    scheduleAdCheck(false, pendingAds.get(0));
                }
                return;
            } else {
                Log.e("============>", "NOT LOADED (Try To check): " + pendingAds.size());
                scheduleAdCheck(false, pendingAds.get(i).toString());
            }
        }
    }

    /**
     * With add set the placement joins the poll list; in either case any queued poll is replaced
     * by one for this placement a second later.
     */
    private void scheduleAdCheck(boolean add, String placement) {
        if (add) {
            pendingAds.add(placement);
        }
        adCheckHandler.removeCallbacksAndMessages(null);
        adCheckHandler.postDelayed(() -> checkInterstitialReady(placement), 1000L);
    }

    /**
     * A null start counts as 900 s, above either connect timeout. Otherwise the gap is cut to
     * whole seconds, so 25000 ms gives 25 and 9999 ms gives 9.
     */
    public static int secondsBetween(Date d1, Date d2) {
        if (d1 == null) {
            return 900;
        }
        long diffInMilliSec = d2.getTime() - d1.getTime();
        return (int) TimeUnit.MILLISECONDS.toSeconds(diffInMilliSec);
    }

    private void resetBackPressed() {
        backPressed = false;
    }

    /**
     * True when a Wi-Fi or mobile network reports connected. If the lookup throws it returns true,
     * so the no-network sheet is not shown on a failed check.
     */
    private boolean hasNetworkConnection() {
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        try {
            NetworkInfo[] allNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
            for (NetworkInfo networkInfo : allNetworkInfo) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                    wifiConnected = true;
                }
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                    mobileConnected = true;
                }
            }
        } catch (Exception e) {
            Log.e("--->", "internet check");
            return true;
        }
        return wifiConnected || mobileConnected;
    }

    /**
     * Connected path on the UI thread. A splash connection requests the splash and before-connect
     * ads and arms the two-minute forced disconnect; an ordinary connection opens the
     * connection-check sheet, but only once the splash is hidden.
     */
    private void onConnectedUi() {
        vibrateOnUi();
        if (splashConnecting) {
            requestAdOnUi("Full_Spl");
            requestAdOnUi("Full_Bc");
            scheduleTimeout();
        } else if (splashLayout.getVisibility() != View.VISIBLE) {
            getInstance().showConnectingDialog();
        }
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
        getInstance().setConnected();
    }

    /**
     * Fades the splash out over 500 ms and marks it GONE at the end. toggleSplash runs at once
     * while it is still visible, and its layout listener catches the later change.
     */
    private void hideSplash(LinearLayout layout) {
        layout.animate().alpha(0.0f).setDuration(500L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layout.setVisibility(View.GONE);
            }
        });
        toggleSplash();
    }

    private void showRealIp(View view) {
        Toast.makeText(getApplicationContext(), settings.prefs.getString("real_ip", "::"), Toast.LENGTH_LONG).show();
    }

    /**
     * Finishes this screen and starts a fresh one, so onCreate checks the network and runs init
     * again.
     */
    private void restartActivity(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    private void toggleXdToast(View view) {
        dismissToast();
    }

    // Fakes progress on the bar every 500 ms until the wait time elapses or it is stopped.
    private void startProgressAnimation(int progressTime, ProgressView bar, BottomSheetDialog dialog, boolean dialogCustomized) {
        progressTicks = 0;
        progressRunning = true;
        try {
            bar.setProgress(0.0f);
            bar.setLabelText("%0");
            bar.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
        Runnable job = new Runnable() {
            @Override
            public void run() {
                // A splash bar (dialogCustomized false) runs without a dialog. A dialog bar stops
                // once its dialog is gone, or once the bar is GONE.
                if (!dialogCustomized || dialog != null) {
                    if (bar != null && bar.getVisibility() != View.GONE && (!dialogCustomized || dialog.isShowing())) {
                        if (!progressRunning) {
                            bar.setLabelText("%100");
                            bar.setProgress(100.0f);
                            return;
                        }
                        // Percent is ticks*100/progressTime with integer division. For 10000 ms
                        // each tick adds 5% and the loop stops at 100% after 20 ticks. For 60000
                        // ms the first tick still shows 0%, and 99% is reached at 59500 ms, the
                        // same moment the delayed interstitial attempt fires.
                        progressTicks += 500;
                        bar.setLabelText("%" + progressTicks * 100 / progressTime);
                        bar.setProgress(progressTicks * 100 / progressTime);
                        if (progressTicks > progressTime) {
                            return;
                        }
                        if (bar.getProgress() >= 99.0f) {
                            return;
                        }
                        mainHandler.postDelayed(this, 500L);
                    }
                }
            }
        };
        mainHandler.post(job);
    }

    /**
     * Same as restartActivity; used by the changed-network sheet so init runs again on the new
     * network.
     */
    private void retryConnect(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * A null prepare intent means this app already holds VPN consent; initSession requires it
     * before starting a splash connection.
     */
    public static boolean isVpnPrepared(Context context) {
        return VpnService.prepare(context) == null;
    }

    private void onConnectClick() {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        if (findViewById(R.id.Connection_VPN_Manager).getAlpha() < 1.0f) {
            return;
        }
        // On API 33 and up the tap first asks for notification permission and goes no further
        // until it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            showNotificationPermission();
            return;
        }
        try {
            // The stored value is also the default, so with no last_network stored the check
            // passes. A network different from the one used at the last successful init opens a
            // sheet whose button restarts the screen and re-runs init.
            if (!settings.prefs.getString("last_network", getNetworkType()).equals(getNetworkType())) {
                BottomSheetDialog conn = new BottomSheetDialog(this, dialogStyle);
                conn.requestWindowFeature(Window.FEATURE_NO_TITLE);
                conn.setContentView(R.layout.dialog_internet_change);
                conn.setCancelable(false);
                conn.findViewById(R.id.BTN_RetryVpn).setOnClickListener(view -> retryConnect(conn, view));
                settings.translateViews(conn.findViewById(R.id.parent));
                conn.show();
                return;
            }
        } catch (Exception ignored) {
        }
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        // Tapping while connecting cancels the attempt; the button comes back after 3 s.
        if (vpnState.equals("connecting")) {
            new Handler().postDelayed(() -> enableConnectButton(), 3000L);
            vpnState = "disconnected";
            vibrateOnUi();
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            setDisconnected();
            return;
        }
        // With a tunnel up the tap becomes a disconnect question, optionally preceded by the
        // disconnect interstitial.
        if (isVpnEnabled()) {
            new Handler().postDelayed(() -> enableConnectButton(), 3000L);
            if (settings.prefs.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", false)) {
                showInterstitialOnUi(0, "Full_Dc");
            }
            showDisconnectAsk();
        } else {
            if (settings.prefs.getBoolean("ShowIn_ClickConnect_AdmobInterstitial", false)) {
                // When any placement is ready, the ad is shown and any pending wait job released,
                // and the tap ends there; the user taps again to connect.
                if (anyInterstitialReady()) {
                    findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                    findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
                    showInterstitialOnUi(0, "All");
                    runPendingActions();
                    return;
                }
                showInterstitialOnUi(0, "All");
            }
            // A non-null intent means the user must grant VPN consent first. That screen opens
            // with request code 85, and the connection does not start from this tap.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                try {
                    startActivityForResult(intent, 85);
                } catch (ActivityNotFoundException ane) {
                    VpnStatus.logError(R.string.no_vpn_support_image);
                }
                return;
            }
            startConnection();
        }
    }

    /**
     * Clears fullscreen and resets the UI flags; both window-style methods call it before applying
     * their own look.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private boolean isInterstitialReady(String placement) {
        if (Interstitial.isAvailable(getFairBidUnitId(placement))) {
            return true;
        }
        return false;
    }

    private void onConnectButtonClick(View view) {
        try {
            // Drops the two-minute forced disconnect of a splash connection, since the user has
            // now taken over.
            sessionHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        int delay = 0;
        // First tap after a splash connection, whose tunnel is still up. If Full_Bc is ready,
        // pendingVpnAuth leaves the stop to the ad's onHide and the tap ends there. Otherwise
        // authConnecting is already cleared, so stopVpn really stops the tunnel, and the normal
        // tap runs 2 s later.
        if (authConnecting) {
            authConnecting = false;
            boolean ready = Interstitial.isAvailable(getFairBidUnitId("Full_Bc"));
            Log.e("------>", ready + ":");
            showInterstitialOnUi(0, "Full_Bc");
            pingDetailsText.setText(settings.translate("Authing ..."));
            if (ready) {
                pendingVpnAuth = true;
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                return;
            }
            stopVpn();
            delay = 2000;
        }
        new Handler().postDelayed(() -> onConnectClick(), delay);
    }

    /**
     * Inverse of getFairBidUnitId; the interstitial onShow passes the id it receives and gets the
     * placement name back.
     */
    private String unitIdToPlacement(String unitId) {
        if (unitId.equals(settings.prefs.getString("FairBidUnitId_bc", "null"))) {
            return "Full_Bc";
        }
        if (unitId.equals(settings.prefs.getString("FairBidUnitId_ac", "null"))) {
            return "Full_Ac";
        }
        if (unitId.equals(settings.prefs.getString("FairBidUnitId_dc", "null"))) {
            return "Full_Dc";
        }
        return unitId.equals(settings.prefs.getString("FairBidUnitId_spl", "null")) ? "Full_Spl" : unitId;
    }

    /**
     * True when any of the four placements has an ad loaded.
     */
    private boolean anyInterstitialReady() {
        String bc = getFairBidUnitId("Full_Bc");
        String dc = getFairBidUnitId("Full_Dc");
        String ac = getFairBidUnitId("Full_Ac");
        String spl = getFairBidUnitId("Full_Spl");
        Log.e("1==========>", Interstitial.isAvailable(bc) + "::");
        Log.e("2==========>", Interstitial.isAvailable(dc) + "::");
        Log.e("3==========>", Interstitial.isAvailable(ac) + "::");
        Log.e("4==========>", Interstitial.isAvailable(spl) + "::");
        return Interstitial.isAvailable(bc) || Interstitial.isAvailable(dc) || Interstitial.isAvailable(ac)
                || Interstitial.isAvailable(spl);
    }

    private void hideCustomNativeAd(View view) {
        findViewById(R.id.custom_native_ads).setVisibility(View.GONE);
    }

    /**
     * Writes the stored AppUnitId into the metadata bundle of the ApplicationInfo just fetched,
     * logging the value before and after. Consent setup follows even when the lookup fails.
     */
    private void updateAdAppId() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            BaseBundle metaData = ai.metaData;
            Log.e("****>", "Name Found: " + metaData.getString("com.google.android.gms.ads.APPLICATION_ID"));
            ai.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", settings.prefs.getString("AppUnitId", "null"));
            Log.e("****>", "ReNamed Found: " + metaData.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        setupConsent();
    }

    private void loadAds() {
        // Run 250 ms after each interstitial attempt.
        new AdHelper().prepare(this);
    }

    private void openLanguage(View view) {
        settings.showLanguageDialog();
    }

    /**
     * Copies the installed APK into the external cache and offers it through the package's
     * FileProvider authority ("<package>.provider").
     */
    private void shareApkFile() {
        ApplicationInfo app = getApplicationContext().getApplicationInfo();
        String filePath = app.sourceDir;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        File originalApk = new File(filePath);
        try {
            File tempDir = new File(getExternalCacheDir() + "/ExtractedApk");
            if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
                return;
            }
            // The file is named from the app label in lower case with spaces removed, so a label
            // "My Vpn" gives "myvpn.apk"; an existing file of that name is reused and overwritten.
            File tempFile = new File(tempDir.getPath() + "/" + getString(app.labelRes).replace(" ", "").toLowerCase() + ".apk");
            if (!tempFile.exists() && !tempFile.createNewFile()) {
                return;
            }
            // Copied in 1 KB chunks; try-with-resources closes both streams, even on failure.
            try (InputStream in = new FileInputStream(originalApk); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            intent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile));
            startActivity(Intent.createChooser(intent, "Share app via"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Last step of the show chain. Full_Dc and Full_Ac each need their own server flag; other
     * placements and raw unit ids pass straight through to the show call.
     */
    private void showInterstitial(String placement) {
        if (!activityActive) {
            Log.e("========>", "returned");
            return;
        }
        if (placement.equals("Full_Dc") && !settings.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        if (placement.equals("Full_Ac") && !settings.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        new Handler().postDelayed(() -> loadAds(), 250L);
        String id = getFairBidUnitId(placement);
        try {
            Log.e("------>", "try to show : " + placement);
            Interstitial.show(id, this);
        } catch (Exception ignored) {
        }
    }

    private void openMenu(View view) {
        showOptionsMenu();
    }

    /**
     * Shows a translated message in a small sheet; used for the notification menu item and the
     * open message from init.
     */
    private void showMessageDialog(String message) {
        BottomSheetDialog messageDialog = new BottomSheetDialog(this, dialogStyle);
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.setContentView(R.layout.dialog_text_mini);
        ((TextView) messageDialog.findViewById(R.id.TXT_content)).setText(settings.translate(message));
        settings.translateViews(messageDialog.findViewById(R.id.parent));
        messageDialog.show();
    }

    /**
     * Adds the caller's delay before the show, and drops it if the screen is already inactive.
     */
    private void showInterstitialDelayed(String placement, int delay) {
        if (!activityActive) {
            Log.e("========>", "returned");
            return;
        }
        new Handler().postDelayed(() -> showInterstitial(placement), delay);
    }

    /**
     * ready is true only when the takeover in startVpnDelayed ran. It arrives in initSession as
     * the retry flag, which keeps that launch from starting a splash connection.
     */
    private void connectWithDomain(boolean enableVpn) {
        Log.e("========>", enableVpn + ":::");
        initSession(nextDomain(false), enableVpn);
    }

    /**
     * Either control of the rules sheet records acceptance, so showRulesDialog stays hidden from
     * then on.
     */
    private void acceptRules(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        settings.editor.putBoolean("accept_rules", true).apply();
    }

    /**
     * Run ten minutes into a pause that began with no tunnel up; it ends the process outright.
     */
    private void exitApp() {
        try {
            finish();
            System.exit(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Skipped while finishing; the sheet is built on the UI thread.
     */
    private void showDisconnectAsk() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showDisconnectDialog());
    }

    private void submitRules(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        settings.editor.putBoolean("accept_rules", true).apply();
    }

    /**
     * Run ten minutes into any pause; it ends the process only if no tunnel is up at that moment.
     */
    private void exitIfDisconnected() {
        if (!isVpnEnabled()) {
            try {
                finish();
                System.exit(0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Callback that discards the init result when the reward sheet starts FairBid.
     */
    private static void ignoreCallback(boolean result) {
    }

    private void scheduleExitCheck() {
        runOnUiThread(() -> checkBackgroundState());
    }

    /**
     * The sheet is built first, then shown only if the screen is neither finishing nor destroyed;
     * a failure while showing is swallowed.
     */
    private void showRateDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this, dialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_us);
        dialog.setCancelable(true);
        ScaleRatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.findViewById(R.id.close_dialog).setOnClickListener(view -> dismissDialog(dialog, view));
        dialog.findViewById(R.id.bt_send_review)
                .setOnClickListener(view -> submitRating(ratingBar, dialog, view));
        settings.translateViews(dialog.findViewById(R.id.parent));
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        try {
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes the reward sheet if it is still open.
     */
    private void dismissRewardDialog(View view) {
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.dismiss();
        }
    }

    /**
     * Run from onResume when pendingStart is set. pendingStart is set only from the disconnect
     * flow, so disconnectDialog exists by then.
     */
    private void disconnectAndDismiss() {
        pendingStart = false;
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        setDisconnected();
        disconnectDialog.dismiss();
    }

    private void showUpdateDialogOnUi(boolean onBack, String link) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showUpdateDialog(onBack, link));
    }

    /**
     * Fires when no reward arrived within the wait. If the sheet still reads "Loading", it is
     * closed with a not-found toast; a show attempt follows either way.
     */
    private void onRewardTimeout() {
        if (rewardDialog != null && rewardDialog.isShowing()) {
            if (dialogTitleText != null && dialogTitleText.getText().toString().equals(settings.translate("Loading"))) {
                rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), settings.translate("Ads Not Found - Try Again Later"), Toast.LENGTH_LONG).show();
                try {
                    rewardDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
        showRewardAd();
    }

    /**
     * One of four nearly identical ping endings. If the screen is no longer resumed it re-enables
     * the button, stops the tunnels and closes the check sheet without connecting; otherwise the
     * drawn server is connected. This one follows a TCP-path server whose CheckPing is false.
     */
    private void onConnectFailedClosed(JSONObject config) {
        pingDetailsText.setText(settings.translate(vpnState));
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        connectWithConfig(config);
    }

    private void startUpdateFlow(AppUpdateInfo info) {
        try {
            // updateRequested is set when availableVersionCode() is at least 10 above appVersionCode. onCreate sets
            // appVersionCode to 1, so any value of 11 or more sets it.
            if (info.availableVersionCode() - 10 >= appVersionCode) {
                updateRequested = true;
            }
            // FLEXIBLE flow under request 124; the outcome arrives in onActivityResult.
            updateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the button so the request is not repeated. An ad already loaded is shown at once;
     * otherwise a timeout, a progress bar and a fresh request start.
     */
    private void onRewardClick(View view) {
        rewardConfirmButton.setEnabled(false);
        rewardConfirmButton.setAlpha(0.5f);
        if (Rewarded.isAvailable(settings.prefs.getString("FairBidUnitId_reward", "null"))) {
            Toast.makeText(getApplicationContext(), settings.translate("Wait until Ads Finished"), Toast.LENGTH_LONG).show();
            showRewardAd();
            return;
        }
        // With the default 60000 ms, a reward not shown within a minute lets onRewardTimeout close
        // the sheet.
        rewardHandler.postDelayed(() -> onRewardTimeout(), settings.prefs.getInt("time_wait_progress_new_rw", 60000));
        rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
        startProgressAnimation(settings.prefs.getInt("time_wait_progress_new_rw", 60000),
                rewardDialog.findViewById(R.id.custom_progressbar), rewardDialog, true);
        dialogTitleText.setText(settings.translate("Loading"));
        if (settings.prefs.getBoolean("enable_FairBid_reward", true)) {
            Log.e("------>", "FairBid REQUEST Reward");
            try {
                Rewarded.disableAutoRequesting(settings.prefs.getString("FairBidUnitId_reward", "null"));
            } catch (Exception ignored) {
            }
            Rewarded.request(settings.prefs.getString("FairBidUnitId_reward", "null"));
        }
    }

    /**
     * Ending of a TCP ping that succeeded; same rule as onConnectFailedClosed.
     */
    private void onPingSuccessClosed(JSONObject config) {
        pingDetailsText.setText(settings.translate(vpnState));
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        connectWithConfig(config);
    }

    /**
     * Offered only when a reward unit id is stored and a tunnel is up. FairBid is started first if
     * no setup is in progress.
     */
    private void showRewardDialog() {
        try {
            if (!settings.prefs.getString("FairBidUnitId_reward", "empty").equals("empty")
                    && !settings.prefs.getString("FairBidUnitId_reward", "null").equals("null")) {
                if (!isVpnEnabled() && !isVpnConnected()) {
                    return;
                }
                if (!fairBidStarting) {
                    initFairBid(ready -> ignoreCallback(ready));
                }
                rewardDialog = new BottomSheetDialog(this, dialogStyle);
                rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                rewardDialog.setContentView(R.layout.dialog_reward);
                rewardDialog.setCancelable(false);
                dialogTitleText = rewardDialog.findViewById(R.id.del_title_txt);
                dialogIcon = rewardDialog.findViewById(R.id.status_alert);
                rewardConfirmButton = rewardDialog.findViewById(R.id.bt_ok);
                rewardCancelButton = rewardDialog.findViewById(R.id.bt_no);
                rewardCancelButton.setOnClickListener(v -> dismissRewardDialog(v));
                rewardConfirmButton.setOnClickListener(v -> onRewardClick(v));
                settings.translateViews(rewardDialog.findViewById(R.id.parent));
                if (rewardDialog != null && !rewardDialog.isShowing()) {
                    rewardDialog.show();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * TCP ping failure: counts the failure and draws another server, unless the screen has been
     * left.
     */
    private void onPingError() {
        Log.e("===========>", "Error Ping - Getting new Config 1");
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        pingRetryCount++;
        fetchServerConfig();
    }

    private void connectWithConfig(JSONObject config) {
        // Outside a splash connection a null config restarts the app. During one, the try below
        // fails at its first read and the service starts with the profile and ray config stored
        // before.
        if (!splashConnecting && config == null) {
            restartApp();
            return;
        }
        new Handler().postDelayed(() -> enableConnectButton(), 2000L);
        try {
            loadConfig(config.getString("config"));
            // Each ray_config_options entry is copied into the preferences under its own key; a
            // value that cannot be read as a string is skipped.
            Iterator<String> iterator = config.getJSONObject("ray_config_options").keys();
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = config.getJSONObject("ray_config_options").getString(key);
                    Log.e("88888888>", config.getString("ip") + "==========" + key + "::::" + value);
                    settings.editor.putString(key, value).apply();
                } catch (JSONException ignored) {
                }
            }
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("9999999>", config.getString("ip"));
            Log.e("9999999>", config.getString("ray_config"));
            // Decrypts and stores the server's ray config as last_ray_config, which request 71
            // later starts with.
            saveRayConfig(config.getString("ray_config"));
            getProfile().e0 = true;
            getProfile().N = false;
            getProfile().mName = getString(R.string.app_name);
            getProfile().B = settings.prefs.getBoolean("mXDBlockIPV4", false);
            getProfile().A = settings.prefs.getBoolean("mXDBlockIPV6", true);
            Log.e("=======>", currentIp = config.getString("ip"));
        } catch (Exception e) {
            Log.e("=======>", "" + e);
        }
        // setConnecting comes after startVpnService, and the timeout loop started inside it first
        // checks 2.5 s later, by which time the state reads "connecting".
        vibrateOnUi();
        startVpnService();
        setConnecting();
    }

    /**
     * Requests one placement after all gates pass and adds it to the one-second poll.
     */
    private void requestInterstitial(String placement) {
        if (!activityActive) {
            Log.e("========>", "returned");
            return;
        }
        // With ShowAds_WhenVpnDisabled off, nothing is requested while no tunnel is up or
        // starting.
        if (!settings.prefs.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnActive() && !isVpnEnabled()) {
            Log.e("---->", "ads return");
            return;
        }
        Log.e("---->", "ads continue");
        if (placement.equals("Full_Dc") && !settings.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        if (placement.equals("Full_Ac") && !settings.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        String id = getFairBidUnitId(placement);
        if (debugMode) {
            Toast.makeText(getApplicationContext(), "+++> FairBid REQUEST INTERSTITIAL : " + id, Toast.LENGTH_SHORT).show();
        }
        Log.e("------>", "FairBid REQUEST Interstitial: " + placement);
        try {
            Interstitial.disableAutoRequesting(id);
        } catch (Exception ignored) {
        }
        // The placement joins the poll list before the request, so the poll can show it as soon as
        // it loads.
        scheduleAdCheck(true, placement);
        Interstitial.request(id);
    }

    /**
     * Runs on a worker thread started by pingTcp; every UI step goes back through runOnUiThread.
     */
    private void runTcpPing(boolean tunnelMode, JSONObject config, JSONObject tunnelConfig) {
        try {
            if (!tunnelMode) {
                pingRetryCount = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");
                runOnUiThread(() -> onConnectFailedClosed(config));
                return;
            }
            String host;
            try {
                // A server whose tunnel data has no host_ping restarts the app.
                host = tunnelConfig.getJSONObject(getEffectiveVpnType()).getString("host_ping");
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }
            // -c count, -W timeout in seconds
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "2", "-W", "2", host});
            // Exit status 0 counts as reachable; any other status, or an I/O or interrupt error,
            // counts as a failure. The output is read only to drain it.
            int waitFor = process.waitFor();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (bufferedReader.readLine() != null) {
            }
            if (waitFor == 0) {
                pingRetryCount = 0;
                Log.e("===========>", "Success Ping");
                runOnUiThread(() -> onPingSuccessClosed(config));
            } else {
                runOnUiThread(() -> onPingError());
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            runOnUiThread(() -> onPingError());
        }
    }

    /**
     * Replaces any earlier forced disconnect with one two minutes out.
     */
    private void scheduleTimeout() {
        try {
            sessionHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }
        sessionHandler.postDelayed(() -> forceDisconnect(), 120000L);
    }

    /**
     * ready is ignored: the request follows 2 s after mediation reports, whether it started or
     * not.
     */
    private static void postDelayedRunnable(Runnable runnable, boolean ready) {
        new Handler().postDelayed(runnable, 2000L);
    }

    private void onConnectedWithoutPing(JSONObject config) {
        pingDetailsText.setText(settings.translate(vpnState));
        Log.e("===========>", "Disconnected Because Closed APP");
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            return;
        }
        connectWithConfig(config);
    }

    /**
     * Starts FairBid when no setup is in progress and requests 2 s after it reports; otherwise
     * requests after 500 ms. initFairBid returns without calling back when no FairBidUnitId is
     * stored, so no request is made then.
     */
    private void requestInterstitialAfterInit(String placement) {
        if (!activityActive) {
            Log.e("========>", "returned");
            return;
        }
        Runnable r = () -> requestInterstitial(placement);
        if (!fairBidStarting) {
            initFairBid(ready -> postDelayedRunnable(r, ready));
        } else {
            new Handler().postDelayed(r, 500L);
        }
    }

    /**
     * Ending of a successful HTTP ping; same rule as onConnectFailedClosed.
     */
    private void onPingOkDisconnectCheck(JSONObject config) {
        pingDetailsText.setText(settings.translate(vpnState));
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        connectWithConfig(config);
    }

    /**
     * Shows a radio button for each protocol the server enabled and makes the stored choice valid.
     * For example, with only "xd_sh" enabled and "xd_ray" stored, VpnType becomes default_protocol
     * and the single button is hidden.
     */
    private void setupVpnTypeOptions() {
        findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        List<String> counts = new ArrayList<>();
        if (settings.prefs.getBoolean("global_enable_xd_tunnel", false)) {
            counts.add("xd_tunnel");
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
        }
        if (settings.prefs.getBoolean("global_enable_xd_sh", false)) {
            counts.add("xd_sh");
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
        }
        if (settings.prefs.getBoolean("global_enable_xd_ray", false)) {
            counts.add("xd_ray");
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.VISIBLE);
        }
        if (!counts.contains(settings.prefs.getString("VpnType", "xd_sh"))) {
            // A default_protocol that is itself disabled is still stored; the radio check below
            // then falls to the tunnel button.
            settings.editor.putString("VpnType", settings.prefs.getString("default_protocol", "xd_tunnel")).apply();
        }
        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
        }
        // With one option or none there is nothing to choose, so all three buttons are hidden.
        if (counts.size() <= 1) {
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        }
        vpnType = settings.prefs.getString("VpnType", "xd_tunnel");
        // With every protocol disabled the app falls back to plain OpenVPN and clears every radio
        // button.
        if (!settings.prefs.getBoolean("global_enable_xd_sh", false)
                && !settings.prefs.getBoolean("global_enable_xd_tunnel", false)
                && !settings.prefs.getBoolean("global_enable_xd_ray", false)) {
            vpnType = "openvpn";
            settings.editor.putString("VpnType", "openvpn").apply();
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_SH_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_RAY_RadioBtn)).setChecked(false);
        }
    }

    /**
     * Third splash text step.
     */
    private void showInitialized() {
        typewriter.animateText(settings.translate("Success"));
    }

    /**
     * Volley callback: resets the failure count and hands the server on to the connect check.
     */
    private void onHttpPingSuccess(JSONObject config, String response) {
        pingRetryCount = 0;
        Log.e("===========>", "Success Ping [http]");
        runOnUiThread(() -> onPingOkDisconnectCheck(config));
    }

    /**
     * Compares the installed versionCode with last_version from init; a forced update gives a
     * sheet that cannot be dismissed.
     */
    private void checkAppUpdate(int lastVersion, Boolean force, String link) {
        try {
            if (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode < lastVersion) {
                showUpdateDialogOnUi(!force, link);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Second splash text step, followed by "Success" after the same delay.
     */
    private void showInitializing(int delay) {
        typewriter.animateText(settings.translate("Initializing") + " . . .");
        uiHandler.postDelayed(() -> showInitialized(), delay);
    }

    /**
     * HTTP ping failure: counts it and draws another server, unless the screen has been left.
     */
    private void onPingRetry() {
        Log.e("===========>", "Error Ping - Getting new Config 2");
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        pingRetryCount++;
        fetchServerConfig();
    }

    private void onInterstitialEvent(String event) {
    }

    /**
     * First splash text step; textDelay separates it from the next two.
     */
    private void showGettingServers(int delay) {
        typewriter.animateText(settings.translate("Getting Servers") + " . . .");
        uiHandler.postDelayed(() -> showInitializing(delay), delay);
    }

    private void onPingFailure(VolleyError error) {
        Log.e("000000000000000000>", error + ":");
        runOnUiThread(() -> onPingRetry());
    }

    private void retryInit(View view) {
        restartApp();
    }

    /**
     * Shows the try number against the limit, so after two failures with a limit of 10 it reads "(
     * 3 / 10 )".
     */
    private void showFindingServer() {
        pingDetailsText.setText(settings.translate("finding server") + " ( " + (pingRetryCount + 1) + " / " + maxPingRetries + " )");
        if (!vpnState.equals("connecting")) {
            setConnecting();
        }
    }

    /**
     * Runs when the splash wait ends. With a stored, non-empty server list it hides the splash,
     * may show ads, hands a splash connection over to auth mode and syncs the icons; otherwise it
     * offers a retry that restarts the app.
     */
    private void onInitSuccess(boolean retry) {
        if (!settings.prefs.getString("server_list", "").equals("")) {
            boolean hasServers;
            try {
                hasServers = new JSONArray(settings.prefs.getString("server_list", "")).length() > 0;
            } catch (JSONException e) {
                e.printStackTrace();
                hasServers = false;
            }
            if (hasServers) {
                hideSplash(splashLayout);
                if (splashConnecting) {
                    showInterstitialOnUi(0, "Full_Spl");
                }
                // The native ad loads when the VPN-enabled native flag is on and the VPN is up or
                // this is a retry. Otherwise it loads when the VPN-disabled native flag is on and
                // either the VPN is not up or this is not a retry.
                if (!isVpnEnabled() && !retry || !settings.prefs.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", false)) {
                    if ((!isVpnEnabled() || !retry) && settings.prefs.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", false)) {
                        loadNativeAd();
                    }
                } else {
                    loadNativeAd();
                }
                // Hands a splash connection over to auth mode. stopVpn then returns after
                // redrawing, since authConnecting was just set, so the tunnel keeps running. While
                // an interstitial is showing the handover waits for its onHide.
                if (splashConnecting && !interstitialShowing) {
                    splashConnecting = false;
                    authConnecting = true;
                    stopVpn();
                }
                showSplashLayout(mainLayout);
                setupVpnTypeOptions();
                if (isVpnEnabled()) {
                    setConnected();
                } else if (isVpnActive()) {
                    setConnecting();
                } else {
                    setDisconnected();
                }
                return;
            }
        }
        // No usable server list was stored: the splash shows "Error" and a button that restarts
        // the app.
        findViewById(R.id.BTN_TryAgain).setVisibility(View.VISIBLE);
        typewriter.setText(settings.translate("Error"));
        findViewById(R.id.BTN_TryAgain).setOnClickListener(view -> retryInit(view));
    }

    /**
     * Runs on a worker thread started by pingHttp and queues a GET to the server's ping address.
     */
    private void pingHost(boolean tunnelMode, JSONObject config, JSONObject tunnelConfig) {
        try {
            if (!tunnelMode) {
                pingRetryCount = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");
                runOnUiThread(() -> onConnectedWithoutPing(config));
                return;
            }
            String pingUrl;
            try {
                String host = tunnelConfig.getJSONObject(getEffectiveVpnType()).getString("host_ping");
                // The HOST_PING token in ping_pattern is replaced by the server's host_ping, so
                // the default pattern fetches ping.jpg from that host.
                pingUrl = settings.prefs.getString("ping_pattern", "http://HOST_PING/ping.jpg").replace("HOST_PING", host);
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }
            Request<String> stringRequest = new StringRequest(Request.Method.GET, pingUrl, response -> onHttpPingSuccess(config, response),
                    error -> onPingFailure(error));
            // Timeout wait_ping (2500 ms by default) with one retry and a backoff multiplier of 1,
            // so a silent host fails after about two timeouts.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(settings.prefs.getInt("wait_ping", 2500), 1, 1.0f));
            requestQueue.add(stringRequest);
            // The "finding server" count is shown after the request is queued.
            runOnUiThread(() -> showFindingServer());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Themed status bar for the main layout; the bar colour ends up transparent with the layout
     * drawn under it.
     */
    private void setStatusBarTheme() {
        hideSystemUi();
        dialogStyle = R.style.SheetDialog_dark;
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int color = typedValue.data;
        getWindow().setStatusBarColor(color);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Stops the splash bar (it jumps to 100%) and shows the main screen a second later.
     */
    private void delayedInit(boolean retry) {
        progressRunning = false;
        new Handler().postDelayed(() -> onInitSuccess(retry), 1000L);
    }

    /**
     * Posted 10 s after the check sheet opens, so the sheet cannot be closed before then.
     */
    private void showCloseButton() {
        connectionCheckDialog.findViewById(R.id.close_dialog).setVisibility(View.VISIBLE);
    }

    private void notifyMessage(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        showMessageDialog(settings.prefs.getString("notification", "please try again later"));
    }

    /**
     * Wait job of the check sheet. Closing the sheet triggers its dismiss listener, a success
     * toast follows if a tunnel is up, and the pending fields are cleared.
     */
    private void onConnectionChecked() {
        connectionCheckDialog.dismiss();
        if (isVpnEnabled()) {
            showToast("success", 5000, settings.translate("CONNECTED"), settings.translate("Connected WorldWide"));
        }
        pendingRunnable = null;
        pendingHandlers = new ArrayList<>();
        pendingAdId = null;
    }

    private void shareAppFromMenu(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        showShareDialog();
    }

    /**
     * Close button of the check sheet: stops both tunnels, drops the sheet's queued jobs and
     * closes it.
     */
    private void cancelConnectionCheck(Handler closeHandler, View view) {
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        closeHandler.removeCallbacksAndMessages(null);
        connectionCheckDialog.dismiss();
    }

    /**
     * Asks the update manager for update info and passes it to onUpdateResult; failures are only
     * logged.
     */
    private void checkInAppUpdate() {
        updateManager.getAppUpdateInfo().addOnSuccessListener(info -> onUpdateResult((AppUpdateInfo) info)).addOnFailureListener(e -> logError(e));
    }

    private void openPrivacy(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(settings.prefs.getString("privacy_url", "https://google.com"))));
    }

    /**
     * Dismiss listener of the connection-check sheet. With a tunnel up it counts the visit and, on
     * every fifth count, offers the rate sheet unless the app was rated; other visits offer the
     * reward sheet.
     */
    private void onUpdateDialogDismiss(DialogInterface dialog) {
        if (isVpnEnabled() && isVpnConnected()) {
            settings.editor.putInt("open_app", settings.prefs.getInt("open_app", 0) + 1).apply();
            // For example, open_app going from 9 to 10 gives 10 % 5 == 0, so the rate sheet
            // appears if it is not rated and show_rate_dialog is on, and the reward offer appears
            // instead when that flag is off.
            if (settings.prefs.getInt("open_app", 0) % 5 == 0 && !settings.prefs.getBoolean("rate", false)) {
                if (settings.prefs.getBoolean("show_rate_dialog", true)) {
                    showRateDialog();
                } else {
                    showRewardDialogOnUi();
                }
            } else {
                showRewardDialogOnUi();
            }
        }
    }

    /**
     * Run 15 s after a pause and from onDestroy; it does nothing if the screen has resumed since.
     */
    final void checkBackgroundState() {
        if (lifecycleState.equals("resume")) {
            return;
        }
        // A start left pending in the background is stopped, but not during the first two counted
        // visits.
        if (vpnState.equals("connecting") && settings.prefs.getInt("open_app", 0) > 2) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
        }
        // An open check sheet is closed, and its tunnel stopped, unless an interstitial is the
        // reason for the pause.
        if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
            Log.e("------>", interstitialShowing + "::::");
            if (!interstitialShowing) {
                stopVpn();
                try {
                    XD_TUNNEL.getInstance().stopTunnel();
                } catch (Exception ignored) {
                }
                try {
                    connectionCheckDialog.dismiss();
                } catch (Exception ignored) {
                }
                dismissToast();
            }
        }
        // A splash or auth tunnel left in the background, with neither an ad nor a permission
        // screen in front, is stopped and the whole process ended.
        if ((splashConnecting || authConnecting) && !interstitialShowing && !awaitingPermission) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            Runtime.getRuntime().exit(0);
        }
        // Without a tunnel up, a disconnected notification with translated title and body is
        // posted through OpenVpnActivity.vpnService.
        if (!isVpnEnabled() && !awaitingPermission && !interstitialShowing) {
            try {
                OpenVpnActivity.vpnService.D(settings.translate("title notification disconnected"),
                        settings.translate("body notification disconnected"), this);
            } catch (Exception e) {
                Log.e("888888>", e + ":");
            }
        }
        // Clears the flag so that the next background check is not excused by an old ad.
        if (interstitialShowing) {
            interstitialShowing = false;
        }
    }

    /**
     * Closes the share sheet before the APK copy starts.
     */
    private void shareApkClick(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        shareApkFile();
    }

    /**
     * Runs once the connection looks usable. It requests Full_Ac, posts the close job after the
     * wait, tries the ad 500 ms before that, and records the job so a shown ad can release it.
     */
    private void onConnectionSuccess(Handler closeHandler, Runnable job) {
        if (debugMode) {
            Toast.makeText(getApplicationContext(), "+++> connection success", Toast.LENGTH_SHORT).show();
        }
        requestAdOnUi("Full_Ac");
        closeHandler.postDelayed(job, settings.prefs.getInt("time_wait_progress_new_ac", 60000));
        // With the default 60000 ms the ad attempt fires at 59500 ms and the close job at 60000
        // ms, the same moment the bar reaches 99%.
        showInterstitialOnUi(settings.prefs.getInt("time_wait_progress_new_ac", 60000) - 500, "Full_Ac");
        pendingRunnable = job;
        pendingHandlers.add(closeHandler);
        pendingAdId = "Full_Ac";
    }

    /**
     * Starts the chosen tunnel. The three xd types go through the XD_TUNNEL service when their
     * global flag is on and fall back to the consent path otherwise; "xd_ray" asks the service for
     * the tunnel type with the ray client.
     */
    private void startVpnService() {
        if (vpnType.equals("xd_sh")) {
            if (settings.prefs.getBoolean("global_enable_xd_sh", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_sh");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            } else {
                startVpnTypeOnUi("openvpn");
            }
        } else if (vpnType.equals("xd_tunnel")) {
            if (settings.prefs.getBoolean("global_enable_xd_tunnel", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            } else {
                startVpnTypeOnUi("openvpn");
            }
        } else if (vpnType.equals("xd_ray")) {
            if (settings.prefs.getBoolean("global_enable_xd_ray", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "rayvpn");
                startService(intent);
            } else {
                startVpnTypeOnUi("rayvpn");
            }
        } else {
            startVpnTypeOnUi("openvpn");
        }
        // The stamp is cleared before the loop starts, so the loop's first tick begins timing this
        // attempt.
        lastConnectTime = null;
        startTimeoutCheck();
    }

    /**
     * Waits 2 s, so the job does not run while the ad is still coming up.
     */
    private void runPendingActions() {
        new Handler().postDelayed(() -> runPendingActionsNow(), 2000L);
    }

    /**
     * Shares share_content and share_url as plain text, separated by a "===" line.
     */
    private void shareText(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String shareBody = settings.prefs.getString("share_content", "") + "\n===\n" + settings.prefs.getString("share_url", "");
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
    }

    private void postRunnable(Runnable runnable, String response) {
        mainHandler.post(runnable);
    }

    /**
     * Shown until the rules are accepted; both controls accept, and the sheet opens fully
     * expanded.
     */
    private void showRulesDialog() {
        if (settings.prefs.getBoolean("accept_rules", false)) {
            return;
        }
        BottomSheetDialog bottomDialog = new BottomSheetDialog(this, dialogStyle);
        bottomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomDialog.setContentView(R.layout.dialog_rules);
        bottomDialog.setCancelable(true);
        bottomDialog.findViewById(R.id.close_dialog).setOnClickListener(view -> acceptRules(bottomDialog, view));
        bottomDialog.findViewById(R.id.BTN_submit).setOnClickListener(view -> submitRules(bottomDialog, view));
        try {
            ((TextView) bottomDialog.findViewById(R.id.accept_rules)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {
        }
        BottomSheetBehavior.from(bottomDialog.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomDialog.show();
    }

    /**
     * Slides the toast up a little, then down off screen, then marks it GONE.
     */
    private void hideToast() {
        toastLayout.animate().translationY(-100.0f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                toastLayout.animate().translationY(500.0f).setDuration(200L).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toastLayout.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Shares share_content with a store link built from this package name.
     */
    private void shareLink(BottomSheetDialog bottomDialog, View view) {
        bottomDialog.dismiss();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String shareBody = settings.prefs.getString("share_content", "") + "\n===\nhttps://play.google.com/store/apps/details?id="
                + getPackageName();
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
    }

    /**
     * Volley error path of checkRealConnection; the failure job runs on mainHandler.
     */
    private void postCheckRunnable(Runnable runnable, VolleyError error) {
        mainHandler.post(runnable);
        Log.e("000000000000000000>", error + ":");
    }

    /**
     * Builds the reward sheet on the UI thread.
     */
    private void showRewardDialogOnUi() {
        runOnUiThread(() -> showRewardDialog());
    }

    /**
     * "All" shows the first ready placement in the order Spl, Ac, Bc, Dc. If none is ready, it
     * tries all four at 0, 250, 500 and 750 ms. A named placement shows if ready, otherwise it
     * falls back to "All".
     */
    private void showInterstitialAll(String placement) {
        if (placement.equals("All")) {
            if (isInterstitialReady("Full_Spl")) {
                showInterstitialNow(0, "Full_Spl");
            } else if (isInterstitialReady("Full_Ac")) {
                showInterstitialNow(0, "Full_Ac");
            } else if (isInterstitialReady("Full_Bc")) {
                showInterstitialNow(0, "Full_Bc");
            } else if (isInterstitialReady("Full_Dc")) {
                showInterstitialNow(0, "Full_Dc");
            } else {
                showInterstitialNow(0, "Full_Spl");
                showInterstitialNow(250, "Full_Ac");
                showInterstitialNow(500, "Full_Bc");
                showInterstitialNow(750, "Full_Dc");
            }
        } else if (isInterstitialReady(placement)) {
            showInterstitialNow(0, placement);
        } else {
            showInterstitialOnUi(0, "All");
        }
    }

    /**
     * GETs url_connection_after_connect with a 5 s timeout and the default retries; success and
     * failure each post their job on mainHandler, and a setup error posts the failure job.
     */
    private void checkRealConnection(Runnable successCallback, Runnable failCallback) {
        try {
            String url = settings.prefs.getString("url_connection_after_connect", "https://google.com");
            if (debugMode) {
                Toast.makeText(getApplicationContext(), "+++> check real connection ...", Toast.LENGTH_SHORT).show();
            }
            Request<String> request = new StringRequest(Request.Method.GET, url, response -> postRunnable(successCallback, response),
                    error -> postCheckRunnable(failCallback, error));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        } catch (Exception e) {
            mainHandler.post(failCallback);
        }
    }

    /**
     * Starts FairBid with the stored app id and auto-requesting off, and reports through callback.
     * With no FairBidUnitId stored it returns at once without calling back.
     */
    private void initFairBid(InitCallback callback) {
        if (settings.prefs.getString("FairBidUnitId", "empty").equals("empty")) {
            return;
        }
        if (debugMode) {
            Toast.makeText(getApplicationContext(), "+++> FairBid initialize ...", Toast.LENGTH_SHORT).show();
        }
        fairBidStarting = true;
        // The metadata rewrite and consent setup run before mediation starts.
        updateAdAppId();
        FairBid.configureForAppId(settings.prefs.getString("FairBidUnitId", "empty")).disableAutoRequesting().withFairBidListener(new FairBidListener() {
            @Override
            public void mediationFailedToStart(String errorMessage, int errorCode) {
                fairBidStarting = false;
                callback.onResult(false);
            }

            @Override
            public void mediationStarted() {
                if (debugMode) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid InitialiZED", Toast.LENGTH_SHORT).show();
                }
                callback.onResult(true);
            }

            @Override
            public void onNetworkFailedToStart(MediatedNetwork network, String errorMessage) {
            }

            @Override
            public void onNetworkStarted(MediatedNetwork network) {
            }
        }).start(this);
        InneractiveAdManager.setLogLevel(Log.VERBOSE);
        InneractiveAdManager.setGdprConsent(true);
        InneractiveAdManager.currentAudienceIsAChild();
        try {
            // Auto-requesting is off for every placement, so loads happen only through
            // requestInterstitial, loadAds and onRewardClick.
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Ac"));
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Bc"));
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Dc"));
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Spl"));
            Rewarded.disableAutoRequesting(settings.prefs.getString("FairBidUnitId_reward", "null"));
        } catch (Exception ignored) {
        }
    }

    // Aborts a connection attempt that stays in "connecting" for too long.
    private void startTimeoutCheck() {
        // Ticks every 2.5 s while vpnState reads "connecting" and aborts a start that runs too
        // long.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vpnState.equals("connecting")) {
                    if (lastConnectTime == null) {
                        lastConnectTime = new Date();
                    } else if (secondsBetween(lastConnectTime, new Date()) >= 20
                            || secondsBetween(lastConnectTime, new Date()) >= 10 && splashConnecting) {
                        if (debugMode) {
                            Toast.makeText(getApplicationContext(), "Timeout Connect to server", Toast.LENGTH_LONG).show();
                        }
                        authConnecting = false;
                        stopVpn();
                        try {
                            XD_TUNNEL.getInstance().stopTunnel();
                        } catch (Exception ignored) {
                        }
                        setDisconnected();
                        lastConnectTime = null;
                        // Rewinds the plain-domain index before reporting the failed IP. The
                        // report takes the next domain from nextDomain, which also uses up a try;
                        // once the tries run out the null address throws inside the try and the
                        // report is dropped.
                        domainIndex = 0;
                        showToast("warning", 5000, settings.translate("ERROR"), settings.translate("Try Again Click Connect"));
                        try {
                            AndroidNetworking.post(nextDomain(false)).addBodyParameter("auth", generateAuthToken())
                                    .addBodyParameter("command", "err_ip").addBodyParameter("package", getPackageName())
                                    .addBodyParameter("version", String.valueOf(appVersionCode)).addBodyParameter("username", getAndroidId())
                                    .addBodyParameter("ip", currentIp).setPriority(Priority.LOW).build().getAsString(new StringRequestListener() {
                                @Override
                                public void onError(ANError anError) {
                                }

                                @Override
                                public void onResponse(String body) {
                                }
                            });
                        } catch (Exception ignored) {
                        }
                        if (pendingRunnable != null && pendingHandlers.size() > 0 && pendingAdId != null) {
                            progressRunning = false;
                            runPendingActions();
                        }
                    }
                    // Re-posted after every tick that found "connecting", so the loop ends on the
                    // first tick that finds another state, including the one after an abort.
                    startTimeoutCheck();
                }
            }
        }, 2500L);
    }

    /**
     * Waits the caller's delay before choosing a placement.
     */
    private void showInterstitialLater(String placement, int delay) {
        new Handler().postDelayed(() -> showInterstitialAll(placement), delay);
    }

    /**
     * Full-height sheet shown after a connect. It waits for either the optional real-connection
     * check or a fixed second, then for the Ac wait or an ad, and closes itself; it can be closed
     * by hand after 10 s.
     */
    private void showConnectionChecker() {
        if (isFinishing()) {
            return;
        }
        try {
            if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
                connectionCheckDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        // A sheet already open is replaced; the new one cannot be dismissed by back or
        // tap-outside.
        connectionCheckDialog = new BottomSheetDialog(this, dialogStyle);
        connectionCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectionCheckDialog.setContentView(R.layout.connection_checker_dialog_bottom);
        connectionCheckDialog.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(connectionCheckDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        Handler closeHandler = new Handler();
        closeHandler.postDelayed(() -> showCloseButton(), 10000L);
        Runnable job = () -> onConnectionChecked();
        pendingRunnable = job;
        pendingHandlers.add(closeHandler);
        pendingAdId = "Full_Ac";
        // Saved so the title tap can show which server IP the tunnel uses.
        settings.editor.putString("real_ip", currentIp).apply();
        connectionCheckDialog.findViewById(R.id.close_dialog)
                .setOnClickListener(view -> cancelConnectionCheck(closeHandler, view));
        connectionCheckDialog.setOnDismissListener(dialog -> onUpdateDialogDismiss(dialog));
        settings.translateViews(connectionCheckDialog.findViewById(R.id.parent));
        connectionCheckDialog.show();
        connectionCheckDialog.getWindow().setAttributes(lp);
        startProgressAnimation(settings.prefs.getInt("time_wait_progress_new_ac", 60000),
                connectionCheckDialog.findViewById(R.id.custom_progressbar), connectionCheckDialog, true);
        Runnable positiveJob = () -> onConnectionSuccess(closeHandler, job);
        Runnable negativeJob = () -> {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            showToast("warning", 5000, settings.translate("ERROR"), settings.translate("Try Again Click Connect"));
            setDisconnected();
        };
        // With check_connection_after_connect on, the probe runs 2 s after connecting, and a
        // failure stops the tunnel and warns. Otherwise the connection counts as good after 1 s.
        if (settings.prefs.getBoolean("check_connection_after_connect", false)) {
            new Handler().postDelayed(() -> checkRealConnection(positiveJob, negativeJob), 2000L);
        } else {
            mainHandler.postDelayed(positiveJob, 1000L);
        }
    }

    /**
     * Uses the custom native card or the ad-network container according to show_custom_ads_native;
     * errors are swallowed.
     */
    private void loadNativeAd() {
        try {
            showNativeAd(settings.prefs.getBoolean("show_custom_ads_native", false), settings.prefs.getString("CustomAds_native_url", ""),
                    settings.prefs.getString("CustomAds_native_img", ""), settings.prefs.getString("NativeUnitId", "null"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests a consent update without the under-age tag; on success it shows the form if one is
     * required.
     */
    private void setupConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params, () -> showConsentForm(), e -> logConsentError(e));
    }

    /**
     * Starts the flexible flow when an update is available and allowed, or resumes one that is
     * already in progress.
     */
    private void onUpdateResult(AppUpdateInfo result) {
        if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            startUpdateFlow(result);
        } else if (result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdateFlow(result);
        }
    }

    private void dismissDisconnectDialog(View view) {
        disconnectDialog.dismiss();
    }

    /**
     * Hops to the UI thread before requesting.
     */
    private void requestAdOnUi(String placement) {
        runOnUiThread(() -> requestInterstitialAfterInit(placement));
    }

    /**
     * advertise shows the custom card, which opens link on tap and loads image with Picasso, and
     * hides the native container; false does the reverse.
     */
    private void showNativeAd(boolean advertise, String link, String image, String nativeUnitId) {
        CardView customNativeAds = findViewById(R.id.custom_native_ads);
        if (advertise) {
            customNativeAds.setVisibility(View.VISIBLE);
            findViewById(R.id.LinearNativeAd).setVisibility(View.GONE);
            customNativeAds.setOnClickListener(v -> openUrl(link, v));
            ImageView customNativeAdsImage = findViewById(R.id.custom_native_ads_image);
            Picasso.get().load(image).into(customNativeAdsImage);
        } else {
            customNativeAds.setVisibility(View.GONE);
            findViewById(R.id.LinearNativeAd).setVisibility(View.VISIBLE);
        }
    }

    private static void logError(Exception e) {
        Log.e("===========>", e.toString());
    }

    /**
     * Wait job of the disconnect flow. When resumed it disconnects now; when paused it sets
     * pendingStart so onResume disconnects two seconds after the user returns. Both paths clear
     * the pending fields.
     */
    private void onDisconnectTimeout() {
        if (lifecycleState.equals("resume")) {
            pendingStart = false;
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            setDisconnected();
            disconnectDialog.dismiss();
        } else {
            pendingStart = true;
        }
        pendingRunnable = null;
        pendingHandlers = new ArrayList<>();
        pendingAdId = null;
    }

    /**
     * One init attempt against domain; the splash wait and its text steps start together with the
     * request. Each failure calls this again with the next domain.
     */
    private void initSession(String domain, boolean retry) {
        // A null domain means nextDomain has used its six tries. It returns before clearing the
        // handlers, so the wait job of the last attempt still runs onInitSuccess with whatever
        // server list was stored before, or shows the retry button.
        if (domain == null) {
            return;
        }
        int connectionTime = settings.prefs.getInt("time_wait_splash_new", 10000);
        // A splash connection starts only on a first attempt, with no tunnel up, the splash_vpn
        // flag on and VPN consent already granted; it then waits the before-connect time.
        if (!isVpnEnabled() && !retry && settings.prefs.getBoolean("splash_vpn", false) && isVpnPrepared(getApplicationContext())) {
            splashConnecting = true;
            authConnecting = true;
            connectionTime = settings.prefs.getInt("time_wait_progress_new_bc", 10000);
        }
        // On a later visit with a tunnel already up and the open-app interstitial enabled, the
        // wait is also the before-connect time.
        if (isVpnConnected() && settings.prefs.getInt("open_app", 0) > 1 && settings.prefs.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false)) {
            connectionTime = settings.prefs.getInt("time_wait_progress_new_bc", 10000);
        }
        startProgressAnimation(settings.prefs.getInt("time_wait_progress_new_bc", 10000), progressBar, null, false);
        uiHandler.removeCallbacksAndMessages(null);
        waitHandler.removeCallbacksAndMessages(null);
        // The three text steps share the wait: with 10000 ms, "Getting Servers" shows after 1 s,
        // "Initializing" 3333 ms later and "Success" after another 3333 ms.
        int textDelay = connectionTime / 3;
        uiHandler.postDelayed(() -> showGettingServers(textDelay), 1000L);
        try {
            // A stored empty array adds 2 s; text that does not parse, as before the first reply,
            // throws and adds nothing.
            if (new JSONArray(settings.prefs.getString("server_list", "")).length() <= 0) {
                connectionTime += 2000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The wait job is recorded as pending under Full_Bc, so a splash ad that shows releases it
        // early.
        Runnable ack = () -> delayedInit(retry);
        waitHandler.postDelayed(ack, connectionTime);
        pendingRunnable = ack;
        pendingHandlers.add(waitHandler);
        pendingAdId = "Full_Bc";
        String network = getNetworkType();
        // The body carries the hourly token, the command, language, package, version, network and
        // device id; a HIGH-priority post under the 5 s timeouts set in onCreate.
        AndroidNetworking.post(domain).addBodyParameter("auth", generateAuthToken()).addBodyParameter("command", "initialize").addBodyParameter("lang", settings.prefs.getString("lang", "en"))
                .addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(appVersionCode)).addBodyParameter("network", network).addBodyParameter("username", getAndroidId())
                .setPriority(Priority.HIGH).build().getAsString(new StringRequestListener() {
            private void retryAfterError(ANError error, boolean retry) {
                Log.e("#####->", "Error AnError: " + error.getErrorCode() + " | " + error.getErrorBody());
                initSession(nextDomain(false), retry);
            }

            private void retryAfterMessage(JSONObject reply, boolean retry) {
                try {
                    Toast.makeText(getApplicationContext(), reply.getString("body"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                initSession(nextDomain(false), retry);
            }

            private void retryAfterException(boolean retry, Exception e) {
                initSession(nextDomain(false), retry);
                Log.e("#####->", "Error Domain: " + e);
            }

            @Override
            public void onResponse(String response) {
                Log.e("====>", response);
                try {
                    JSONObject reply = new JSONObject(response);
                    // Any other result, or a reply missing any key read below, goes to the retry
                    // branches. Values stored before the failing key stay stored.
                    if (reply.getString("result").equals("success")) {
                        settings.editor.putString("last_network", network).apply();
                        Log.e("#####->", "SUCCESS INITIALIZE");
                        settings.editor.putString("server_list", reply.getJSONArray("server_list").toString()).apply();
                        // Only the first entry of admob_list is used.
                        JSONObject adConfig = reply.getJSONArray("admob_list").getJSONObject(0);
                        settings.editor.putString("AppUnitId", adConfig.getString("AppUnitId")).apply();
                        settings.editor.putString("InterstitialUnitId", adConfig.getString("InterstitialUnitId")).apply();
                        settings.editor.putString("NativeUnitId", adConfig.getString("NativeUnitId")).apply();
                        settings.editor.putString("AppodealUnitId", adConfig.getString("AppodealUnitId")).apply();
                        settings.editor.putString("FairBidUnitId", adConfig.getString("FairBidUnitId")).apply();
                        settings.editor.putString("FairBidUnitId_bc", adConfig.getString("FairBidUnitId_bc")).apply();
                        settings.editor.putString("FairBidUnitId_ac", adConfig.getString("FairBidUnitId_ac")).apply();
                        settings.editor.putString("FairBidUnitId_dc", adConfig.getString("FairBidUnitId_dc")).apply();
                        settings.editor.putString("FairBidUnitId_spl", adConfig.getString("FairBidUnitId_spl")).apply();
                        settings.editor.putString("FairBidUnitId_reward", adConfig.getString("FairBidUnitId_reward")).apply();
                        settings.editor.putString("FairBidUnitId_banner", adConfig.getString("FairBidUnitId_banner")).apply();
                        settings.editor.putBoolean("global_enable_xd_tunnel", reply.getBoolean("global_enable_xd_tunnel")).apply();
                        settings.editor.putBoolean("global_enable_xd_sh", reply.getBoolean("global_enable_xd_sh")).apply();
                        settings.editor.putBoolean("global_enable_xd_ray", reply.getBoolean("global_enable_xd_ray")).apply();
                        settings.editor.putBoolean("show_rate_dialog", reply.getBoolean("show_rate_dialog")).apply();
                        settings.editor.putString("default_protocol", reply.getString("default_protocol")).apply();
                        settings.editor.putString("country_check_url", reply.getString("country_check_url")).apply();
                        settings.editor.putString("country_check_condition", reply.getString("country_check_condition")).apply();
                        settings.editor.putBoolean("check_connection_after_connect", reply.getBoolean("check_connection_after_connect")).apply();
                        settings.editor.putString("url_connection_after_connect", reply.getString("url_connection_after_connect")).apply();
                        settings.editor.putBoolean("SnowViewEnable", reply.getBoolean("SnowViewEnable")).apply();
                        if (reply.getBoolean("SnowViewEnable")) {
                            snowView.setVisibility(View.VISIBLE);
                        } else {
                            snowView.setVisibility(View.GONE);
                        }
                        settings.editor.putBoolean("Show_Ads_OnResume", reply.getBoolean("Show_Ads_OnResume")).apply();
                        settings.editor.putBoolean("Max_Show_Ads", reply.getBoolean("Max_Show_Ads")).apply();
                        settings.editor.putBoolean("enable_FairBid_reward", reply.getBoolean("enable_FairBid_reward")).apply();
                        settings.editor.putString("ping_type", reply.getString("ping_type")).apply();
                        settings.editor.putString("ping_pattern", reply.getString("ping_pattern")).apply();
                        settings.editor.putInt("wait_ping", reply.getInt("wait_ping")).apply();
                        // An empty choice takes default_protocol, and a force_default_protocol
                        // other than "null" replaces the user's choice on every successful init.
                        if (settings.prefs.getString("VpnType", "").equals("")) {
                            settings.editor.putString("VpnType", reply.getString("default_protocol")).apply();
                        }
                        if (!reply.getString("force_default_protocol").equals("null")) {
                            settings.editor.putString("VpnType", reply.getString("force_default_protocol")).apply();
                        }
                        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                        } else {
                            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                        }
                        setupVpnTypeOptions();
                        // Stored here and read by connectWithConfig when a server is loaded.
                        settings.editor.putBoolean("mXDBlockIPV4", reply.getBoolean("mXDBlockIPV4")).apply();
                        settings.editor.putBoolean("mXDBlockIPV6", reply.getBoolean("mXDBlockIPV6")).apply();
                        settings.editor.putString("lang_content", reply.getJSONObject("lang_content").toString()).apply();
                        settings.editor.putString("lang_list", String.valueOf(reply.getJSONArray("lang_list"))).apply();
                        settings.editor.putInt("wait_switch_ads", reply.getInt("wait_switch_ads")).apply();
                        try {
                            settings.loadLanguage(new JSONObject(settings.prefs.getString("lang_content", "")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!settings.prefs.getBoolean("Language_chosen", false)) {
                            settings.editor.putBoolean("Language_chosen", true).apply();
                            if (reply.getBoolean("ShowLangList_WhenOpenAppFirstTime")) {
                                settings.showLanguageDialog();
                            }
                        }
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", adConfig.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", adConfig.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled", adConfig.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", adConfig.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", adConfig.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled")).apply();
                        settings.editor.putBoolean("ShowIn_ClickConnect_AdmobInterstitial", adConfig.getBoolean("ShowIn_ClickConnect_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", adConfig.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_Connecting_AdmobInterstitial", adConfig.getBoolean("ShowIn_Connecting_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_DisConnecting_AdmobInterstitial", adConfig.getBoolean("ShowIn_DisConnecting_AdmobInterstitial")).apply();
                        settings.editor.putInt("max_count_run_onresume", reply.getInt("max_count_run_onresume")).apply();
                        settings.editor.putBoolean("force_stop_other_vpn", reply.getBoolean("force_stop_other_vpn")).apply();
                        settings.editor.putInt("time_wait_splash_new", reply.getInt("time_wait_splash_new")).apply();
                        settings.editor.putInt("time_wait_progress_new_bc", reply.getInt("time_wait_progress_new_bc")).apply();
                        settings.editor.putInt("time_wait_progress_new_ac", reply.getInt("time_wait_progress_new_ac")).apply();
                        settings.editor.putInt("time_wait_progress_new_dc", reply.getInt("time_wait_progress_new_dc")).apply();
                        settings.editor.putInt("time_wait_progress_new_rw", reply.getInt("time_wait_progress_new_rw")).apply();
                        settings.editor.putBoolean("splash_vpn", reply.getBoolean("splash_vpn")).apply();
                        settings.editor.putBoolean("loop_check_show", reply.getBoolean("loop_check_show")).apply();
                        settings.editor.putBoolean("Enable_AdmobOpenApp", adConfig.getBoolean("Enable_AdmobOpenApp")).apply();
                        settings.editor.putString("AppOpenUnitId", adConfig.getString("AppOpenUnitId")).apply();
                        settings.editor.putBoolean("show_custom_ads", reply.getBoolean("show_custom_ads")).apply();
                        settings.editor.putString("CustomAds_full_url", reply.getString("CustomAds_full_url")).apply();
                        settings.editor.putString("CustomAds_full_img", reply.getString("CustomAds_full_img")).apply();
                        settings.editor.putString("CustomAds_full_id", reply.getString("CustomAds_full_id")).apply();
                        settings.editor.putString("notification", reply.getString("notification")).apply();
                        settings.editor.putBoolean("ShowAds_WhenVpnDisabled", reply.getBoolean("ShowAds_WhenVpnDisabled")).apply();
                        checkAppUpdate(reply.getInt("last_version"), reply.getBoolean("update_force"), reply.getString("update_url"));
                        settings.editor.putBoolean("show_custom_ads_native", reply.getBoolean("show_custom_ads_native")).apply();
                        settings.editor.putString("CustomAds_native_img", reply.getString("CustomAds_native_img")).apply();
                        settings.editor.putString("CustomAds_native_url", reply.getString("CustomAds_native_url")).apply();
                        settings.editor.putString("share_content", reply.getString("share_content")).apply();
                        settings.editor.putString("share_url", reply.getString("share_url")).apply();
                        settings.editor.putString("support_url", reply.getString("support_url")).apply();
                        settings.editor.putString("privacy_url", reply.getString("privacy_url")).apply();
                        // The open message appears when open_main_app is a multiple of 3 and the
                        // text differs from the last one shown; at 6 launches a new message shows,
                        // and the same text never shows twice in a row.
                        if (!reply.getString("open_message").equals("empty")
                                && settings.prefs.getInt("open_main_app", 1) % 3 == 0
                                && !settings.prefs.getString("last_open_message", "").equals(reply.getString("open_message"))) {
                            showMessageDialog(reply.getString("open_message"));
                            settings.editor.putString("last_open_message", reply.getString("open_message")).apply();
                        }
                        settings.translateViews(findViewById(R.id.parent));
                        // getLanguageImageUrl may return the text "null" for Picasso when no
                        // language matches.
                        Picasso.get().load(getLanguageImageUrl()).resize(100, 100).into((ImageView) findViewById(R.id.IMG_Language));
                        // Splash connection: stopVpn only redraws here because authConnecting was
                        // set above, and the connect flow starts at once.
                        if (!isVpnEnabled() && !retry && settings.prefs.getBoolean("splash_vpn", false)
                                && isVpnPrepared(getApplicationContext())) {
                            stopVpn();
                            startConnection();
                        }
                    } else {
                        // On a failed result the splash bar is hidden and the next domain tried
                        // after 1 s, with the reply's "body" shown as a toast.
                        progressBar.setVisibility(View.GONE);
                        new Handler().postDelayed(() -> retryAfterMessage(reply, retry), 1000L);
                        Log.e("#####->", "Error Domain");
                    }
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    new Handler().postDelayed(() -> retryAfterException(retry, e), 1000L);
                }
                // This runs after success and after a parse failure alike, so consent setup is
                // requested on every reply that reaches onResponse.
                updateAdAppId();
            }

            @Override
            public void onError(ANError error) {
                progressBar.setVisibility(View.GONE);
                new Handler().postDelayed(() -> retryAfterError(error, retry), 1000L);
            }
        });
    }

    /**
     * Hides the toast now and marks it GONE after 1 s, even if the slide animation is cut short.
     */
    private void dismissToast() {
        toastLayout.setEnabled(false);
        hideToast();
        new Handler().postDelayed(() -> toastLayout.setVisibility(View.GONE), 1000L);
    }

    /**
     * Each handler first drops whatever it had queued, including the job's own timed post, then
     * runs the job right away.
     */
    private void runPendingActionsNow() {
        for (int i = 0; i < pendingHandlers.size(); i++) {
            pendingHandlers.get(i).removeCallbacksAndMessages(null);
            pendingHandlers.get(i).postDelayed(pendingRunnable, 0L);
        }
        pendingRunnable = null;
        pendingHandlers = new ArrayList<>();
        pendingAdId = null;
    }

    /**
     * Yes on the disconnect question. It requests Full_Dc and turns the sheet into a locked
     * progress view; the disconnect job runs after the Dc wait unless an ad releases it sooner.
     */
    private void stopDisconnectFlow(View view) {
        if (isVpnEnabled()) {
            requestAdOnUi("Full_Dc");
            Handler closeHandler = new Handler();
            Runnable job = () -> onDisconnectTimeout();
            closeHandler.postDelayed(job, settings.prefs.getInt("time_wait_progress_new_dc", 60000));
            // With 60000 ms the ad attempt is at 59500 ms, just before the job.
            showInterstitialOnUi(settings.prefs.getInt("time_wait_progress_new_dc", 60000) - 500, "Full_Dc");
            pendingRunnable = job;
            pendingHandlers.add(closeHandler);
            pendingAdId = "Full_Dc";
            disconnectDialog.setCancelable(false);
            disconnectDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
            disconnectDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
            ((TextView) disconnectDialog.findViewById(R.id.del_title_txt)).setText(settings.translate("Disconnecting"));
            disconnectDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
            startProgressAnimation(settings.prefs.getInt("time_wait_progress_new_dc", 60000),
                    disconnectDialog.findViewById(R.id.custom_progressbar), disconnectDialog, true);
            disconnectDialog.findViewById(R.id.disconnect_alert).setVisibility(View.GONE);
        }
    }

    /**
     * Menu sheet with notification, share and privacy entries; each closes the sheet before
     * acting.
     */
    private void showOptionsMenu() {
        BottomSheetDialog bottomDialog = new BottomSheetDialog(this, dialogStyle);
        bottomDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomDialog.setContentView(R.layout.options_menu_dialog_bottom);
        bottomDialog.setCancelable(true);
        bottomDialog.findViewById(R.id.parent_notification).setOnClickListener(view -> notifyMessage(bottomDialog, view));
        bottomDialog.findViewById(R.id.parent_share).setOnClickListener(view -> shareAppFromMenu(bottomDialog, view));
        bottomDialog.findViewById(R.id.parent_privacy).setOnClickListener(view -> openPrivacy(bottomDialog, view));
        settings.translateViews(bottomDialog.findViewById(R.id.parent));
        bottomDialog.show();
    }

    /**
     * Applies the window style for the splash's current visibility, saves that visibility as the
     * tag and adds a layout listener to follow later changes.
     */
    private void toggleSplash() {
        View linearLayout = findViewById(R.id.linear_splash);
        if (linearLayout.getVisibility() == View.VISIBLE) {
            setFullscreen();
        } else {
            setStatusBarTheme();
        }
        linearLayout.setTag(linearLayout.getVisibility());
        linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> onSplashVisibilityChanged(linearLayout));
    }

    /**
     * Request code 70 starts an OpenVPN profile and 71 the ray controller, both in
     * onActivityResult.
     */
    private void startVpnPermission(String vpnTypeName) {
        int requestCode;
        if (!vpnTypeName.equals("rayvpn") && !vpnTypeName.equals("ray_vpn")) {
            requestCode = 70;
        } else {
            requestCode = 71;
        }
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // Marks the coming pause as a permission screen before it opens.
            awaitingPermission = true;
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // When consent already exists the result handler is called directly with RESULT_OK, so
            // both paths end in the same start.
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    private void cancelDisconnect(View view) {
        disconnectDialog.dismiss();
    }

    /**
     * Decrypts the ray config with keys built from six Secrets getters, runs it through
     * decryptConfig, and stores it as last_ray_config; a failure restarts the app.
     */
    private void saveRayConfig(String encodedRayConfig) {
        Secrets secrets = new Secrets();
        String decryptedConfig = CryptoHelper.decrypt(secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "."
                + secrets.getfc96fdf7c6c6fa130dfdbc406b26e68a(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "."
                + secrets.get294ef20e05970de0c3cecab7e7456f65(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                encodedRayConfig,
                secrets.getfb39e04e45558c0481b428be4277f04c(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "."
                + secrets.getf592b0b72720d22def62f7f174831e74(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "."
                + secrets.get0907a9e8d3d05cafbb0ed6e92b26a932(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
        String rayConfig;
        try {
            rayConfig = decryptConfig(decryptedConfig);
        } catch (Exception e) {
            getInstance().restartApp();
            return;
        }
        settings.editor.putString("last_ray_config", rayConfig).apply();
    }

    /**
     * White status bar with dark icons for the splash; setting the light-bar flag replaces the
     * other UI flags.
     */
    private void setFullscreen() {
        try {
            hideSystemUi();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The light-status-bar flag on API 23+ keeps the icons dark on the white bar.
            getWindow().setStatusBarColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Logs a form error if there was one; canRequestAds is queried and its answer not used.
     */
    private void onConsentResult(FormError formError) {
        if (formError != null) {
            Log.w("=====>", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }
        consentInformation.canRequestAds();
    }

    /**
     * Builds the disconnect question: close and No dismiss it, Yes starts the disconnect flow.
     */
    private void showDisconnectDialog() {
        disconnectDialog = new BottomSheetDialog(this, dialogStyle);
        disconnectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        disconnectDialog.setContentView(R.layout.dialog_disconnec_ask);
        disconnectDialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(disconnectDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        disconnectDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> dismissDisconnectDialog(v));
        disconnectDialog.findViewById(R.id.bt_ok).setOnClickListener(v -> stopDisconnectFlow(v));
        disconnectDialog.findViewById(R.id.bt_no).setOnClickListener(v -> cancelDisconnect(v));
        settings.translateViews(disconnectDialog.findViewById(R.id.parent));
        disconnectDialog.show();
        disconnectDialog.getWindow().setAttributes(lp);
    }

    /**
     * Token sent with every server post: a SHA-256 hex digest of one secret, the current UTC hour
     * and another secret, so its value changes once an hour.
     */
    public String generateAuthToken() {
        Date now = new Date();
        // Hour precision; a request made at 14:37 UTC puts "T14Z" after the date.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = df.format(now);
        String hashString = settings.secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + formattedDate
                + settings.secrets.get4b01a51dee9e3a205824aea188bb4a02(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="));
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(hashString.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff stops sign extension, so the byte -1 gives "ff" and 10 gives
                // "a", padded to "0a"; 32 bytes make 64 hex characters.
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // If hashing fails the screen finishes and "xxxx" is sent instead.
            finish();
            return "xxxx";
        }
    }

    /**
     * Entry point of the show chain, callable from any thread.
     */
    public void showInterstitialOnUi(int delay, String placement) {
        runOnUiThread(() -> showInterstitialLater(placement, delay));
    }

    /**
     * Shows a loaded rewarded ad; a show error is swallowed.
     */
    public void showRewardAd() {
        if (debugMode) {
            Toast.makeText(getApplicationContext(), "WIN: FairBid[RW]", Toast.LENGTH_SHORT).show();
        }
        try {
            Rewarded.show(settings.prefs.getString("FairBidUnitId_reward", "null"), this);
        } catch (Exception ignored) {
        }
    }

    /**
     * context is unused; the takeover check starts 2 s after onCreate, and init follows it.
     */
    public void initConnectCallback(Context context, ConnectCallback callback) {
        new Handler().postDelayed(() -> startVpnDelayed(callback), 2000L);
    }

    /**
     * True when any network of type VPN is connected, including one set up by another app.
     */
    public boolean isVpnConnected() {
        try {
            for (NetworkInfo info : ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
                if ("VPN".equalsIgnoreCase(info.getTypeName()) && info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("--->", "vpn check");
            return false;
        }
    }

    /**
     * Does nothing while the sheet is already open.
     */
    public void showNotificationPermission() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new BottomSheetDialog(this, dialogStyle);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setCancelable(true);
        permissionDialog.setContentView(R.layout.dialog_access_notification);
        permissionDialog.findViewById(R.id.bt_continue).setOnClickListener(view -> onNotificationContinue(view));
        settings.translateViews(permissionDialog.findViewById(R.id.parent));
        permissionDialog.show();
    }

    /**
     * During auth mode the state is recorded but the button keeps showing disconnected.
     */
    public void setConnected() {
        vpnState = "connected";
        if (authConnecting) {
            return;
        }
        runOnUiThread(() -> showConnectedState());
    }

    public void setConnecting() {
        vpnState = "connecting";
        runOnUiThread(() -> showConnectingState());
    }

    public void setDisconnected() {
        vpnState = "disconnected";
        runOnUiThread(() -> showDisconnectedState());
    }

    public void onVpnConnected() {
        // rayConnected, set by the takeover in startVpnDelayed, blocks connect callbacks until
        // the takeover is done.
        if (rayConnected) {
            return;
        }
        lastConnectTime = null;
        Log.e("========>", "CONNECTED");
        // A connected report while the screen is inactive only clears the timer.
        if (!activityActive) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> onConnectedUi());
    }

    /**
     * While paused, a closed tunnel ends the process straight away.
     */
    public void onVpnClosed() {
        if (lifecycleState.equals("pause")) {
            try {
                finish();
                System.exit(0);
            } catch (Exception ignored) {
            }
        }
        if (rayConnected) {
            return;
        }
        Log.e("----->", "onConnectClose");
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        vpnState.equals("connecting");
    }

    /**
     * Runs the system ping off the main thread.
     */
    public void pingTcp(JSONObject config, JSONObject tunnelConfig, boolean tunnelMode) {
        new Thread(() -> runTcpPing(tunnelMode, config, tunnelConfig)).start();
    }

    public boolean isVpnEnabled() {
        Log.e("=========>", vpnState + ":::");
        // && binds tighter than ||, so the "running" test qualifies only the ray part.
        return VpnStatus.i() || V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED
                && !vpnState.equals("running");
    }

    /**
     * Runs the HTTP ping setup off the main thread.
     */
    public void pingHttp(JSONObject config, JSONObject tunnelConfig, boolean tunnelMode) {
        new Thread(() -> pingHost(tunnelMode, config, tunnelConfig)).start();
    }

    /**
     * Checks the usual su locations; onResume ends the process when any check finds one.
     */
    public boolean isRooted() {
        String[] paths = {"/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean isVpnActive() {
        // The ray controller reporting connected or connecting counts as active; otherwise the
        // answer comes from VpnStatus.
        if (!VpnStatus.h() && V2rayController.getConnectionState() != V2rayConstants.CONNECTION_STATES.CONNECTED
                && V2rayController.getConnectionState() != V2rayConstants.CONNECTION_STATES.CONNECTING) {
            return VpnStatus.k();
        }
        return true;
    }

    /**
     * Schedules this screen to open 100 ms from now through an alarm, then ends the process; all
     * static and instance state starts afresh.
     */
    public void restartApp() {
        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 123456, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100L, pendingIntent);
            System.exit(0);
        } catch (Exception e) {
            Log.e("==========>", e + "::");
        }
    }

    /**
     * Skipped while finishing; the sheet is built on the UI thread.
     */
    public void showConnectingDialog() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showConnectionChecker());
    }

    /**
     * Fades the given layout in and re-applies the window style.
     */
    public void showSplashLayout(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
        layout.animate().alpha(1.0f).setDuration(500L).setListener(null);
        toggleSplash();
    }

    /**
     * Does nothing when server_list is empty or does not parse. Otherwise it shows "finding
     * server", resets the ping count and draws a server after 1 s.
     */
    public void startConnection() {
        if (!settings.prefs.getString("server_list", "").equals("")) {
            try {
                if (new JSONArray(settings.prefs.getString("server_list", "")).length() <= 0) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
            setConnecting();
            pingDetailsText.setText(settings.translate("finding server"));
            new Handler().postDelayed(() -> {
                pingRetryCount = 0;
                fetchServerConfig();
            }, 1000L);
        }
    }

    /**
     * Always redraws the disconnected state. In auth mode it stops nothing; otherwise it stops the
     * ray controller, the tunnel controller and, when its management link exists, OpenVPN.
     */
    public void stopVpn() {
        try {
            getInstance().setDisconnected();
        } catch (Exception ignored) {
        }
        if (authConnecting) {
            return;
        }
        try {
            V2rayController.stopV2ray(this);
        } catch (Exception e) {
            Log.e("=========>", e + ":::");
        }
        TunnelController.stop(this);
        OpenVPNService service = OpenVpnActivity.vpnService;
        if (service != null && service.getManagement() != null) {
            OpenVpnActivity.vpnService.getManagement().stopVPN(false);
        }
    }

    public void vibrateOnUi() {
        runOnUiThread(() -> vibrate());
    }

    /**
     * Sent to the server as "username".
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), "android_id");
    }

    /**
     * Custom toast that slides up, overshoots and settles, then hides after delay; skipped during
     * a splash connection. Types other than "success" and "warning" keep the previous background.
     */
    public void showToast(String type, int delay, String title, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (splashConnecting) {
                    return;
                }
                toastLayout.setEnabled(true);
                toastLayout.setVisibility(View.VISIBLE);
                ImageView bg = toastLayout.findViewById(R.id.IMG_bg);
                if (type.equals("success")) {
                    bg.setImageResource(R.drawable.toast_success);
                } else if (type.equals("warning")) {
                    bg.setImageResource(R.drawable.toast_warning);
                }
                ((TextView) toastLayout.findViewById(R.id.TXT_title)).setText(settings.translate(title));
                ((TextView) toastLayout.findViewById(R.id.TXT_body)).setText(settings.translate(message));
                toastLayout.setTranslationY(500.0f);
                toastLayout.animate().translationY(-100.0f).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toastLayout.animate().translationY(0.0f).setDuration(200L).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });
                    }
                });
                new Handler().postDelayed(() -> hideToast(), delay);
            }
        });
    }

    /**
     * Any output from which su counts as rooted; any error counts as not rooted.
     */
    public boolean checkSuBinary() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Checks for well-known root manager APKs in the system app folder.
     */
    public boolean checkRootApps() {
        String[] rootApps = {"/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/Magisk.apk"};
        for (String app : rootApps) {
            if (new File(app).exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 124) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();
                // A cancelled update prompt comes back only when startUpdateFlow flagged it; any
                // other failure always retries.
                if (updateRequested) {
                    checkInAppUpdate();
                }
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                checkInAppUpdate();
            }
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 70) {
                VPNLaunchHelper.startOpenVpn(getProfile(), this);
            } else if (requestCode == 71) {
                V2rayController.startV2ray(this, "World", settings.prefs.getString("xd_v2ray_routing", ""),
                        settings.prefs.getString("last_ray_config", ""), null);
                // The ray start reports no connect event here, so the connected path is run 1.5 s
                // later.
                new Handler().postDelayed(() -> reconnectAfterStart(), 1500L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only shows the toast; a second press within 2 s runs the default back
        // handling and finishes.
        if (backPressed) {
            super.onBackPressed();
            finish();
            return;
        }
        backPressed = true;
        Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(() -> resetBackPressed(), 2000L);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activityActive = true;
        instance = this;
        settings = new AppSettings(this);
        ActivityTracker.register(this);
        // On first run only, the language follows the system locale: Persian and Iran variants
        // pick "fa", anything else "en".
        if (!settings.prefs.getBoolean("first_open_language_setup", false)) {
            settings.editor.putBoolean("first_open_language_setup", true).apply();
            String language = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Resources.getSystem().getConfiguration().getLocales().get(0)
                    : Resources.getSystem().getConfiguration().locale).getLanguage();
            Locale locale = Locale.ROOT;
            if (!language.toLowerCase(locale).equals("fa") && !language.toLowerCase(locale).equals("ir")
                    && !language.toLowerCase(locale).equals("iran") && !language.toLowerCase(locale).equals("persian")
                    && !language.equals("\u0641\u0627\u0631\u0633\u06cc")
                    && !language.equals("\u0627\u06cc\u0631\u0627\u0646")) {
                settings.editor.putString("lang", "en").apply();
            } else {
                settings.editor.putString("lang", "fa").apply();
            }
        }
        forceStopOtherVpn = settings.prefs.getBoolean("force_stop_other_vpn", false);
        // A null bundle means a fresh start rather than a recreation, so the ray controller is set
        // up once per start.
        if (bundle == null) {
            V2rayController.init(this, R.drawable.icon, getString(R.string.app_name));
        }
        findViewById(R.id.linearLayout_title).setOnClickListener(view -> showRealIp(view));
        // The ray service's state broadcasts are handled on the UI thread; only DISCONNECTED acts,
        // by running the closed path.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private void handleState(Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return;
                }
                Serializable serializable = extras.getSerializable("CONNECTION_STATE_EXTRA");
                if (!(serializable instanceof V2rayConstants.CONNECTION_STATES)) {
                    return;
                }
                switch ((V2rayConstants.CONNECTION_STATES) serializable) {
                    case DISCONNECTED:
                        MainActivity.getInstance().onVpnClosed();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(() -> handleState(intent));
            }
        };
        stateReceiver = receiver;
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; the flag exists
        // from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"));
        }
        appVersionCode = 1;
        appPackageName = "ne.virtuals.network";
        requestQueue = Volley.newRequestQueue(this);
        snowView = findViewById(R.id.SnowView_);
        // A tunnel left over from an earlier run is stopped before anything starts.
        if (VpnStatus.l()) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
        }
        pendingStart = false;
        // Counts launches; the open-message rule in initSession reads it.
        settings.editor.putInt("open_main_app", settings.prefs.getInt("open_main_app", 0) + 1).apply();
        domains = new String[]{"YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD"};
        vpnDomains = new String[]{"bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ"};
        if (!settings.prefs.getString("lang_content", "").equals("")) {
            try {
                settings.loadLanguage(new JSONObject(settings.prefs.getString("lang_content", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            settings.translateViews(findViewById(R.id.parent));
        }
        splashLayout = findViewById(R.id.linear_splash);
        mainLayout = findViewById(R.id.linear_main);
        pingDetailsText = findViewById(R.id.TXT_ping_details);
        progressBar = findViewById(R.id.custom_progressbar);
        typewriter = findViewById(R.id.TXT_circleView);
        typewriter.setCharacterDelay(300L);
        disconnectIcon = findViewById(R.id.IMG_BT_N_disconnect_vpn);
        connectIcon = findViewById(R.id.IMG_BT_N_connect_vpn);
        connectingIcon = findViewById(R.id.IMG_BT_N_connecting_vpn);
        rotateAnimation.setDuration(1000L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        Animation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(30000L);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        findViewById(R.id.kobsss).startAnimation(animation);
        // Without a network only the retry sheet appears and onCreate stops here, so nothing
        // below, including init, runs until the screen restarts.
        if (!hasNetworkConnection()) {
            BottomSheetDialog noNetworkDialog = new BottomSheetDialog(this, dialogStyle);
            noNetworkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            noNetworkDialog.setContentView(R.layout.dialog_wifi_not_found);
            noNetworkDialog.setCancelable(false);
            noNetworkDialog.findViewById(R.id.BTN_RetryVpn)
                    .setOnClickListener(view -> restartActivity(noNetworkDialog, view));
            settings.translateViews(noNetworkDialog.findViewById(R.id.parent));
            noNetworkDialog.show();
            return;
        }
        vpnTypeGroup = findViewById(R.id.Choose_VpnType);
        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
        }
        vpnType = settings.prefs.getString("VpnType", "xd_sh");
        // The protocol can change only while no tunnel is up or starting; otherwise a toast asks
        // to disconnect and the stored choice is checked again.
        vpnTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!isVpnActive() && !isVpnEnabled() && !VpnStatus.j()) {
                    settings.editor.putString("VpnType", getSelectedVpnType(group).toLowerCase()).apply();
                    vpnType = settings.prefs.getString("VpnType", "xd_sh");
                    return;
                }
                Toast.makeText(getApplicationContext(), settings.translate("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                    vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                    vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                } else {
                    vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                }
            }
        });
        toastLayout = findViewById(R.id.xd_toast);
        toastLayout.setOnClickListener(view -> toggleXdToast(view));
        findViewById(R.id.Connection_VPN_Manager).setOnClickListener(view -> onConnectButtonClick(view));
        setStateListener(new OpenVpnActivity.StateListener() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onAuthFailed() {
                Log.e("----->", "onAuthFailed");
                onVpnClosed();
            }

            @Override
            public void onConnectClose() {
                Log.e("----->", "onConnectClose");
                onVpnClosed();
            }

            @Override
            public void onUnknown() {
                Log.e("----->", "onUnknown");
                onVpnClosed();
            }

            @Override
            public void onReconnecting() {
            }

            @Override
            public void onConnecting() {
                if (!vpnState.equals("connecting")) {
                    setConnecting();
                }
            }

            @Override
            public void onConnected() {
                onVpnConnected();
            }
        });
        findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(view -> hideCustomNativeAd(view));
        findViewById(R.id.linearLayoutLanguage).setOnClickListener(view -> openLanguage(view));
        findViewById(R.id.linearMenu).setOnClickListener(view -> openMenu(view));
        // All server posts share 5 s connect, read and write timeouts.
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        AndroidNetworking.initialize(this, clientBuilder.connectTimeout(5L, unit).readTimeout(5L, unit).writeTimeout(5L, unit).build());
        // Starts the launch chain: takeover check, then init against the first domain.
        initConnectCallback(this, ready -> connectWithDomain(ready));
        updateManager = AppUpdateManagerFactory.create(getApplicationContext());
        checkInAppUpdate();
        showRulesDialog();
        // Rewarded listener: shows ads as they load and updates the reward sheet on completion,
        // show failure and unavailability.
        Rewarded.setRewardedListener(new RewardedListener() {
            @Override
            public void onAvailable(String placement) {
                if (!activityActive) {
                    return;
                }
                Log.e("------>", "FairBid onAvailable [RW]");
                if (debugMode) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid reward onAvailable", Toast.LENGTH_SHORT).show();
                }
                Rewarded.getImpressionData(placement);
                if (settings.prefs.getBoolean("Max_Show_Ads", true)) {
                    showRewardAd();
                }
                showRewardAd();
                Toast.makeText(getApplicationContext(), settings.translate("Wait until Ads are finished"), Toast.LENGTH_LONG).show();
                rewardHandler.removeCallbacksAndMessages(null);
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onCompletion(String placement, boolean completed) {
                if (!activityActive) {
                    return;
                }
                // An ad closed early re-enables the button as "Try Again" and shows an error in
                // the sheet.
                if (!completed) {
                    rewardConfirmButton.setEnabled(true);
                    rewardConfirmButton.setAlpha(1.0f);
                    rewardConfirmButton.setText(settings.translate("Try Again"));
                    dialogTitleText.setText(settings.translate("Error - You must wait until end ADS"));
                    dialogIcon.setImageResource(R.drawable.disconnect_icon_alert);
                    Toast.makeText(getApplicationContext(), settings.translate("Error - You must wait until end ADS"), Toast.LENGTH_LONG).show();
                    return;
                }
                Log.e("------>", "FairBid onCompletion [RW]");
                Toast.makeText(getApplicationContext(), settings.translate("SUCCESS - Your Speed Increased"), Toast.LENGTH_LONG).show();
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardConfirmButton.setVisibility(View.GONE);
                    rewardDialog.setCancelable(true);
                    ((Button) rewardDialog.findViewById(R.id.bt_no)).setText(settings.translate("Close"));
                    dialogTitleText.setText(settings.translate("SUCCESS - Your Speed Increased"));
                    dialogIcon.setImageResource(R.drawable.tick);
                }
            }

            @Override
            public void onHide(String placement) {
                Log.e("------>", "FairBid onHide [RW]");
            }

            @Override
            public void onRequestStart(String placement, String requestId) {
                Log.e("------>", "FairBid onRequestStart [RW]");
            }

            @Override
            public void onShow(String placement, ImpressionData impressionData) {
                Log.e("------>", "FairBid onShow [RW]");
            }

            @Override
            public void onShowFailure(String placement, ImpressionData impressionData) {
                Log.e("------>", "FairBid onShowFailure [RW]");
                if (!activityActive) {
                    return;
                }
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardConfirmButton.setEnabled(true);
                    rewardConfirmButton.setAlpha(1.0f);
                    rewardConfirmButton.setText(settings.translate("Try Again"));
                    dialogTitleText.setText(settings.translate("Ads Not Found - Try Again"));
                }
            }

            @Override
            public void onUnavailable(String placement) {
                if (!activityActive) {
                    return;
                }
                if (debugMode) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid reward onUnavailable", Toast.LENGTH_SHORT).show();
                }
                rewardHandler.removeCallbacksAndMessages(null);
                Log.e("------>", "FairBid onUnavailable [RW]");
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardConfirmButton.setEnabled(true);
                    rewardConfirmButton.setAlpha(1.0f);
                    rewardConfirmButton.setText(settings.translate("Try Again"));
                    dialogTitleText.setText(settings.translate("Ads Not Found - Try Again"));
                    rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(String placement) {
            }
        });
        // Interstitial listener. onShow marks the ad as showing and releases any pending wait job;
        // onHide finishes the splash handover or the deferred auth stop.
        Interstitial.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onAvailable(String placement) {
                Log.e("==========>", "XXXXXXXXXXXXXX");
            }

            @Override
            public void onClick(String placement) {
                Log.e("------>", "FairBid onClick");
            }

            @Override
            public void onHide(String placement) {
                Log.e("------>", "FairBid onHide");
                interstitialShowing = false;
                // Handover deferred by onInitSuccess while the ad was on screen.
                if (splashConnecting) {
                    splashConnecting = false;
                    authConnecting = true;
                    stopVpn();
                }
                if (pendingVpnAuth) {
                    pendingVpnAuth = false;
                    stopVpn();
                }
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            }

            @Override
            public void onRequestStart(String placement, String requestId) {
                Log.e("------>", "FairBid onRequestStart");
                onInterstitialEvent("onRequestStart");
                if (debugMode) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onRequestStart", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onShow(String placement, ImpressionData impressionData) {
                Log.e("------>", "FairBid onShow : " + placement);
                // The button is dimmed to 0.1 and disabled while the ad covers the screen, and
                // onHide restores it.
                findViewById(R.id.Connection_VPN_Manager).setAlpha(0.1f);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
                interstitialShowing = true;
                if (debugMode) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onShow", Toast.LENGTH_SHORT).show();
                }
                Log.e("==============>", String.valueOf(pendingRunnable) + " | " + String.valueOf(pendingHandlers) + " | " + pendingAdId);
                if (pendingRunnable != null && pendingHandlers.size() > 0 && pendingAdId != null) {
                    progressRunning = false;
                    runPendingActions();
                }
                try {
                    // The id received is mapped back to its placement so the poll list drops it.
                    pendingAds.remove(unitIdToPlacement(placement));
                } catch (Exception ignored) {
                }
                onInterstitialEvent("onShow");
            }

            @Override
            public void onShowFailure(String placement, ImpressionData impressionData) {
                Log.e("------>", "FairBid onShowFailure");
                onInterstitialEvent("onShowFailure");
                if (debugMode) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onShowFailure", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onUnavailable(String placement) {
                Log.e("------>", "FairBid onUnavailable : " + placement);
                if (debugMode) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onUnavailable", Toast.LENGTH_SHORT).show();
                }
                onInterstitialEvent("onUnavailable");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Marks the screen as gone before the background check, so it acts as it would for a
        // pause, and that check may end the process.
        activityActive = false;
        lifecycleState = "pause";
        checkBackgroundState();
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
        Log.e("========>", "onDestroy");
        ActivityTracker.unregister(this);
        removeStateListener();
        try {
            if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
                connectionCheckDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        try {
            if (disconnectDialog != null && disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        try {
            pendingRunnable = null;
            pendingHandlers = new ArrayList<>();
            pendingAdId = null;
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleState = "pause";
        if (!isVpnEnabled()) {
            // onResume clears both ten-minute posts with pauseHandler's. exitApp is armed only
            // when no tunnel was up at pause time, while exitIfDisconnected checks again when it
            // fires.
            exitHandler.postDelayed(() -> exitApp(), 600000L);
        }
        exitHandler2.postDelayed(() -> exitIfDisconnected(), 600000L);
        // The 15 s check decides whether to stop a start left in the background.
        pauseHandler.postDelayed(() -> scheduleExitCheck(), 15000L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 112 counts denials, and a grant resets the count; two denials make
        // onNotificationContinue open settings instead.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                settings.editor.putInt("deny_POST_NOTIFICATIONS", 0).apply();
            } else {
                settings.editor.putInt("deny_POST_NOTIFICATIONS", settings.prefs.getInt("deny_POST_NOTIFICATIONS", 0) + 1).apply();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        toggleSplash();
        activityActive = true;
        pauseHandler.removeCallbacksAndMessages(null);
        exitHandler.removeCallbacksAndMessages(null);
        exitHandler2.removeCallbacksAndMessages(null);
        try {
            // A rooted device ends the process on every resume.
            if (isRooted() || checkSuBinary() || checkRootApps()) {
                Runtime.getRuntime().exit(0);
                finish();
            }
        } catch (Exception ignored) {
        }
        Log.e("========>", "onResume");
        lifecycleState = "resume";
        // Finishes a disconnect whose wait ran out while the screen was paused.
        if (pendingStart) {
            new Handler().postDelayed(() -> disconnectAndDismiss(), 2000L);
        }
        if (isVpnEnabled()) {
            setConnected();
        } else if (isVpnActive()) {
            setConnecting();
        } else {
            setDisconnected();
        }
        // With the default of 8, the eighth resume in a process relaunches the app.
        int limit = maxResumeCount = settings.prefs.getInt("max_count_run_onresume", 8);
        if (++resumeCount >= limit) {
            restartApp();
        }
        // A fresh AppSettings reads the same preferences; Show_Ads_OnResume shows any ready
        // interstitial.
        if (new AppSettings(this).prefs.getBoolean("Show_Ads_OnResume", false)) {
            showInterstitialOnUi(0, "All");
        }
    }

    /**
     * Skipped when the screen is inactive; otherwise it hops to the UI thread.
     */
    public void showInterstitialNow(int delay, String placement) {
        if (!activityActive) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> showInterstitialDelayed(placement, delay));
    }

    /**
     * Hops to the UI thread before asking for VPN consent.
     */
    public void startVpnTypeOnUi(String type) {
        runOnUiThread(() -> startVpnPermission(type));
    }

    @Override
    public String decryptConfig(String data) {
        return CryptoHelper.decrypt(settings.secrets.get6cf9409a3d91e55057d28a9114b6747a(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                + "openvpnMainActivity", data,
                "thisToast"
                + settings.secrets.getb65b9f0ca59ce4652474c1aa7e0f15ba(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
    }

    @Override
    public Intent getLaunchIntent() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), MainActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Receives whether the takeover in startVpnDelayed ran.
     */
    public interface ConnectCallback {
        void onResult(boolean ready);
    }

    /**
     * Receives whether FairBid mediation started.
     */
    public interface InitCallback {
        void onResult(boolean ready);
    }
}
