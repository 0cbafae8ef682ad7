package com.raltetro.guardian;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Politique d'interrogation et d'émission de l'état du panneau : une
 * interrogation toutes les POLL_MS, une émission sur changement d'état ou
 * nouvelle erreur, plus un battement toutes les HEARTBEAT_MS.
 */
final class PanelPolicy {

    static final long POLL_MS = 60_000L;          // intervalle d'interrogation
    static final long HEARTBEAT_MS = 3_600_000L;  // émission même sans changement

    private PanelState last;
    private String lastError;
    /**
     * Half of Long.MIN_VALUE, so now minus it does not overflow and still exceeds POLL_MS and
     * HEARTBEAT_MS.
     */
    private long lastPollAt = Long.MIN_VALUE / 2,      // due() au premier tour
                 lastEmitAt = Long.MIN_VALUE / 2;      // première lecture toujours émise

    /** Faut-il interroger le panneau ? */
    boolean due(long now) { return now - lastPollAt >= POLL_MS; }

    /** Une lecture a réussi ; vrai s'il faut émettre l'état. */
    boolean onRead(PanelState s, long now) {
        lastPollAt = now;
        // Emits on recovery from an error, on a change, or at the heartbeat.
        boolean emit = lastError != null || !s.sameAs(last) || now - lastEmitAt >= HEARTBEAT_MS;
        last = s;
        lastError = null;
        if (emit) lastEmitAt = now;
        return emit;
    }

    /** La lecture a échoué ; vrai s'il faut émettre l'erreur. */
    boolean onError(String code, long now) {
        lastPollAt = now;
        // A repeated error code is emitted again only at the heartbeat.
        boolean emit = !code.equals(lastError) || now - lastEmitAt >= HEARTBEAT_MS;
        lastError = code;
        last = null;                  // la prochaine lecture réussie sera émise
        if (emit) lastEmitAt = now;
        return emit;
    }

    // code d'erreur d'après le type d'exception
    static String codeOf(Exception e) {
        // SocketTimeoutException and ConnectException are IOExceptions, so they must be tested
        // before IOException.
        if (e instanceof SocketTimeoutException) return "timeout";
        if (e instanceof ConnectException) return "refused";
        if (e instanceof SecurityException) return "auth";
        if (e instanceof UnsupportedOperationException) return "unsupported";
        if (e instanceof IOException) return "io";
        return "protocol";
    }
}
