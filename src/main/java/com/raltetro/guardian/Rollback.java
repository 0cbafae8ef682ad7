/*
 * Carries out RollbackPolicy decisions on the device. Trial flag, candidate and stable version
 * codes live in the Guardian preferences so a restarted process can resume; heartbeats, relaunches
 * and periodic ticks feed the policy, and decide() acts on COMMIT or FAIL. A failure either only
 * reports rollback_needed, or releases the kiosk and chains an uninstall of the agent and a
 * reinstall of the copy made by keepStable(), through broadcasts to InstallResult tagged with an
 * op extra; onUninstalled() and onReinstalled() take the outcome of each step.
 */
package com.raltetro.guardian;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/** Impl Android du rollback (policy = classe pure RollbackPolicy).
 * Mode uninstall_reinstall : désinstall de l'agent puis réinstall de la
 * dernière version saine ; exige device owner. */
final class Rollback {
    final RollbackPolicy policy = new RollbackPolicy();
    private final Guardian g;
    /**
     * Written by keepStable(); start() only reinstalls when this file exists.
     */
    private final File stable;

    /**
     * startTrial also clears the heartbeat, so after a resume the agent must send a first one
     * within the first-heartbeat limit of the new window.
     */
    Rollback(Guardian g) {
        this.g = g;
        stable = new File(new File(g.ctx.getFilesDir(), "apk"), "stable.apk");
        // Reprise après kill : un essai en cours est relancé depuis maintenant.
        if (g.state.p.getBoolean("rb_trial", false))
            policy.startTrial(SystemClock.elapsedRealtime());
    }

    /** Garde une copie de l'APK agent installé comme version saine. */
    void keepStable() {
        try {
            // Throws when the agent package is not installed; the catch only logs, leaving any
            // earlier stable.apk and rb_stable_vc as they were.
            PackageInfo pi = g.ctx.getPackageManager().getPackageInfo("com.raltetro.agent", 0);
            stable.getParentFile().mkdirs();
            copy(new File(pi.applicationInfo.sourceDir), stable);
            // The long version code is cast to int to fit the stored preference.
            g.state.p.edit().putInt("rb_stable_vc", (int) pi.getLongVersionCode()).commit();
        } catch (Exception e) {
            Glog.w("pas de version saine à garder : " + e);
        }
    }

    /** Update installé avec succès -> démarre l'essai 120 s. */
    void onInstalled(int versionCode) {
        // Persisted before the policy starts so the constructor can resume the trial after a kill.
        g.state.p.edit().putBoolean("rb_trial", true)
                .putInt("rb_candidate_vc", versionCode).commit();
        policy.startTrial(SystemClock.elapsedRealtime());
    }

    void onHeartbeat() {
        // Only records the time; tick() judges the gaps.
        policy.heartbeat(SystemClock.elapsedRealtime());
    }

    /** L'agent a été relancé : la policy détecte un éventuel crash-loop. */
    void onRelaunched() {
        decide(policy.relaunched(SystemClock.elapsedRealtime()));
    }

    void tick() {
        decide(policy.tick(SystemClock.elapsedRealtime()));
    }

    /**
     * rb_trial is cleared on either outcome so a restart does not resume a finished trial; any
     * exception, including from start(), is only logged.
     */
    private void decide(RollbackPolicy.Decision d) {
        try {
            if (d == RollbackPolicy.Decision.COMMIT) {
                g.state.p.edit().putBoolean("rb_trial", false).commit();
                g.event("update_committed", "info", "rollback",
                        new JSONObject().put("version_code", g.state.p.getInt("rb_candidate_vc", -1)));
            } else if (d == RollbackPolicy.Decision.FAIL) {
                g.state.p.edit().putBoolean("rb_trial", false).commit();
                start(policy.why);
            }
        } catch (Exception e) {
            Glog.w("rollback " + e);
        }
    }

