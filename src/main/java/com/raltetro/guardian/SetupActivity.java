/*
 * Runs the first-run setup flow one step at a time: onCreate gets the step list from Precheck,
 * needed() drops the permission steps that are already satisfied, and show() renders the step at
 * idx, with each finished step moving on through next(). Permission steps open a system settings
 * screen and read the outcome from onResume through pendingAfter, while a 500 ms poll brings this
 * screen back once the check passes. The agent step waits for enrollment, downloads the APK,
 * checks its hash, package and signer, and commits a PackageInstaller session whose result comes
 * in through onSetupInstall, with a watchdog as backup. The ready step fetches a claim URL, shows
 * it as a QR code and polls until the claim is consumed, then hands over to the agent. UI work
 * runs on the main-thread Handler h and network or disk work on the single-thread executor io, and
 * onDestroy tears both down.
 */
package com.raltetro.guardian;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// First-run assistant: walks through the setup steps, skipping any that are
// already satisfied, installs the agent and shows the claim QR code.
public class SetupActivity extends Activity {
    /**
     * Holds the most recently created instance; onDestroy clears it only while it still points at
     * itself, so an older instance being destroyed cannot clear a newer one.
     */
    static SetupActivity inst;

    private Guardian g;
    private LinearLayout root, content, actionsBar;
    private TextView title, body, status;
    /**
     * Keys of the steps left after needed(); idx is the index shown now, and next(), step() and
     * every retry action read it.
     */
    private String[] steps;
    private int idx;
    /**
     * elapsedRealtime at creation; ready() subtracts it to report duration_ms.
     */
    private long startedAt;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so precheck, download and install, the claim request and the scan poll run
     * strictly in turn; a task queued while awaitScan loops waits until that loop returns.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        inst = this;
        g = Guardian.get(this);
        // Set before the service starts and cleared again in onDestroy or done().
        g.setupInProgress = true;
        GuardianService.start(this);
        startedAt = android.os.SystemClock.elapsedRealtime();
        // Precheck decides which steps exist for the device-owner case; needed() then filters the
        // permission steps against the live settings.
        steps = needed(Precheck.steps(Dpm.isDeviceOwner(this)));
        look = new Look(this);
        buildUi();
        show(0);
    }

    // Drops the permission steps that are already satisfied, so a relaunch
    // does not start over. precheck, install_agent and ready are always kept.
    private String[] needed(String[] all) {
        List<String> out = new ArrayList<>();
        for (String s : all) {
            boolean granted;
            switch (s) {
                case "overlay":
                    granted = Settings.canDrawOverlays(this);
                    break;
                case "install_sources":
                    granted = getPackageManager().canRequestPackageInstalls();
                    break;
                case "battery":
                    if (tv()) {
                        granted = true;
                    } else {
                        // Off TV, the step counts as granted when the app is already exempt or
                        // when no activity handles the request intent, since such a step could not
                        // be offered anyway.
                        granted = getSystemService(android.os.PowerManager.class)
                            .isIgnoringBatteryOptimizations(getPackageName())
                            || new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName()))
                                .resolveActivity(getPackageManager()) == null;
                    }
                    break;
                case "home":
                    // The home step is dropped when the launcher is locked by the system or the
                    // agent already resolves as HOME.
                    granted = homeLockedBySystem() || agentIsHome();
                    break;
                default:
                    // Any key not listed above, including an unknown one, is always kept.
                    granted = false;  // precheck, install_agent, ready
            }
            if (!granted) out.add(s);
        }
        return out.toArray(new String[0]);
    }

    @Override protected void onDestroy() {
        // Only the current instance releases the setup flag, so a replaced older instance leaves
        // it set.
        if (inst == this) { inst = null; g.setupInProgress = false; }
        // The polls, the watchdog and the timers of this instance end with it.
        h.removeCallbacksAndMessages(null);
        // shutdownNow interrupts the io thread, so awaitScan's sleep throws InterruptedException
        // and the loop returns instead of polling after the screen is gone.
        io.shutdownNow();
        super.onDestroy();
    }

    // ---- UI ----

    private Look look;

    private TextView txt(float px, int color, boolean semi) {
        // Picks the semibold or regular typeface from Look for a text of the given size and
        // colour.
        return look.text(px, color, semi ? look.semi : look.reg);
    }

    private int dp(int v) {
        // Converts dp to pixels with the display density; for example, 24 dp at density 2.0 gives
        // 48 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private ScrollView scroll;

    private void buildUi() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Look.SURFACE);
        root.setPadding(look.px(112), look.px(72), look.px(112), look.px(64));
        top = new LinearLayout(this);
        title = look.text(76, Look.INK, look.semi);
        title.setLetterSpacing(-0.03f);
        title.setPadding(0, look.px(64), 0, look.px(24));
        body = look.text(36, Look.MUTED, look.reg);
        body.setLineSpacing(0, 1.35f);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, look.px(56), 0, look.px(24));
        status = look.text(32, Look.MUTED, look.med);
        status.setPadding(0, look.px(16), 0, look.px(16));
        // Starts hidden; the watcher below shows it as soon as text is set.
        status.setVisibility(View.GONE);
        // Hide the status line while it is empty.
        status.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable s) {
                // Keeps the status row from taking space when cleared, for example by show() or
                // showScanned().
                status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        actionsBar = new LinearLayout(this);
        actionsBar.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(top);
        root.addView(title);
        root.addView(body);
        scroll = new ScrollView(this);
        scroll.addView(content);
        // Focusable by default; actions() turns this off again when the content fits.
        scroll.setFocusable(true);   // scrolls after all when the content is longer
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(look.px(48));
        // Height 0 with weight 1 makes the scroll area take whatever space is left between the
        // body and the status line.
        root.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(status);
        root.addView(actionsBar);
        setContentView(root);
    }

    private void warn(CharSequence msg) {
        // The colour set here stays until show() resets it to MUTED.
        status.setTextColor(Look.WATCH);
        status.setText(msg);  // the watcher shows the line
    }

    // Text colours per focus state.
    private android.widget.Button button(int label, Runnable r, boolean primary) {
        android.widget.Button b = new android.widget.Button(this);
        b.setBackground(look.button(primary));
        // The focused state is listed first because the first matching state wins; primary buttons
        // go INK when focused and MUTED otherwise, while secondary buttons stay SURFACE in both
        // states.
        b.setTextColor(new android.content.res.ColorStateList(new int[][]{
            new int[]{android.R.attr.state_focused}, new int[]{}},
            primary ? new int[]{Look.INK, Look.MUTED} : new int[]{Look.SURFACE, Look.SURFACE}));
        b.setText(label);
        b.setTypeface(look.semi);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, look.px(38));
        b.setAllCaps(false);
        b.setStateListAnimator(null);
        // Secondary buttons get extra padding on all sides; with a pad of p, both the minimum and
        // the layout height become px(104) + 2p.
        int pad = primary ? 0 : look.px(12);
        b.setPadding(pad + look.px(52), pad, pad + look.px(52), pad);
        b.setMinHeight(look.px(104) + pad * 2);
        b.setOnClickListener(v -> r.run());
        // Width wraps the text.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, look.px(104) + pad * 2);
        lp.setMarginEnd(look.px(24));
        // The button is placed in actionsBar here, so callers must clear the bar first when they
        // replace its buttons.
        actionsBar.addView(b, lp);
        return b;
    }

    // Pairs of label resource and action; the first action gets the focus.
    private void actions(Object... opts) {
        // Each call replaces the whole action row.
        actionsBar.removeAllViews();
        android.widget.Button first = null;
        // opts must alternate an int string resource and a Runnable and have an even length, or
        // the casts or the index i + 1 fail.
        for (int i = 0; i < opts.length; i += 2) {
            android.widget.Button b = button((int) opts[i], (Runnable) opts[i + 1], false);
            if (first == null) first = b;
        }
        // With no options, nothing is added and nothing takes focus.
        if (first == null) return;
        first.setFocusable(true);
        // On TV the remote needs focus even in touch mode, or no button would react to OK.
        if (tv()) first.setFocusableInTouchMode(true);
        // Focus only once the actions are laid out.
        final android.widget.Button opener = first;
        // Posted so it runs after the current message, once the new views have been measured and
        // the heights compared below are set.
        h.post(() -> {
            // If the content overflows, the remote scrolls it; otherwise it
            // stays out of the way.
            scroll.setFocusable(content.getHeight() > scroll.getHeight());
            opener.requestFocus();
        });
    }

    /**
     * For example, code "PRE-DEVICE-ADMIN" with no variant gives "pre_device_admin", and with
     * variant "x" it gives "pre_device_admin_x".
     */
    private static String keyOf(Precheck.Item i) {
        String k = i.code.toLowerCase().replace('-', '_');
        return i.variant != null ? k + "_" + i.variant : k;
    }

    private int res(String name) {
        // Looks up a string resource by name at runtime; it returns 0 when no string has that
        // name.
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    // ---- steps ----

    private LinearLayout top;

    private void show(int i) {
        // idx is set first because the step handlers below, next(), and the idx == i checks all
        // read it.
        idx = i;
        content.removeAllViews();
        status.setText("");
        // Clears the leftover message and warning colour from the previous step.
        status.setTextColor(Look.MUTED);
        title.setVisibility(View.VISIBLE);
        body.setVisibility(View.VISIBLE);
        content.setPadding(0, look.px(56), 0, look.px(24));
        actionsBar.removeAllViews();
        top.removeAllViews();
        // Header shows a one-based position, for example step 3 of 5 for i = 2.
        top.addView(look.top(i + 1, steps.length),
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An unknown key leaves the screen empty with no actions.
        switch (steps[i]) {
            case "precheck": precheck(); break;
            case "install_agent": installAgent(); break;
            case "home":
                if (homeLockedBySystem()) {
                    // A locked launcher cannot be changed: skip it and trace why.
                    step("home", "skipped", "home_locked_by_system");
                    // next() does nothing on the last step, so skipping the final step leaves the
                    // screen as it is.
                    next();
                } else {
                    permissionStep("home", R.string.home_title, R.string.home_why,
                        R.string.home_refused, false,
                        this::agentIsHome,
                        new Intent(Settings.ACTION_HOME_SETTINGS));
                }
                break;
            case "ready": ready(); break;
            case "overlay":
                permissionStep("overlay", R.string.overlay_title, R.string.overlay_why,
                    R.string.overlay_refused, false,
                    () -> Settings.canDrawOverlays(this),
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
                // permissionStep may already have skipped ahead through next(), which changes idx,
                // so the sketch is drawn only if this step is still the one shown.
                if (idx == i && tv()) illustrate("overlay");
                break;
            case "battery":
                permissionStep("battery", R.string.battery_title, R.string.battery_why,
                    R.string.battery_refused, false,
                    () -> getSystemService(android.os.PowerManager.class)
                        .isIgnoringBatteryOptimizations(getPackageName()),
                    new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
                break;
            case "install_sources":
                permissionStep("install_sources", R.string.sources_title, R.string.sources_why,
                    R.string.sources_refused, true,
                    () -> getPackageManager().canRequestPackageInstalls(),
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                if (idx == i && tv()) illustrate("install_sources");
                break;
        }
    }

    // TV only: shows the steps that lead to the setting, next to a sketch of
    // the system list.
    private void illustrate(String step) {
        boolean overlay = "overlay".equals(step);
        // Replace the intro with a short note.
        body.setText(overlay ? R.string.overlay_short : R.string.sources_short);
        String notAllowed = getString(R.string.ill_not_allowed);
        String[] down = {"\u25BC"}, ok = {"OK"};
        LinearLayout steps = look.column(28);
        // Numbering starts at 1 for overlay; the sources sketch puts an extra open step first, so
        // its remaining steps start at 2.
        int n = overlay ? 1 : 2;
        if (!overlay) steps.addView(look.step(1, getString(R.string.how_open)));
        steps.addView(look.step(n++, getString(R.string.how_scroll), "*Screenward", down));
        steps.addView(look.step(n++,
            getString(R.string.how_press), ok));
        steps.addView(look.step(n++, "~" + getString(R.string.how_back)));
        // Tech names are not translated.
        LinearLayout list = overlay
            ? look.systemList(getString(R.string.ill_overlay), notAllowed, false,
                "Input Devices", "Shell")
            : look.systemList(getString(R.string.ill_sources), notAllowed, false,
                "Key Chain", "Settings Storage");
        content.addView(sideBySide(steps, list));
    }

    private View sideBySide(View a, View b) {
        LinearLayout row = look.row(96);
        // The instructions take the remaining width through weight 1, and the sketch keeps a fixed
        // px(640) width.
        row.addView(a, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(b, new LinearLayout.LayoutParams(look.px(640), ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private boolean tv() {
        // Leanback is the TV feature flag; TV-only hints and focus handling depend on it.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    // Reads the overlay app-op directly: ignored or errored means the
    // permission was switched off.
    private boolean overlayDenied() {
        try {
            // Reads the mode without throwing for this app's own uid and package.
            int mode = getSystemService(android.app.AppOpsManager.class).unsafeCheckOpNoThrow(
                android.app.AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(),
                getPackageName());
            return mode == android.app.AppOpsManager.MODE_IGNORED
                || mode == android.app.AppOpsManager.MODE_ERRORED;
        } catch (Exception e) { return false; }
    }

    private void next() {
        // On the last step this does nothing, so there is no wrap-around or finish here.
        if (idx + 1 < steps.length) {
            show(idx + 1);
        }
    }

    private void step(String s, String result, String code) {
        try {
            JSONObject o = new JSONObject().put("step", s)
                .put("n", idx + 1).put("total", steps.length).put("result", result);
            if (code != null) o.put("code", code);
            g.event("setup_step", "info", "setup", o);
        } catch (Exception e) {}
    }

    // ---- precheck ----

    private void precheck() {
        title.setText(R.string.precheck_title);
        body.setText(R.string.precheck_why);
        status.setText(R.string.precheck_running);
        // Runs on io because reachable() does a blocking network call.
        io.execute(() -> {
            Precheck.Facts f = new Precheck.Facts();
            f.sdk = android.os.Build.VERSION.SDK_INT;
            f.deviceOwner = Dpm.isDeviceOwner(this);
            f.deviceAdminFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
            f.backendReachable = reachable();
            // Whether the overlay permission screen exists at all.
            f.overlaySetting = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())).resolveActivity(getPackageManager()) != null;
            f.gms = installed("com.google.android.gms");
            android.content.pm.PackageInfo wv = android.webkit.WebView.getCurrentWebViewPackage();
            try {
                // Takes the major part of the version name, for example 120 from "120.0.6099.43";
                // a missing package or a name that cannot be parsed gives 0.
                f.webviewMajor = wv == null ? 0 :
                    Integer.parseInt(wv.versionName.split("\\.")[0]);
            } catch (Exception e) { f.webviewMajor = 0; }
            List<Precheck.Item> items = Precheck.run(f);
            for (Precheck.Item it : items) {
                // Each item is logged with its code and result before the UI shows it.
                try { g.event("setup_precheck", "info", "setup", new JSONObject().put("code", it.code).put("result", it.result)); }
                catch (Exception e) {}
            }
            // The rows must be built on the main thread, so the result is posted back.
            h.post(() -> showPrecheck(items));
        });
    }

    private void showPrecheck(List<Precheck.Item> items) {
        status.setText("");
        boolean blocked = Precheck.blocked(items);
        title.setText(blocked ? R.string.precheck_title_blocked : R.string.precheck_title_ok);
        body.setText(R.string.precheck_why);
        LinearLayout col = look.column(22);
        // The device-admin warning is shown as a note about limited mode
        // instead of a row.
        String note = null;
        // Pass 0 renders every non-ok item, both failures and warnings, and pass 1 renders the ok
        // ones, so problems sit at the top.
        for (int pass = 0; pass < 2; pass++)  // failures first
            for (Precheck.Item it : items) {
            boolean ok = "ok".equals(it.result), warn = "warn".equals(it.result);
            // Skips an item when its ok state does not match the current pass.
            if (ok != (pass == 1)) continue;
            String key = keyOf(it);
            // Only a warning on this code becomes the note; a failure on the same code still gets
            // a normal row.
            if (warn && "PRE-DEVICE-ADMIN".equals(it.code)) {
                note = getString(R.string.mode_limited_note);
                continue;
            }
            LinearLayout row = look.row(22);
            row.setGravity(android.view.Gravity.TOP);
            row.addView(ok ? look.mark("\u2713", Look.HOLD, Look.HOLD_TINT, 52)
                : look.mark(warn ? "\u25B2" : "\u2715", warn ? Look.WATCH : Look.FAULT,
                    warn ? Look.WATCH_TINT : Look.FAULT_TINT, 52));
            LinearLayout lines = look.column(6);
            TextView tt = look.text(34, Look.INK, look.reg);
            tt.setText(ok ? getString(res(key))
                : getString(res(key + "_fix"), Uri.parse("https://signage.example").getHost()));
            lines.addView(tt);
            // Only hard failures show the code hint, not warnings.
            if (!ok && !warn) {
                TextView code = look.text(22, Look.MUTED, look.mono);
                code.setText(getString(R.string.code_hint, it.code));
                lines.addView(code);
            }
            row.addView(lines, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            col.addView(row);
        }
        if (note != null) {
            TextView t = look.text(28, Look.MUTED, look.reg);
            t.setText(note);
            t.setPadding(0, look.px(12), 0, 0);
            col.addView(t);
        }
        content.addView(col);
        if (blocked) {
            step("precheck", "blocked", null);
            warn(getString(R.string.precheck_blocked));
            // Retry re-runs the whole precheck from step 0.
            actions(R.string.retry, (Runnable) () -> show(0));
        } else {
            step("precheck", "ok", null);
            actions(R.string.start, (Runnable) this::next);
        }
    }

    // ---- permission steps ----

    interface Check { boolean ok(); }

    /**
     * Three exits: skip when already granted, skip when no screen handles the intent, or open the
     * setting and judge the result on return.
     */
    private void permissionStep(String key, int titleRes, int whyRes, int refusedRes,
                                boolean mandatory, Check check, Intent intent) {
        title.setText(titleRes);
        body.setText(whyRes);
        // Checked before the UI is used, so a permission granted meanwhile never shows its screen.
        if (check.ok()) {
            step(key, "skipped", "already_granted");
            next();
            return;
        }
        // Some settings do not exist on every device: skip the step then.
        if (intent.resolveActivity(getPackageManager()) == null) {
            step(key, "skipped", "setting_unavailable");
            next();
            return;
        }
        actions(R.string.open_setting, (Runnable) () -> {
            // pendingCheck, pendingAfter, openedAt and waitingSetting are shared with onResume and
            // pollGranted, so only one setting can be pending at a time.
            pendingCheck = check;
            pendingAfter = () -> {
                if (check.ok()) {
                    step(key, "ok", null);
                    next();
                } else if (android.os.SystemClock.elapsedRealtime() - openedAt < 1500) {
                    // Back almost at once: the screen had no setting to show.
                    step(key, "skipped", "setting_unavailable");
                    next();
                } else {
                    step(key, "refused", null);
                    warn(getString("overlay".equals(key) && overlayDenied()
                        ? R.string.overlay_denied : refusedRes));
                    // A mandatory step offers only retry; the others also let the user continue in
                    // limited mode.
                    if (mandatory) actions(R.string.retry, (Runnable) () -> show(idx));
                    else actions(R.string.retry, (Runnable) () -> show(idx),
                        R.string.continue_limited, (Runnable) this::next);
                }
            };
            // Set before leaving, so the onResume that follows the return triggers the check.
            waitingSetting = true;
            openedAt = android.os.SystemClock.elapsedRealtime();
            try { startActivity(intent); }
            catch (Exception e) { pendingAfter.run(); return; }
            pollGranted(check);
        });
    }

    // While the setting is open, poll it every 500 ms and bring this screen
    // back to the front once granted; gives up after ten minutes.
    private void pollGranted(Check check) {
        h.postDelayed(() -> {
            // onResume clears waitingSetting, which ends this chain.
            if (!waitingSetting) return;                      // step done already
            if (check.ok()) {
                // REORDER_TO_FRONT brings this screen back up, and its onResume then runs
                // pendingAfter.
                startActivity(new Intent(this, SetupActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } else if (android.os.SystemClock.elapsedRealtime() - openedAt < 600_000) {
                pollGranted(check);
            }
        }, 500);
    }

    // On TV, the default HOME is another system app with a priority above
    // zero: the launcher cannot be changed.
    private boolean homeLockedBySystem() {
        // Asks which activity would handle a plain HOME intent by default.
        android.content.pm.ResolveInfo r = getPackageManager().resolveActivity(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY);
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            && r != null && r.activityInfo != null
            && !"com.raltetro.agent".equals(r.activityInfo.packageName)
            && r.priority > 0
            && (r.activityInfo.applicationInfo.flags
                & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    // Whether the agent is the resolved default HOME.
    private boolean agentIsHome() {
        // Same HOME query as homeLockedBySystem, but only the resolved package is compared.
        android.content.pm.ResolveInfo r = getPackageManager().resolveActivity(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY);
        return r != null && r.activityInfo != null
            && "com.raltetro.agent".equals(r.activityInfo.packageName);
    }

    // The assistant cannot be left with back.
    @Override public void onBackPressed() {}

    private Runnable pendingAfter;
    private Check pendingCheck;
    private long openedAt;
    private boolean waitingSetting;

    /**
     * Completes a pending permission step once this screen returns to the front.
     */
    @Override protected void onResume() {
        super.onResume();
        if (waitingSetting && pendingAfter != null) {
            // Cleared first so a later resume does not run the check again, and so pollGranted
            // stops.
            waitingSetting = false;
            // Check the result shortly after coming back from the setting.
            h.postDelayed(pendingAfter, 300);
        }
    }

    // ---- agent installation ----

    private void installAgent() {
        title.setText(R.string.agent_title);
        body.setText(R.string.agent_why);
        // On TV the short text and the numbered key hints replace the longer explanation.
        if (tv()) {
            body.setText(R.string.agent_short);
            LinearLayout how = look.row(64);
            how.addView(look.step(1, getString(R.string.how_press),
                new String[]{"\u25C0"}, getString(R.string.how_to_install)));
            how.addView(look.step(2,
                getString(R.string.how_then), new String[]{"OK"}));
            // A large top padding pushes the hints down the screen.
            content.setPadding(0, look.px(400), 0, 0);
            content.addView(how);
        }
        // An agent that is already installed skips the download entirely and goes straight on to
        // ready.
        if (installed("com.raltetro.agent")) {
            step("install_agent", "skipped", "already_installed");
            toReady();
            return;
        }
        status.setText(R.string.agent_waiting_id);
        io.execute(() -> {
            try {
                // Wait up to a minute for enrollment to give the screen an id.
                for (int i = 0; i < 60 && g.state.screenId() == null; i++)
                    Thread.sleep(1000);
                // The exception message becomes the failure reason that agentFailed shows and
                // logs.
                if (g.state.screenId() == null) throw new Exception("enroll");
                h.post(() -> status.setText(R.string.agent_downloading));
                // Fixed path, so each retry overwrites the previous download.
                File apk = new File(new File(getFilesDir(), "apk"), "agent-setup.apk");
                apk.getParentFile().mkdirs();
                // download() returns an empty string when the server sends no hash header.
                String wantHash = download(apk);
                // The file must match the hash announced by the server.
                if (!wantHash.equalsIgnoreCase(hex(digest(apk))))
                    throw new Exception("hash_mismatch");
                // Same package name and same signer as this app.
                PackageInfo p = getPackageManager()
                    .getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (p == null || !"com.raltetro.agent".equals(p.packageName))
                    throw new Exception("wrong_package");
                // The signer fingerprint is compared with this app's own, so only an APK signed
                // with the same key goes on to install.
                String cert = Updater.certSha(p.signingInfo.getApkContentsSigners());
                if (!cert.equalsIgnoreCase(g.updater.ownCert()))
                    throw new Exception("signer_mismatch");
                // The watchdog starts on the main thread before the commit, so even a lost result
                // callback is covered.
                h.post(() -> { status.setText(R.string.agent_installing); watchInstall(android.os.SystemClock.elapsedRealtime()); });
                // install() only commits the session; the outcome arrives later through
                // onSetupInstall.
                install(apk);
            } catch (Exception e) {
                // The message carries the failure reason.
                h.post(() -> agentFailed(e.getMessage()));
            }
        });
    }

    // Downloads the agent APK and returns the SHA-256 the server announces for it.
    private String download(File out) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
            new URL("https://signage.example/device/agent.apk").openConnection();
        // Up to 10 s to connect and 60 s between reads.
        c.setConnectTimeout(10000); c.setReadTimeout(60000);
        // Authorizes with the screen id and secret joined by a colon as a bearer token.
        c.setRequestProperty("authorization",
            "Bearer " + g.state.screenId() + ":" + g.state.secret());
        int code = c.getResponseCode();
        // Any status other than 200 aborts with a reason such as http_404.
        if (code != 200) { c.disconnect(); throw new Exception("http_" + code); }
        String want = c.getHeaderField("x-sdm-sha256");
        try (java.io.InputStream in = c.getInputStream();
             java.io.OutputStream os = new java.io.FileOutputStream(out)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) os.write(b, 0, n);
        }
        return want == null ? "" : want;
    }

    private void install(File apk) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName("com.raltetro.agent");
        // Asks to install without a prompt; if the system still requires one, onSetupInstall
        // receives STATUS_PENDING_USER_ACTION.
        sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int id = installer.createSession(sp);
        try (PackageInstaller.Session s = installer.openSession(id)) {
            try (java.io.InputStream in = new java.io.FileInputStream(apk);
                 java.io.OutputStream os = s.openWrite("agent.apk", 0, apk.length())) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) os.write(b, 0, n);
                // Flushes the written bytes to storage before the session is committed.
                s.fsync(os);
            }
            // The session id is used as the request code, so each session gets its own
            // PendingIntent.
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(this, id,
                new Intent(this, InstallResult.class).putExtra("op", "setup_install"),
                // Mutable so the installer can fill in the confirmation intent
                // for STATUS_PENDING_USER_ACTION.
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | android.app.PendingIntent.FLAG_MUTABLE);
            s.commit(pi.getIntentSender());
        } catch (Exception e) {
            // A session left open would stay behind on each retry.
            installer.abandonSession(id);
            throw e;
        }
    }

    // The install result arrives through onSetupInstall(); the poll below is
    // a watchdog that also offers a retry after 30 s.
    private boolean installHandled;

    private void watchInstall(long since) {
        // Reset so the callback accepts a result for this attempt.
        installHandled = false;
        h.postDelayed(new Runnable() { @Override public void run() {
            // Stops once a result is handled or the screen has moved to another step.
            if (installHandled || !"install_agent".equals(steps[idx])) return;
            // An installed agent is treated as success even if no result broadcast arrived.
            if (installed("com.raltetro.agent")) {
                onSetupInstall(PackageInstaller.STATUS_SUCCESS, null, null);
                return;
            }
            // After 30 s a retry button is offered; the child-count check keeps it from being
            // added again on every tick.
            if (android.os.SystemClock.elapsedRealtime() - since > 30_000
                       && actionsBar.getChildCount() == 0) {
                actions(R.string.retry, (Runnable) () -> show(idx));
            }
            // Re-arms itself every 2 s until one of the conditions above ends it.
            h.postDelayed(this, 2000);
        }}, 2000);
    }

    // Install result callback.
    void onSetupInstall(int status, Intent confirm, String message) {
        // Ignores results after the first final one, whether from the broadcast or from the
        // watchdog.
        if (installHandled) return;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
            // A confirmation screen is not final: installHandled stays false, so the status that
            // follows is still processed.
            startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            installHandled = true;
            step("install_agent", "ok", null);
            try {
                g.event("agent_installed", "info", "setup", new JSONObject().put("version_code", 1));
            } catch (Exception e) {}
            // Runs before toReady, so it finishes before the ready step is shown.
            Kiosk.setup(this);
            toReady();
        } else {
            installHandled = true;
            // For example, STATUS_FAILURE_ABORTED, which is 3, with message "x" gives the reason
            // "status_3 x".
            agentFailed("status_" + status + (message == null ? "" : " " + message));
        }
    }

    private void agentFailed(String reason) {
        step("install_agent", "refused", reason);
        // An aborted install is shown as a cancellation; anything else shows the raw reason.
        warn(reason != null && reason.startsWith("status_" + PackageInstaller.STATUS_FAILURE_ABORTED)
            ? getString(R.string.agent_cancelled)
            : getString(R.string.agent_failed, reason));
        // Retry re-runs installAgent for the same step.
        actions(R.string.retry, (Runnable) () -> show(idx));
    }

    private void toReady() {
        // Bring this screen back to the front before advancing.
        startActivity(new Intent(this, SetupActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        // In the normal flow idx is on install_agent here, so next() moves on to ready.
        if (!"ready".equals(steps[idx])) next();
    }

    // ---- ready: QR code + claim ----

    private void ready() {
        title.setText(R.string.ready_title);
        body.setText(R.string.ready_why);
        io.execute(() -> {
            try {
                // Fetch the claim URL shown as a QR code.
                Http.Resp r = Http.post("https://signage.example/device/claim",
                    "Bearer " + g.state.screenId() + ":" + g.state.secret(), "{}");
                // A non-200 reply stops with a reason such as claim_http_500.
                if (r.status != 200) throw new Exception("claim_http_" + r.status);
                String url = new JSONObject(r.body).getString("url");
                Bitmap q = qr(url, 560);
                // Without device owner, both the logged mode and the QR screen note mark limited
                // mode.
                boolean limited = !Dpm.isDeviceOwner(this);
                long dur = android.os.SystemClock.elapsedRealtime() - startedAt;
                g.event("setup_done", "info", "setup",
                    new JSONObject().put("mode", limited ? "limited" : "do").put("duration_ms", dur));
                // Setup flag persisted before the QR is shown.
                g.state.p.edit().putBoolean("setup_done", true).commit();
                h.post(() -> showQr(q, url, limited));
            } catch (Exception e) {
                // The raw exception message is shown, and retry repeats the claim request.
                h.post(() -> { warn(String.valueOf(e.getMessage())); actions(R.string.retry, (Runnable) () -> show(idx)); });
            }
        });
    }

    private boolean finishArmed;   // the confirm/cancel flag (see confirmFinish)

    private void showQr(Bitmap q, String url, boolean limited) {
        status.setText("");
        title.setVisibility(View.GONE);
        body.setVisibility(View.GONE);
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(q);
        // Caps the QR at 42% of screen height; for example, a 1080 px tall screen allows at most
        // 453 px, and the smaller of that and px(420) is used.
        int qrPx = Math.min(look.px(420), (int) (getResources().getDisplayMetrics().heightPixels * 0.42f));
        iv.setPadding(look.px(28), look.px(28), look.px(28), look.px(28));
        // The white box with padding gives the code a light quiet zone around it.
        iv.setBackground(look.box(Color.WHITE, 20, 0, 0));
        LinearLayout txt = look.column(28);
        TextView t = look.text(76, Look.INK, look.semi);
        t.setLetterSpacing(-0.03f);
        t.setText(R.string.ready_title);
        txt.addView(t);
        txt.addView(look.step(1, getString(R.string.ready_1)));
        txt.addView(look.step(2, getString(R.string.ready_2)));
        txt.addView(look.step(3, "~" + getString(R.string.ready_3)));
        TextView urlLine = look.text(30, Look.MUTED, look.mono);
        urlLine.setText(url.replaceFirst("^https?://", "") + " \u00b7 " + getString(R.string.ready_valid));
        txt.addView(urlLine);
        if (limited) {
            TextView lim = look.text(26, Look.MUTED, look.reg);
            lim.setText(R.string.ready_mode_limited);
            txt.addView(lim);
        }
        LinearLayout lines = look.row(112);
        lines.addView(iv, new LinearLayout.LayoutParams(qrPx, qrPx));
        lines.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.setPadding(0, look.px(80), 0, look.px(24));
        content.addView(lines);
        step("ready", "ok", null);
        actionsBar.removeAllViews();
        // Finish needs a second press to confirm.
        android.widget.Button finish = button(R.string.finish, this::confirmFinish, true);
        finish.setFocusable(true);
        if (tv()) finish.setFocusableInTouchMode(true);
        // Posted so focus is requested after the button is attached.
        h.post(finish::requestFocus);
        // Hand over to the agent after ten minutes anyway.
        h.postDelayed(this::done, 600_000);
        // Polling blocks the io thread until a claim, an interrupt or finishing.
        io.execute(this::awaitScan);
    }

    // "Scanned" = the claim is consumed (GET /claim -> claimed).
    private void awaitScan() {
        String auth = "Bearer " + g.state.screenId() + ":" + g.state.secret();
        // isFinishing becomes true after done() calls finish, which ends the loop.
        while (!isFinishing()) {
            try {
                Http.Resp r = Http.get("https://signage.example/device/claim", auth);
                // Only a 200 {claimed:true} means "consumed".
                if (r.status == 200 && new JSONObject(r.body).optBoolean("claimed")) {
                    // Shows the confirmation for 1.5 s before handing over.
                    h.post(() -> { showScanned(); h.postDelayed(this::done, 1500); });
                    return;
                }
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Interrupted by shutdownNow in onDestroy, so the thread leaves at once.
                return;
            } catch (Exception e) {
                // Network or parse errors back off for 5 s instead of the usual 2 s.
                try { Thread.sleep(5000); } catch (InterruptedException ie) { return; }
            }
        }
    }

    /** Full-screen confirmation, shown just before handing back to the agent. */
    private void showScanned() {
        // Replaces the QR layout and the finish button with the confirmation.
        content.removeAllViews();
        actionsBar.removeAllViews();
        status.setText("");
        LinearLayout col = look.column(28);
        col.addView(look.mark("\u2713", Look.HOLD, Look.HOLD_TINT, 96));
        TextView t = look.text(76, Look.INK, look.semi);
        t.setLetterSpacing(-0.03f);
        t.setText(R.string.scanned_title);
        col.addView(t);
        TextView b = look.text(36, Look.MUTED, look.reg);
        b.setText(R.string.scanned_why);
        col.addView(b);
        content.setPadding(0, look.px(160), 0, 0);
        content.addView(col);
    }

    /** First press warns instead of finishing; a second one within 5 s confirms. */
    private void confirmFinish() {
        // For example, a press at 0 s arms, a second press at 3 s finishes, and a press at 6 s
        // only arms again.
        if (finishArmed) { done(); return; }
        finishArmed = true;
        warn(getString(R.string.finish_confirm));
        // Disarms after 5 s and clears the warning, unless the screen is already closing.
        h.postDelayed(() -> { finishArmed = false; if (!isFinishing()) status.setText(""); }, 5000);
    }

    private void done() {
        // Guards against the ten-minute timer, the post-scan timer and the confirm button all
        // calling this.
        if (isFinishing()) return;
        // Cleared here as well as in onDestroy, so the flag drops before the agent starts.
        g.setupInProgress = false;
        startActivity(new Intent().setComponent(Kiosk.AGENT_MAIN)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // finish() leads to onDestroy, which cancels the pending timers.
        finish();
    }

    // ---- helpers ----

    // Any HTTP response, even an error, means the backend is reachable.
    private boolean reachable() {
        try {
            HttpURLConnection c = (HttpURLConnection)
                new URL("https://signage.example/device/batch").openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            int code = c.getResponseCode();
            c.disconnect();
            // getResponseCode gives -1 when the reply is not valid HTTP; that and any exception
            // mean unreachable.
            return code > 0;
        } catch (Exception e) { return false; }
    }

    private boolean installed(String pkg) {
        // getPackageInfo throws NameNotFoundException for a missing package, which is reported as
        // not installed.
        try { getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }

    private static Bitmap qr(String text, int px) throws Exception {
        // Encodes into a px by px module matrix scaled to the requested size.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px);
        int[] p = new int[px * px];
        for (int y = 0; y < px; y++)
            for (int x = 0; x < px; x++)
                p[y * px + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(p, px, px, Bitmap.Config.ARGB_8888);
    }

    private static byte[] digest(File f) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        }
        return md.digest();
    }

    private static String hex(byte[] b) {
        // Uses Updater's hex formatting, so the computed digest has the same form as the value it
        // is compared against.
        return Updater.hex(b);
    }
}
