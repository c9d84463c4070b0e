/*
 * Holds the mod's settings and keeps them in config.json under the loader's config directory,
 * using Gson. load() starts from a default instance, replaces it with whatever the file parses to,
 * fills in any null collections, and then reads the two transient relay fields straight from the
 * raw JSON, because Gson skips them. It rewrites the file only on first run or when the file lacks
 * a key that the default schema has, so settings added later appear on disk. It writes a README
 * once, if none exists. The webhook URL is not a field here; resolveWebhookUrl() fetches it from
 * SecretStore on each call.
 */
package com.valtaro;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The public non-transient fields double as the JSON schema: each field name is a key in
 * config.json, and each initialiser is the default both for a new file and for a key missing from
 * an existing one.
 */
public class BugReportConfig {

    private static final Logger LOGGER =
            LoggerFactory.getLogger("valtaro-fabric");

    /**
     * Resolved once, when the class loads; SecretStore builds its .data directory from this path
     * too, so changing it also moves where the webhook secret is looked up.
     */
    public static final Path CONFIG_DIR =
            FabricLoader.getInstance().getConfigDir().resolve("valtaro");
    public static final Path CONFIG_PATH =
            CONFIG_DIR.resolve("config.json");
    private static final Path README_PATH =
            CONFIG_DIR.resolve("README.md");

    // Intentionally NOT serialised — declared transient so Gson always skips
    // them and they never appear in the generated config.json. Users add them
    // to config.json by hand when using relay mode; load() reads them directly,
    // and save() writes them back when set.
    public transient String relayUrl    = "";
    public transient String relaySecret = "";

    /**
     * The class has no explicit constructor, so Gson fills an instance whose initialisers have
     * already run, and absent keys keep these values; an explicit null in the file still
     * overwrites them, which load() repairs afterwards.
     */
    public List<String> roleIds         = new ArrayList<>();
    public String       defaultMention  = "";
    public boolean      isForumChannel  = false;
    /**
     * A LinkedHashMap keeps the category-to-tag entries in file order when the config is saved
     * again.
     */
    public Map<String, String> forumTagIds = new LinkedHashMap<>();
    public String       serverName      = "My Modpack";
    /**
     * Hex colour without a leading #, stored as text; nothing here checks its format.
     */
    public String       embedColor      = "E74C3C";
    public String       footerText      = "Bug Report System";
    public List<String> categories      = new ArrayList<>(List.of(
            "Gameplay", "Crash / Freeze", "Visual / Rendering",
            "Performance", "Inventory / Items", "World / Chunks",
            "Multiplayer / Sync", "Other"
    ));
    public boolean      allowScreenshot = true;
    public boolean      allowLog        = true;
    public int          logMaxKb        = 512;   // fallback when mclo.gs is disabled
    public boolean      useMclogs       = true;  // upload to mclo.gs and embed the URL
    public List<String> datapackLoadOrder      = new ArrayList<>();
    public List<String> resourcepackLoadOrder  = new ArrayList<>();
    public int          maxReportsPerHour = 5;   // client-side rate limit, 0 = disabled
    public boolean      reportingEnabled  = true;