    /** Lance la désinstall de l'agent si le mode uninstall_reinstall est
     * possible ; sinon signale seulement rollback_needed (roll_forward). */
    private void start(String why) throws Exception {
        String mode = g.switchString("rollback.mode", "roll_forward");
        int bad = g.state.p.getInt("rb_candidate_vc", -1);
        int good = g.state.p.getInt("rb_stable_vc", -1);
        // All three are needed for the reinstall path; otherwise only rollback_needed goes out
        // with applied_mode roll_forward, e.g. mode uninstall_reinstall on a non-owner device
        // reports that mode yet applies roll_forward.
        boolean reinstall = "uninstall_reinstall".equals(mode)
                && Dpm.isDeviceOwner(g.ctx) && stable.exists();
        if (!reinstall) {
            g.event("rollback_needed", "error", "rollback", new JSONObject()
                    .put("why", why).put("mode", mode).put("applied_mode", "roll_forward")
                    .put("bad_version_code", bad).put("stable_version_code", good)
                    .put("at_elapsed", SystemClock.elapsedRealtime()));
            return;
        }
        g.event("rollback_started", "warn", "rollback", new JSONObject()
                .put("why", why).put("mode", mode)
                .put("bad_version_code", bad).put("stable_version_code", good));
        // Read back in onReinstalled() to report reinstall_ms.
        g.state.p.edit().putLong("rb_started_elapsed", SystemClock.elapsedRealtime()).commit();
        Kiosk.release(g.ctx); // lâcher le kiosque pour pouvoir désinstaller l'agent
        Intent cb = new Intent(g.ctx, InstallResult.class).putExtra("op", "rollback_uninstall");
        // Request codes 78 and 79 keep the uninstall and install callbacks as separate
        // PendingIntents; mutable so the installer can add its status extras.
        PendingIntent p = PendingIntent.getBroadcast(g.ctx, 78, cb,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        g.ctx.getPackageManager().getPackageInstaller()
                .uninstall("com.raltetro.agent", p.getIntentSender());
    }

    /** Callback de l'uninstall : on enchaîne silencieusement la réinstall sur
     * le stable (device owner -> pas de confirmation utilisateur). */
    void onUninstalled(boolean ok) {
        try {
            // The agent is still installed, so the kiosk released in start() is set up again.
            if (!ok) {
                g.event("update_failed", "error", "rollback",
                        new JSONObject().put("code", "rollback_uninstall_failed"));
                Kiosk.setup(g.ctx);
                return;
            }
            PackageInstaller pi = g.ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName("com.raltetro.agent");
            // Installing without a prompt relies on the device-owner check made in start().
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            int sid = pi.createSession(params);
            try (PackageInstaller.Session s = pi.openSession(sid)) {
                // Copies stable.apk into the session with its length as the declared size; fsync
                // flushes the bytes before the commit.
                try (InputStream in = new FileInputStream(stable);
                     OutputStream out = s.openWrite("agent.apk", 0, stable.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    s.fsync(out);
                }
                Intent cb = new Intent(g.ctx, InstallResult.class).putExtra("op", "rollback_install");
                PendingIntent p = PendingIntent.getBroadcast(g.ctx, 79, cb,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                s.commit(p.getIntentSender());
            } catch (Exception e) {
                // Abandoned so no half-written session remains, then rethrown to the outer catch,
                // which reports the failure through onReinstalled(false).
                pi.abandonSession(sid);
                throw e;
            }
        } catch (Exception e) {
            Glog.w("réinstallation " + e);
            onReinstalled(false);
        }
    }

    /** Callback de la réinstall : rollback_done, kiosque remis en place et
     * relance immédiate de l'agent. */
    void onReinstalled(boolean ok) {
        try {
            // Defaults to now when rb_started_elapsed is missing, giving 0; e.g. started at
            // 1_000_000 and now 1_012_500 gives reinstall_ms 12_500.
            long ms = SystemClock.elapsedRealtime()
                    - g.state.p.getLong("rb_started_elapsed", SystemClock.elapsedRealtime());
            if (ok) {
                g.event("rollback_done", "info", "rollback", new JSONObject()
                        .put("mode", "uninstall_reinstall")
                        .put("version_code", g.state.p.getInt("rb_stable_vc", -1))
                        .put("reinstall_ms", ms));
                // The kiosk is back in place before the agent is relaunched.
                Kiosk.setup(g.ctx);
                g.watch.relaunchNow("rollback");
            } else {
                g.event("update_failed", "error", "rollback",
                        new JSONObject().put("code", "rollback_install_failed"));
            }
        } catch (Exception e) {
            Glog.w("rollback done " + e);
        }
    }

    /**
     * Overwrites dst in 64 KiB chunks; the loop ends when read returns -1 at end of file.
     */
    private static void copy(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
