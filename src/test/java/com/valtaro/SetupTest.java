/*
 * Tests config start-up and the bugreportsetup command on both dispatchers. The server helper runs
 * a command as a class_2168 of a given permission level and gathers the feedback text; the client
 * test sends commands through Game.CLIENT_COMMANDS instead. The checks cover writing and upgrading
 * the config file, the https-only, set-once webhook kept in SecretStore rather than the config,
 * the permission level, the pack name rule and the status report in direct and relay modes.
 */
package com.valtaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_2168;
import standin.Game;

/** Start-up config, and /bugreportsetup on the server and on the client. */
class SetupTest {

    /**
     * Shared by both helpers; server clears it per call, while the client test lets it collect all
     * five answers.
     */
    private final List<String> feedback = new ArrayList<>();

    @BeforeEach
    void reset() throws Exception {
        TestGame.reset();
    }

    /** Runs a command on the game's server dispatcher as a source of this permission level. */
    private String server(int level, String command) throws CommandSyntaxException {
        // Cleared first, so each return holds only this command's messages joined by newlines.
        feedback.clear();
        Game.SERVER_COMMANDS.execute(command, new class_2168(level, text -> feedback.add(text.getString())));
        return String.join("\n", feedback);
    }

    @Test
    void firstRunWritesDefaultsAndLaterRunsKeepValuesAndAddMissingKeys() throws Exception {
        // The file already exists here, written during reset, and holds defaults without any relay
        // keys.
        String written = Files.readString(BugReportConfig.CONFIG_PATH);
        assertTrue(written.contains("\"serverName\": \"My Modpack\"") && !written.contains("relay"));
        assertTrue(Files.exists(BugReportConfig.CONFIG_DIR.resolve("README.md")));

        // A partial config: load keeps the given values, fills missing keys with defaults such as
        // the eight categories, and rewrites the file with all of them.
        TestGame.write(BugReportConfig.CONFIG_PATH,
                "{\"serverName\": \"Kept\", \"relayUrl\": \"https://relay\", \"relaySecret\": \"s\"}");
        BugReportConfig config = BugReportConfig.load();
        assertEquals("Kept", config.serverName);
        assertEquals("https://relay", config.relayUrl);
        assertEquals(8, config.categories.size());
        String upgraded = Files.readString(BugReportConfig.CONFIG_PATH);
        assertTrue(upgraded.contains("\"serverName\": \"Kept\"") && upgraded.contains("\"maxReportsPerHour\""));
        assertTrue(upgraded.contains("\"relayUrl\": \"https://relay\"") && upgraded.contains("\"relaySecret\": \"s\""));
    }

    @Test
    void webhookIsStoredOnceInTheHiddenFilesAndOnlyAsHttps() throws Exception {
        // An http URL is refused and nothing is stored.
        assertTrue(server(2, "bugreportsetup webhook http://insecure").contains("must start with https://"));
        assertNull(SecretStore.read());

        assertTrue(server(2, "bugreportsetup webhook https://discord.test/api/webhooks/1/t").contains("saved and locked"));
        assertEquals("https://discord.test/api/webhooks/1/t", SecretStore.read());
        // The URL lives only in SecretStore, never in the config file.
        assertFalse(Files.readString(BugReportConfig.CONFIG_PATH).contains("discord.test"));

        // A second webhook is refused and the first one is kept.
        assertTrue(server(2, "bugreportsetup webhook https://other").contains("already configured"));
        assertEquals("https://discord.test/api/webhooks/1/t", SecretStore.read());
    }

    @Test
    void commandNeedsPermissionLevelTwo() {
        // At level 1 the command is not available, so execution throws.
        assertThrows(CommandSyntaxException.class, () -> server(1, "bugreportsetup status"));
    }

    @Test
    void packNameIsSetUnlessBlankAndLockedOnceAWebhookIsStored() throws Exception {
        // A name of only spaces is refused as blank.
        assertTrue(server(2, "bugreportsetup packname  ").contains("cannot be blank"));
        assertTrue(server(2, "bugreportsetup packname Cozy Cobble").contains("Modpack name set to: §fCozy Cobble"));
        assertTrue(Files.readString(BugReportConfig.CONFIG_PATH).contains("\"serverName\": \"Cozy Cobble\""));
        // Before any webhook is stored, the name can still change.
        server(2, "bugreportsetup packname Renamed"); // no webhook yet: not locked
        assertEquals("Renamed", BugReportMod.CONFIG.serverName);

        server(2, "bugreportsetup webhook https://discord.test/api/webhooks/1/t");
        // Once a webhook is stored, the name is locked and keeps its last value.
        assertTrue(server(2, "bugreportsetup packname Again").contains("already set to"));
        assertEquals("Renamed", BugReportMod.CONFIG.serverName);
    }

    @Test
    void statusTellsTheMode() throws Exception {
        // With no webhook and no relay, status reports not configured.
        assertTrue(server(2, "bugreportsetup status").contains("Not configured"));
        server(2, "bugreportsetup webhook https://discord.test/api/webhooks/1/t");
        String status = server(2, "bugreportsetup status");
        assertTrue(status.contains("Direct webhook") && status.contains("Setup complete"));

        // A relay URL without a secret: status shows relay mode, the missing secret, one role and
        // a non-forum channel.
        TestGame.write(BugReportConfig.CONFIG_PATH, "{\"relayUrl\": \"https://relay.test\", \"roleIds\": [\"1\"]}");
        BugReportMod.CONFIG = BugReportConfig.load();
        status = server(2, "bugreportsetup status");
        assertTrue(status.contains("Relay") && status.contains("Secret: §c✗ missing"));
        assertTrue(status.contains("1 role(s)") && status.contains("Forum channel: §ffalse"));
    }

    @Test
    void clientCommandAnswersFromTheClientDispatcher() throws Exception {
        // In order: ftp refused, the first https URL stored, a second refused, a blank name
        // refused, then status in direct mode.
        for (String command : List.of("webhook ftp://x", "webhook https://discord.test/api/webhooks/2/t",
                "webhook https://again", "packname  ", "status")) {
            Game.CLIENT_COMMANDS.execute("bugreportsetup " + command, text -> feedback.add(text.getString()));
        }
        String out = String.join("\n", feedback);
        assertTrue(out.contains("must start with https://") && out.contains("already configured"));
        assertTrue(out.contains("cannot be blank") && out.contains("Mode: §fDirect webhook"));
        // Only the first accepted URL remains stored.
        assertEquals("https://discord.test/api/webhooks/2/t", SecretStore.read());
    }
}
