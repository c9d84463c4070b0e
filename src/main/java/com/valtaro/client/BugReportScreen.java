/*
 * Builds a Modern UI bug-report form and sends what the player enters to a webhook or relay
 * without blocking the UI. onCreateView fills the affected-item list from the mods, datapacks and
 * resourcepacks folders, then lays out three text fields, three cycling choice buttons and two
 * attachment check boxes. submit validates the fields, applies the hourly limit kept in the static
 * SENT deque, captures every input and starts a daemon worker that runs send. send gathers the
 * newest screenshot and the game log, optionally uploading the log to mclo.gs, and calls
 * WebhookPoster. The result is queued through class_310.method_1551().execute to finish, which
 * clears the sending flag and either records the send and closes the screen or shows the error.
 */
package com.valtaro.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valtaro.BugReportConfig;
import com.valtaro.BugReportMod;
import com.valtaro.GlobalPackLoader;

import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.drawable.ColorDrawable;
import icyllis.modernui.util.DataSet;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.LayoutInflater;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.Button;
import icyllis.modernui.widget.CheckBox;
import icyllis.modernui.widget.EditText;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.NestedScrollView;
import icyllis.modernui.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Environment annotation marks the class as client-only for the Fabric loader, so it is not
 * loaded in a dedicated server environment.
 */
@Environment(EnvType.CLIENT)
public class BugReportScreen extends Fragment {

    private static final Logger LOGGER = LoggerFactory.getLogger("valtaro-fabric");

    /** Set when B is pressed, just before the screenshot is taken. */
    public static long screenshotTriggerTime = 0;

    /** mclo.gs upload endpoint; the system property valtaro.mclogsApi overrides it. */
    static final String MCLOGS_API = System.getProperty("valtaro.mclogsApi", "https://api.mclo.gs/1/log");

    /**
     * Cycled by the severity button; the severity index starts at 1, so a new form shows Medium.
     */
    private static final String[] SEVERITIES = {"Low", "Medium", "High", "Critical"};

    // Send times of the reports that went out in the last hour (maxReportsPerHour)
    private static final Deque<Long> SENT = new ArrayDeque<>();

    /**
     * Short aliases for the two layout size constants used throughout the view construction.
     */
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * The reference is taken once when the fragment is constructed, so assigning a new object to
     * BugReportMod.CONFIG later does not change what an already open form uses.
     */
    private final BugReportConfig config = BugReportMod.CONFIG;
    /**
     * Index 0 is "None"; onCreateView appends the folder entries after it, and submit treats index
     * 0 as no affected item.
     */
    private final List<String> affectedOptions = new ArrayList<>(List.of("None"));
    /**
     * Current indices into affectedOptions, config.categories and SEVERITIES; each click advances
     * one by one and wraps with modulo.
     */
    private int affected = 0;
    private int category = 0;
    private int severity = 1;
    /**
     * True from the moment a worker starts until finish runs; submit returns early while it is
     * set, so a double click starts only one upload.
     */
    private boolean sending = false;

    /**
     * View references assigned in onCreateView; updateChoices and submit read them, so both need
     * the view to have been built first.
     */
    private EditText titleField;
    private EditText descriptionField;
    private EditText stepsField;
    private Button   affectedBtn;
    private Button   categoryBtn;
    private Button   severityBtn;
    private CheckBox screenshotBox;
    private CheckBox logBox;
    private TextView statusText;

