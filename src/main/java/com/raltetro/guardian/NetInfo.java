package com.raltetro.guardian;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * État réseau : réseau courant, réseaux connus (device owner) et scan à la
 * demande, émis en `net_state`. Ajout et oubli de Wi-Fi en device owner.
 * Ethernet reste l'affaire de NetSwitch.
 */
final class NetInfo {

    static final int MAX = 25;                 // entrées au plus par tableau
    static final long PERIOD_MS = 3_600_000L;  // 1 h entre deux états périodiques
    static final int FIELD_MAX = 4_000;        // octets au plus d'un tableau émis
    static final int SCAN_WAIT_MS = 8_000;     // attente d'un scan à la demande

    private final Guardian g;
    /**
     * Starting at -PERIOD_MS makes the first periodic() emit, since elapsedRealtime() minus
     * -3,600,000 is at least PERIOD_MS.
     */
    private long lastAt = -PERIOD_MS;          // dernier état émis, horloge monotone

    NetInfo(Guardian g) { this.g = g; }

    // --- net_report ---

    void report(String id) {
        // State goes out before the result, as in done().
        emit(null, null);
        g.commandDone(id, "net_report", true, "reported");
        g.contactSoon();
    }

    void scan(String id) {
        String code = "scan_failed";
        JSONArray scan = null;
        try {
            // Grants location permissions before checking the location service. With location off
            // the state carries scan_error location_off instead of a scan.
            grantLocation(g.ctx);
            if (!locationOn()) code = "location_off";   // le scan n'y renvoie rien
            else { scan = scanNow(); if (scan != null) code = "done"; }
        } catch (Exception e) { Glog.w("net_scan " + e.getClass().getSimpleName()); }
        // State is always emitted. On failure it has no "scan" key and carries the code in
        // scan_error.
        emit(scan, "done".equals(code) ? null : code);
        g.commandDone(id, "net_scan", "done".equals(code), code);
        g.contactSoon();                        // le résultat compte
    }

    // wifi_add / wifi_remove : device owner seulement.
    // Un réseau en cours d'usage n'est pas touché.

    void add(String id, JSONObject cmd) throws Exception {
        if (!Dpm.isDeviceOwner(g.ctx)) { done(id, "wifi_add", false, "not_device_owner"); return; }
        String ssid = cmd.optString("ssid", "");
        String security = cmd.optString("security", "wpa2");
        String password = cmd.optString("password", "");
        boolean secured = "wpa2".equals(security);
        // The 32-byte limit is in UTF-8, so 11 three-byte characters (33 bytes) are rejected. A
        // missing security field means wpa2, so a missing password gives bad_args.
        if (ssid.isEmpty() || ssid.getBytes(StandardCharsets.UTF_8).length > 32
                || !(secured || "open".equals(security))
                || (secured && (password.length() < 8 || password.length() > 63))) {
            done(id, "wifi_add", false, "bad_args");
            return;
        }
        grantLocation(g.ctx);                    // sans la localisation, le SSID courant reste masqué
        WifiManager wifi = g.ctx.getSystemService(WifiManager.class);
        // SSID déjà configuré : mise à jour des entrées existantes
        List<WifiConfiguration> known = configured(wifi, ssid);
        if (!known.isEmpty()) {
            WifiInfo cur = wifi.getConnectionInfo();
            boolean active = false;
            // Active if the current connection uses any entry with this name.
            for (WifiConfiguration k : known)
                active |= cur != null && cur.getNetworkId() == k.networkId;
            // A connected network keeps its key. This counts as success with code exists.
            if (active) { done(id, "wifi_add", true, "exists"); return; }
            // toutes les entrées de ce nom reçoivent la même clé
            boolean all = true;
            // Every entry is updated even after one fails. Any failure reports update_failed, but
            // entries already updated stay changed.
            for (WifiConfiguration k : known) {
                k.allowedKeyManagement.clear();
                // The quoted preSharedKey is the passphrase form of the key.
                if (secured) { k.allowedKeyManagement.set(KeyMgmt.WPA_PSK); k.preSharedKey = "\"" + password + "\""; }
                else k.allowedKeyManagement.set(KeyMgmt.NONE);
                // When the command omits hidden, each entry keeps its own flag.
                k.hiddenSSID = cmd.optBoolean("hidden", k.hiddenSSID);  // valeur actuelle par défaut
                all &= wifi.updateNetwork(k) >= 0;
            }
            done(id, "wifi_add", all, all ? "updated" : "update_failed");
            return;
        }
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.hiddenSSID = cmd.optBoolean("hidden", false);   // réseau caché si demandé
        if (secured) { c.allowedKeyManagement.set(KeyMgmt.WPA_PSK); c.preSharedKey = "\"" + password + "\""; }
        else c.allowedKeyManagement.set(KeyMgmt.NONE);
        // addNetwork returns a negative id on failure.
        int netId = wifi.addNetwork(c);
        done(id, "wifi_add", netId >= 0, netId >= 0 ? "added" : "add_failed");
    }

