/*
 * Handles package-installer status broadcasts and dispatches on the "op" extra: agent uninstall,
 * setup install, and rollback uninstall and reinstall go to their own handlers. Any other op is
 * treated as an agent update, which is logged as an event and acknowledged against the "cmd"
 * command id.
 */
package com.raltetro.guardian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.json.JSONObject;

/** Receives package-installer results and routes them by the "op" extra; agent updates are reported as the command's ack. */
public class InstallResult extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        Guardian app = Guardian.get(ctx);
        // -999 stands in when the status extra is absent; it is never STATUS_SUCCESS, so an update
        // result without it is reported as "install_status_-999".
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        try {
            // String.valueOf turns a missing op into "null", so the checks below fall through to
            // the update path without a null test.
            String op = String.valueOf(intent.getStringExtra("op"));
            if ("uninstall_agent".equals(op)) {
                app.trial.onUninstallResult(status, msg);
                return;
            }
            if ("setup_install".equals(op)) {
                SetupActivity act = SetupActivity.inst;
                if (act != null) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    // The callback runs on the UI thread, and only while a setup activity instance
                    // exists.
                    act.runOnUiThread(() -> act.onSetupInstall(status, confirm, msg));
                }
                return;
            }
            if ("rollback_uninstall".equals(op)) {
                app.rollback.onUninstalled(status == PackageInstaller.STATUS_SUCCESS);
                return;
            }
            if ("rollback_install".equals(op)) {
                app.rollback.onReinstalled(status == PackageInstaller.STATUS_SUCCESS);
                return;
            }
            String id = intent.getStringExtra("cmd");
            if (status == PackageInstaller.STATUS_SUCCESS) {
                app.event("agent_installed", "info", "update",
                    new JSONObject().put("version_code", intent.getIntExtra("vc", -1)));
                app.commandDone(id, "update_agent", true, "ok");
                app.rollback.onInstalled(intent.getIntExtra("vc", -1));
                // Kiosk.setup re-applies the lock-task allowlist, the agent as HOME and the hiding
                // of other launchers; it does nothing when not device owner.
                Kiosk.setup(ctx);
                app.watch.relaunchNow("installed");
            } else {
                app.event("update_failed", "error", "update",
                    new JSONObject().put("code", "install_status_" + status).put("detail", String.valueOf(msg)));
                app.commandDone(id, "update_agent", false, "install_status_" + status);
            }
        } catch (Exception e) { Glog.w("InstallResult " + e); } // never throw out of a receiver
    }
}
