/*
 * Handles uninstall_agent in two halves. uninstall releases the kiosk and asks the package
 * installer to remove Kiosk.AGENT, and onUninstallResult, reached through InstallResult, finishes
 * and acks the command whose id was kept in cmd.
 */
package com.raltetro.guardian;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.json.JSONObject;

/** Commande uninstall_agent : kiosque relâché, agent désinstallé ; le résultat
 * arrive par InstallResult (op "uninstall_agent"). */
final class Trial {
    private final Guardian g;
    /**
     * Holds one command at a time; a second uninstall before the result replaces the id that gets
     * acked.
     */
    private String cmd;   // commande en cours, acquittée au résultat

    Trial(Guardian g) { this.g = g; }

    void uninstall(String id) {
        cmd = id;
        Kiosk.release(g.ctx);
        Intent cb = new Intent(g.ctx, InstallResult.class).putExtra("op", "uninstall_agent");
        // The fixed request code 77 with FLAG_UPDATE_CURRENT reuses one PendingIntent; it is
        // mutable so the installer can add its status extras.
        PendingIntent p = PendingIntent.getBroadcast(g.ctx, 77, cb,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        g.ctx.getPackageManager().getPackageInstaller().uninstall(Kiosk.AGENT, p.getIntentSender());
    }

    void onUninstallResult(int status, String msg) throws Exception {
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Kiosk.restoreLaunchers(g.ctx);   // l'appareil ne reste pas sans HOME
            g.event("agent_uninstalled", "info", "update", new JSONObject());
            g.commandDone(cmd, "uninstall_agent", true, "ok");
        } else {
            // A refusal sets the kiosk up again and acks false with the status in the code, so
            // status 1 gives uninstall_status_1.
            Kiosk.setup(g.ctx);
            g.event("uninstall_failed", "error", "update", new JSONObject()
                    .put("code", "uninstall_status_" + status).put("detail", String.valueOf(msg)));
            g.commandDone(cmd, "uninstall_agent", false, "uninstall_status_" + status);
        }
    }
}
