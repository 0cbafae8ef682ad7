/*
 * Tests of panel_state events: the panel's periodic check off and on the emulator, and the pure
 * PanelPolicy and PanelState rules behind it. On the emulator, Build.HARDWARE is set to ranchu and
 * the simulated panel is read from the Settings.Global key sdm_sim_panel. The shadowed SystemClock
 * is moved forward by POLL_MS before each read that must be due.
 */
package com.raltetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** panel_state events, and the policy they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Archives.class, Host.Radio.class, Host.Clock.class})
public class PanelTest {
    // Counts the queued panel_state events in g.events.
    private static int count(Guardian g) throws Exception {
        int n = 0;
        for (JSONObject e : g.events) if ("panel_state".equals(e.getString("type"))) n++;
        return n;
    }

    /** Off the emulator: unsupported, once. */
    @Test
    public void unsupportedOnce() throws Exception {
        // Without ranchu hardware, two periodic calls queue only one event, with supported false.
        Guardian g = Guardian.get(new Host(true).app);
        g.panel.periodic();
        g.panel.periodic();
        assertEquals(1, count(g));
        assertFalse(Backstage.event(g, "panel_state").getBoolean("supported"));
    }

    /** On the emulator: SimPanel's state, its error, then the recovery. */
    @Test
    public void simPanelStatesAndErrors() throws Exception {
        String hw = Build.HARDWARE;
        // HARDWARE is a static field, so the finally block puts the old value back for the tests
        // that run after this one.
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "ranchu");
        try {
            Host host = new Host(true);
            Guardian g = Guardian.get(host.app);
            Settings.Global.putString(host.app.getContentResolver(), "sdm_sim_panel", "standby");
            g.panel.periodic();
            assertEquals("standby", Backstage.event(g, "panel_state").getString("power"));
            Settings.Global.putString(host.app.getContentResolver(), "sdm_sim_panel", "down");
            // The new value is not read, because less than POLL_MS has passed since the first
            // read.
            g.panel.periodic();   // not due yet
            assertEquals(1, count(g));
            SystemClock.setCurrentTimeMillis(0);
            // After POLL_MS the panel is due again, and the value down is reported as error
            // timeout.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(PanelPolicy.POLL_MS));
            g.panel.periodic();
            assertEquals("timeout", Backstage.event(g, "panel_state").getString("error"));
            // A read after the error is emitted; input hdmi2 comes with input_ok false.
            Settings.Global.putString(host.app.getContentResolver(), "sdm_sim_panel", "hdmi2");
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(PanelPolicy.POLL_MS));
            g.panel.periodic();
            JSONObject s = Backstage.event(g, "panel_state");
            assertEquals("hdmi2", s.getString("input"));
            assertFalse(s.getBoolean("input_ok"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "HARDWARE", hw);
        }
    }

    /** PanelPolicy: same state silent until the heartbeat, a repeated error silent, the first
     * read after an error emitted; PanelState's 3 °C tolerance; codeOf by type. */
    @Test
    public void policyRules() {
        PanelPolicy p = new PanelPolicy();
        PanelState on = new PanelState(PanelState.Power.ON, "android", true, 80, 41.0);
        // A fresh policy is due at 0 and emits its first read; after that the next read is due
        // only at POLL_MS.
        assertTrue(p.due(0));
        assertTrue(p.onRead(on, 0));
        assertFalse(p.due(PanelPolicy.POLL_MS - 1));
        // 43.5 °C is 2.5 °C from 41.0 °C, so the state counts as the same and stays silent until
        // HEARTBEAT_MS, where the same state is emitted again.
        assertFalse(p.onRead(new PanelState(PanelState.Power.ON, "android", true, 80, 43.5), 60_000));
        assertTrue(p.onRead(on, PanelPolicy.HEARTBEAT_MS));
        assertTrue(p.onError("timeout", PanelPolicy.HEARTBEAT_MS + 60_000));
        // A repeated timeout is silent, but a different code (io) and the first read after it are
        // both emitted.
        assertFalse(p.onError("timeout", PanelPolicy.HEARTBEAT_MS + 120_000));
        assertTrue(p.onError("io", PanelPolicy.HEARTBEAT_MS + 180_000));
        assertTrue(p.onRead(on, PanelPolicy.HEARTBEAT_MS + 240_000));
        // 44.0 °C is exactly 3 °C from 41.0 °C and counts as changed, so only differences under 3
        // °C are tolerated.
        assertFalse(on.sameAs(new PanelState(PanelState.Power.ON, "android", true, 80, 44.0)));
        assertEquals("timeout", PanelPolicy.codeOf(new SocketTimeoutException()));
        assertEquals("refused", PanelPolicy.codeOf(new ConnectException()));
        assertEquals("io", PanelPolicy.codeOf(new IOException()));
        assertEquals("auth", PanelPolicy.codeOf(new SecurityException()));
        assertEquals("unsupported", PanelPolicy.codeOf(new UnsupportedOperationException()));
        assertEquals("protocol", PanelPolicy.codeOf(new IllegalStateException()));
    }
}
