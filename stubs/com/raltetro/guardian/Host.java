package com.raltetro.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the host, Android, as Robolectric runs the app here (not a rebuild): it plays
 * the parts that the system plays on a device and no more. The provisioning wizard's two
 * intents; device owner; the WebView package; the device's launcher and Settings, and the
 * settings screens that setup opens; the services and activities that the app starts, built and
 * run; the clock and the main looper in real time; the installer (the user's confirmation of a
 * first install when not device owner, the real status to the app's PendingIntent, then the
 * package installed or removed); the package manager's signers; the Wi-Fi radio (networks in
 * range, connecting, the connected network active); an emulator's simulated panel
 * (target/sim_panel); the player app's heartbeat while it runs (a broken player never beats); a
 * line with the kiosk's state when it changes. It also starts the backend stand-in
 * (stubs/Backend.java). The start (Start.java) and the tests run the app through it. Run with
 * @Config(shadows = {Host.Session.class, Host.Archives.class, Host.Radio.class, Host.Clock.class}).
 */
public final class Host {
    static final String OUT = "target";
    /** The signer of this app and, unless told otherwise, of the player app. */
    static final Signature SIGNER = new Signature("3082010a0282010100c0ffee");
    static final String LAUNCHER = "com.android.launcher", SETTINGS = "com.android.settings";
    /** The installer's confirmation screen. */
    static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";

