/*
 * Robolectric tests of the service's exchange with the backend served by Host: enrollment, a
 * queued command with its ack, a state event, a switch sent down, and the service start after
 * boot. Each test builds its own Host. All but the boot test reach an enrolled Guardian through
 * Backstage, which triggers contacts with contactSoon and polls the backend's log until the
 * expected result shows up.
 */
package com.raltetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Archives.class, Host.Radio.class, Host.Clock.class})
public class BackendTest {
    /** Enrollment, a command from the backend, its state event and its ack. */
    @Test
    public void enrollsThenRunsCommandsAndSendsEvents() throws Exception {
        Host host = new Host(true);
        Guardian g = Backstage.enrolled(host);
        assertTrue(g.state.secret() != null);
        // run waits up to 20 seconds for an ack carrying the command's id in the backend log and
        // returns it, or null if none arrives, so a timeout fails on getBoolean.
        JSONObject ack = Backstage.run(host, g, "{\"op\":\"net_report\"}");
        assertTrue(ack.getBoolean("ok"));
        assertEquals("reported", ack.getString("code"));
        // The events come from every batch the backend logged, so the loop passes if any batch
        // held a net_state event.
        JSONArray events = Backstage.received(g, "events");
        boolean state = false;
        for (int i = 0; i < events.length(); i++)
            state |= "net_state".equals(events.getJSONObject(i).getString("type"));
        assertTrue(state);
        // an unknown op is acked false
        assertFalse(Backstage.run(host, g, "{\"op\":\"reboot_now\"}").getBoolean("ok"));
    }

    /** What the backend refuses stays queued; the switches it sends are read back. */
    @Test
    public void refusedBatchKeepsTheQueue() throws Exception {
        Host host = new Host(true);
        Guardian g = Backstage.enrolled(host);
        Backstage.setSwitch(host, g, "rollback.mode", "uninstall_reinstall");
        assertEquals("uninstall_reinstall", g.switchString("rollback.mode", "roll_forward"));
        // Overwriting the stored secret after the switch has arrived makes the next batch refused,
        // so the ack queued next has to stay in g.acks.
        g.state.p.edit().putString("secret", "wrong").commit();
        g.commandDone("x1", "net_report", true, "reported");
        g.contactSoon();
        // The condition never holds, so until only lets the host run for the full 1500 before the
        // queue is counted.
        host.until(() -> false, 1500);
        assertEquals(1, g.acks.size());
    }

    /** After a reboot the admin receiver starts the service again. */
    @Test
    public void bootStartsService() throws Exception {
        Host host = new Host(true);
        host.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED)
                .setPackage(host.app.getPackageName()));
        // Idling the main looper delivers the broadcast before the next started service is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(GuardianService.class.getName(),
                org.robolectric.Shadows.shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }
}
