package com.raltetro.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Archives.class, Host.Radio.class, Host.Clock.class})
public class ProvisioningTest {
    /** The wizard's intents, the enroll code kept, the service opens the assistant. */
    @Test
    public void wizardStartsServiceThenSetup() throws Exception {
        Host host = new Host(true);
        Activity mode = Robolectric.buildActivity(ProvisioningActivity.class,
                new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)).setup().get();
        // The mode activity must answer with the fully managed mode as its result; the -1 default
        // makes a missing extra fail the check.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                org.robolectric.Shadows.shadowOf(mode).getResultIntent()
                        .getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        host.wizard(" ab3cd4ef5g ");
        host.pump();
        assertEquals("AB3CD4EF5G", Guardian.get(host.app).state.p.getString("enroll_code", null));
        SetupActivity setup = (SetupActivity) host.setup.get();
        // the checks run at once against the backend stand-in: the precheck's ok screen
        assertTrue(findText(setup.getWindow().getDecorView(), setup.getString(R.string.precheck_title_ok)) != null);
    }

    /** A bad code (wrong length or the letters 0 and 1) is not kept. */
    @Test
    public void badEnrollCodeIsNotKept() throws Exception {
        Host host = new Host(true);
        host.wizard("AB3CD4EF51");
        assertNull(Guardian.get(host.app).state.p.getString("enroll_code", null));
    }

    // Depth-first search in child order: returns the first TextView whose text has exactly these
    // characters, or null when no view in the tree has them.
    static TextView findText(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }
}
