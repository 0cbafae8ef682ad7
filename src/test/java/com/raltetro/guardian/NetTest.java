/*
 * Robolectric tests of NetInfo and NetSwitch driven through a Guardian on a shadowed WifiManager:
 * scanning, adding and removing known networks, the SSID helpers, and a Wi-Fi switch that is
 * either kept after a backend contact or rolled back at its deadline. Most tests call a handler
 * directly with a command id, read its result from the code of the newest ack in g.acks, and read
 * its data from the latest event of a type, whether still queued or already sent.
 */
package com.raltetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/** Network state, scan, known networks, and the switch with rollback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Archives.class, Host.Radio.class, Host.Clock.class})
public class NetTest {
    private Guardian g;
    private WifiManager wifi;

    // Fills g and wifi from a fresh Host without waiting for enrollment; wifiSetKeptAfterContact
    // enrolls instead because it needs a real contact.
    private void start(boolean deviceOwner) throws Exception {
        Host host = new Host(deviceOwner);
        g = Guardian.get(host.app);
        wifi = host.app.getSystemService(WifiManager.class);
    }

    // Throws an index error if no ack has been queued yet, which fails the test.
    private String code() throws Exception {
        return g.acks.get(g.acks.size() - 1).getString("code");
    }

    // Makes the shadowed WifiManager report networkId as the current connection; connectTo(-1)
    // later ends the match with any configured network.
    private void connectTo(int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
    }

    // Only the name, the signal level in dBm and the capability string are set on the result.
    private static ScanResult scan(String ssid, int level, String caps) {
        ScanResult s = new ScanResult();
        s.SSID = ssid;
        s.level = level;
        s.capabilities = caps;
        return s;
    }

    /** net_scan keeps the strongest entry of each name, strongest first; without location
     * the state says location_off. */
    @Test
    public void scanSortsAndDeduplicates() throws Exception {
        start(true);
        shadowOf(g.ctx.getSystemService(android.location.LocationManager.class)).setLocationEnabled(true);
        // Although startScan fails, the handler still ends with done and reports the results set
        // below.
        shadowOf(wifi).setStartScanSucceeds(false);
        // Cafe appears at -70 and at -40, and one entry has an empty name. The expected list has
        // two entries: Cafe at -40 first, then Shop, whose [ESS] reads as open. So the weaker Cafe
        // and the nameless entry are dropped.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Cafe", -70, "[WPA2-PSK-CCMP]"),
                scan("Shop", -50, "[ESS]"), scan("Cafe", -40, "[WPA2-PSK-CCMP]"), scan("", -30, "")));
        g.netInfo.scan("n1");
        assertEquals("done", code());
        JSONArray s = Backstage.event(g, "net_state").getJSONArray("scan");
        assertEquals(2, s.length());
        assertEquals("Cafe", s.getJSONObject(0).getString("ssid"));
        assertEquals(-40, s.getJSONObject(0).getInt("rssi"));
        assertEquals("open", s.getJSONObject(1).getString("security"));
        // With location off the next scan reports scan_error location_off in its state instead of
        // results.
        shadowOf(g.ctx.getSystemService(android.location.LocationManager.class)).setLocationEnabled(false);
        g.netInfo.scan("n2");
        assertEquals("location_off", Backstage.event(g, "net_state").getString("scan_error"));
    }

    /** wifi_add and wifi_remove: argument checks, added, exists when in use, updated, in_use,
     * unknown_ssid, removed. */
    @Test
    public void addAndRemoveCodes() throws Exception {
        start(true);
        JSONObject cafe = new JSONObject().put("ssid", "Cafe").put("password", "12345678");
        g.netInfo.add("a1", new JSONObject().put("ssid", "Cafe").put("password", "short"));
        assertEquals("bad_args", code());
        // Eleven euro signs take 3 bytes each in UTF-8, 33 in all, one more than an SSID may hold.
        g.netInfo.add("a2", new JSONObject().put("ssid", "€€€€€€€€€€€").put("security", "open"));
        assertEquals("bad_args", code());   // 33 bytes in UTF-8
        g.netInfo.add("a3", cafe);
        assertEquals("added", code());
        // put changes cafe itself, so a4 and a5 both carry the new password: a4 gives updated, and
        // a5, unchanged and connected, gives exists.
        g.netInfo.add("a4", cafe.put("password", "87654321"));
        assertEquals("updated", code());
        int id = wifi.getConfiguredNetworks().get(0).networkId;
        connectTo(id);
        g.netInfo.add("a5", cafe);
        assertEquals("exists", code());
        g.netInfo.remove("r1", new JSONObject().put("ssid", "Cafe"));
        assertEquals("in_use", code());
        g.netInfo.remove("r2", new JSONObject().put("ssid", "Bar"));
        assertEquals("unknown_ssid", code());
        connectTo(-1);
        g.netInfo.remove("r3", new JSONObject().put("ssid", "Cafe"));
        assertEquals("removed", code());
        assertEquals(0, Backstage.event(g, "net_state").getJSONArray("known").length());
    }

    /** strip, security and fit as the state uses them. */
    @Test
    public void stripSecurityFit() throws Exception {
        assertEquals("Cafe", NetInfo.strip("\"Cafe\""));
        assertNull(NetInfo.strip("<unknown ssid>"));
        assertNull(NetInfo.strip("\"\""));
        // 32 bytes hold ten whole 3-byte characters (30 bytes), and an eleventh would need 33, so
        // the cut keeps 10 characters.
        assertEquals(10, NetInfo.strip("€€€€€€€€€€€").length());   // cut to 32 bytes
        // WPA2-PSK next to SAE still counts as wpa2, SAE alone as wpa3, EAP as other, and no key
        // marker as open.
        assertEquals("wpa2", NetInfo.security("[WPA2-PSK+SAE]"));
        assertEquals("wpa3", NetInfo.security("[SAE]"));
        assertEquals("other", NetInfo.security("[WPA2-EAP]"));
        assertEquals("open", NetInfo.security("[ESS]"));
        JSONArray big = new JSONArray();
        for (int i = 0; i < 200; i++) big.put(new JSONObject().put("ssid", "network-number-" + i));
        // 200 entries cannot fit in FIELD_MAX characters, so fit drops entries but keeps the front
        // of the list.
        JSONArray fit = NetInfo.fit(big);
        assertTrue(fit.toString().length() <= NetInfo.FIELD_MAX);
        assertEquals("network-number-0", fit.getJSONObject(0).getString("ssid"));
    }

    /** wifi_set from the backend (rollback_s raised to 30): the radio joins Cafe, in range, and
     * the contact right after the switch, through it, keeps it; Cafe is then the active network. */
    @Test
    public void wifiSetKeptAfterContact() throws Exception {
        Host host = new Host(true);
        // Host.networks puts Cafe within range at -40 dBm with wpa2, in the form
        // name:rssi:security.
        host.networks("Cafe:-40:wpa2");
        g = Backstage.enrolled(host);
        // rollback_s is sent as 10, and net_switched later reports 30, so a smaller value is
        // raised to 30.
        Backstage.command(g, "{\"op\":\"wifi_set\",\"ssid\":\"Cafe\",\"password\":\"12345678\",\"rollback_s\":10}");
        g.contactSoon();
        // Polls in real time, up to 100 times 100 ms, instead of host.until, so the host takes no
        // turn while the switch waits for its contact.
        for (int i = 0; i < 100 && g.acks.isEmpty(); i++) Thread.sleep(100);   // no turn of the host
        assertEquals("kept", code());
        assertEquals(30, Backstage.event(g, "net_switched").getInt("rollback_s"));
        JSONObject current = Backstage.event(g, "net_state").getJSONObject("current");
        assertEquals("wifi", current.getString("kind"));
        assertEquals("Cafe", current.getString("ssid"));
    }

    /** Without a contact through it, the switch rolls back at the deadline; refusals: busy,
     * bad_args, not_device_owner; ethernet_set has no adapter. */
    @Test
    public void wifiSetRollsBackAndRefuses() throws Exception {
        start(true);
        JSONObject cafe = new JSONObject().put("ssid", "Cafe").put("password", "12345678");
        g.net.wifi("w1", cafe);
        // A second switch while the first is still pending is refused with busy.
        g.net.wifi("w2", cafe);
        assertEquals("busy", code());
        // Moving the main looper one second past ROLLBACK_DEF_S puts the deadline behind, so the
        // tick rolls back with no_contact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(NetSwitch.ROLLBACK_DEF_S + 1));
        g.net.tick();
        assertEquals("rolled_back", code());
        assertEquals("no_contact", Backstage.event(g, "net_rolled_back").getString("code"));
        // The rollback also removes the Cafe configuration that the switch had added.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        g.net.wifi("w3", cafe.put("security", "wep"));
        assertEquals("bad_args", code());
        g.net.ethernet("e1", new JSONObject());
        assertEquals("unsupported_model", code());
        // Clearing the device owner makes the next switch refused before anything else is checked.
        shadowOf(g.ctx.getSystemService(android.app.admin.DevicePolicyManager.class)).setDeviceOwner(null);
        g.net.wifi("w4", new JSONObject().put("ssid", "Cafe").put("password", "12345678"));
        assertEquals("not_device_owner", code());
    }
}
