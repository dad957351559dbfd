package com.xd.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import configserver.ConfigServer;

import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host's part under Robolectric, shared by the launcher and the tests: the config server on
 * this machine (server_url points the app at it), the services that the app starts, activities that
 * it starts again, the main looper run against real time, and System.exit caught and counted.
 */
public class AppHost {
    public final ConfigServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public int exits;
    public boolean vpnConsent = true;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost() throws Exception {
        server = new ConfigServer(0, "stubs/configserver/initialize.json");
        server.start();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCaught();
            }
        });
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        new AppSettings(app).editor.putString("server_url", server.url()).apply();
    }

    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Runs the app for ms of its time, letting replies from the network come in as it goes. */
    public void run(long ms) {
        for (long elapsed = 0; elapsed < ms; elapsed += 100) {
            try {
                Thread.sleep(15);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (ExitCaught e) {
                exits++;
            } catch (InterruptedException e) {
                return;
            }
            startServices();
            followActivities();
        }
    }

    /** Does what Android does for the services that the app starts. */
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            try {
                service.withIntent(intent).startCommand(0, 1);
            } catch (ExitCaught e) {
                exits++;
            }
        }
    }

    /**
     * The system's VPN consent dialog is answered with vpnConsent (accepting grants it for good). A
     * MainActivity that the app starts (retry, language choice) replaces the finished one.
     */
    private void followActivities() {
        ShadowActivity.IntentForResult forResult = shadowOf(activity()).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.getComponent() != null
                && forResult.intent.getComponent().getPackageName().equals("com.android.vpndialogs")) {
            shadowOf(activity()).getNextStartedActivityForResult();
            if (vpnConsent) {
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(activity()).receiveResult(forResult.intent, vpnConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return;
        }
        Intent intent = shadowOf(activity()).getNextStartedActivity();
        if (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        }
    }

    /** Clicks the view with this id name, in the dialog in front or else on the screen. */
    public void tap(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = frontDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) {
            view = activity().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        view.performClick();
    }

    public Dialog frontDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The shown texts of the screen, then of the dialog in front. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        collect(activity().getWindow().getDecorView(), text);
        Dialog dialog = frontDialog();
        if (dialog != null) {
            text.append("\n[dialog]");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            text.append(" | [").append(view.getResources().getResourceEntryName(view.getId())).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public void close() {
        server.stop();
        System.setSecurityManager(null);
    }

    /** Thrown in place of ending the JVM. */
    public static class ExitCaught extends SecurityException {
    }
}
