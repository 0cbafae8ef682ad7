package com.raltetro.guardian;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The guardian's visual identity, in one place: the palette tokens, a font
 * loader, and the small vocabulary the screens are built from.
 *
 * <p>It scales from the <b>display</b>, not the view, so the result does not
 * depend on the size of whatever surface is being laid out.
 *
 * <p>Geist for chrome, Geist Mono for readouts and labels.
 */
final class Look {
    /* Tokens. */
    static final int INK = 0xFFEDEDED, HOLD = 0xFF3ECF6E, WATCH = 0xFFF5A524, FAULT = 0xFFFF6166;
    /** Muted text, the recessed surface, a raised surface on it, and rules. */
    static final int MUTED = 0xFFA1A1A1, SURFACE = 0xFF0A0A0A, RAISE = 0xFF161616, RULE = 0xFF2E2E2E;
    /** Dark tints of the state colors. */
    static final int HOLD_TINT = 0xFF0D2416, WATCH_TINT = 0xFF2A1D07, FAULT_TINT = 0xFF2C0F10;
    /* The emulated system view: the system's own palette. */
    private static final int SYS_BG = 0xFF202124, SYS_TITLE = 0xFFE8EAED,
        SYS_ROW = 0xFF3C4043, SYS_TEXT = 0xFFBDC1C6, SYS_SUB = 0xFF9AA0A6,
        SYS_ON = 0xFF8AB4F8, SYS_OFF = 0xFF5F6368;

    final Activity activity;
    /** Authored against this length of the longer axis; everything scales off it. */
    private static final float ANCHOR_PX = 1920f;
    final float scale;
    final Typeface reg, med, semi, mono;

    Look(Activity a) {
        activity = a;
        // The longer axis, so the scale does not change with orientation.
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // For a 1280x720 display, scale = 1280 / 1920 ≈ 0.667, and px(24) = 16.
        scale = Math.max(dm.widthPixels, dm.heightPixels) / ANCHOR_PX;
        reg = font("Geist-Regular.ttf", Typeface.DEFAULT);
        med = font("Geist-Medium.ttf", Typeface.DEFAULT);
        semi = font("Geist-SemiBold.ttf", Typeface.DEFAULT_BOLD);
        mono = font("GeistMono-Medium.ttf", Typeface.MONOSPACE);
    }

    private Typeface font(String file, Typeface fallback) {
        // Bundled in assets; a missing face degrades to the system default.
        try { return Typeface.createFromAsset(activity.getAssets(), "fonts/" + file); }
        catch (Exception e) { return fallback; }
    }

    /**
     * The "dp" here are design units at a 1920 px long axis, not Android dp, so screen density
     * does not apply.
     */
    int px(float dp) { return Math.round(dp * scale); }

    TextView text(float sp, int color, Typeface tf) {
        TextView t = new TextView(activity);
        // Sizes are set in raw pixels, so neither the user's font scale nor density changes them,
        // only the display-length scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setTextColor(color);
        t.setTypeface(tf);
        // Dropping font padding makes the text measure to its glyphs, so the fixed-size plates and
        // keys center it evenly.
        t.setIncludeFontPadding(false);
        t.setLineSpacing(0, 1.2f);
        return t;
    }

    /** Rounded fill with an optional stroke. */
    GradientDrawable box(int fill, float r, int stroke, float strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        // Unlike px(), the corner radius is scaled but not rounded.
        g.setCornerRadius(r * scale);
        // A stroke width of zero or less draws no stroke, and the stroke color is then ignored.
        if (strokeDp > 0) g.setStroke(px(strokeDp), stroke);
        return g;
    }