    /**
     * Multiplies by the display density and rounds to whole pixels; for example 80 dp at density
     * 1.5 gives 120 px.
     */
    private int dp(float dp) {
        float density = requireContext().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /* ===================== UI CONSTRUCTION ===================== */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, DataSet savedState) {
        // Each folder's names are sorted on their own, so the list reads None, then mods, then
        // datapacks, then resource packs, each in natural string order.
        Path gameDir = FabricLoader.getInstance().getGameDir();
        for (String folder : List.of("mods", "datapacks", "resourcepacks")) {
            // Copied into an ArrayList so it can be sorted whatever list type
            // GlobalPackLoader.list returns.
            List<String> names = new ArrayList<>(GlobalPackLoader.list(gameDir.resolve(folder)));
            names.sort(Comparator.naturalOrder());
            affectedOptions.addAll(names);
        }

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackground(new ColorDrawable(0xD0050510));
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH, MATCH));

        LinearLayout panel = new LinearLayout(requireContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(new ColorDrawable(0xFF12121E));
        // The panel fills the root minus fixed margins: 80 dp on each side and 24 dp top and
        // bottom.
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(MATCH, MATCH);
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
        headerAccent.setBackground(new ColorDrawable(0xFF55FF88));
        LinearLayout.LayoutParams hAccLp = new LinearLayout.LayoutParams(dp(3), dp(22));
        hAccLp.rightMargin = dp(10);
        headerAccent.setLayoutParams(hAccLp);
        header.addView(headerAccent);

        TextView headerTitle = new TextView(requireContext());
        headerTitle.setText("Submit a Bug Report");
        headerTitle.setTextSize(13.0f);
        headerTitle.setTextColor(0xFF8ABAFF);
        headerTitle.setTextStyle(Paint.BOLD);
        // Width 0 with weight 1 lets the title take all header width left after the accent bar and
        // the close button.
        headerTitle.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP, 1.0f));
        header.addView(headerTitle);

        Button closeBtn = new Button(requireContext());
        closeBtn.setText("✕"); closeBtn.setTextSize(12.0f); closeBtn.setTextColor(0xFF555566);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(dp(28), dp(28)));
        // Passes null to method_1507 through the execute queue of class_310.method_1551(), the
        // same call finish makes after a successful send.
        closeBtn.setOnClickListener(v -> class_310.method_1551().execute(
            () -> class_310.method_1551().method_1507(null)));
        header.addView(closeBtn);

        panel.addView(header, new LinearLayout.LayoutParams(MATCH, dp(42)));

        /* ── Form ─────────────────────────────────────────────────────────── */
        NestedScrollView scroll = new NestedScrollView(requireContext());
        // Fill-viewport stretches the form to at least the visible height, so a short form still
        // covers the scroll area.
        scroll.setFillViewport(true);

        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(14), dp(20), dp(10));
        form.setLayoutParams(new ViewGroup.LayoutParams(MATCH, WRAP));
        scroll.addView(form);

        // Minimum line counts 1, 3 and 4 give the longer text fields more starting height.
        titleField       = addField(form, "Title — short, specific, descriptive", 1);
        descriptionField = addField(form, "Description — what happened?", 3);
        stepsField       = addField(form, "Steps to Reproduce — one step per line", 4);

        affectedBtn = addChoice(form);
        // Each click advances and wraps; with None plus two packs the index cycles 0, 1, 2, 0.
        affectedBtn.setOnClickListener(v -> { affected = (affected + 1) % affectedOptions.size(); updateChoices(); });
        categoryBtn = addChoice(form);
        categoryBtn.setOnClickListener(v -> { category = (category + 1) % config.categories.size(); updateChoices(); });
        severityBtn = addChoice(form);
        // Starting from Medium (1), clicks give High (2), Critical (3), then wrap to Low (0).
        severityBtn.setOnClickListener(v -> { severity = (severity + 1) % SEVERITIES.length; updateChoices(); });
        // Sets the initial labels; it reads config.categories.get(0), so the category list needs
        // at least one entry.
        updateChoices();

        // Boxes start checked but are hidden when the config disallows the attachment; submit also
        // rechecks the config flag, so a hidden box never adds an attachment.
        screenshotBox = addCheckBox(form, "📸  Attach Screenshot", config.allowScreenshot);
        logBox        = addCheckBox(form, "📋  Attach Game Log", config.allowLog);

        // Height 0 with weight 1 gives the scrolling form whatever panel height the fixed 42 dp
        // header and 44 dp bottom bar leave.
        panel.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1.0f));

        /* ── Bottom bar ───────────────────────────────────────────────────── */
        LinearLayout bottomBar = new LinearLayout(requireContext());
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setBackground(new ColorDrawable(0xFF0A0A18));
        bottomBar.setPadding(dp(12), dp(8), dp(12), dp(8));

        // Empty until showStatus sets a message and its color.
        statusText = new TextView(requireContext());
        statusText.setTextSize(10.0f);
        bottomBar.addView(statusText, new LinearLayout.LayoutParams(0, WRAP, 1.0f));

        Button submitBtn = new Button(requireContext());
        submitBtn.setText("✔  Submit Report");
        submitBtn.setTextColor(0xFF1A1A2E);
        submitBtn.setTextSize(11.0f);
        submitBtn.setTextStyle(Paint.BOLD);
        submitBtn.setBackground(new ColorDrawable(0xFF55FF88));
        submitBtn.setPadding(dp(10), 0, dp(10), 0);
        submitBtn.setOnClickListener(v -> submit());
        bottomBar.addView(submitBtn, new LinearLayout.LayoutParams(WRAP, dp(28)));

        panel.addView(bottomBar, new LinearLayout.LayoutParams(MATCH, dp(44)));

        root.addView(panel);
        return root;
    }

    /**
     * Adds a text field with the hint, a minimum height in lines and a 10 dp gap below, and
     * returns it so the caller keeps the reference for reading on submit.
     */
    private EditText addField(LinearLayout form, String hint, int minLines) {
        EditText field = new EditText(requireContext());
        field.setHint(hint);
        field.setMinLines(minLines);
        field.setTextSize(12.0f);
        field.setTextColor(0xFFCCCCDD);
        field.setBackground(new ColorDrawable(0x22FFFFFF));
        field.setPadding(dp(8), dp(6), dp(8), dp(6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.bottomMargin = dp(10);
        form.addView(field, lp);
        return field;
    }

    /**
     * The button starts with no label; updateChoices sets it once all three choice buttons exist.
     */
    private Button addChoice(LinearLayout form) {
        Button b = new Button(requireContext());
        b.setTextSize(11.0f); b.setTextColor(0xFF8ABAFF);
        b.setBackground(new ColorDrawable(0x22FFFFFF));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, dp(28));
        lp.bottomMargin = dp(8);
        form.addView(b, lp);
        return b;
    }

    /**
     * GONE removes the box from the layout entirely, so a disallowed attachment leaves no empty
     * gap.
     */
    private CheckBox addCheckBox(LinearLayout form, String text, boolean allowed) {
        CheckBox box = new CheckBox(requireContext());
        box.setText(text); box.setTextSize(11.0f); box.setTextColor(0xFFCCCCDD);
        box.setChecked(true);
        box.setVisibility(allowed ? View.VISIBLE : View.GONE);
        form.addView(box, new LinearLayout.LayoutParams(MATCH, WRAP));
        return box;
    }

    /**
     * Must run after every index change, since the labels show the entry at each current index.
     */
    private void updateChoices() {
        affectedBtn.setText("Affected Mod / Datapack / Resource Pack:  " + affectedOptions.get(affected) + "  ▸");
        categoryBtn.setText("Category:  " + config.categories.get(category) + "  ▸");
        severityBtn.setText("Severity:  " + SEVERITIES[severity] + "  ▸");
    }

    private void showStatus(String text, int color) {
        statusText.setText(text);
        statusText.setTextColor(color);
    }

    /* ===================== SUBMIT ===================== */

    private void submit() {
        // Ignores clicks while a report is in flight.
        if (sending) return;
        // strip removes surrounding whitespace, so a title of only spaces counts as empty.
        String title       = titleField.getText().toString().strip();
        String description = descriptionField.getText().toString().strip();
        if (title.isEmpty() || description.isEmpty()) {
            showStatus("✗ Please fill in the Title and the Description.", 0xFFFF5555);
            return;
        }

        // Drops send times older than one hour from the front; finish only appends, so the oldest
        // time is always first. With a limit of 3 and sends at minutes 0, 20 and 50, a click at
        // minute 65 evicts the first and leaves two, so it is allowed.
        long hourAgo = System.currentTimeMillis() - 3_600_000L;
        while (!SENT.isEmpty() && SENT.peekFirst() < hourAgo) SENT.pollFirst();
        // A limit of 0 or less disables the check. Only successful sends are recorded, and SENT is
        // static, so the count spans every form opened in this JVM.
        if (config.maxReportsPerHour > 0 && SENT.size() >= config.maxReportsPerHour) {
            showStatus("✗ Limit of " + config.maxReportsPerHour + " reports per hour reached — try again later.",
                    0xFFFF5555);
            return;
        }

        // With None selected the description is sent unchanged; otherwise the chosen item's name
        // is appended after a blank line.
        String fullDescription = affected == 0 ? description
                : description + "\n\nAffected mod / pack: " + affectedOptions.get(affected);
        String steps       = stepsField.getText().toString().strip();
        String cat         = config.categories.get(category);
        String sev         = SEVERITIES[severity];
        // The config flag is checked again alongside the box, so a disallowed attachment stays off
        // even though the hidden box defaults to checked.
        boolean screenshot = config.allowScreenshot && screenshotBox.isChecked();
        boolean log        = config.allowLog && logBox.isChecked();
        // All inputs are captured here on the click thread before the worker starts, so send never
        // reads the views.
        String player      = class_310.method_1551().method_1548().method_1676();

        // Set before the thread starts, so a second click arriving while the worker runs is
        // already refused.
        sending = true;
        showStatus("⏳ Sending report…", 0xFFDDAA00);
        Thread worker = new Thread(() -> {
            WebhookPoster.Result result = send(player, title, fullDescription, steps, cat, sev, screenshot, log);
            // finish is not called on the worker directly but queued through
            // class_310.method_1551().execute.
            class_310.method_1551().execute(() -> finish(result));
        }, "valtaro-bug-report");
        // A daemon thread does not keep the JVM alive if the game exits mid-upload.
        worker.setDaemon(true);
        worker.start();
    }

    private void finish(WebhookPoster.Result result) {
        sending = false;
        if (result.success) {
            // Recorded only on success, so failed attempts do not count toward the hourly limit.
            SENT.addLast(System.currentTimeMillis());
            LOGGER.info("[valtaro] Bug report sent");
            class_310.method_1551().method_1507(null);
        } else {
            // The sending flag is already cleared, so the player can correct the form and submit
            // again.
            showStatus("✗ " + result.errorMessage, 0xFFFF5555);
        }
    }

    /** Runs off the game thread: gathers the attachments and posts the report. */
    private WebhookPoster.Result send(String player, String title, String description, String steps,
                                      String cat, String sev, boolean withScreenshot, boolean withLog) {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        // Null when the box is unchecked or no suitable PNG is found.
        byte[] screenshot = withScreenshot ? newestScreenshot(gameDir.resolve("screenshots")) : null;

        byte[] logBytes  = null;
        String mclogsUrl = null;
        Path logFile = gameDir.resolve("logs").resolve("latest.log");
        // A missing latest.log only means no log attachment; the report is still sent.
        if (withLog && Files.isRegularFile(logFile)) {
            try {
                byte[] all = Files.readAllBytes(logFile);
                // When the mclo.gs upload returns a URL, the link replaces the file attachment; if
                // it fails, the file is attached instead.
                if (config.useMclogs) mclogsUrl = uploadToMclogs(all);
                // Only the last logMaxKb kilobytes are attached: with logMaxKb 512 (max 524288)
                // and a 600000-byte log, bytes from offset 75712 to the end are kept.
                int max = config.logMaxKb * 1024;
                if (mclogsUrl == null) {
                    logBytes = all.length <= max ? all : Arrays.copyOfRange(all, all.length - max, all.length);
                }
            } catch (IOException e) {
                // A read failure is logged and the report goes out without any log.
                LOGGER.warn("[valtaro] Could not read latest.log: {}", e.getMessage());
            }
        }

        // Relay mode: post to the relay, which holds the webhook URL, with the shared secret
        boolean relay = config.relayUrl != null && !config.relayUrl.isBlank();
        // A null or blank relayUrl selects direct mode, with the webhook URL from
        // config.resolveWebhookUrl and no secret; otherwise the relay URL and relaySecret are
        // used. The forum tag is looked up by the chosen category name.
        return WebhookPoster.postBugReportWithRetries(
                relay ? config.relayUrl : config.resolveWebhookUrl(),
                config.roleIds, config.defaultMention, config.serverName, config.footerText,
                player, title, description, steps, cat, sev,
                screenshot, logBytes, mclogsUrl,
                config.isForumChannel, config.forumTagIds.get(cat),
                relay ? config.relaySecret : null);
    }

    /** The newest PNG written since B was pressed (2 s of slack for coarse file clocks). */
    private static byte[] newestScreenshot(Path dir) {
        // Keeps PNGs modified no earlier than two seconds before screenshotTriggerTime: if B was
        // pressed at t ms, a file stamped t-1500 qualifies and one at t-2500 does not. While the
        // trigger time is still 0, every PNG qualifies and the newest in the folder is returned.
        try (Stream<Path> files = Files.list(dir)) {
            Path newest = files
                    .filter(p -> p.getFileName().toString().endsWith(".png"))
                    .filter(p -> p.toFile().lastModified() >= screenshotTriggerTime - 2000)
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified()))
                    .orElse(null);
            // Null when no file passes the filters.
            return newest == null ? null : Files.readAllBytes(newest);
        } catch (IOException e) {
            // A missing screenshots folder makes Files.list throw, which ends here with no
            // screenshot.
            LOGGER.warn("[valtaro] No screenshot attached: {}", e.getMessage());
            return null;
        }
    }

    /** Uploads the log to mclo.gs; returns its URL, or null when the upload fails. */
    private static String uploadToMclogs(byte[] log) {
        // Declared outside the try so finally can disconnect it on every path.
        HttpURLConnection conn = null;
        try {
            // The whole log is decoded as UTF-8 and form-encoded into one content field; spaces
            // become '+', so "first line" is sent as first+line.
            byte[] body = ("content=" + URLEncoder.encode(new String(log, StandardCharsets.UTF_8),
                    StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) URI.create(MCLOGS_API).toURL().openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", "valtaro/1.0");
            // Connect and read timeouts in milliseconds keep a stalled connection from holding the
            // worker indefinitely.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // getInputStream throws an IOException for an HTTP error status, which the catch turns
            // into a null result.
            JsonObject resp = JsonParser.parseString(
                    new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Returns the link only when the response carries a true success flag.
            if (resp.has("success") && resp.get("success").getAsBoolean()) {
                LOGGER.info("[valtaro] Log uploaded to mclo.gs");
                return resp.get("url").getAsString();
            }
            // Otherwise the response's error field is logged and the method falls through to null.
            LOGGER.warn("[valtaro] mclo.gs refused the log: {}", resp.get("error"));
        } catch (Exception e) {
            LOGGER.warn("[valtaro] mclo.gs upload failed: {}", e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
