package com.raltetro.guardian;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Archives.class, Host.Radio.class, Host.Clock.class})
public class SetupTest {
    private Host host;

    private boolean shows(int res) {
        return host.setup != null && ProvisioningTest.findText(
                host.setup.get().getWindow().getDecorView(), host.app.getString(res)) != null;
    }

    private boolean shows(String text) {
        return host.setup != null && ProvisioningTest.findText(host.setup.get().getWindow().getDecorView(), text) != null;
    }

    private void press(int res) throws Exception {
        assertTrue(host.until(() -> shows(res), 20_000));
        ProvisioningTest.findText(host.setup.get().getWindow().getDecorView(), host.app.getString(res)).performClick();
        host.pump();
    }

    private void open() {
        host.startActivity(new Intent(host.app, SetupActivity.class));
    }

    /** A blocking check shows the blocked screen with its code and a retry. */
    @Test
    public void precheckBlocksWithoutWebView() throws Exception {
        host = new Host(true);
        ShadowWebView.setCurrentWebViewPackage(null);
        open();
        assertTrue(host.until(() -> shows(R.string.precheck_title_blocked), 20_000));
        assertTrue(shows(host.app.getString(R.string.code_hint, "PRE-WEB-PLAYER")));
        press(R.string.retry);
        assertTrue(shows(R.string.precheck_title) || shows(R.string.precheck_title_blocked));
    }

    /** Download, checks, install through InstallResult, then the claim QR; the
     * first press on finish only warns; the scan hands over to the player. */
    @Test
    public void installsAgentThenClaimHandsOver() throws Exception {
        host = new Host(true);
        Backstage.enrolled(host);
        open();
        press(R.string.start);
        assertTrue(host.until(() -> shows(R.string.finish), 30_000));
        assertTrue(host.installed());
        assertTrue(host.app.getSharedPreferences("guardian", 0).getBoolean("setup_done", false));
        press(R.string.finish);
        assertTrue(shows(R.string.finish_confirm));
        assertFalse(host.setup.get().isFinishing());
        Guardian g = Guardian.get(host.app);
        String url = new JSONObject(Host.admin("log?screen=" + g.state.screenId(), null)).getString("claim_url");
        new URL(url).openStream().close();
        assertTrue(host.until(() -> shows(R.string.scanned_title), 20_000));
        assertTrue(host.until(() -> host.agentRunning, 20_000));
        assertNull(host.setup);
        assertFalse(g.setupInProgress);
    }

    /** A player signed by another key is refused with its reason and a retry. */
    @Test
    public void agentOfAnotherSignerIsRefused() throws Exception {
        host = new Host(true);
        host.serve(new File(Host.OUT, "agent-1.apk"), new android.content.pm.Signature("0badc0de"));
        Backstage.enrolled(host);
        open();
        press(R.string.start);
        assertTrue(host.until(() -> shows(host.app.getString(R.string.agent_failed, "signer_mismatch")), 30_000));
        assertTrue(shows(R.string.retry));
        assertFalse(host.installed());
    }

    /** Not device owner, on a TV: the overlay step is illustrated, opens its
     * setting, and when it is refused offers retry or continuing limited; the install asks for
     * the user's confirmation, and a cancelled one offers a retry. */
    @Test
    public void refusedOverlayOffersRetryOrLimited() throws Exception {
        host = new Host(false);
        shadowOf(host.pm).setSystemFeature("android.software.leanback", true);
        shadowOf(host.pm).setCanRequestPackageInstalls(true);   // the sources step is already granted
        open();
        press(R.string.start);
        assertTrue(shows(R.string.ill_overlay));
        press(R.string.open_setting);
        assertTrue(host.away);
        host.until(() -> false, 1800);
        host.startActivity(new Intent(host.app, SetupActivity.class));   // back from the setting
        assertTrue(host.until(() -> shows(R.string.overlay_refused), 5_000));
        assertTrue(shows(R.string.retry));
        press(R.string.continue_limited);
        assertFalse(shows(R.string.overlay_title));   // on to the player's install
        // not device owner: the installer asks the user to confirm; back cancels, with a retry
        assertTrue(host.until(() -> host.away && Host.CONFIRM.equals(host.screen.getAction()), 30_000));
        host.systemKey("back");
        assertTrue(host.until(() -> shows(R.string.agent_cancelled), 10_000));
        assertTrue(shows(R.string.retry));
    }
}