    /** A row that places {@code gap} dp between children without writing it in
     *  every addView — the gap is part of the composition, not each call. */
    LinearLayout row(float gap) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setDividerDrawable(spacer(gap));
        r.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        return r;
    }

    LinearLayout column(float gap) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setDividerDrawable(spacer(gap));
        c.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        return c;
    }

    private Drawable spacer(float dp) {
        // Dividers only show between children, so an empty drawable of the right
        // size yields exactly `count - 1` gaps.
        GradientDrawable g = new GradientDrawable();
        // Square, so the same spacer gives the gap in both a row and a column.
        g.setSize(px(dp), px(dp));
        g.setColor(Color.TRANSPARENT);
        return g;
    }

    /** The app icon, square at {@code dp}. */
    ImageView icon(float dp) {
        ImageView v = new ImageView(activity);
        v.setImageResource(R.drawable.ic_sdm);
        v.setLayoutParams(new LinearLayout.LayoutParams(px(dp), px(dp)));
        return v;
    }

    /** A square mark on a rounded plate. */
    TextView mark(String digit, int color, int bg, float dp) {
        // Text is half the plate and the corner radius a fifth of it. For dp 60 that is 30 and 12.
        TextView v = text(dp * 0.5f, color, semi);
        v.setText(digit);
        v.setGravity(Gravity.CENTER);
        v.setBackground(box(bg, dp * 0.2f, 0, 0));
        v.setLayoutParams(new LinearLayout.LayoutParams(px(dp), px(dp)));
        return v;
    }

    /** A drawn key. */
    TextView key(String label) {
        TextView v = text(28, INK, mono);
        v.setText(label);
        v.setGravity(Gravity.CENTER);
        v.setMinWidth(px(64));
        v.setPadding(px(16), 0, px(16), 0);
        v.setBackground(box(RAISE, 12, RULE, 2));
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, px(64)));
        return v;
    }

    /** A numbered instruction: {@code this far [key] that far}. A leading {@code *}
     *  switches a string run to semibold — the emphasized token — and a leading
     *  {@code ~} mutes it; strings and key arrays can mix. */
    LinearLayout step(int n, Object... parts) {
        LinearLayout r = row(22);
        TextView nb = text(26, MUTED, mono);
        nb.setText(String.valueOf(n));
        nb.setGravity(Gravity.CENTER);
        nb.setBackground(oval(RULE));
        nb.setLayoutParams(new LinearLayout.LayoutParams(px(52), px(52)));
        r.addView(nb);
        for (Object p : parts) {
            if (p instanceof String[]) {
                // Only the first label of a String[] is drawn. An empty array throws, and any part
                // that is neither a String[] nor a String throws ClassCastException.
                r.addView(key(((String[]) p)[0]));
            } else {
                String s = (String) p;
                // Only the first character is checked and only that one marker is stripped, so
                // "*~x" shows "~x" in semibold.
                boolean bold = s.startsWith("*"), muted = s.startsWith("~");
                TextView t = text(34, muted ? MUTED : INK, bold ? semi : reg);
                t.setText(bold || muted ? s.substring(1) : s);
                r.addView(t);
            }
        }
        return r;
    }

    private Drawable oval(int strokeColor) {
        // A hollow ring around the step number.
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(Color.TRANSPARENT);
        g.setStroke(px(2), strokeColor);
        return g;
    }

    /** Brand lockup: icon + wordmark + overall step progress. */
    LinearLayout top(int done, int total) {
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout brand = row(20);
        brand.addView(icon(44));
        TextView name = text(30, INK, semi);
        name.setText("Screenward");
        brand.addView(name);
        // Weight 1 on the brand pushes the progress block to the right edge.
        top.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout prog = row(20);
        TextView lab = text(26, MUTED, mono);
        lab.setText(done + " / " + total);
        prog.addView(lab);
        LinearLayout dots = row(8);
        // Dots 1..done are ink and the rest are rule-colored. A done above total fills all dots,
        // and a total of 0 shows only the label.
        for (int i = 1; i <= total; i++) {
            View d = new View(activity);
            d.setBackground(box(i <= done ? INK : RULE, 4, 0, 0));
            d.setLayoutParams(new LinearLayout.LayoutParams(px(56), px(8)));
            dots.addView(d);
        }
        prog.addView(dots);
        top.addView(prog);
        return top;
    }

    /** Outlined: focus brightens the stroke. Otherwise an ink fill that gains a ring on focus. */
    Drawable button(boolean outline) {
        StateListDrawable sd = new StateListDrawable();
        if (outline) {
            // A transparent fill, so the outline buttons are stroke only.
            sd.addState(new int[]{android.R.attr.state_focused}, box(Color.TRANSPARENT, 14, INK, 3));
            sd.addState(new int[]{}, box(Color.TRANSPARENT, 14, RULE, 2));
        } else {
            LayerDrawable ring = new LayerDrawable(new Drawable[]{
                box(Color.TRANSPARENT, 20, INK, 6), box(INK, 14, 0, 0)});
            // The fill is inset 12 on each side in both states, so focus adds only the ring
            // outside it and the fill does not move or resize.
            ring.setLayerInset(1, px(12), px(12), px(12), px(12));
            LayerDrawable fill = new LayerDrawable(new Drawable[]{box(INK, 14, 0, 0)});
            fill.setLayerInset(0, px(12), px(12), px(12), px(12));
            sd.addState(new int[]{android.R.attr.state_focused}, ring);
            sd.addState(new int[]{}, fill);
        }
        return sd;
    }

    /** An emulated system list: a titled dark panel of rows, with the
     *  highlighted Screenward row (carrying {@code status} and a switch set
     *  to {@code on}) inserted as the second row, or last if there are fewer
     *  than two other rows. */
    LinearLayout systemList(String title, String status, boolean on, String... rows) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(box(SYS_BG, 18, 0, 0));
        box.setPadding(0, px(24), 0, px(24));
        TextView ttl = text(30, SYS_TITLE, Typeface.DEFAULT_BOLD);
        ttl.setText(title);
        ttl.setPadding(px(32), 0, px(32), px(12));
        box.addView(ttl);
        for (int i = 0; i < rows.length; i++) {
            // Screenward goes in before the second row. For rows A, B, C the order is A,
            // Screenward, B, C.
            if (i == 1) box.addView(sysRow("Screenward", status, on, true));
            // Other rows always show their switch on and are dimmed to 45 % alpha.
            box.addView(sysRow(rows[i], null, true, false));
        }
        // With one row Screenward follows it. With no rows it is the only entry.
        if (rows.length < 2) box.addView(sysRow("Screenward", status, on, true));
        return box;
    }

    private View sysRow(String name, String status, boolean on, boolean ours) {
        LinearLayout r = row(22);
        r.setPadding(px(32), px(16), px(32), px(16));
        if (ours) {
            LayerDrawable hl = new LayerDrawable(new Drawable[]{
                box(SYS_ROW, 6, INK, 4)});
            r.setBackground(hl);
            r.addView(icon(52));
        } else {
            View av = new View(activity);
            av.setBackground(box(SYS_ROW, 10, 0, 0));
            av.setLayoutParams(new LinearLayout.LayoutParams(px(52), px(52)));
            r.addView(av);
            r.setAlpha(0.45f);
        }
        LinearLayout txt = new LinearLayout(activity);
        txt.setOrientation(LinearLayout.VERTICAL);
        TextView n = text(26, ours ? Color.WHITE : SYS_TEXT, Typeface.DEFAULT);
        n.setText(name);
        txt.addView(n);
        if (status != null) {
            TextView s = text(20, SYS_SUB, Typeface.DEFAULT);
            s.setText(status);
            txt.addView(s);
        }
        r.addView(txt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The switch: track color and nub position follow its state.
        FrameLayout sw = new FrameLayout(activity);
        sw.setBackground(box(on ? SYS_ON : SYS_OFF, 15, 0, 0));
        View nub = new View(activity);
        nub.setBackground(box(on ? Color.WHITE : 0xFFDADCE0, 13, 0, 0));
        // A 26 px nub with 2 px side margins in a 58 by 30 track. Gravity END with on puts it at
        // the right.
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(px(26), px(26));
        np.gravity = (on ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        np.setMargins(px(2), 0, px(2), 0);
        sw.addView(nub, np);
        r.addView(sw, new LinearLayout.LayoutParams(px(58), px(30)));
        return r;
    }

}
