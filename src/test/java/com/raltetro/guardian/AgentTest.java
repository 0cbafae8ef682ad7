package com.raltetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player app's life: update_agent, the rollback trial, the watch, uninstall_agent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Archives.class, Host.Radio.class, Host.Clock.class})
public class AgentTest {
    private Host host;
    private Guardian g;

    private void start(boolean deviceOwner) throws Exception {
        host = new Host(deviceOwner);
        host.install(new File(Host.OUT, "agent-1.apk"));
        g = Backstage.enrolled(host);
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The update is checked, installed, acked through InstallResult, then the trial
     * starts, the kiosk is set up again and the player relaunched. */
    @Test
    public void updateAgentInstallsAndStartsTrial() throws Exception {
        start(true);
        // as a person gives the backend the new file: the package manager reads what was downloaded
        Host.admin("agent?path=" + new File(Host.OUT, "agent-2.apk").getAbsolutePath(), "");
        JSONObject ack = Backstage.run(host, g, "{\"op\":\"update_agent\"}");
        assertTrue(ack.getBoolean("ok"));
        assertEquals(2, Backstage.event(g, "agent_installed").getInt("version_code"));
        assertEquals(2, host.version());
        assertTrue(g.state.p.getBoolean("rb_trial", false));
        assertEquals(1, g.state.p.getInt("rb_stable_vc", -1));
        assertTrue(host.until(() -> host.agentRunning, 5_000));
        assertEquals(2, g.state.p.getInt("rb_candidate_vc", -1));
    }

    /** Failures before the install are acked false with their code. */
    @Test
    public void updateFailuresAreAcked() throws Exception {
        start(true);
        host.serve(new File(Host.OUT, "agent-2.apk"), new android.content.pm.Signature("0badc0de"));
        assertEquals("signer_mismatch", Backstage.run(host, g, "{\"op\":\"update_agent\"}").getString("code"));
        host.serve(new File(Host.OUT, "guardian.ap_"), Host.SIGNER);
        assertEquals("wrong_package", Backstage.run(host, g, "{\"op\":\"update_agent\"}").getString("code"));
        // a failed install comes back through InstallResult
        host.serve(new File(Host.OUT, "agent-2.apk"), Host.SIGNER);
        host.installStatus = PackageInstaller.STATUS_FAILURE;
        JSONObject ack = Backstage.run(host, g, "{\"op\":\"update_agent\"}");
        assertEquals("install_status_1", ack.getString("code"));
        assertEquals(1, host.version());
    }

    /** Heartbeats through the trial commit the update; without them the default mode
     * only reports rollback_needed (roll_forward). */
    @Test
    public void trialCommitsOrReportsRollbackNeeded() throws Exception {
        start(true);
        g.rollback.onInstalled(2);
        later(60_000);
        host.startService(new Intent(host.app, GuardianService.class).putExtra("heartbeat", true));
        later(61_000);
        g.watch.onHeartbeat();
        g.rollback.tick();
        assertNotNull(Backstage.event(g, "update_committed"));
        assertFalse(g.state.p.getBoolean("rb_trial", false));

        g.rollback.onInstalled(3);
        later(46_000);
        g.rollback.tick();
        JSONObject need = Backstage.event(g, "rollback_needed");
        assertEquals("no_first_heartbeat", need.getString("why"));
        assertEquals("roll_forward", need.getString("applied_mode"));
        assertEquals(1, host.version());   // nothing was touched
    }

    /** With the switch rollback.mode=uninstall_reinstall, the player is uninstalled and the
     * stable copy reinstalled through InstallResult's rollback ops. */
    @Test
    public void uninstallReinstallRestoresStable() throws Exception {
        start(true);
        host.serve(new File(Host.OUT, "agent-2.apk"), Host.SIGNER);
        host.broken = 2;   // the new player never beats
        assertTrue(Backstage.run(host, g, "{\"op\":\"update_agent\"}").getBoolean("ok"));
        Backstage.setSwitch(host, g, "rollback.mode", "uninstall_reinstall");
        later(RollbackPolicy.HB_GAP_MS + 1000);
        g.rollback.tick();
        assertTrue(host.until(() -> { try { return Backstage.event(g, "rollback_done") != null; }
            catch (Exception e) { return false; } }, 10_000));
        assertEquals(1, host.version());
        assertTrue(host.until(() -> host.agentRunning, 5_000));
    }

    /** Silence past HB_GAP_MS relaunches the player, not during setup; three relaunches in
     * a trial are a crash loop that reaches the rollback. */
    @Test
    public void watchRelaunchesAndCrashLoopRollsBack() throws Exception {
        start(true);
        g.setupInProgress = true;
        later(RollbackPolicy.HB_GAP_MS + 1000);
        g.watch.check();
        assertNull(Backstage.event(g, "agent_relaunched"));
        g.setupInProgress = false;
        g.rollback.onInstalled(2);
        for (int i = 0; i < 3; i++) {
            later(RollbackPolicy.HB_GAP_MS + 1000);
            g.watch.check();
            assertEquals(Kiosk.AGENT_MAIN, shadowOf(host.app).getNextStartedActivity().getComponent());
        }
        assertEquals("crash_loop", Backstage.event(g, "rollback_needed").getString("why"));
    }

    /** uninstall_agent releases the kiosk, uninstalls, restores the launchers and acks;
     * a refused uninstall sets the kiosk up again and acks false. */
    @Test
    public void uninstallAgentThroughTrial() throws Exception {
        start(true);
        host.installStatus = PackageInstaller.STATUS_FAILURE;
        JSONObject ack = Backstage.run(host, g, "{\"op\":\"uninstall_agent\"}");
        assertEquals("uninstall_status_1", ack.getString("code"));
        DevicePolicyManager dpm = host.app.getSystemService(DevicePolicyManager.class);
        assertEquals(2, dpm.getLockTaskPackages(Kiosk.admin(host.app)).length);
        host.installStatus = PackageInstaller.STATUS_SUCCESS;
        ack = Backstage.run(host, g, "{\"op\":\"uninstall_agent\"}");
        assertTrue(ack.getBoolean("ok"));
        assertFalse(host.installed());
        assertEquals(0, dpm.getLockTaskPackages(Kiosk.admin(host.app)).length);
    }

    /** InstallResult routes by "op": a result without op or status is a failed update; the
     * rollback ops go to Rollback, where a reinstall that can't start is a failure too. */
    @Test
    public void installResultRoutesByOp() throws Exception {
        host = new Host(true);
        g = Guardian.get(host.app);
        new InstallResult().onReceive(host.app, new Intent().putExtra("cmd", "u1"));
        assertEquals("install_status_-999", g.acks.get(0).getString("code"));
        new InstallResult().onReceive(host.app, new Intent().putExtra("op", "rollback_uninstall")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals("rollback_uninstall_failed", Backstage.event(g, "update_failed").getString("code"));
        new InstallResult().onReceive(host.app, new Intent().putExtra("op", "rollback_uninstall")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));   // no stable copy
        assertEquals("rollback_install_failed", Backstage.event(g, "update_failed").getString("code"));
        new InstallResult().onReceive(host.app, new Intent().putExtra("op", "rollback_install"));
        assertEquals("rollback_install_failed", Backstage.event(g, "update_failed").getString("code"));
        assertEquals(1, g.acks.size());
    }
}
