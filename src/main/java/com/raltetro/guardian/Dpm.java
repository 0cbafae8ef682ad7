/*
 * Tells whether this app's package is the device owner, through Kiosk.dpm.
 */
package com.raltetro.guardian;

import android.content.Context;

/** Device owner ou non. */
final class Dpm {
    private Dpm() {
    }

    static boolean isDeviceOwner(Context c) {
        return Kiosk.dpm(c).isDeviceOwnerApp(c.getPackageName());
    }
}
