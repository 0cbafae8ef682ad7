/*
 * Keeps one Guardian per application context, holding its preferences and the modules, each of
 * which gets this instance. It also holds the outgoing queues of events and command acks that the
 * service loop sends. event and commandDone append under the lock of each list, switches holds the
 * last switches from the backend, and contactSoon wakes the loop through the wake monitor.
 */
package com.raltetro.guardian;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Le cœur du process, sur le contexte application : état persistant, modules,
 * et la file des événements et acquittements à envoyer au backend. */
final class Guardian {
    private static Guardian inst;

    /** Préférences "guardian" : code d'inscription, identité, états des modules. */
    static final class State {
        final SharedPreferences p;

        State(Context ctx) {
            p = ctx.getSharedPreferences("guardian", Context.MODE_PRIVATE);
        }

        String screenId() { return p.getString("screen_id", null); }

        String secret() { return p.getString("secret", null); }
    }

    final Context ctx;
    final State state;
    final NetSwitch net;
    final NetInfo netInfo;
    final Rollback rollback;
    final AgentWatch watch;
    final Trial trial;
    final Updater updater;
    final PanelWatch panel;
    volatile boolean setupInProgress;

    /**
     * Each list is touched only under its own monitor; a contact removes just the prefix it sent.
     */
    final List<JSONObject> events = new ArrayList<>(), acks = new ArrayList<>();
    volatile JSONObject switches = new JSONObject();
    /** Le service y attend son prochain tour ; contactSoon() le réveille. */
    final Object wake = new Object();
    /**
     * Guarded by wake; it is set before notifyAll, so a request made while the loop is busy is
     * still seen before its next wait.
     */
    boolean soon;

    private Guardian(Context app) {
        ctx = app;
        state = new State(app);
        net = new NetSwitch(this);
        netInfo = new NetInfo(this);
        rollback = new Rollback(this);
        watch = new AgentWatch(this);
        trial = new Trial(this);
        updater = new Updater(this);
        panel = new PanelWatch(this);
    }

    static synchronized Guardian get(Context c) {
        Context app = c.getApplicationContext();
        // A different application context, as with a fresh test host, gets a new instance with new
        // modules.
        if (inst == null || inst.ctx != app) inst = new Guardian(app);
        return inst;
    }

    void event(String type, String level, String category, JSONObject data) {
        try {
            JSONObject e = new JSONObject().put("type", type).put("level", level)
                    .put("category", category).put("data", data)
                    .put("at", System.currentTimeMillis());
            synchronized (events) { events.add(e); }
        } catch (Exception e) { Glog.w("event " + e); }
    }

    void commandDone(String id, String op, boolean ok, String code) {
        try {
            // A null id is stored as JSON null, because put with null would drop the key.
            JSONObject a = new JSONObject().put("id", id == null ? JSONObject.NULL : id)
                    .put("op", op).put("ok", ok).put("code", code);
            synchronized (acks) { acks.add(a); }
        } catch (Exception e) { Glog.w("ack " + e); }
    }

    void contactSoon() {
        synchronized (wake) {
            soon = true;
            wake.notifyAll();
        }
    }

    String switchString(String key, String def) {
        // Returns def when the last switches lack the key.
        return switches.optString(key, def);
    }
}
