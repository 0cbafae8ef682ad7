package com.raltetro.guardian;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * Bascule de réseau avec retour arrière. Wi-Fi : le nouveau réseau est ajouté
 * et activé, puis gardé si un contact passe par lui avant l'échéance ; sinon
 * on revient au précédent et on retire le nouveau.
 *
 * Ethernet : aucun adaptateur par modèle pour l'instant, la commande répond
 * unsupported_model.
 */
final class NetSwitch {

    /**
     * rollback_s is clamped: 10 gives 30, 7200 gives 3600, absent gives 300.
     */
    static final int ROLLBACK_MIN_S = 30, ROLLBACK_MAX_S = 3600, ROLLBACK_DEF_S = 300;   // délai de retour, en secondes

    interface EthernetAdapter { String apply(JSONObject cmd) throws Exception; }   // renvoie le code de résultat
    /**
     * Always null, so ethernet() always answers unsupported_model.
     */
    static EthernetAdapter ethernetFor(String manufacturer) { return null; /* aucun adaptateur */ }

    private final Guardian g;
    /**
     * -1 means no contact yet. Held in memory only, so it is lost on restart.
     */
    private long contactAt = -1;     // horloge monotone du dernier contact depuis pending
    private boolean contactOnNew;    // ce contact est passé par le nouveau réseau ?

    NetSwitch(Guardian g) { this.g = g; }

    void ethernet(String id, JSONObject cmd) {
        EthernetAdapter a = ethernetFor(Build.MANUFACTURER);   // adaptateur choisi par fabricant
        if (a == null) { g.commandDone(id, "ethernet_set", false, "unsupported_model"); return; }
        try { g.commandDone(id, "ethernet_set", true, a.apply(cmd)); }
        catch (Exception e) { g.commandDone(id, "ethernet_set", false, "exception"); }
    }

    // Rejets synchrones ; le résultat final arrive avec kept ou le retour arrière.
    void wifi(String id, JSONObject cmd) throws Exception {
        if (!Dpm.isDeviceOwner(g.ctx)) {
            g.commandDone(id, "wifi_set", false, "not_device_owner"); return; }
        // One switch at a time. The test is on the persisted net_cmd key.
        if (pending()) { g.commandDone(id, "wifi_set", false, "busy"); return; }
        String ssid = cmd.optString("ssid", "");
        // wpa2 ou open seulement
        String security = cmd.optString("security", "wpa2");
        String pass = cmd.optString("password", "");
        boolean secured = "wpa2".equals(security);
        if (ssid.isEmpty() || ssid.length() > 32
                || !(secured || "open".equals(security))
                || (secured && (pass.length() < 8 || pass.length() > 63))) {
            g.commandDone(id, "wifi_set", false, "bad_args"); return; }
        int rollback = Math.max(ROLLBACK_MIN_S,
                Math.min(ROLLBACK_MAX_S, cmd.optInt("rollback_s", ROLLBACK_DEF_S)));
        grantLocation();   // pour lire le réseau courant
        WifiManager wifi = g.ctx.getSystemService(WifiManager.class);
        // Wi-Fi is enabled before the current network is read.
        if (!wifi.isWifiEnabled()) wifi.setWifiEnabled(true);
        // Read before addNetwork, so prev is the network in use before the switch.
        int prev = currentNetworkId(wifi);   // -1 sans Wi-Fi : rien à réassocier
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        if (secured) { c.allowedKeyManagement.set(KeyMgmt.WPA_PSK); c.preSharedKey = "\"" + pass + "\""; }
        else c.allowedKeyManagement.set(KeyMgmt.NONE);
        int newId = wifi.addNetwork(c);
        if (newId < 0) { g.commandDone(id, "wifi_set", false, "add_failed");
            g.netInfo.emit(null, null); return; }

        long now = SystemClock.elapsedRealtime();
        // état persistant d'abord, puis bascule : tick() tranche même après un redémarrage
        g.state.p.edit().putString("net_cmd", id).putInt("net_new", newId).putInt("net_prev", prev)
                .putString("net_ssid", ssid).putLong("net_at", now)
                .putLong("net_deadline", now + rollback * 1000L)
                .putInt("net_boot", bootCount()).commit();
        // A contact from before this switch must not count.
        contactAt = -1;
        // restore() sends the final result with code enable_failed.
        if (!wifi.enableNetwork(newId, true)) {   // échec d'activation : retour immédiat
            restore(wifi, "enable_failed"); return; }
        g.event("net_switched", "info", "net",
                new JSONObject().put("kind", "wifi").put("ssid", ssid).put("rollback_s", rollback));
        Glog.i("wifi_set : bascule, échéance " + rollback + " s");
        g.contactSoon();
    }

