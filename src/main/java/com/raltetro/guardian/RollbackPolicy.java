package com.raltetro.guardian;

import java.util.Arrays;

/** Policy pure du rollback.
 * Deux déclencheurs : perte de heartbeat pendant l'essai, crash-loop de l'agent.
 * Validé après 120 s sans perte ; un crash-loop dans les 30 min suivant
 * la validation déclenche encore le rollback. */
final class RollbackPolicy {
    static final long TRIAL_MS = 120_000;
    static final long HB_GAP_MS = 75_000;
    static final long FIRST_HB_MS = 45_000;
    static final int LOOP_N = 3;
    static final long LOOP_WINDOW_MS = 300_000;
    static final long LATE_WINDOW_MS = 1_800_000;

    enum Decision {NONE, COMMIT, FAIL}

    Phase phase = Phase.IDLE;
    long trialStart;
    long lastHb = -1;
    long committedAt = -1;
    long[] relaunches = new long[0];
    String why = "";

    static final class Net {
        enum Decision {WAIT, KEEP, ROLL_BACK}

        static Decision decide(long now, long apply, long watchdogDue, long ackAt,
                               boolean probeOk, boolean applying) {
            if (!applying || now < apply) return Decision.ROLL_BACK;
            if (ackAt > apply && ackAt <= watchdogDue && probeOk) return Decision.KEEP;
            return now > watchdogDue ? Decision.ROLL_BACK : Decision.WAIT;
        }
    }

    enum Phase {IDLE, TRIAL}

    void startTrial(long now) {
        phase = Phase.TRIAL;
        trialStart = now;
        lastHb = -1;
        relaunches = new long[0];
        why = "";
    }

    void heartbeat(long now) {
        lastHb = now;
    }

    /** L'agent a été relancé. Compte comme crash-loop :
     * - en phase TRIAL (le candidat crashe avant la validation) ;
     * - en phase IDLE moins de 30 min après une validation. */
    Decision relaunched(long now) {
        if (committedAt < 0 && phase == Phase.IDLE) return Decision.NONE;
        long[] kept = new long[relaunches.length + 1];
        int k = 0;
        for (long t : relaunches) if (now - t < LOOP_WINDOW_MS) kept[k++] = t;
        kept[k++] = now;
        relaunches = Arrays.copyOf(kept, k);
        boolean fresh = phase == Phase.IDLE && now - committedAt < LATE_WINDOW_MS;
        if ((phase == Phase.TRIAL || fresh) && k >= LOOP_N) {
            why = "crash_loop"; // compte remis par fail()
            return fail();
        }
        return Decision.NONE;
    }

    Decision tick(long now) {
        if (phase != Phase.TRIAL) return Decision.NONE;
        if (lastHb < 0) {
            if (now - trialStart > FIRST_HB_MS) {
                why = "no_first_heartbeat";
                return fail();
            }
            return Decision.NONE;
        }
        if (now - lastHb > HB_GAP_MS) {
            why = "heartbeat_lost";
            return fail();
        }
        if (now - trialStart >= TRIAL_MS) {
            phase = Phase.IDLE;
            committedAt = now;
            relaunches = new long[0]; // le candidat a survécu 120 s : compte remis
            return Decision.COMMIT;
        }
        return Decision.NONE;
    }

    private Decision fail() {
        phase = Phase.IDLE;
        committedAt = -1; // plus de fenêtre tardive : un seul rollback
        relaunches = new long[0];
        return Decision.FAIL;
    }
}