    // ── Load / Save ───────────────────────────────────────────────────────

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Returns a new instance on every call, so callers that load separately hold separate copies,
     * and a change to one is not seen by another until it is saved and loaded again.
     */
    public static BugReportConfig load() {
        BugReportConfig config = new BugReportConfig();
        boolean needsSave = false;

        if (Files.exists(CONFIG_PATH)) {
            // Parse config.json into a JsonObject — used for Gson
            // deserialisation and for detecting keys missing on disk.
            try {
                String raw = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
                // getAsJsonObject throws if the top level is an array or a primitive; that reaches
                // the catch below like any other parse error.
                JsonObject onDisk = JsonParser.parseString(raw).getAsJsonObject();

                // Standard Gson deserialisation into the class fields
                BugReportConfig parsed = GSON.fromJson(onDisk, BugReportConfig.class);
                // A null result keeps the default instance created above.
                if (parsed != null) config = parsed;

                // Check if any top-level keys from the default schema are absent
                // on disk — meaning a mod update added new settings.
                JsonObject defaults = GSON.toJsonTree(new BugReportConfig()).getAsJsonObject();
                Set<String> diskKeys    = onDisk.keySet();
                Set<String> defaultKeys = defaults.keySet();
                if (!diskKeys.containsAll(defaultKeys)) {
                    Set<String> added = new LinkedHashSet<>(defaultKeys);
                    added.removeAll(diskKeys);
                    LOGGER.info("[valtaro] Config upgraded — adding new keys: {}", added);
                    needsSave = true;
                }


            } catch (Exception e) {
                // On any failure needsSave stays false, so the unreadable file is left as it is on
                // disk while the in-memory config carries on with defaults.
                LOGGER.warn("[valtaro] Config parse error — using defaults ({})", e.getMessage());
            }
        } else {
            needsSave = true; // first run — write defaults immediately
        }

        // Guarantee mutable lists even if Gson left them null
        if (config.roleIds        == null) config.roleIds        = new ArrayList<>();
        // An explicit null for categories restores the same eight defaults that the field
        // initialiser uses.
        if (config.categories     == null) config.categories     = new ArrayList<>(List.of(
                "Gameplay", "Crash / Freeze", "Visual / Rendering",
                "Performance", "Inventory / Items", "World / Chunks",
                "Multiplayer / Sync", "Other"));
        if (config.forumTagIds    == null) config.forumTagIds    = new LinkedHashMap<>();
        if (config.datapackLoadOrder      == null) config.datapackLoadOrder      = new ArrayList<>();
        if (config.resourcepackLoadOrder  == null) config.resourcepackLoadOrder  = new ArrayList<>();

        // Extract relay fields directly from JSON — independent of Gson field mapping.
        // These stay in memory only.
        config.relayUrl    = readStringField(CONFIG_PATH, "relayUrl");
        // relayUrl and relaySecret each re-read and re-parse config.json on their own; a missing
        // file, a missing key or a non-primitive value gives an empty string, never null.
        config.relaySecret = readStringField(CONFIG_PATH, "relaySecret");

        // Saving happens after the relay fields are set, so save() writes any hand-added relay
        // values back instead of dropping them from the rewritten file.
        if (needsSave) config.save();
        // Runs on every load, but writeReadme returns early once README.md exists, so edits to
        // that file survive.
        writeReadme();
        return config;
    }

