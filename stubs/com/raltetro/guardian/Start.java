package com.raltetro.guardian;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): the app under Robolectric on a 1280x720 screen, its host played by
 * Host.java, against the backend stand-in. Properties: enroll_code, not_device_owner, tv, webview
 * (the WebView's version), networks (in range: name:level:security,...), emulator (Build.HARDWARE
 * ranchu: the simulated panel, read from target/sim_panel), broken_agent (the version code of a
 * player that never beats), keys
 * (remote-control keys pressed one by one on the focused view when the screen is idle: ok, up,
 * down, left, right, back), seconds (then it stops). Each new screen is saved as
 * target/screens/NNN.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi",
        shadows = {Host.Session.class, Host.Archives.class, Host.Radio.class, Host.Clock.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("emulator")) ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "ranchu");
        Host host = new Host(!Boolean.getBoolean("not_device_owner"));
        host.networks(System.getProperty("networks", ""));
        host.broken = Integer.getInteger("broken_agent", -1);
        // a screen driven by a remote: not in touch mode; a TV with -Dtv=true
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        org.robolectric.Shadows.shadowOf(host.pm).setSystemFeature("android.software.leanback", Boolean.getBoolean("tv"));
        host.wizard(System.getProperty("enroll_code", "AB3CD4EF5G"));
        String keys = System.getProperty("keys", "");
        String[] press = keys.isEmpty() ? new String[0] : keys.split(",");
        File dir = new File(Host.OUT, "screens");
        dir.mkdirs();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 300);
        long still = System.currentTimeMillis();
        byte[] shown = null;
        int saved = 0, k = 0;
        while (System.currentTimeMillis() < end) {
            host.pump();
            Activity a = host.setup == null ? null : host.setup.get();
            byte[] png = a == null || host.away ? null : png(a.getWindow().getDecorView());
            if (png != null && !Arrays.equals(png, shown)) {
                shown = png;
                still = System.currentTimeMillis();
                File f = new File(dir, String.format("%03d.png", ++saved));
                Files.write(f.toPath(), png);
                System.out.println("screen " + f);
            } else if (k < press.length && System.currentTimeMillis() - still > 1500) {
                System.out.println("key " + press[k]);
                press(host, a, press[k++].trim());
                still = System.currentTimeMillis();
            }
            Thread.sleep(100);
        }
    }

    static byte[] png(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static void press(Host host, Activity a, String key) throws Exception {
        if (host.away) {   // on a system screen
            host.systemKey(key);
            return;
        }
        if (a == null) return;
        int code = key.equals("ok") ? KeyEvent.KEYCODE_DPAD_CENTER
                : key.equals("up") ? KeyEvent.KEYCODE_DPAD_UP
                : key.equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                : key.equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT
                : key.equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_BACK;
        boolean used = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // an arrow that no view takes moves the focus, as the window does on a device
        int dir = key.equals("up") ? View.FOCUS_UP : key.equals("down") ? View.FOCUS_DOWN
                : key.equals("left") ? View.FOCUS_LEFT : key.equals("right") ? View.FOCUS_RIGHT : 0;
        View f = a.getWindow().getDecorView().findFocus();
        View to = f == null || dir == 0 || used ? null : f.focusSearch(dir);
        if (to != null) to.requestFocus();
    }
}
