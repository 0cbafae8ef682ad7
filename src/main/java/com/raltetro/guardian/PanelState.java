package com.raltetro.guardian;

/** État du panneau tel que lu par le pilote. */
final class PanelState {

    enum Power { ON, STANDBY, OFF }

    final Power power;
    final String input;     // source active, null si inconnue
    final Boolean inputOk;  // signal présent sur cette source ? null tant qu'on l'ignore
    final Integer backlight;
    final Double tempC;

    PanelState(Power power, String input, Boolean inputOk, Integer backlight, Double tempC) {
        this.power = power;
        this.input = input;
        this.inputOk = inputOk;
        this.backlight = backlight;
        this.tempC = tempC;
    }

    /** Allumé, sans absence de signal connue. */
    boolean showing() { return power == Power.ON && !Boolean.FALSE.equals(inputOk); }

    boolean sameAs(PanelState o) {
        if (o == null) return false;
        // température égale à 3 °C près
        boolean temp = (tempC == null) ? o.tempC == null
                : (o.tempC != null && Math.abs(tempC - o.tempC) < 3.0);
        return power == o.power && eq(input, o.input) && eq(inputOk, o.inputOk)
                && eq(backlight, o.backlight) && temp;
    }

    private static boolean eq(Object a, Object b) { return a == null ? b == null : a.equals(b); }
}
