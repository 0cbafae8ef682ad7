/*
 * Runs one background thread that wakes every TURN_MS, or sooner when woken. Each turn enrolls the
 * device if it has no screen id and contacts the backend when asked or when CONTACT_MS has passed.
 * It then ticks the network, rollback, panel and watch modules. A contact sends the queued events
 * and acks with the screen id and secret, drops what was accepted, stores the switches and hands
 * each returned command to its module by op. Start intents also carry heartbeats and the request
 * to open setup after the wizard.
 */
package com.raltetro.guardian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Service de premier plan : inscription, contact périodique avec le backend
 * (événements, acquittements, interrupteurs, commandes) et tours des modules.
 * L'agent y envoie aussi son battement ("heartbeat"). */
public class GuardianService extends Service {
    static final String BASE = "https://signage.example/device/";
    static final long TURN_MS = 5_000L;       // un tour de boucle
    static final long CONTACT_MS = 60_000L;   // contact même sans rien à dire

    private Guardian g;
    private Thread loop;
    private volatile boolean running;

    static void start(Context c) {
        c.startForegroundService(new Intent(c, GuardianService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        g = Guardian.get(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("guardian",
                getString(R.string.app), NotificationManager.IMPORTANCE_LOW));
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops it.
        startForeground(1, new Notification.Builder(this, "guardian")
                .setSmallIcon(R.drawable.ic_sdm).setContentTitle(getString(R.string.app)).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A heartbeat intent only resets the watch; it never starts a second loop.
        if (intent != null && intent.getBooleanExtra("heartbeat", false)) g.watch.onHeartbeat();
        if (intent != null && intent.getBooleanExtra("setup_after_wizard", false)
                && !g.state.p.getBoolean("setup_done", false))
            startActivity(new Intent(this, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The loop is made once per service instance; later start commands only deliver extras.
        // START_STICKY lets the system recreate the service with a null intent, hence the null
        // checks.
        if (loop == null) {
            running = true;
            loop = new Thread(this::run, "guardian");
            loop.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // The interrupt ends a pending wait at once, and the loop returns.
        if (loop != null) loop.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void run() {
        // Starting at minus CONTACT_MS makes the first enrolled turn contact at once, since now -
        // contactAt is then at least 60000.
        long contactAt = -CONTACT_MS;
        while (running) {
            try {
                if (g.state.screenId() == null) enroll();
                boolean soon;
                // Reads and clears the wake flag in one step, so one request is served by one
                // contact.
                synchronized (g.wake) { soon = g.soon; g.soon = false; }
                long now = SystemClock.elapsedRealtime();
                if (g.state.screenId() != null && (soon || now - contactAt >= CONTACT_MS)) {
                    contactAt = now;
                    contact();
                }
                g.net.tick();
                g.netInfo.periodic();
                g.rollback.tick();
                g.panel.periodic();
                g.watch.check();
            } catch (Exception e) {
                Glog.w("boucle " + e);
            }
            try {
                // Waits only when no wake request is pending; otherwise a request made during the
                // turn would wait a whole TURN_MS.
                synchronized (g.wake) { if (!g.soon) g.wake.wait(TURN_MS); }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void enroll() throws Exception {
        String code = g.state.p.getString("enroll_code", null);
        Http.Resp r = Http.post(BASE + "enroll", null, new JSONObject()
                .put("enroll_code", code == null ? JSONObject.NULL : code).toString());
        // Without a 200 nothing is saved; screenId stays null, so the next turn tries again.
        if (r.status != 200) { Glog.w("inscription http_" + r.status); return; }
        JSONObject o = new JSONObject(r.body);
        // commit writes synchronously, so the screenId() check in the same turn sees the new id.
        g.state.p.edit().putString("screen_id", o.getString("screen_id"))
                .putString("secret", o.getString("secret")).commit();
        Glog.i("inscrit : " + o.getString("screen_id"));
    }

    /** Envoie la file ; ce qui est parti n'en sort qu'une fois accepté. */
    private void contact() throws Exception {
        List<JSONObject> events, acks;
        // Snapshots under each lock, so the request runs without holding them.
        synchronized (g.events) { events = new ArrayList<>(g.events); }
        synchronized (g.acks) { acks = new ArrayList<>(g.acks); }
        Http.Resp r = Http.post(BASE + "batch",
                "Bearer " + g.state.screenId() + ":" + g.state.secret(),
                new JSONObject().put("events", new JSONArray(events))
                        .put("acks", new JSONArray(acks)).toString());
        if (r.status != 200) { Glog.w("contact http_" + r.status); return; }
        // Removes only the sent prefix; items queued during the request stay for the next contact,
        // and after a non-200 everything stays to be resent.
        synchronized (g.events) { g.events.subList(0, events.size()).clear(); }
        synchronized (g.acks) { g.acks.subList(0, acks.size()).clear(); }
        JSONObject o = new JSONObject(r.body);
        // Switches absent from the reply keep their last value.
        if (o.has("switches")) g.switches = o.getJSONObject("switches");
        g.net.onContact(SystemClock.elapsedRealtime());
        JSONArray cmds = o.optJSONArray("commands");
        for (int i = 0; cmds != null && i < cmds.length(); i++) dispatch(cmds.getJSONObject(i));
    }

    private void dispatch(JSONObject cmd) {
        // A missing id stays null; a missing op becomes an empty string and is acked as
        // unknown_op.
        String id = cmd.optString("id", null), op = cmd.optString("op");
        Glog.i("commande " + op + " " + id);
        try {
            switch (op) {
                case "net_report": g.netInfo.report(id); break;
                case "net_scan": g.netInfo.scan(id); break;
                case "wifi_add": g.netInfo.add(id, cmd); break;
                case "wifi_remove": g.netInfo.remove(id, cmd); break;
                case "wifi_set": g.net.wifi(id, cmd); break;
                case "ethernet_set": g.net.ethernet(id, cmd); break;
                case "update_agent": g.updater.update(id, cmd); break;
                case "uninstall_agent": g.trial.uninstall(id); break;
                default: g.commandDone(id, op, false, "unknown_op");
            }
        } catch (Exception e) {
            Glog.w(op + " " + e);
            // A module that throws still gets its command acked, false with code exception.
            g.commandDone(id, op, false, "exception");
        }
    }
}