    /**
     * Serialises every non-transient field, then adds relayUrl and relaySecret only when they are
     * non-blank, so an empty relay setting leaves no key on disk. The whole file is replaced on
     * each call. IO errors are logged and not rethrown, so callers cannot tell whether the write
     * succeeded.
     */
    public void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            JsonObject json = GSON.toJsonTree(this).getAsJsonObject();
            if (relayUrl != null && !relayUrl.isBlank()) json.addProperty("relayUrl", relayUrl);
            if (relaySecret != null && !relaySecret.isBlank()) json.addProperty("relaySecret", relaySecret);
            Files.writeString(CONFIG_PATH, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("[valtaro] Failed to save config: {}", e.getMessage());
        }
    }

    // ── Secret resolution ─────────────────────────────────────────────────

    /**
     * Delegates to SecretStore, which keeps the webhook URL in a hidden
     * file inside .data/ so it is never written into config.json.
     */
    public String resolveWebhookUrl() {
        // Reads from disk on every call, and returns null when no URL is stored or when the secret
        // file is missing or blank.
        return SecretStore.read();
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /**
     * Reads a plain string field directly from the JSON file, bypassing Gson.
     * Returns "" if the file or field is absent or unreadable. Used for the
     * transient relay fields that Gson skips.
     */
    private static String readStringField(Path path, String field) {
        // Example: {"relayUrl": 5} returns "5", because any JSON primitive is read as text;
        // {"relayUrl": null} or an object value returns "".
        if (!Files.exists(path)) return "";
        try {
            String raw  = Files.readString(path, StandardCharsets.UTF_8);
            JsonObject obj = JsonParser.parseString(raw).getAsJsonObject();
            if (!obj.has(field) || !obj.get(field).isJsonPrimitive()) return "";
            return obj.get(field).getAsString();
        } catch (Exception e) {
            // Any read or parse error, including a top level that is not an object, also gives an
            // empty string.
            return "";
        }
    }

    /**
     * Writes the guide only when README.md is absent; a change to the text below reaches an
     * existing install only after that file is deleted.
     */
    private static void writeReadme() {
        if (Files.exists(README_PATH)) return;

        // Java strips the text block's common indentation, so the Markdown lines start at column
        // zero in the file.
        String readme = """
                # Cozy Cobble Bug Report Mod

                ## Quick Setup (run once in-game)

                ```
                /bugreportsetup webhook https://discord.com/api/webhooks/...
                /bugreportsetup packname Your Modpack Name
                /bugreportsetup status
                ```

                The webhook URL is stored in a hidden file — it **never** appears in config.json.

                ---

                ## config.json Reference

                ### `roleIds`
                List of Discord Role IDs to ping on each report.
                Enable Developer Mode → Server Settings → Roles → right-click → Copy Role ID.
                ```json
                "roleIds": ["1234567890123456789"]
                ```

                ### `defaultMention`
                Extra text prepended to every report, e.g. `"@here"`. Leave `""` to disable.

                ### `isForumChannel`
                Set `true` when your webhook is inside a Discord **Forum** channel.

                ### `forumTagIds`
                Maps each category name to a Discord Forum Tag ID.
                ```json
                "forumTagIds": { "Gameplay": "1234567890123456789", "Other": "" }
                ```

                ### `serverName`
                Your modpack name — shown in Discord as "Player on ServerName".

                ### `embedColor`
                Hex sidebar colour (no #). E.g. `"E74C3C"` = red, `"3498DB"` = blue.

                ### `footerText`
                Short text at the bottom of each embed.

                ### `categories`
                Ordered list of report categories. Add, remove, or rename freely.

                ### `allowScreenshot` / `allowLog`
                Whether players can attach screenshots / logs.

                ### `useMclogs` (default: true)
                Upload logs to mclo.gs and embed the URL instead of attaching raw bytes.

                ### `logMaxKb` (default: 512)
                Max KB of log to upload when `useMclogs` is false.

                ### `maxReportsPerHour` (default: 5)
                Client-side rate limit. Set `0` to disable.

                ### `reportingEnabled`
                Master switch — set `false` to disable the report form entirely.

                ### `datapackLoadOrder`
                Controls the load order of global datapacks from `<gameDir>/datapacks/`.
                List filenames (with extension) in the order you want them applied.
                **First = lowest priority, last = highest priority** (same as vanilla's pack screen).
                Packs in the folder but not listed are appended after all listed entries, sorted alphabetically.
                ```json
                "datapackLoadOrder": ["base_data.zip", "overrides.zip"]
                ```

                ### `resourcepackLoadOrder`
                Controls the load order of client resource packs from `<gameDir>/resourcepacks/`.
                Same priority convention as `datapackLoadOrder`. Ignored on dedicated servers.
                ```json
                "resourcepackLoadOrder": ["base_textures.zip", "custom_gui.zip"]
                ```

                ---

                ## Relay Mode (advanced)

                To keep the webhook URL off all client machines entirely, deploy
                `cloudflare-worker/worker.js` to Cloudflare Workers (free tier) and add
                these two fields **manually** to config.json (they are intentionally hidden
                from the auto-generated file):

                ```json
                "relayUrl": "https://your-worker.yourname.workers.dev",
                "relaySecret": "your-random-secret"
                ```

                Set matching environment variables in your Worker:
                  DISCORD_WEBHOOK_URL = your Discord webhook URL
                  RELAY_SECRET        = the same random secret
                """;

        try {
            Files.writeString(README_PATH, readme, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The failure is only logged; load() still returns the config.
            LOGGER.warn("[valtaro] Could not write README: {}", e.getMessage());
        }
    }
}