    boolean pending() { return g.state.p.contains("net_cmd"); }

    // un contact après la bascule : passé par le nouveau réseau ou non
    void onContact(long elapsedNow) {
        // Only contacts after the switch time count.
        if (!pending() || elapsedNow <= g.state.p.getLong("net_at", 0)) return;
        contactAt = elapsedNow;
        // -2 as default so a missing key never matches the -1 of no connection.
        contactOnNew = currentNetworkId(
                g.ctx.getSystemService(WifiManager.class)) == g.state.p.getInt("net_new", -2);
        tick();   // la décision se tient au contact même, pas au tick suivant
    }

    // idempotent : applique ce que RollbackPolicy.Net décide de l'état
    void tick() {
        if (!pending()) return;
        try {
            // elapsedRealtime restarts at boot, so net_at and net_deadline are only comparable
            // when the boot count matches.
            RollbackPolicy.Net.Decision d = RollbackPolicy.Net.decide(
                    SystemClock.elapsedRealtime(),
                    g.state.p.getLong("net_at", 0),
                    g.state.p.getLong("net_deadline", 0),
                    contactAt, contactOnNew,
                    g.state.p.getInt("net_boot", -1) == bootCount());
            if (d == RollbackPolicy.Net.Decision.KEEP) {
                // Read before clear() removes it.
                String id = g.state.p.getString("net_cmd", "");
                g.event("net_kept", "info", "net",
                        new JSONObject().put("kind", "wifi")
                                .put("ssid", g.state.p.getString("net_ssid", "")));
                clear();
                g.commandDone(id, "wifi_set", true, "kept");
                g.netInfo.emit(null, null);   // état émis après kept aussi
            } else if (d == RollbackPolicy.Net.Decision.ROLL_BACK)
                restore(g.ctx.getSystemService(WifiManager.class), "rolled_back");
        } catch (Exception e) { Glog.w("réseau " + e.getClass().getSimpleName()); }
    }

    private void restore(WifiManager wifi, String code) throws Exception {
        String id = g.state.p.getString("net_cmd", "");
        int prev = g.state.p.getInt("net_prev", -1);
        int newId = g.state.p.getInt("net_new", -1);
        // précédent d'abord, puis retrait du nouveau
        if (prev >= 0) wifi.enableNetwork(prev, true);
        if (newId >= 0) wifi.removeNetwork(newId);
        if (prev < 0) wifi.reconnect();   // pas de précédent : simple reconnexion
        clear();
        // Only an expired switch raises net_rolled_back. enable_failed only sends the result.
        if ("rolled_back".equals(code))
            g.event("net_rolled_back", "warn", "net",
                    new JSONObject().put("kind", "wifi").put("code", "no_contact"));
        g.commandDone(id, "wifi_set", false, code);
        g.netInfo.emit(null, null);   // état émis après le retour
        Glog.w("wifi_set : retour à l'ancien réseau (" + code + ")");
    }

    private void clear() {
        contactAt = -1;
        // commit() is synchronous, so pending() is false when this returns.
        g.state.p.edit().remove("net_cmd").remove("net_new").remove("net_prev")
                .remove("net_ssid").remove("net_at").remove("net_deadline")
                .remove("net_boot").commit();
    }

    private void grantLocation() { NetInfo.grantLocation(g.ctx); }

    private static int currentNetworkId(WifiManager wifi) {
        // getNetworkId() is also -1 when not connected.
        try { return wifi.getConnectionInfo() != null ? wifi.getConnectionInfo().getNetworkId() : -1; }
        catch (Exception e) { return -1; }   // lecture impossible : pas d'id
    }

    private int bootCount() {
        return Settings.Global.getInt(g.ctx.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }
}