    void remove(String id, JSONObject cmd) throws Exception {
        if (!Dpm.isDeviceOwner(g.ctx)) { done(id, "wifi_remove", false, "not_device_owner"); return; }
        String ssid = cmd.optString("ssid", "");
        if (ssid.isEmpty()) { done(id, "wifi_remove", false, "bad_args"); return; }
        grantLocation(g.ctx);
        WifiManager wifi = g.ctx.getSystemService(WifiManager.class);
        List<WifiConfiguration> known = configured(wifi, ssid);
        if (known.isEmpty()) { done(id, "wifi_remove", false, "unknown_ssid"); return; }
        WifiInfo cur = wifi.getConnectionInfo();
        // Matching by current name as well as by id, so either one blocks removal.
        boolean active = cur != null && ssid.equals(NetInfo.strip(cur.getSSID()));
        for (WifiConfiguration k : known) active |= cur != null && cur.getNetworkId() == k.networkId;
        // une bascule en attente vers ce nom : l'oublier couperait le retour arrière
        active |= g.net.pending()
                && ssid.equals(g.state.p.getString("net_ssid", ""));
        if (active) { done(id, "wifi_remove", false, "in_use"); return; }
        boolean all = true;
        // All removals are attempted. Any failure reports remove_failed, even if some entries are
        // already gone.
        for (WifiConfiguration k : known) all &= wifi.removeNetwork(k.networkId);
        done(id, "wifi_remove", all, all ? "removed" : "remove_failed");
    }

    /**
     * Order: state, then result, then log, then an early contact.
     */
    private void done(String id, String op, boolean ok, String code) {
        emit(null, null);                        // l'état accompagne chaque code, rejets compris
        g.commandDone(id, op, ok, code);
        Glog.i(op + " : " + code);
        g.contactSoon();                         // le résultat compte
    }

    // --- lecture périodique ---

    void periodic() {
        // Monotonic clock, so wall-clock changes have no effect. Every emit() resets lastAt, so
        // command results also postpone the periodic state.
        if (SystemClock.elapsedRealtime() - lastAt < PERIOD_MS) return;
        emit(null, null);                        // pas de scan
    }

    void emit(JSONArray scan, String scanErr) {
        // Set before the try, so a failed emit still waits a full period.
        lastAt = SystemClock.elapsedRealtime();
        try {
            grantLocation(g.ctx);   // sans elle, le SSID courant est masqué
            boolean device = Dpm.isDeviceOwner(g.ctx);
            JSONObject data = new JSONObject()
                    .put("mode", device ? "do" : "standard")
                    .put("current", current())
                    // hors device owner, les connus ne sont pas lus : null
                    .put("known", device ? fit(known()) : JSONObject.NULL);
            // Scan array limited to FIELD_MAX bytes like known.
            if (scan != null) data.put("scan", fit(scan));
            if (scanErr != null) data.put("scan_error", scanErr);
            g.event("net_state", "info", "net", data);
        } catch (Exception e) { Glog.w("net_state " + e.getClass().getSimpleName()); }
    }

