/*
 * Shows a five-page bug-report walkthrough as a Modern UI fragment built entirely in code.
 * onCreateView assembles a dimmed full-screen root and a panel holding a header, a row of
 * clickable dots, a scrolling page area and a navigation bar, then calls renderPage(0). renderPage
 * is the one place that rewrites the page area and syncs the shared view fields and currentPage.
 * Back and Next go through navigate, while the dots jump directly. The last page swaps Next for a
 * button that opens BugReportScreen.
 */
package com.valtaro.client;

import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.drawable.ColorDrawable;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.util.DataSet;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.LayoutInflater;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.Button;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.NestedScrollView;
import icyllis.modernui.widget.TextView;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class BugReportGuideScreen extends Fragment {

    /**
     * Each row is {ARGB accent colour as Integer, icon, title, body}, and renderPage reads it back
     * by position with casts, so a new page must keep that order and those types. The row count
     * alone sets the number of dots, the "n / total" text and which page counts as last.
     */
    private static final Object[][] PAGES = {
        {0xFF5599FF, "👋", "Welcome to Bug Reports",
            "Found something broken in Cozy Cobble Adventures?\n\n" +
            "This tool lets you send a report straight to the team on Discord — without leaving Minecraft.\n\n" +
            "Your reports help us:\n" +
            "  •  Track down crashes and glitches faster\n" +
            "  •  Prioritise fixes for the most common issues\n" +
            "  •  Keep the pack stable for everyone\n\n" +
            "Use the  Next ▶  button to read the short walkthrough, or jump straight to the form on the last page."
        },
        {0xFF44DDAA, "📝", "What Makes a Good Report?",
            "A great bug report answers three questions:\n\n" +
            "① WHAT happened?\n" +
            "   Be specific — \"Pokémon disappeared\" is better than \"game broke\".\n" +
            "   \"My Gardevoir vanished after closing the PC at coords -234, 64, 891\" is even better.\n\n" +
            "② HOW does it happen?\n" +
            "   Can you reproduce it every time? Only sometimes?\n" +
            "   Did it happen after logging in, entering a specific area, doing a certain action?\n\n" +
            "③ STEPS to reproduce\n" +
            "   A numbered list so we can repeat the issue ourselves:\n" +
            "     1.  Open Pokémon PC\n" +
            "     2.  Move Gardevoir to Box 3\n" +
            "     3.  Close PC — Gardevoir gone from party AND box\n\n" +
            "The more detail you give, the faster we can fix it. 🔧"
        },
        {0xFFDDAA00, "🗂️", "Report Categories",
            "Pick the category that best describes your issue:\n\n" +
            "🎮  Gameplay         — Battles, catching, moves, abilities, trainers\n\n" +
            "💥  Crash / Freeze   — Game crashes to desktop or freezes completely\n\n" +
            "👁️  Visual / Rendering — Missing textures, floating models, shader glitches\n\n" +
            "⚡  Performance      — Low FPS, long load times, stuttering\n\n" +
            "🎒  Inventory / Items — Items disappearing, duplication, broken crafting\n\n" +
            "🌍  World / Chunks   — Missing structures, corrupted terrain, biome issues\n\n" +
            "🔗  Multiplayer / Sync — Desync between players, server-only issues\n\n" +
            "🐛  Other            — Anything that doesn't fit the categories above"
        },
        {0xFF44BB88, "📎", "Attachments",
            "Two things can be automatically attached to your report:\n\n" +
            "📸  Screenshot\n" +
            "   Taken the moment you press B — captures exactly what was on screen.\n" +
            "   Tip: press B while the issue is visible for the best screenshot.\n\n" +
            "📋  Game Log  (latest.log)\n" +
            "   Your most recent log, uploaded privately to mclo.gs.\n" +
            "   This is the single most useful thing for diagnosing crashes.\n" +
            "   Please leave it checked unless the file contains sensitive info.\n\n" +
            "Both are optional — you can uncheck either one in the report form.\n\n" +
            "Logs are uploaded to mclo.gs (a trusted Minecraft log sharing service)\n" +
            "and only shared with the modpack team."
        },
        {0xFF9966FF, "✅", "How to Submit",
            "When you're ready, here's the full process:\n\n" +
            "  1.  Fill in the Title — short, specific, descriptive.\n\n" +
            "  2.  Describe what happened in the Description box.\n\n" +
            "  3.  List your Steps to Reproduce (numbered list works best).\n\n" +
            "  4.  Choose the Affected Mod / Datapack / Resource Pack\n" +
            "       if you know which one is causing the problem.\n\n" +
            "  5.  Pick a Category and Severity level.\n\n" +
            "  6.  Leave Screenshot and Game Log checked — they really help.\n\n" +
            "  7.  Hit  ✔ Submit Report.\n\n" +
            "Your report appears in the Discord #bug-reports channel and the team\n" +
            "gets notified immediately. Thank you for helping improve the pack! 🎉\n\n" +
            "Click  ✔ Open Report Form  below to get started."
        },
    };

    /**
     * Index into PAGES of the page on screen. Only renderPage writes it, and navigate adds its
     * delta to it.
     */
    private int currentPage = 0;

    /**
     * These view references are captured in onCreateView and reused by every renderPage call. They
     * are null until onCreateView has run, so renderPage cannot be called before then.
     */
    private LinearLayout pageContainer;
    private TextView     pageIndicator;
    private Button       prevBtn;
    private Button       nextBtn;
    private Button       openFormBtn;
    /**
     * Holds one dot per page. The array is sized from PAGES at construction and filled in
     * onCreateView so that renderPage can restyle the current dot.
     */
    private final TextView[] dots = new TextView[PAGES.length];

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Converts density-independent units to whole pixels by scaling with the display density and
     * rounding. At density 2.0, dp(80) gives 160; at density 1.0, dp(1.5) rounds to 2. It reads
     * the density through requireContext, so it is only used while building views.
     */
    private int dp(float dp) {
        float density = requireContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /* ===================== UI CONSTRUCTION ===================== */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, DataSet savedState) {

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Mostly opaque dark overlay (alpha 0xD0) behind the panel.
        root.setBackground(new ColorDrawable(0xD0050510));
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH, MATCH));

        LinearLayout panel = new LinearLayout(requireContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(new ColorDrawable(0xFF12121E));
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(MATCH, MATCH);
        // The panel fills the root minus 80dp on each side and 24dp above and below, leaving the
        // dimmed backdrop visible around it.
        panelLp.leftMargin = dp(80); panelLp.rightMargin  = dp(80);
        panelLp.topMargin  = dp(24); panelLp.bottomMargin = dp(24);
        panel.setLayoutParams(panelLp);

        /* ── Header ───────────────────────────────────────────────────────── */
        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(new ColorDrawable(0xFF0A0A18));
        header.setPadding(dp(14), dp(10), dp(10), dp(10));

        View headerAccent = new View(requireContext());
        headerAccent.setBackground(new ColorDrawable(0xFF5599FF));
        // A 3×22dp bar in the first page's accent colour. Unlike the page title, renderPage never
        // recolours it.
        LinearLayout.LayoutParams hAccLp = new LinearLayout.LayoutParams(dp(3), dp(22));
        hAccLp.rightMargin = dp(10);
        headerAccent.setLayoutParams(hAccLp);
        header.addView(headerAccent);

        TextView headerTitle = new TextView(requireContext());
        headerTitle.setText("Bug Report Guide");
        headerTitle.setTextSize(13.0f);
        headerTitle.setTextColor(0xFF8ABAFF);
        headerTitle.setTextStyle(Paint.BOLD);
        // Zero width with weight 1 makes the title take all leftover header width, which pushes
        // the subtitle and close button to the right edge.
        headerTitle.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP, 1.0f));
        header.addView(headerTitle);

        TextView headerSub = new TextView(requireContext());
        headerSub.setText("Cozy Cobble Adventures");
        headerSub.setTextSize(10.0f);
        headerSub.setTextColor(0xFF555577);
        headerSub.setLayoutParams(new LinearLayout.LayoutParams(WRAP, WRAP));
        headerSub.setPadding(0, 0, dp(10), 0);
        header.addView(headerSub);

        Button closeBtn = makeIconBtn("✕", 0xFF555566);
        closeBtn.setOnClickListener(v -> class_310.method_1551().execute(
            () -> class_310.method_1551().method_1507(null)));
        header.addView(closeBtn);

        // The header has a fixed 42dp height. Its 10dp top and bottom padding leaves 22dp for
        // content, matching the accent bar's height.
        panel.addView(header, new LinearLayout.LayoutParams(MATCH, dp(42)));

        /* ── Dot indicators ────────────────────────────────────────────── */
        LinearLayout dotRow = new LinearLayout(requireContext());
        dotRow.setOrientation(LinearLayout.HORIZONTAL);
        dotRow.setGravity(Gravity.CENTER);
        dotRow.setPadding(0, dp(8), 0, dp(4));
        dotRow.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));

        // Builds one dot per page and starts the first one highlighted. renderPage(0) at the end
        // of onCreateView restyles all of them anyway.
        for (int i = 0; i < PAGES.length; i++) {
            TextView dot = new TextView(requireContext());
            dot.setText("●");
            dot.setTextSize(10.0f);
            dot.setTextColor(i == 0 ? 0xFF5599FF : 0xFF333355);
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(WRAP, WRAP);
            dotLp.leftMargin = dp(4); dotLp.rightMargin = dp(4);
            dot.setLayoutParams(dotLp);
            dots[i] = dot;
            // The lambda needs an effectively final copy of the loop counter. Each dot then jumps
            // straight to its own page without going through navigate; idx always lies between 0
            // and PAGES.length - 1.
            final int idx = i;
            dot.setOnClickListener(vv -> renderPage(idx));
            dotRow.addView(dot);
        }
        panel.addView(dotRow);

        /* ── Page content ──────────────────────────────────────────────── */
        NestedScrollView scroll = new NestedScrollView(requireContext());
        // fillViewport stretches short pages to the visible height. Longer bodies scroll, because
        // pageContainer's height wraps its content.
        scroll.setFillViewport(true);

        pageContainer = new LinearLayout(requireContext());
        pageContainer.setOrientation(LinearLayout.VERTICAL);
        pageContainer.setPadding(dp(20), dp(14), dp(20), dp(10));
        pageContainer.setLayoutParams(new ViewGroup.LayoutParams(MATCH, WRAP));
        scroll.addView(pageContainer);

        // Height 0 with weight 1 gives the scroll area all vertical space left after the dot row
        // and the 44dp navigation bar.
        panel.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1.0f));

        /* ── Navigation bar ───────────────────────────────────────────── */
        LinearLayout navBar = new LinearLayout(requireContext());
        navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setGravity(Gravity.CENTER_VERTICAL);
        navBar.setBackground(new ColorDrawable(0xFF0A0A18));
        navBar.setPadding(dp(12), dp(8), dp(12), dp(8));

        prevBtn = makeNavBtn("◀  Back",  0xFF445577);
        prevBtn.setOnClickListener(v -> navigate(-1));
        navBar.addView(prevBtn, new LinearLayout.LayoutParams(dp(90), dp(28)));

        // Two equal-weight spacers split the free width evenly, so pageIndicator sits midway
        // between the left and right buttons.
        navBar.addView(makeSpacerH());

        pageIndicator = new TextView(requireContext());
        pageIndicator.setTextSize(10.0f);
        pageIndicator.setTextColor(0xFF445566);
        pageIndicator.setGravity(Gravity.CENTER);
        navBar.addView(pageIndicator, new LinearLayout.LayoutParams(WRAP, WRAP));

        navBar.addView(makeSpacerH());

        nextBtn = makeNavBtn("Next  ▶", 0xFF5599FF);
        nextBtn.setOnClickListener(v -> navigate(1));
        navBar.addView(nextBtn, new LinearLayout.LayoutParams(dp(90), dp(28)));

        // Open form button — shown on last page
        openFormBtn = new Button(requireContext());
        openFormBtn.setText("✔  Open Report Form");
        openFormBtn.setTextColor(0xFF1A1A2E);
        openFormBtn.setTextSize(11.0f);
        openFormBtn.setTextStyle(Paint.BOLD);
        openFormBtn.setBackground(new ColorDrawable(0xFF55FF88));
        openFormBtn.setPadding(dp(10), 0, dp(10), 0);
        LinearLayout.LayoutParams formLp = new LinearLayout.LayoutParams(WRAP, dp(28));
        formLp.leftMargin = dp(8);
        openFormBtn.setLayoutParams(formLp);
        openFormBtn.setOnClickListener(v -> class_310.method_1551().execute(
            () -> MuiModApi.openScreen(new BugReportScreen())));
        // The button is added visible by default. renderPage(0) below hides it at once, and only
        // the last page shows it again.
        navBar.addView(openFormBtn);

        panel.addView(navBar, new LinearLayout.LayoutParams(MATCH, dp(44)));

        root.addView(panel);
        // This call must come after every field above is assigned, because renderPage writes to
        // pageContainer, the three buttons, pageIndicator and dots.
        renderPage(0);
        return root;
    }

    /**
     * Moves by delta pages and ignores any move that would leave the range. With five pages, Next
     * from index 4 computes 5, fails the < 5 test and does nothing.
     */
    private void navigate(int delta) {
        int next = currentPage + delta;
        if (next >= 0 && next < PAGES.length) renderPage(next);
    }

    /**
     * Rebuilds the page area from scratch for PAGES[index], then syncs the navigation state. It
     * expects an in-range index, which every caller supplies.
     */
    private void renderPage(int index) {
        currentPage = index;
        // Clears the previous page's views first so pages never stack.
        pageContainer.removeAllViews();

        // The accent colour is stored boxed, so it is cast to Integer and unboxed. A row holding
        // another type here would throw ClassCastException.
        int    accentColor = (Integer) PAGES[index][0];
        String icon        = (String)  PAGES[index][1];
        String title       = (String)  PAGES[index][2];
        String body        = (String)  PAGES[index][3];

        /* icon */
        TextView iconTv = new TextView(requireContext());
        iconTv.setText(icon); iconTv.setTextSize(28.0f); iconTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        iconLp.bottomMargin = dp(8); iconTv.setLayoutParams(iconLp);
        pageContainer.addView(iconTv);

        /* title */
        TextView titleTv = new TextView(requireContext());
        titleTv.setText(title); titleTv.setTextSize(16.0f); titleTv.setTextColor(accentColor);
        titleTv.setTextStyle(Paint.BOLD); titleTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        titleLp.bottomMargin = dp(10); titleTv.setLayoutParams(titleLp);
        pageContainer.addView(titleTv);

        /* divider */
        View div = new View(requireContext());
        // Keeps the accent's RGB and replaces its alpha with 0x44 for a faint line. For example,
        // 0xFF5599FF gives 0x445599FF.
        div.setBackground(new ColorDrawable((accentColor & 0x00FFFFFF) | 0x44000000));
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(MATCH, dp(1));
        divLp.bottomMargin = dp(12); div.setLayoutParams(divLp);
        pageContainer.addView(div);

        /* body */
        TextView bodyTv = new TextView(requireContext());
        bodyTv.setText(body); bodyTv.setTextSize(12.0f); bodyTv.setTextColor(0xFFCCCCDD);
        // Adds dp(4) pixels between lines on top of normal spacing (multiplier 1.0).
        bodyTv.setLineSpacing(dp(4), 1.0f);
        bodyTv.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        pageContainer.addView(bodyTv);

        boolean isFirst = index == 0;
        boolean isLast  = index == PAGES.length - 1;
        // INVISIBLE keeps Back's 90dp slot on the first page, so the indicator does not shift.
        // GONE removes Next on the last page, so Open Report Form takes its place.
        prevBtn.setVisibility(isFirst ? View.INVISIBLE : View.VISIBLE);
        nextBtn.setVisibility(isLast  ? View.GONE      : View.VISIBLE);
        openFormBtn.setVisibility(isLast  ? View.VISIBLE  : View.GONE);
        // One-based display: index 2 shows "3 / 5".
        pageIndicator.setText((index + 1) + " / " + PAGES.length);

        // The current page's dot takes that page's accent colour at size 12, and the others fall
        // back to grey at size 9, so the row shows both position and page colour.
        for (int i = 0; i < dots.length; i++) {
            if (dots[i] != null) {
                dots[i].setTextColor(i == index ? accentColor : 0xFF333355);
                dots[i].setTextSize(i == index ? 12.0f : 9.0f);
            }
        }
    }

    /* ===================== BUTTON HELPERS ===================== */

    private Button makeIconBtn(String text, int color) {
        // A 28dp square, text-only button. Unlike the nav buttons, no background is set here.
        Button b = new Button(requireContext());
        b.setText(text); b.setTextSize(12.0f); b.setTextColor(color);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(28), dp(28)));
        return b;
    }

    /**
     * Translucent white background (alpha 0x22). Size is left to the caller, which passes 90×28dp
     * params when adding the button.
     */
    private Button makeNavBtn(String text, int color) {
        Button b = new Button(requireContext());
        b.setText(text); b.setTextSize(11.0f); b.setTextColor(color);
        b.setBackground(new ColorDrawable(0x22FFFFFF));
        return b;
    }

    /**
     * Zero-width, weight-1 filler that absorbs free horizontal space in a row.
     */
    private View makeSpacerH() {
        View v = new View(requireContext());
        v.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1.0f));
        return v;
    }
}
