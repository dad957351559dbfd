/*
 * Tests single rules of MainActivity and its helpers, one at a time. Each test gets a fresh
 * AppHost in setUp that tearDown closes, and reaches private state through host.field,
 * host.setField and host.call. Several tests change the host's server config before ready() or
 * connect() so the app reads the changed values.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import helpers.CryptoHelper;

import java.util.Date;

import ne.virtuals.network.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Reassigned inside the server choice test, so tearDown closes whichever host is current.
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

    @Test
    public void nextDomainRotatesBothListsWithSixTriesShared() throws Exception {
        // Three calls with false on the starting network each return the server URL and move
        // domainIndex to 3.
        MainActivity activity = host.start();
        for (int i = 0; i < 3; i++) {
            assertEquals(host.server.url(), activity.nextDomain(false));
        }
        assertEquals(3, host.field("domainIndex"));
        // Once a VPN network is reported, nextDomain counts on vpnDomainIndex instead and leaves
        // domainIndex at 3.
        host.network(ConnectivityManager.TYPE_VPN, "VPN", true);
        for (int i = 0; i < 3; i++) {
            assertEquals(host.server.url(), activity.nextDomain(false));
        }
        assertEquals(3, host.field("vpnDomainIndex"));
        assertEquals(3, host.field("domainIndex"));
        // With three tries used on each list, a call with true gives null.
        assertNull(activity.nextDomain(true));
    }

    @Test
    public void connectDrawsFromNonSplashServersThatHaveTheProtocol() throws Exception {
        // Servers 1 to 3 lose xd_sh, so the only one left with it must give the expected address
        // 127.0.0.11.
        JSONArray servers = host.server.config.getJSONArray("server_list");
        for (int i = 1; i < 4; i++) {
            servers.getJSONObject(i).getJSONObject("data_tunnel").remove("xd_sh");
        }
        host.ready();
        host.connect();
        assertEquals("127.0.0.11", host.field("currentIp"));
        // Each case needs an untouched config, so the host is closed and rebuilt between them.
        host.close();
        host = new AppHost();
        servers = host.server.config.getJSONArray("server_list");
        for (int i = 0; i < servers.length(); i++) {
            // Servers 0 and 1 become splash-only and every later server loses xd_sh; the test then
            // expects one of the two splash addresses, .11 or .12.
            servers.getJSONObject(i).put("only_splash", i < 2);
            if (i >= 2) {
                servers.getJSONObject(i).getJSONObject("data_tunnel").remove("xd_sh");
            }
        }
        host.ready();
        host.connect();
        assertTrue(host.field("currentIp").toString().matches("127\\.0\\.0\\.1[12]"));
        host.close();
        host = new AppHost();
        servers = host.server.config.getJSONArray("server_list");
        for (int i = 0; i < servers.length(); i++) {
            // With no server offering xd_sh, two taps on the connect button end in exactly one
            // exit request.
            servers.getJSONObject(i).getJSONObject("data_tunnel").remove("xd_sh");
        }
        host.ready();
        host.tap("Connection_VPN_Manager");
        host.run(1000);
        host.tap("Connection_VPN_Manager");
        host.run(3000);
        assertEquals(1, host.exits);
    }

    @Test
    public void protocolOptionsFollowWhatTheServerEnables() throws Exception {
        MainActivity activity = host.start();
        AppSettings settings = new AppSettings(host.app);
        // Stored VpnType is xd_ray but xd_ray is disabled, so setupVpnTypeOptions picks the
        // default xd_tunnel instead.
        settings.editor.putBoolean("global_enable_xd_sh", true).putBoolean("global_enable_xd_tunnel", true)
                .putBoolean("global_enable_xd_ray", false).putString("VpnType", "xd_ray").putString("default_protocol", "xd_tunnel").apply();
        host.call("setupVpnTypeOptions");
        assertEquals("xd_tunnel", host.field("vpnType"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.XD_SH_RadioBtn).getVisibility());
        settings.editor.putBoolean("global_enable_xd_sh", false).apply();
        host.call("setupVpnTypeOptions");
        // With only xd_sh turned off, the test expects the tunnel button hidden as well.
        assertEquals(View.GONE, activity.findViewById(R.id.XD_TUNNEL_RadioBtn).getVisibility());
        settings.editor.putBoolean("global_enable_xd_tunnel", false).apply();
        host.call("setupVpnTypeOptions");
        // With no protocol but xd_ray's disabled flag left, both the ray and tunnel buttons are
        // expected hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.XD_RAY_RadioBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.XD_TUNNEL_RadioBtn).getVisibility());
    }

    @Test
    public void pingRetriesStopAtTenOrFiveWhileSplashConnecting() throws Exception {
        host.ready();
        TextView details = host.activity().findViewById(R.id.TXT_ping_details);
        host.setField("vpnType", "xd_sh");
        // At 9 retries the fetch goes on without "Try Again" and leaves the count at 9.
        host.setField("pingRetryCount", 9);
        host.call("fetchServerConfig");
        assertNotEquals("Try Again", details.getText().toString());
        assertEquals(9, host.field("pingRetryCount"));
        // At 10 the fetch gives up: "Try Again" shows and the app asks to exit once.
        host.setField("pingRetryCount", 10);
        host.call("fetchServerConfig");
        assertEquals("Try Again", details.getText().toString());
        assertEquals(1, host.exits);
        // While splashConnecting, 5 is already the limit: the count resets to 0 and no second exit
        // is asked for.
        host.activity().splashConnecting = true;
        host.setField("pingRetryCount", 5);
        host.call("fetchServerConfig");
        assertEquals(0, host.field("pingRetryCount"));
        assertEquals(1, host.exits);
    }

    @Test
    public void adPlacementsMapToUnitIdsAndBack() throws Exception {
        host.start();
        // Stored unit ids are what the placement lookups read.
        new AppSettings(host.app).editor.putString("FairBidUnitId_ac", "unit-ac").putString("FairBidUnitId_spl", "unit-spl").apply();
        assertEquals("unit-ac", host.call("getFairBidUnitId", "Full_Ac"));
        assertEquals("Full_Ac", host.call("unitIdToPlacement", "unit-ac"));
        assertEquals("Full_Spl", host.call("unitIdToPlacement", "unit-spl"));
        // A placement with no stored id gives the text "null", not a null reference.
        assertEquals("null", host.call("getFairBidUnitId", "Full_Dc"));
        // "All" and an unknown unit id pass through unchanged in their lookups.
        assertEquals("All", host.call("getFairBidUnitId", "All"));
        assertEquals("other", host.call("unitIdToPlacement", "other"));
    }

    @Test
    public void secondsBetweenCountsAMissingStartAsLong() {
        Date now = new Date();
        // A null start counts as 900 seconds.
        assertEquals(900, MainActivity.secondsBetween(null, now));
        // 30500 ms apart gives 30, so the partial second is dropped.
        assertEquals(30, MainActivity.secondsBetween(new Date(now.getTime() - 30500), now));
    }

    @Test
    public void authTokenIsHourlySha256Hex() {
        host.start();
        String token = host.activity().generateAuthToken();
        // 64 lowercase hex digits, the length of a SHA-256 digest; two calls in a row give the
        // same token.
        assertTrue(token.matches("[0-9a-f]{64}"));
        assertEquals(token, host.activity().generateAuthToken());
    }

    @Test
    public void decryptGivesNullOnBadInput() {
        // Input that is not base64, a base64 value that fails to decrypt, and null all give null
        // rather than an exception.
        assertNull(CryptoHelper.decrypt("key", "not base64 !", "iv"));
        assertNull(CryptoHelper.decrypt("key", "AAAAAAAAAAAAAAAAAAAAAA==", "iv"));
        assertNull(CryptoHelper.decrypt("key", null, "iv"));
    }

    @Test
    public void translateFallsBackToTheKey() throws Exception {
        AppSettings settings = new AppSettings(host.app);
        // loadLanguage takes a JSON object of key to text.
        settings.loadLanguage(new JSONObject().put("Success", "موفق"));
        assertEquals("موفق", settings.translate("Success"));
        // A key missing from the loaded table comes back as itself.
        assertEquals("Loading", settings.translate("Loading"));
    }
}
