/*
 * Plain JUnit tests, without Robolectric, of the pure decision classes: Precheck's items, variants
 * and steps; RollbackPolicy's trial, crash-loop and late-window rules with its Net switch
 * decision; PinGate's PIN and lockout backoff; and Refused's list. Every time is passed in as a
 * millisecond number, so no clock is involved.
 */
package com.raltetro.guardian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The pure rules: Precheck, RollbackPolicy and its Net part, PinGate (job 15), Refused (job 15). */
public class PolicyTest {
    /**
     * Fails the test with the missing code as its message rather than returning null.
     */
    private static Precheck.Item item(List<Precheck.Item> items, String code) {
        for (Precheck.Item i : items) if (i.code.equals(code)) return i;
        throw new AssertionError(code);
    }

    @Test
    public void precheckBlocksWarnsAndSteps() {
        Precheck.Facts f = new Precheck.Facts();
        // At SDK 30 without device ownership, PRE-ANDROID-12 blocks, the admin feature gives the
        // limited variant, and background launch and Play Protect warn.
        f.sdk = 30;
        f.deviceAdminFeature = true;
        f.backendReachable = true;
        f.webviewMajor = 120;
        f.gms = true;
        List<Precheck.Item> items = Precheck.run(f);
        assertTrue(Precheck.blocked(items));
        assertEquals("block", item(items, "PRE-ANDROID-12").result);
        assertEquals("limited", item(items, "PRE-DEVICE-ADMIN").variant);
        assertEquals("warn", item(items, "PRE-BG-LAUNCH").result);
        assertEquals("warn", item(items, "PRE-PLAY-PROTECT").result);
        // Device ownership alone lifts the block at SDK 30 and turns Play Protect to the ok
        // variant.
        f.deviceOwner = true;
        items = Precheck.run(f);
        assertFalse(Precheck.blocked(items));
        assertEquals("ok", item(items, "PRE-PLAY-PROTECT").variant);
        f.deviceAdminFeature = false;
        f.deviceOwner = false;
        f.sdk = 31;
        // Without the admin feature and without ownership, PRE-DEVICE-ADMIN has no variant.
        assertEquals(null, item(Precheck.run(f), "PRE-DEVICE-ADMIN").variant);
        // A WebView major version of 99 blocks the web player where 120 did not.
        f.webviewMajor = 99;
        assertEquals("block", item(Precheck.run(f), "PRE-WEB-PLAYER").result);
        assertArrayEquals(new String[]{"precheck", "install_agent", "ready"}, Precheck.steps(true));
        assertEquals(7, Precheck.steps(false).length);
    }

    @Test
    public void rollbackTrial() {
        RollbackPolicy p = new RollbackPolicy();
        assertEquals(RollbackPolicy.Decision.NONE, p.relaunched(0));   // no trial, no commit
        p.startTrial(0);
        // The first-heartbeat limit is inclusive: a tick at exactly FIRST_HB_MS still gives NONE,
        // and one millisecond later gives FAIL.
        assertEquals(RollbackPolicy.Decision.NONE, p.tick(RollbackPolicy.FIRST_HB_MS));
        assertEquals(RollbackPolicy.Decision.FAIL, p.tick(RollbackPolicy.FIRST_HB_MS + 1));
        assertEquals("no_first_heartbeat", p.why);
        p.startTrial(0);
        p.heartbeat(10_000);
        // The last heartbeat was at 10 000, so a tick more than HB_GAP_MS later fails as
        // heartbeat_lost.
        assertEquals(RollbackPolicy.Decision.FAIL, p.tick(10_000 + RollbackPolicy.HB_GAP_MS + 1));
        assertEquals("heartbeat_lost", p.why);
        p.startTrial(0);
        p.heartbeat(100_000);
        // With a heartbeat seen, a tick at TRIAL_MS commits.
        assertEquals(RollbackPolicy.Decision.COMMIT, p.tick(RollbackPolicy.TRIAL_MS));
        // a crash loop soon after the commit still rolls back, once
        long c = RollbackPolicy.TRIAL_MS;
        p.relaunched(c + 1000);
        p.relaunched(c + 2000);
        // Three relaunches 1 s apart after the commit give FAIL, and a fourth gives NONE.
        assertEquals(RollbackPolicy.Decision.FAIL, p.relaunched(c + 3000));
        assertEquals("crash_loop", p.why);
        assertEquals(RollbackPolicy.Decision.NONE, p.relaunched(c + 4000));
        // in a trial, relaunches older than the loop window do not count
        p.startTrial(0);
        // At LOOP_WINDOW_MS + 1 the relaunch at 0 is older than the window, so only two count and
        // the answer is NONE.
        p.relaunched(0);
        p.relaunched(RollbackPolicy.LOOP_WINDOW_MS);
        assertEquals(RollbackPolicy.Decision.NONE, p.relaunched(RollbackPolicy.LOOP_WINDOW_MS + 1));
    }

