package com.raltetro.guardian;

import java.util.ArrayList;
import java.util.List;

/** Pré-vérification avant le kiosque : codes stables,
 * résultats ok/warn/block. */
final class Precheck {
    static final class Facts {
        boolean backendReachable;
        boolean deviceOwner;
        int sdk;
        boolean deviceAdminFeature;
        boolean overlaySetting;
        boolean gms;
        int webviewMajor;
    }

    static final class Item {
        final String code;
        final String result; // ok | warn | block
        final String variant; // ex. "limited"

        Item(String c, String r) {
            this(c, r, null);
        }

        Item(String c, String r, String v) {
            code = c;
            result = r;
            variant = v;
        }
    }

    /** PRE-DEVICE-ADMIN : ok en device owner ; sinon warn|limited si la
     * feature est présente, warn sans variante si elle est absente. */
    static List<Item> run(Facts f) {
        List<Item> out = new ArrayList<>();
        out.add(new Item("PRE-ANDROID-12", (f.deviceOwner || f.sdk >= 31) ? "ok" : "block"));
        out.add(f.deviceOwner ? new Item("PRE-DEVICE-ADMIN", "ok")
                : f.deviceAdminFeature
                        ? new Item("PRE-DEVICE-ADMIN", "warn", "limited")
                        : new Item("PRE-DEVICE-ADMIN", "warn"));
        out.add(new Item("PRE-NET-443", f.backendReachable ? "ok" : "block"));
        out.add(new Item("PRE-WEB-PLAYER", f.webviewMajor >= 100 ? "ok" : "block"));
        out.add(new Item("PRE-BG-LAUNCH", (f.deviceOwner || f.overlaySetting) ? "ok" : "warn"));
        // warn avec GMS hors device owner ; ok|ok sinon.
        out.add((f.gms && !f.deviceOwner) ? new Item("PRE-PLAY-PROTECT", "warn")
                : new Item("PRE-PLAY-PROTECT", "ok", "ok"));
        return out;
    }

    static boolean blocked(List<Item> items) {
        for (Item i : items) if ("block".equals(i.result)) return true;
        return false;
    }

    /** Étapes du flux : en device owner, seulement l'install de l'agent ;
     * sinon sources, overlay, batterie et home en plus. */
    static String[] steps(boolean deviceOwner) {
        return deviceOwner
                ? new String[]{"precheck", "install_agent", "ready"}
                : new String[]{"precheck", "install_sources", "overlay", "battery",
                        "install_agent", "home", "ready"};
    }
}
