/*
 * Registers the bugreportsetup command tree with Brigadier and handles its three subcommands: the
 * webhook is written through SecretStore and the pack name through BugReportConfig. After a
 * successful write, each handler replaces BugReportMod.CONFIG, so status, which reads that shared
 * instance, reflects the change. Handlers return 1 on success and 0 when they refuse or fail.
 * Every message goes through feedback(), which serves a class_2168 source directly and hands any
 * other source to clientFeedback.
 */
package com.valtaro;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.util.function.BiConsumer;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_7157;

/**
 * /bugreportsetup command — registered server-side, op level 2.
 *
 * Usage:
 *   /bugreportsetup webhook <url>       Stores the URL in a hidden file — never in config.json
 *   /bugreportsetup packname <name>     Sets the modpack name (shown in Discord embeds)
 *   /bugreportsetup status              Confirms current setup state
 */
public final class ServerSetupCommand {

    private ServerSetupCommand() {}

    /**
     * The signature matches CommandRegistrationCallback, so it can be passed as a method
     * reference; registryAccess and environment are not used.
     */
    public static void register(
            CommandDispatcher<class_2168> dispatcher,
            class_7157 registryAccess,
            class_2170.class_5364 environment
    ) {
        // The requires predicate sits on the root literal, so it gates every subcommand.
        // greedyString takes the rest of the input, which lets URLs and names contain spaces.
        dispatcher.register(
                class_2170.method_9247("bugreportsetup")
                        .requires(src -> src.method_9259(2))

                        // /bugreportsetup webhook <url>
                        .then(class_2170.method_9247("webhook")
                                .then(class_2170.method_9244("url", StringArgumentType.greedyString())
                                        .executes(ctx -> setWebhook(ctx,
                                                StringArgumentType.getString(ctx, "url")))))

                        // /bugreportsetup packname <name>
                        .then(class_2170.method_9247("packname")
                                .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                                        .executes(ctx -> setPackName(ctx,
                                                StringArgumentType.getString(ctx, "name")))))

                        // /bugreportsetup status
                        .then(class_2170.method_9247("status")
                                .executes(ServerSetupCommand::status))
        );
    }

    // ── Handlers ──────────────────────────────────────────────────────────

    public static int setWebhook(CommandContext<?> ctx, String url) {
        // Locked once set — prevents overwriting after the modpack is configured.
        // To reset: delete the .data/ folder inside config/valtaro/
        if (SecretStore.isConfigured()) {
            // isConfigured() reads the secret file, so a pointer that leads to a missing or blank
            // file counts as not configured and allows a new write.
            feedback(ctx, "§6Webhook is already configured and locked for this modpack.");
            feedback(ctx, "§7To reset, delete the §f.data/ §7folder inside §fconfig/valtaro/");
            return 0;
        }

        if (!url.startsWith("https://")) {
            feedback(ctx, "§cInvalid URL — must start with https://");
            return 0;
        }

        try {
            SecretStore.write(url);
            // CONFIG is replaced by a freshly loaded instance. load() logs its own errors instead
            // of throwing, so only a failure in SecretStore.write reaches this catch.
            BugReportMod.CONFIG = BugReportConfig.load();
        } catch (IOException e) {
            feedback(ctx, "§cFailed to save webhook URL: " + e.getMessage());
            return 0;
        }

        feedback(ctx, "§a✓ Webhook URL saved and locked.");
        feedback(ctx, "§7Stored in a hidden file — will NOT appear in config.json.");
        feedback(ctx, "§7To change it later, delete §fconfig/valtaro/.data/");
        feedback(ctx, "§7Next: §f/bugreportsetup packname <Your Modpack Name>");
        return 1;
    }

    /**
     * The name counts as locked only when a webhook is stored and the current name is non-blank
     * and not the default "My Modpack", so before the webhook is set the name can be changed any
     * number of times.
     */
    public static int setPackName(CommandContext<?> ctx, String name) {
        // Locked once set — reset by deleting the .data/ folder
        if (SecretStore.isConfigured()
                && BugReportMod.CONFIG.serverName != null
                && !BugReportMod.CONFIG.serverName.isBlank()
                && !BugReportMod.CONFIG.serverName.equals("My Modpack")) {
            feedback(ctx, "§6Modpack name is already set to: §f" + BugReportMod.CONFIG.serverName);
            feedback(ctx, "§7To reset, delete the §f.data/ §7folder inside §fconfig/valtaro/");
            return 0;
        }

        // isBlank() rejects whitespace-only names as well as empty ones.
        if (name.isBlank()) {
            feedback(ctx, "§cModpack name cannot be blank.");
            return 0;
        }

        // Reloads from disk instead of editing CONFIG, so hand edits made to config.json since
        // startup are kept when the file is rewritten; the reloaded instance then becomes CONFIG.
        BugReportConfig config = BugReportConfig.load();
        config.serverName = name;
        config.save();
        BugReportMod.CONFIG = config;

        feedback(ctx, "§a✓ Modpack name set to: §f" + name);
        feedback(ctx, "§7Appears in Discord as \"§f<player> on " + name + "§7\".");
        feedback(ctx, "§7Run §f/bugreportsetup status §7to verify everything is set.");
        return 1;
    }

    /**
     * Apart from resolveWebhookUrl(), which checks the secret files on each call, this reads only
     * the in-memory CONFIG. When both a relay URL and a stored webhook exist, the relay branch is
     * reported.
     */
    public static int status(CommandContext<?> ctx) {
        BugReportConfig config = BugReportMod.CONFIG;

        if (config == null) {
            feedback(ctx, "§cConfig not loaded — mod may not have initialised correctly.");
            return 0;
        }

        boolean urlLoaded = config.resolveWebhookUrl() != null;
        boolean hasRelay  = config.relayUrl != null && !config.relayUrl.isBlank();
        boolean hasName   = config.serverName != null && !config.serverName.isBlank();

        feedback(ctx, "§6§l── Bug Report Setup Status ──");

        if (hasRelay) {
            feedback(ctx, "§aMode: §fRelay (Cloudflare Worker)");
            feedback(ctx, "§7  Relay:  §f" + redact(config.relayUrl));
            feedback(ctx, "§7  Secret: " + (config.relaySecret != null && !config.relaySecret.isBlank()
                    ? "§a✓ set" : "§c✗ missing — set relaySecret in config.json"));
        } else if (urlLoaded) {
            feedback(ctx, "§aMode: §fDirect webhook §7(URL stored securely)");
            feedback(ctx, "§7  Webhook: §a✓ configured");
        } else {
            feedback(ctx, "§cMode: §cNot configured — reports will fail!");
            feedback(ctx, "§c  Run: §f/bugreportsetup webhook <discordWebhookUrl>");
        }

        if (hasName) {
            feedback(ctx, "§7Modpack name: §f" + config.serverName);
        } else {
            feedback(ctx, "§cModpack name: §cnot set!");
            feedback(ctx, "§c  Run: §f/bugreportsetup packname <Your Modpack Name>");
        }

        if (config.roleIds != null && !config.roleIds.isEmpty()) {
            feedback(ctx, "§7Role pings: §f" + config.roleIds.size() + " role(s) configured");
        } else {
            feedback(ctx, "§7Role pings: §8none (set roleIds in config.json to ping roles)");
        }

        feedback(ctx, "§7Forum channel: §f" + config.isForumChannel
                + "  §7Reporting: §f" + config.reportingEnabled);

        // Complete means either delivery route plus a non-blank name; the default "My Modpack"
        // counts as a name here.
        if ((urlLoaded || hasRelay) && hasName) {
            feedback(ctx, "§a✓ Setup complete!");
        }

        return 1;
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /** How a client command source shows feedback; set by the client's SetupCommand. */
    public static BiConsumer<Object, class_2561> clientFeedback;

    /**
     * A class_2168 source gets the message directly, with false as the second argument. Any other
     * source goes to clientFeedback, which must be assigned before such a source runs a handler.
     */
    private static void feedback(CommandContext<?> ctx, String message) {
        if (ctx.getSource() instanceof class_2168 source) {
            source.method_9226(() -> class_2561.method_43470(message), false);
        } else {
            clientFeedback.accept(ctx.getSource(), class_2561.method_43470(message));
        }
    }

    // Shortens long relay URLs so the full address isn't shown in chat.
    private static String redact(String url) {
        // Example: a 50-character URL becomes its first 36 characters, then "...", then its last
        // 6, for 45 characters in all; URLs of 40 characters or fewer are shown whole.
        if (url == null || url.length() <= 40) return url;
        return url.substring(0, 36) + "..." + url.substring(url.length() - 6);
    }
}