    @Test
    public void rollbackLateWindowEnds() {
        RollbackPolicy p = new RollbackPolicy();
        p.startTrial(0);
        p.heartbeat(100_000);
        p.tick(RollbackPolicy.TRIAL_MS);
        // Relaunches from TRIAL_MS + LATE_WINDOW_MS on, counted from the start of the trial, no
        // longer add up to a crash loop.
        long late = RollbackPolicy.TRIAL_MS + RollbackPolicy.LATE_WINDOW_MS;
        p.relaunched(late);
        p.relaunched(late + 1);
        assertEquals(RollbackPolicy.Decision.NONE, p.relaunched(late + 2));
    }

    @Test
    public void netDecision() {
        RollbackPolicy.Net.Decision keep = RollbackPolicy.Net.Decision.KEEP,
                wait = RollbackPolicy.Net.Decision.WAIT, back = RollbackPolicy.Net.Decision.ROLL_BACK;
        // With third argument 300, a first argument of 301 or of 50 (below the second) rolls back.
        // A fourth argument of -1 or a false fifth argument waits, and a false sixth argument
        // rolls back.
        assertEquals(keep, RollbackPolicy.Net.decide(200, 100, 300, 150, true, true));
        assertEquals(wait, RollbackPolicy.Net.decide(200, 100, 300, 150, false, true));
        assertEquals(wait, RollbackPolicy.Net.decide(200, 100, 300, -1, true, true));
        assertEquals(back, RollbackPolicy.Net.decide(301, 100, 300, -1, true, true));
        assertEquals(back, RollbackPolicy.Net.decide(200, 100, 300, 150, true, false));   // rebooted
        assertEquals(back, RollbackPolicy.Net.decide(50, 100, 300, 150, true, true));
    }

    @Test
    public void pinGateLocksOutWithBackoff() {
        // The PIN is six digits, the same for the same pair of arguments, and different when only
        // the key changes.
        String pin = PinGate.pinFor("dev-1", "k1");
        assertTrue(pin.matches("\\d{6}"));
        assertEquals(pin, PinGate.pinFor("dev-1", "k1"));
        assertNotEquals(pin, PinGate.pinFor("dev-1", "k2"));   // the device id alone doesn't give it
        // After three wrong attempts the lock lasts 60 000 ms, so even the right PIN is LOCKED at
        // 59 999. A fourth wrong attempt at 60 000 locks for 120 000, twice as long. A right PIN
        // then resets failures to 0.
        PinGate g = new PinGate(0, 0);
        assertEquals(PinGate.Result.WRONG, g.attempt("x", "dev-1", "k1", 0));
        assertEquals(PinGate.Result.WRONG, g.attempt("x", "dev-1", "k1", 0));
        assertEquals(PinGate.Result.WRONG, g.attempt("x", "dev-1", "k1", 0));
        assertEquals(PinGate.Result.LOCKED, g.attempt(pin, "dev-1", "k1", 59_999));
        assertEquals(PinGate.Result.WRONG, g.attempt("x", "dev-1", "k1", 60_000));
        assertEquals(60_000 + 120_000, g.lockedUntil);
        assertEquals(PinGate.Result.OK, g.attempt(pin, "dev-1", "k1", 180_000));
        assertEquals(0, g.failures);
        // Starting from a first argument of 20, one wrong attempt locks for 64 minutes, where
        // doubling from one minute would reach far more, so the lock stops growing there.
        g = new PinGate(20, 0);
        g.attempt("x", "dev-1", "k1", 0);
        assertEquals(64 * 60_000L, g.lockedUntil);
    }

    @Test
    public void refusedDecides() {
        // The empty item between the commas is dropped.
        Refused r = new Refused("aa,,bb");
        assertEquals("aa,bb", r.csv());
        // A listed first argument is refused. An unlisted one applies without the gate when both
        // arguments match and with the gate when they differ.
        assertEquals(Refused.Action.REFUSE, r.decide("aa", "aa"));
        assertEquals(Refused.Action.APPLY_NO_GATE, r.decide("cc", "cc"));
        assertEquals(Refused.Action.APPLY_WITH_GATE, r.decide("cc", "dd"));
        assertEquals("", new Refused(null).csv());
    }
}
