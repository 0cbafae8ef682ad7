package com.raltetro.guardian;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test helpers: the enrolled app, and what the backend stand-in got from it. */
final class Backstage {
    private Backstage() {
    }

    /** Starts the service as the system does and waits for the enrollment. */
    static Guardian enrolled(Host host) throws Exception {
        host.startService(new Intent(host.app, GuardianService.class));
        Guardian g = Guardian.get(host.app);
        if (!host.until(() -> g.state.screenId() != null, 20_000)) throw new AssertionError("no enrollment");
        return g;
    }

    /** Queues a command for this screen; its id. */
    static String command(Guardian g, String json) throws Exception {
        return new JSONObject(Host.admin("command?screen=" + g.state.screenId(), json)).getString("id");
    }

    /** Everything of this kind ("events" or "acks") that the backend received from the screen. */
    static JSONArray received(Guardian g, String kind) throws Exception {
        JSONArray batches = new JSONObject(Host.admin("log?screen=" + g.state.screenId(), null))
                .getJSONArray("batches"), out = new JSONArray();
        for (int i = 0; i < batches.length(); i++) {
            JSONArray a = batches.getJSONObject(i).getJSONArray(kind);
            for (int j = 0; j < a.length(); j++) out.put(a.get(j));
        }
        return out;
    }

    /** The backend's ack of a command, once it has it (null until then). */
    static JSONObject ack(Guardian g, String id) throws Exception {
        JSONArray acks = received(g, "acks");
        for (int i = 0; i < acks.length(); i++)
            if (id.equals(acks.getJSONObject(i).optString("id"))) return acks.getJSONObject(i);
        return null;
    }

    /** Runs a queued command through the service and waits for the backend to get its ack. */
    static JSONObject run(Host host, Guardian g, String json) throws Exception {
        String id = command(g, json);
        g.contactSoon();
        JSONObject[] a = new JSONObject[1];
        host.until(() -> {
            try { g.contactSoon(); return (a[0] = ack(g, id)) != null; }
            catch (Exception e) { return false; }
        }, 20_000);
        return a[0];
    }

    /** The data of the last event of that type, queued or already at the backend (null if none). */
    static JSONObject event(Guardian g, String type) throws Exception {
        synchronized (g.events) {
            for (int i = g.events.size() - 1; i >= 0; i--)
                if (type.equals(g.events.get(i).getString("type"))) return g.events.get(i).getJSONObject("data");
        }
        JSONArray sent = received(g, "events");
        for (int i = sent.length() - 1; i >= 0; i--)
            if (type.equals(sent.getJSONObject(i).getString("type"))) return sent.getJSONObject(i).getJSONObject("data");
        return null;
    }

    /** Sets a switch at the backend and waits until the app has it. */
    static void setSwitch(Host host, Guardian g, String key, String value) throws Exception {
        Host.admin("switch?screen=" + g.state.screenId() + "&key=" + key + "&value=" + value, "");
        host.until(() -> { g.contactSoon(); return g.switchString(key, "").equals(value); }, 20_000);
    }
}
