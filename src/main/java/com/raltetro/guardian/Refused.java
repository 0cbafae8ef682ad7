package com.raltetro.guardian;

import java.util.LinkedHashSet;
import java.util.Set;

/** Hashes explicitement refusés par le device, persistés en CSV. */
final class Refused {
    enum Action {
        /** hash nouveau : appliquer derrière le gate */
        APPLY_WITH_GATE,
        /** hash déjà connu : appliquer directement */
        APPLY_NO_GATE,
        /** hash explicitement refusé */
        REFUSE
    }

    final Set<String> hashes = new LinkedHashSet<>();

    Refused(String csv) {
        if (csv == null) return;
        for (String h : csv.split(",")) if (!h.isEmpty()) hashes.add(h);
    }

    String csv() {
        return String.join(",", hashes);
    }

    /** Refusé d'abord, puis hash déjà connu, sinon application avec gate. */
    Action decide(String servedHash, String lastKnownHash) {
        if (hashes.contains(servedHash)) return Action.REFUSE;
        if (servedHash.equals(lastKnownHash)) return Action.APPLY_NO_GATE;
        return Action.APPLY_WITH_GATE;
    }
}
