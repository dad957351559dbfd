/*
 * Runs the app end to end under Robolectric through AppHost. Each test gets a fresh host with its
 * own config server. It drives the screen by tapping view ids and moving app time forward with
 * run. It then checks vpnState, screen texts, stored preferences and the engines' global states.
 * tearDown closes the host after each test, since the engines' state would otherwise carry into
 * the next one. Tests that leave services unstarted act out a tunnel that never comes up.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import de.blinkt.openvpn.core.VpnStatus;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import ne.virtuals.network.R;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The start, connect, cancel, disconnect and protocol jobs, run as the launcher runs them. */
@RunWith(RobolectricTestRunner.class)
public class FlowsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) host.activity().findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsSplashThenStoresInitializeAndShowsMainScreen() throws Exception {
        host.start();
        Set<String> texts = new HashSet<>();
        // 160 steps of 100 ms cover 16 s of app time, and sampling the status text after each step
        // catches every splash phase shown in between.
        for (int step = 0; step < 160; step++) {
            host.run(100);
            texts.add(text(R.id.TXT_circleView));
        }
        assertTrue(texts.containsAll(Arrays.asList("Getting", "Initializ", "Success")));
        AppSettings settings = new AppSettings(host.app);
        // Five servers and the bc unit id are what the host's server answers from initialize.json.
        assertEquals(5, new JSONArray(settings.prefs.getString("server_list", "[]")).length());
        assertEquals("Full_Bc", settings.prefs.getString("FairBidUnitId_bc", ""));
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.XD_RAY_RadioBtn).getVisibility());
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.linear_main).getVisibility());
        assertEquals("disconnected", host.activity().vpnState);
    }

    @Test
    public void startWithoutServerEndsInErrorAndTryAgain() {
        // With the server stopped before start every initialize request fails, and 30 s of app
        // time lets that end in the error state.
        host.server.stop();
        host.start();
        host.run(30000);
        assertEquals("Error", text(R.id.TXT_circleView));
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.BTN_TryAgain).getVisibility());
    }

    @Test
    public void noNetworkShowsRetryAndChangedNetworkShowsChangeDialog() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both networks are reported disconnected, so the first start finds no connection and
        // shows the retry dialog.
        NetworkInfo wifi = host.network(ConnectivityManager.TYPE_WIFI, "WIFI", false);
        host.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        host.start();
        assertNotNull(host.frontDialog().findViewById(R.id.BTN_RetryVpn));
        // The first activity is torn down before the second start, since host.start builds a new
        // controller.
        host.controller.pause().stop().destroy();
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        // Storing accept_rules and granting VPN consent lets the second start skip both dialogs,
        // so the connect press reaches the network check.
        new AppSettings(host.app).editor.putBoolean("accept_rules", true).apply();
        ShadowVpnService.setPrepareResult(null);
        host.start();
        host.run(16000);
        // New extra info makes the Wi-Fi network look different from the one seen at start, and
        // the press must then open the change dialog rather than connect.
        shadowOf(wifi).setExtraInfo("another-network");
        host.tap("Connection_VPN_Manager");
        host.run(500);
        assertNotNull(host.frontDialog().findViewById(R.id.BTN_RetryVpn));
        assertEquals("disconnected", host.activity().vpnState);
    }

    @Test
    public void connectWithXdShGoesThroughTunnelAndOpenVpn() {
        host.ready();
        host.connect();
        host.run(10000);
        assertEquals("connected", host.activity().vpnState);
        assertTrue(VpnStatus.i());
        assertNotNull(XD_TUNNEL.getInstance());
        assertEquals("CONNECTED", text(R.id.TXT_title));
    }

    @Test
    public void connectWithXdRayGoesThroughRayEngine() {
        host.ready();
        host.tap("XD_RAY_RadioBtn");
        host.connect();
        assertEquals("connected", host.activity().vpnState);
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        assertFalse(VpnStatus.i());
    }

    @Test
    public void connectWithAllProtocolsDisabledUsesOpenVpnAlone() throws Exception {
        // All three protocol flags are turned off in the served config before ready, so the app
        // connects without any tunnel and no XD_TUNNEL instance exists.
        host.server.config.put("global_enable_xd_sh", false).put("global_enable_xd_tunnel", false).put("global_enable_xd_ray", false);
        host.ready();
        host.connect();
        assertEquals("connected", host.activity().vpnState);
        assertTrue(VpnStatus.i());
        assertNull(XD_TUNNEL.getInstance());
    }

    @Test
    public void secondPressWhileConnectingCancels() {
        ShadowVpnService.setPrepareResult(null);
        // With services left unstarted XD_TUNNEL never runs, so the app stays in connecting and
        // the second press takes the cancel path.
        host.startServices = false;
        host.ready();
        host.tap("Connection_VPN_Manager");
        host.run(5000);
        assertEquals("connecting", host.activity().vpnState);
        host.activity().findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        host.activity().findViewById(R.id.Connection_VPN_Manager).setAlpha(1.0f);
        host.tap("Connection_VPN_Manager");
        // 20 s of app time lets the cancel finish, leaving every engine stopped and no tunnel
        // instance.
        host.run(20000);
        assertEquals("disconnected", host.activity().vpnState);
        assertFalse(VpnStatus.i());
        assertNull(XD_TUNNEL.getInstance());
    }

    @Test
    public void tunnelThatNeverComesUpTimesOutWithErrorToastAndReport() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        host.startServices = false;
        host.ready();
        host.tap("Connection_VPN_Manager");
        host.run(5000);
        // The timeout reads the wall clock, which the looper's clock does not move.
        host.setField("lastConnectTime", new Date(System.currentTimeMillis() - 21000));
        // With lastConnectTime 21 s in the past, the next checks find the connect overdue and end
        // it in ERROR, and errorIps records the one failed server that the app reports.
        host.run(3000);
        assertEquals("disconnected", host.activity().vpnState);
        assertEquals("ERROR", text(R.id.TXT_title));
        assertEquals(1, host.server.errorIps.size());
    }

    @Test
    public void disconnectAsksThenStopsEveryEngine() {
        host.ready();
        host.tap("XD_RAY_RadioBtn");
        host.connect();
        host.run(10000);
        host.tap("Connection_VPN_Manager");
        host.run(500);
        // bt_ok confirms the disconnect dialog that the previous press opened.
        host.tap("bt_ok");
        host.run(12000);
        assertEquals("disconnected", host.activity().vpnState);
        assertEquals(V2rayConstants.CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState());
        assertFalse(VpnStatus.i() || VpnStatus.j());
        assertNull(XD_TUNNEL.getInstance());
    }

    @Test
    public void protocolChoiceIsStoredAndRefusedWhileConnected() {
        host.ready();
        host.tap("XD_TUNNEL_RadioBtn");
        assertEquals("xd_tunnel", new AppSettings(host.app).prefs.getString("VpnType", ""));
        host.connect();
        // A protocol tap while connected keeps the stored VpnType and only shows the toast.
        host.tap("XD_SH_RadioBtn");
        assertEquals("xd_tunnel", new AppSettings(host.app).prefs.getString("VpnType", ""));
        assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takingOverAnotherVpnAtStartLeavesConnectWorking() throws Exception {
        // force_stop_other_vpn together with an active VPN network makes the app take over that
        // VPN at start, and a later connect must still reach CONNECTED.
        new AppSettings(host.app).editor.putBoolean("force_stop_other_vpn", true).apply();
        host.network(ConnectivityManager.TYPE_VPN, "VPN", true);
        host.ready();
        host.connect();
        host.run(10000);
        assertEquals("CONNECTED", text(R.id.TXT_title));
    }

    @Test
    public void splashConnectionIsHandedOverOnFirstPressAndTitleShowsIp() throws Exception {
        // splash_vpn is set both in the served config and in the preferences so that the app
        // connects during the splash, and 40 s leaves time for that.
        host.server.config.put("splash_vpn", true);
        new AppSettings(host.app).editor.putBoolean("splash_vpn", true).apply();
        ShadowVpnService.setPrepareResult(null);
        host.start();
        host.run(40000);
        assertTrue(VpnStatus.i());
        assertTrue((Boolean) host.field("authConnecting"));
        // The first press after the splash connection stops that OpenVPN session rather than
        // starting a new connect.
        host.tap("Connection_VPN_Manager");
        host.run(1000);
        assertFalse(VpnStatus.i());
        host.tap("linearLayout_title");
        // Tapping the title toasts the stored real_ip, which against the local server starts with
        // 127.0.0.1.
        assertEquals(new AppSettings(host.app).prefs.getString("real_ip", ""), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("127.0.0.1"));
    }
}
