/*
 * Polls the device panel and reports it to the Guardian as panel_state events; when Panels finds
 * no panel, supported=false is sent once and nothing else happens. Otherwise PanelPolicy, kept
 * across calls, decides when a read is due and whether a state or an error is worth emitting.
 */
package com.raltetro.guardian;

import android.os.SystemClock;

import org.json.JSONObject;

/** Capteur panneau, interrogé périodiquement. */
final class PanelWatch {
    private final Guardian g;
    private final Panel panel;
    private final PanelPolicy policy = new PanelPolicy();
    /**
     * Set after the first null-panel report so later calls stay silent.
     */
    private boolean unsupportedSent;

    PanelWatch(Guardian g) {
        this.g = g;
        this.panel = Panels.forDevice(g.ctx);
    }

    void periodic() {
        if (panel == null) {
            if (!unsupportedSent) {
                emit(new JSONObjectBuilder().put("supported", false).json);
            }
            unsupportedSent = true;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!policy.due(now)) return;
        try {
            PanelState state = panel.read();
            boolean change = policy.onRead(state, now);
            if (change) emit(of(state));
        } catch (Exception e) {
            String code = PanelPolicy.codeOf(e);
            if (policy.onError(code, now))
                emit(new JSONObjectBuilder().put("supported", true)
                        .put("protocol", panel.protocol()).put("error", code).json);
        }
    }

    /**
     * Power is lowercased, e.g. STANDBY gives "standby"; fields a panel leaves null go out as JSON
     * null.
     */
    private JSONObject of(PanelState s) {
        return new JSONObjectBuilder().put("supported", true)
                .put("protocol", panel.protocol())
                .put("power", s.power.name().toLowerCase())
                .put("input", s.input).put("input_ok", s.inputOk)
                .put("backlight", s.backlight).put("temp_c", s.tempC).json;
    }

    private void emit(JSONObject data) {
        g.event("panel_state", "info", "panel", data);
    }

    private static final class JSONObjectBuilder {
        final JSONObject json = new JSONObject();

        JSONObjectBuilder put(String key, Object value) {
            try {
                // JSONObject.put drops a key on null, so null becomes JSONObject.NULL and the key
                // stays, as for the null fields of an off panel; put failures are ignored so the
                // chain of calls goes on.
                json.put(key, value == null ? JSONObject.NULL : value);
            } catch (Exception ignored) {
            }
            return this;
        }
    }
}
