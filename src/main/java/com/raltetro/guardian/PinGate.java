package com.raltetro.guardian;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** PIN local de déverrouillage : machine d'état pure, zéro Android. */
final class PinGate {
    enum Result {OK, WRONG, LOCKED}

    int failures;
    long lockedUntil;

    PinGate(int failures, long lockedUntil) {
        this.failures = failures;
        this.lockedUntil = lockedUntil;
    }

    /** PIN déterministe à 6 chiffres dérivé du device_id, sous la clé du secret
     * que le backend a remis à l'inscription. */
    static String pinFor(String deviceId, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] d = mac.doFinal(("local-exit-pin:" + deviceId).getBytes(StandardCharsets.UTF_8));
            long v = ((d[0] & 0x7fL) << 24) | ((d[1] & 0xffL) << 16)
                    | ((d[2] & 0xffL) << 8) | (d[3] & 0xffL);
            return String.format("%06d", v % 1_000_000L);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Result attempt(String entered, String deviceId, String secret, long nowElapsed) {
        if (nowElapsed < lockedUntil) return Result.LOCKED;
        if (pinFor(deviceId, secret).equals(entered)) {
            failures = 0;
            return Result.OK;
        }
        failures++;
        if (failures >= 3) {
            long backoff = 60_000L * (1L << Math.min(failures - 3, 6)); // 1 min, 2, 4, plafond 64 min
            lockedUntil = nowElapsed + backoff;
        }
        return Result.WRONG;
    }
}
