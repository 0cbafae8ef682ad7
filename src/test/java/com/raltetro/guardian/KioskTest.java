/*
 * Robolectric test of Kiosk setup, release and launcher restore, first without and then with
 * device ownership set on the shadowed DevicePolicyManager. As device owner, setup puts
 * Kiosk.AGENT and this app in the lock-task packages and hides Host.LAUNCHER but not
 * Host.SETTINGS. Release empties the lock-task list but leaves the launcher hidden.
 * restoreLaunchers then unhides it and returns 1, and a second call returns 0.
 */
package com.raltetro.guardian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Kiosk containment, device owner only. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Archives.class, Host.Radio.class, Host.Clock.class})
public class KioskTest {
    @Test
    public void setupReleaseRestore() throws Exception {
        Host host = new Host(false);
        DevicePolicyManager dpm = host.app.getSystemService(DevicePolicyManager.class);
        // the device's launcher and Settings (Host) both resolve HOME; not device owner: nothing (a policy call would throw SecurityException)
        Kiosk.setup(host.app);
        Kiosk.release(host.app);
        assertEquals(0, Kiosk.restoreLaunchers(host.app));

        // From here Kiosk.admin(host.app) is the device owner, so the same three calls now reach
        // the policy methods.
        shadowOf(dpm).setDeviceOwner(Kiosk.admin(host.app));
        Kiosk.setup(host.app);
        assertArrayEquals(new String[]{Kiosk.AGENT, host.app.getPackageName()},
                dpm.getLockTaskPackages(Kiosk.admin(host.app)));
        assertTrue(dpm.isApplicationHidden(Kiosk.admin(host.app), Host.LAUNCHER));
        assertFalse(dpm.isApplicationHidden(Kiosk.admin(host.app), Host.SETTINGS));
        Kiosk.release(host.app);
        assertEquals(0, dpm.getLockTaskPackages(Kiosk.admin(host.app)).length);
        assertTrue(dpm.isApplicationHidden(Kiosk.admin(host.app), Host.LAUNCHER));
        assertEquals(1, Kiosk.restoreLaunchers(host.app));
        assertFalse(dpm.isApplicationHidden(Kiosk.admin(host.app), Host.LAUNCHER));
        assertEquals(0, Kiosk.restoreLaunchers(host.app));
    }
}