    // réseau actif : type, SSID, RSSI et adresse (IPv4 de préférence)
    private JSONObject current() throws Exception {
        // Returned as is when there is no active network or no capabilities.
        JSONObject o = new JSONObject().put("kind", "none");
        ConnectivityManager cm = g.ctx.getSystemService(ConnectivityManager.class);
        Network n = cm.getActiveNetwork();
        NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
        if (caps == null) return o;
        // Ethernet is tested first, so a network with both transports reports ethernet, without
        // SSID or RSSI.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            o.put("kind", "ethernet");
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            o.put("kind", "wifi");
            WifiInfo wi = g.ctx.getSystemService(WifiManager.class).getConnectionInfo();
            String ssid = wi == null ? null : strip(wi.getSSID());  // <unknown ssid> ou vide = détail tu
            if (ssid != null) o.put("ssid", ssid);
            if (wi != null && wi.getRssi() > -127) o.put("rssi", wi.getRssi());   // sentinelle = détail tu
        } else return o;                          // autre transport : kind none, sans détail
        LinkProperties lp = cm.getLinkProperties(n);
        String ip = null;
        for (LinkAddress la : lp == null ? new ArrayList<LinkAddress>() : lp.getLinkAddresses()) {
            if (la.getAddress() instanceof Inet4Address) { ip = la.getAddress().getHostAddress(); break; }
            if (ip == null) ip = la.getAddress().getHostAddress();
        }
        if (ip != null) o.put("ip", ip);
        return o;
    }

    private JSONArray known() throws Exception {
        List<WifiConfiguration> configs = g.ctx.getSystemService(WifiManager.class).getConfiguredNetworks();
        JSONArray out = new JSONArray();
        List<String> seen = new ArrayList<>();
        // plusieurs configs sous un nom : un ssid ne part qu'une fois
        for (int i = 0; configs != null && i < configs.size() && out.length() < MAX; i++) {
            String ssid = strip(configs.get(i).SSID);
            // strip() returns null for unnamed or unknown entries, which are skipped.
            if (ssid == null || seen.contains(ssid)) continue;
            seen.add(ssid);
            out.put(new JSONObject().put("ssid", ssid).put("security", security(configs.get(i))));
        }
        return out;
    }

    // Scan à la demande : attend les résultats au plus SCAN_WAIT_MS, garde le
    // signal le plus fort par SSID, du plus fort au plus faible.
    private JSONArray scanNow() throws Exception {
        WifiManager wifi = g.ctx.getSystemService(WifiManager.class);
        // The receiver is registered before startScan so an early broadcast still releases the
        // latch. onReceive runs on the main looper. Called from the main thread, the await would
        // hold that looper and always last the full SCAN_WAIT_MS.
        CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver r = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { done.countDown(); } };
        g.ctx.registerReceiver(r, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null,
                new Handler(Looper.getMainLooper()));
        try {
            // If startScan refuses, there is no wait and the cached results are read.
            if (wifi.startScan()) done.await(SCAN_WAIT_MS, TimeUnit.MILLISECONDS);
        } finally { g.ctx.unregisterReceiver(r); }
        List<ScanResult> results = wifi.getScanResults();   // ce qu'on a, frais ou non
        // null here makes scan() report scan_failed.
        if (results == null || results.isEmpty()) return null;
        Map<String, ScanResult> best = new HashMap<>();
        for (ScanResult s : results) {
            String ssid = strip(s.SSID);
            if (ssid == null) continue;
            ScanResult b = best.get(ssid);
            // Strongest level per SSID. On a tie the first one seen stays.
            if (b == null || s.level > b.level) best.put(ssid, s);
        }
        List<Map.Entry<String, ScanResult>> top = new ArrayList<>(best.entrySet());
        // Descending by level in dBm: -40 comes before -70.
        top.sort((a, b) -> Integer.compare(b.getValue().level, a.getValue().level));
        JSONArray out = new JSONArray();
        // Cut after sorting, so the MAX strongest remain.
        for (int i = 0; i < top.size() && i < MAX; i++) {
            ScanResult s = top.get(i).getValue();
            out.put(new JSONObject().put("ssid", top.get(i).getKey()).put("rssi", s.level)
                    .put("security", security(s.capabilities)));
        }
        return out;
    }

    // service de localisation allumé, en l'activant au besoin (device owner,
    // API 30+) : sans lui, le scan ne renvoie rien
    private boolean locationOn() {
        LocationManager lm = g.ctx.getSystemService(LocationManager.class);
        if (lm.isLocationEnabled()) return true;
        if (Dpm.isDeviceOwner(g.ctx) && Build.VERSION.SDK_INT >= 30)
            try { Kiosk.dpm(g.ctx).setLocationEnabled(Kiosk.admin(g.ctx), true); }
            catch (Exception e) { Glog.w("localisation " + e.getClass().getSimpleName()); }
        // Read again after the enable attempt, which may have failed.
        return lm.isLocationEnabled();
    }

    static String strip(String s) {     // SSID : 32 octets UTF-8 au plus, pas 32 caractères
        if (s == null || s.isEmpty() || "<unknown ssid>".equals(s)) return null;
        // Quotes are removed only when present at both ends: "\"Cafe\"" gives Cafe. Unquoted names
        // are kept as they are.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        if (s.isEmpty()) return null;   // ssid vide après les guillemets : ignoré
        while (s.getBytes(StandardCharsets.UTF_8).length > 32) s = s.substring(0, s.length() - 1);
        return s;
    }

    static String security(String caps) {   // capacités d'un scan
        if (caps == null) return "other";
        // PSK is tested before SAE, so capabilities listing both report wpa2. Open only when none
        // of the listed markers appears.
        if (caps.contains("PSK")) return "wpa2";
        if (caps.contains("SAE")) return "wpa3";
        if (caps.contains("EAP") || caps.contains("WEP") || caps.contains("OWE")
                || caps.contains("WPA") || caps.contains("RSN")) return "other";
        return "open";
    }

    private static String security(WifiConfiguration c) {
        // sans gestion de clé mais avec une clé WEP : other
        if (c.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) return "wpa2";
        // KeyMgmt.SAE exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29 && c.allowedKeyManagement.get(KeyMgmt.SAE)) return "wpa3";
        if (c.allowedKeyManagement.get(KeyMgmt.NONE) && c.wepKeys[0] == null) return "open";
        return "other";
    }

    private static List<WifiConfiguration> configured(WifiManager wifi, String ssid) {
        List<WifiConfiguration> out = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
        for (int i = 0; configs != null && i < configs.size(); i++) {
            WifiConfiguration c = configs.get(i);
            // The same name can appear in several configs. Each networkId is kept once.
            if (ssid.equals(strip(c.SSID)) && !ids.contains(c.networkId)) { ids.add(c.networkId); out.add(c); }
        }
        return out;
    }

    /**
     * Modifies and returns the same array, dropping from the end, so a sorted scan loses its
     * weakest entries first. Gives an empty array if even one entry exceeds FIELD_MAX.
     */
    static JSONArray fit(JSONArray in) throws Exception {   // retire les dernières entrées jusqu'à FIELD_MAX octets
        while (in.length() > 0 && in.toString().getBytes(StandardCharsets.UTF_8).length > FIELD_MAX)
            in.remove(in.length() - 1);
        return in;
    }

    // Le SSID courant tombe à <unknown ssid> sans la localisation.
    // En device owner, l'agent s'accorde lui-même les permissions de localisation.
    static void grantLocation(Context ctx) {
        // Outside device owner nothing is granted, and the current SSID may stay masked.
        if (!Dpm.isDeviceOwner(ctx)) return;
        String[] perms = {
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                "android.permission.ACCESS_BACKGROUND_LOCATION"   // absente avant Android 10
        };
        // Each permission is granted separately, so one failure does not block the others.
        for (String p : perms)
            try { Kiosk.dpm(ctx).setPermissionGrantState(Kiosk.admin(ctx), ctx.getPackageName(), p,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED); }
            catch (Exception e) { Glog.w("localisation " + e.getClass().getSimpleName()); }
    }
}
