/*
 * Simulated panel for emulators: each read maps the Settings.Global value sdm_sim_panel to a fixed
 * PanelState.
 */
package com.raltetro.guardian;

import android.content.Context;
import android.provider.Settings;

import java.net.SocketTimeoutException;

/** Panneau simulé pour l'émulateur : l'état est lu dans Settings.Global
 * ("sdm_sim_panel"), y compris les pannes. */
final class SimPanel implements Panel {
    private final Context ctx;

    SimPanel(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public String protocol() {
        return "sim";
    }

    @Override
    public PanelState read() throws Exception {
        String state = Settings.Global.getString(ctx.getContentResolver(), "sdm_sim_panel");
        // "down" raises a timeout so PanelWatch takes its error path; standby, off and hdmi2 give
        // set states, and an unset or other value gives a powered panel on input android.
        if ("down".equals(state)) throw new SocketTimeoutException("sim");
        if ("standby".equals(state))
            return new PanelState(PanelState.Power.STANDBY, null, null, 0, 38.0);
        if ("off".equals(state))
            return new PanelState(PanelState.Power.OFF, null, null, null, null);
        if ("hdmi2".equals(state))
            return new PanelState(PanelState.Power.ON, "hdmi2", false, 80, 41.0);
        return new PanelState(PanelState.Power.ON, "android", true, 80, 41.0);
    }
}