    /** Keeps what the app writes into an installer session, and holds its commit, so that the
     * host installs that file and gives the status. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        static final List<Object[]> commits = new ArrayList<>();
        private File apk;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            apk = File.createTempFile("session", ".apk");
            return new FileOutputStream(apk);
        }

        @Implementation
        @Override
        protected void fsync(OutputStream out) {
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            synchronized (commits) { commits.add(new Object[]{statusReceiver, apk}); }
        }
    }

    /** The package manager reads an APK file for what it is (package name, version code); its
     * signer is the one that the host gives the files that the backend serves. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Archives extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo pi = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
            if (pi != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0)
                pi.signingInfo = signing(current.signer);
            return pi;
        }
    }

    /** The Wi-Fi radio: enabling a configured network connects to it when it is in range (among
     * the scan results), and that Wi-Fi network becomes the active one; else the device stays
     * unconnected, without an active Wi-Fi network. */
    @Implements(WifiManager.class)
    public static class Radio extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            WifiConfiguration c = getWifiConfiguration(netId);
            WifiInfo info = ShadowWifiInfo.newInstance();
            List<ScanResult> range = getScanResults();
            for (int i = 0; range != null && i < range.size(); i++)
                if (c != null && c.SSID.equals("\"" + range.get(i).SSID + "\"")) {
                    shadowOf(info).setNetworkId(netId);
                    shadowOf(info).setSSID(range.get(i).SSID);
                    shadowOf(info).setRssi(range.get(i).level);
                }
            setConnectionInfo(info);
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            shadowOf(cm).setActiveNetworkInfo(info.getNetworkId() < 0
                    ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, true));
            return super.enableNetwork(netId, attemptConnect);
        }
    }

    /** The clock that the app reads moves on in real time, also while the app works between the
     * host's turns, as a device's does. */
    @Implements(SystemClock.class)
    public static class Clock extends ShadowPausedSystemClock {
        private static long wall = System.currentTimeMillis();

        @Implementation
        protected static long elapsedRealtime() {
            sync();
            return ShadowPausedSystemClock.elapsedRealtime();
        }

        /** Moves the clock on by the real time since the last move. */
        static synchronized void sync() {
            long now = System.currentTimeMillis();
            if (now > wall) ShadowSystemClock.advanceBy(Duration.ofMillis(now - wall));
            wall = Math.max(wall, now);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final PackageManager pm = app.getPackageManager();
    ServiceController<GuardianService> service;
    ActivityController<? extends Activity> setup;
    boolean away, agentRunning;
    /** The player of this version code starts but never beats, as a broken build. */
    int broken = -1;
    /** The system screen shown over the assistant (while away). */
    Intent screen;
    private Object[] confirming;
    private String kiosk = "";
    /** What the installer reports. */
    int installStatus = PackageInstaller.STATUS_SUCCESS;
    private IntentSender uninstallHandled;
    private Signature signer;
    private long heartbeatAt;
    private int starts;

    private static Host current;

    Host(boolean deviceOwner) throws Exception {
        // the service loop of the host before (a test before) stops with it
        if (current != null && current.service != null) current.service.get().onDestroy();
        current = this;
        Clock.wall = System.currentTimeMillis();
        backend();
        Session.commits.clear();
        if (deviceOwner) shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(Kiosk.admin(app));
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.android.webview";
        wv.versionName = System.getProperty("webview", "120.0.6099.43");
        ShadowWebView.setCurrentWebViewPackage(wv);
        // the device's launcher (a system app whose HOME has a priority above zero) and Settings
        for (String p : new String[]{LAUNCHER, SETTINGS}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            shadowOf(pm).installPackage(pi);
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    activity(p, "Home", p.equals(LAUNCHER) ? 1 : 0));
        }
        Uri self = Uri.parse("package:" + app.getPackageName());
        for (Intent i : new Intent[]{new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, self),
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, self),
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, self),
                new Intent(Settings.ACTION_HOME_SETTINGS)})
            shadowOf(pm).addResolveInfoForIntent(i, activity(SETTINGS, "Settings", 0));
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing(SIGNER);
        serve(new File(OUT, "agent-1.apk"), SIGNER);
    }

    private static ResolveInfo activity(String pkg, String name, int priority) {
        ResolveInfo ri = new ResolveInfo();
        ri.priority = priority;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + "." + name;
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        return ri;
    }

    static SigningInfo signing(Signature s) {
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[]{s});
        return si;
    }

    /** The backend serves this file; the package manager gives the files served this signer. */
    void serve(File apk, Signature signer) throws Exception {
        admin("agent?path=" + apk.getAbsolutePath(), "");
        this.signer = signer;
    }

    /** The Wi-Fi networks in range: "name:level:security" (wpa2 or open), comma-separated. */
    void networks(String spec) {
        List<ScanResult> range = new ArrayList<>();
        for (String n : spec.split(",")) {
            String[] f = n.trim().split(":");
            if (f.length < 3) continue;
            ScanResult s = new ScanResult();
            s.SSID = f[0];
            s.level = Integer.parseInt(f[1]);
            s.capabilities = f[2].equals("open") ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            range.add(s);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(range);
    }

    /** The provisioning wizard: GET_PROVISIONING_MODE, then ADMIN_POLICY_COMPLIANCE with the
     * admin extras that the QR code carried. */
    void wizard(String enrollCode) {
        Robolectric.buildActivity(ProvisioningActivity.class,
                new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)).setup();
        PersistableBundle extras = new PersistableBundle();
        if (enrollCode != null) extras.putString("enroll_code", enrollCode);
        Robolectric.buildActivity(ProvisioningActivity.class,
                new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                        .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup();
    }

    /** One turn of the host: time, the main looper, what the app started, the installer. */
    void pump() throws Exception {
        long now = System.currentTimeMillis();
        Clock.sync();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) startService(i);
        while ((i = shadowOf(app).getNextStartedActivity()) != null) startActivity(i);
        if (setup != null && setup.get().isFinishing()) {
            setup.pause().stop().destroy();
            setup = null;
        }
        List<Object[]> commits;
        synchronized (Session.commits) {
            commits = new ArrayList<>(Session.commits);
            Session.commits.clear();
        }
        for (Object[] c : commits) {
            if (Dpm.isDeviceOwner(app) || installed()) result(c, installStatus);
            else {   // a first install, not device owner: the user confirms it on a system screen
                confirming = c;
                ((IntentSender) c[0]).sendIntent(app, 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                        .putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM)), null, null);
            }
        }
        IntentSender u = shadowOf(pm.getPackageInstaller()).getLastUninstalledStatusReceiver(Kiosk.AGENT);
        if (u != null && u != uninstallHandled) {
            uninstallHandled = u;
            if (installStatus == PackageInstaller.STATUS_SUCCESS) {
                shadowOf(pm).clearIntentFilterForActivity(Kiosk.AGENT_MAIN);
                shadowOf(pm).removePackage(Kiosk.AGENT);
                agentRunning = false;
            }
            u.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, installStatus), null, null);
        }
        File sim = new File(OUT, "sim_panel");   // as `settings put global` on an emulator
        if (sim.exists()) Settings.Global.putString(app.getContentResolver(), "sdm_sim_panel",
                new String(Files.readAllBytes(sim.toPath()), StandardCharsets.UTF_8).trim());
        if (agentRunning && now - heartbeatAt > 20_000) {
            heartbeatAt = now;
            startService(new Intent(app, GuardianService.class).putExtra("heartbeat", true));
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (Dpm.isDeviceOwner(app)) {
            DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
            List<ComponentName> prefs = new ArrayList<>();
            shadowOf(pm).getPersistentPreferredActivities(new ArrayList<>(), prefs, null);
            Set<ComponentName> home = new LinkedHashSet<>(prefs);   // each setup adds its filter again
            List<String> hidden = new ArrayList<>();
            for (String p : new String[]{LAUNCHER, SETTINGS})
                if (dpm.isApplicationHidden(Kiosk.admin(app), p)) hidden.add(p);
            String k = "lock_task=" + Arrays.toString(dpm.getLockTaskPackages(Kiosk.admin(app)))
                    + " home=" + home + " hidden=" + hidden;
            if (!k.equals(kiosk)) System.out.println("host: kiosk " + (kiosk = k));
        }
    }

    /** The installer's result for a commit: on success the package is installed first. */
    private void result(Object[] c, int status) throws Exception {
        if (status == PackageInstaller.STATUS_SUCCESS) install((File) c[1]);
        ((IntentSender) c[0]).sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
    }

    /** A key on the system screen: ok grants what the setting is for (the assistant comes back
     * by itself) or confirms the install; back leaves it, cancelling the install. */
    void systemKey(String key) throws Exception {
        boolean ok = key.equals("ok"), confirm = CONFIRM.equals(screen.getAction());
        if (!ok && !key.equals("back")) return;
        if (ok && !confirm) {
            switch (String.valueOf(screen.getAction())) {
                case Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES: shadowOf(pm).setCanRequestPackageInstalls(true); break;
                case Settings.ACTION_MANAGE_OVERLAY_PERMISSION: ShadowSettings.setCanDrawOverlays(true); break;
                case Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                    shadowOf(app.getSystemService(PowerManager.class))
                            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
                    break;
                case Settings.ACTION_HOME_SETTINGS:   // the player becomes the default HOME
                    pm.addPreferredActivity(home(), IntentFilter.MATCH_CATEGORY_EMPTY, null, Kiosk.AGENT_MAIN);
                    break;
            }
            return;
        }
        if (confirm) result(confirming, ok ? installStatus : PackageInstaller.STATUS_FAILURE_ABORTED);
        setup.resume();
        away = false;
    }

    private static IntentFilter home() {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    /** Pumps until the condition holds; false after the timeout. */
    boolean until(BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    void startService(Intent i) {
        if (service == null) service = Robolectric.buildService(GuardianService.class, i).create();
        service.withIntent(i).startCommand(0, ++starts);
    }

    void startActivity(Intent i) {
        String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
        if (cls.equals(SetupActivity.class.getName())) {
            if (setup == null) setup = Robolectric.buildActivity(SetupActivity.class, i).setup();
            else if (away) setup.resume();
            away = false;
        } else if (i.getComponent() != null && i.getComponent().equals(Kiosk.AGENT_MAIN)) {
            long vc = version();
            agentRunning = vc >= 0 && vc != broken;
            heartbeatAt = 0;
            System.out.println("host: " + Kiosk.AGENT + (vc < 0 ? " not installed"
                    : " " + vc + (agentRunning ? " started" : " started, crashes before its heartbeat")));
        } else if (setup != null && !away) {
            // a system screen (a setting, a confirmation) comes over the assistant
            setup.pause();
            away = true;
            screen = i;
            System.out.println("host: system screen " + i.getAction());
        }
    }

    /** Installs (or replaces) the package of that APK file. */
    void install(File apk) {
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getPath(), 0);
        pi.applicationInfo = pi.applicationInfo != null ? pi.applicationInfo : new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(pm).installPackage(pi);
        if (pi.packageName.equals(Kiosk.AGENT)) {   // the player's MainActivity is a HOME (its manifest)
            shadowOf(pm).addActivityIfNotPresent(Kiosk.AGENT_MAIN);
            shadowOf(pm).clearIntentFilterForActivity(Kiosk.AGENT_MAIN);
            shadowOf(pm).addIntentFilterForActivity(Kiosk.AGENT_MAIN, home());
        }
    }

    boolean installed() {
        return version() >= 0;
    }

    /** The player's version code, -1 when it is not installed. */
    long version() {
        try { return pm.getPackageInfo(Kiosk.AGENT, 0).getLongVersionCode(); }
        catch (PackageManager.NameNotFoundException e) { return -1; }
    }

    /** The backend stand-in, started once for this JVM unless one already answers. */
    static synchronized void backend() throws Exception {
        if (up()) return;
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/Backend.java", OUT + "/backend.p12", OUT + "/agent-1.apk")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(OUT, "backend.log"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 300 && !up(); i++) Thread.sleep(100);
    }

    private static boolean up() {
        try (Socket s = new Socket("127.0.0.1", 443)) { return true; }
        catch (Exception e) { return false; }
    }

    /** A call to the backend stand-in's admin part (for the current screen). */
    static String admin(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://signage.example/admin/" + path).openConnection();
        c.setRequestMethod(body == null ? "GET" : "POST");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
