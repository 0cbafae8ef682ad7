package com.raltetro.guardian;

import android.content.Context;
import android.os.Build;

/** Choix du panneau pour cet appareil d'après Build.HARDWARE :
 * seul l'émulateur a un panneau (simulé). */
final class Panels {
    private Panels() {
    }

    static Panel forDevice(Context ctx) {
        String hw = Build.HARDWARE != null ? Build.HARDWARE : "";
        if (hw.equals("ranchu") || hw.equals("goldfish")) return new SimPanel(ctx);
        return null;
    }
}
