package com.xd.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import configserver.ConfigServer;

import de.blinkt.openvpn.core.VpnStatus;

import dev.dev7.lib.v2ray.V2rayController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import ne.virtuals.network.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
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
    /** False leaves the services that the app starts unstarted, as a system that fails to. */
    public boolean startServices = true;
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
                exits++;
                throw new ExitCaught();
            }
        });
        // Frames come only as run() moves the clock, so the endless animations don't move it.
        ShadowChoreographer.setPaused(true);
        Robolectric.setupContentProvider(PicassoProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        new AppSettings(app).editor.putString("server_url", server.url()).apply();
    }

    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Starts the app, waits out the splash and accepts the rules. */
    public MainActivity ready() {
        start();
        run(16000);
        if (frontDialog() != null && frontDialog().findViewById(R.id.BTN_submit) != null) {
            tap("BTN_submit");
            run(500);
        }
        return activity();
    }

    /** Sets a network that the system reports; Robolectric's info lacks the type name that the app reads. */
    public NetworkInfo network(int type, String name, boolean connected) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(info, name);
        shadowOf(manager).setDefaultNetworkActive(true);
        shadowOf(manager).setNetworkInfo(type, info);
        return info;
    }

    /** Presses connect until the app connects (the first press may end with the VPN consent). */
    public void connect() {
        for (int press = 0; press < 2 && !activity().vpnState.equals("connected"); press++) {
            tap("Connection_VPN_Manager");
            for (int wait = 0; wait < 40 && !activity().vpnState.equals("connected"); wait++) {
                run(500);
            }
        }
    }

    /** Calls MainActivity's method of that name and number of arguments. */
    public Object call(String name, Object... args) throws Exception {
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(activity(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object field(String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity());
    }

    public void setField(String name, Object value) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(activity(), value);
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Runs the app for ms of its time, letting replies from the network come in as it goes. */
    public void run(long ms) {
        for (long elapsed = 0; elapsed < ms; elapsed += 100) {
            try {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (ExitCaught e) {
                // counted by checkExit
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
        while (startServices && (intent = shadowOf(app).getNextStartedService()) != null) {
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
                // counted by checkExit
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

    /** Stops the server and every engine, whose state outlives the test. */
    public void close() {
        services.values().forEach(service -> service.destroy());
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        V2rayController.stopV2ray(app);
        server.stop();
        System.setSecurityManager(null);
    }

    /** Thrown in place of ending the JVM. */
    public static class ExitCaught extends SecurityException {
    }
}
