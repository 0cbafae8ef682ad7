package com.raltetro.guardian;

import android.content.Intent;
import android.os.SystemClock;

import org.json.JSONObject;

/** Surveille l'agent par ses battements : sans battement depuis plus de
 * HB_GAP_MS (hors assistant), il est relancé et le rollback en est averti. */
final class AgentWatch {
    private final Guardian g;
    private long lastHb = SystemClock.elapsedRealtime();   // depuis le démarrage faute de mieux

    AgentWatch(Guardian g) { this.g = g; }

    void onHeartbeat() {
        lastHb = SystemClock.elapsedRealtime();
        g.rollback.onHeartbeat();
    }

    void check() {
        if (g.setupInProgress || !installed()) return;
        if (SystemClock.elapsedRealtime() - lastHb <= RollbackPolicy.HB_GAP_MS) return;
        relaunchNow("heartbeat_lost");
        g.rollback.onRelaunched();
    }

    void relaunchNow(String why) {
        lastHb = SystemClock.elapsedRealtime();   // un délai entier pour revenir
        try {
            g.ctx.startActivity(new Intent().setComponent(Kiosk.AGENT_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            g.event("agent_relaunched", "warn", "watch", new JSONObject().put("why", why));
        } catch (Exception e) {
            Glog.w("relance " + e);
        }
    }

    private boolean installed() {
        try { g.ctx.getPackageManager().getPackageInfo(Kiosk.AGENT, 0); return true; }
        catch (Exception e) { return false; }
    }
}
