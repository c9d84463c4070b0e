package com.valtaro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the Discord webhook URL in a hidden file inside the
 * .data/ subfolder of config/valtaro/.
 *
 * - The URL itself is never written into config.json.
 * - The secret file is named with a random UUID, so a user browsing the
 *   config folder sees only an opaque filename.
 * - A fixed-name pointer file (.pointer) holds the name of the UUID file.
 */
public final class SecretStore {

    private static final Logger LOGGER =
            LoggerFactory.getLogger("valtaro-fabric");

    private static final Path DATA_DIR =
            BugReportConfig.CONFIG_DIR.resolve(".data");

    // Fixed-name pointer file — its sole job is to tell us which UUID file to read.
    // It contains only a UUID string, never the URL.
    private static final Path POINTER =
            DATA_DIR.resolve(".pointer");

    private SecretStore() {}

    // ── Write ─────────────────────────────────────────────────────────────

    /**
     * Persists {@code url} in a new randomly-named file and updates the pointer.
     * Creates the storage directory if it does not exist yet.
     */
    public static void write(String url) throws IOException {
        // The old file is deleted before the new one is written, and the pointer is updated last.
        // If writing the new file throws, the pointer still names the deleted file, so read()
        // reports the secret missing until write() succeeds.
        Files.createDirectories(DATA_DIR);

        // Clean up the old secret file if one exists
        String old = readPointer();
        if (old != null) {
            Files.deleteIfExists(DATA_DIR.resolve(old));
        }

        String stem = UUID.randomUUID().toString();
        // The URL is stored as given; read() strips surrounding whitespace and treats a blank file
        // as not configured.
        Files.writeString(DATA_DIR.resolve(stem), url, StandardCharsets.UTF_8);
        Files.writeString(POINTER, stem, StandardCharsets.UTF_8);

        LOGGER.info("[valtaro] Webhook URL stored securely.");
    }

    // ── Read ──────────────────────────────────────────────────────────────

    /** Returns the stored URL, or null if not configured. */
    public static String read() {
        String stem = readPointer();
        if (stem == null) return null;

        Path file = DATA_DIR.resolve(stem);
        if (!Files.exists(file)) {
            LOGGER.warn("[valtaro] Webhook secret not found — re-run /bugreportsetup webhook");
            return null;
        }

        try {
            String url = Files.readString(file, StandardCharsets.UTF_8).strip();
            return url.isBlank() ? null : url;
        } catch (IOException e) {
            LOGGER.warn("[valtaro] Could not read secret: {}", e.getMessage());
            return null;
        }
    }

    /** @return true if a webhook URL has been stored. */
    public static boolean isConfigured() {
        // Re-reads both files on every call; nothing is cached.
        return read() != null;
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static String readPointer() {
        if (!Files.exists(POINTER)) return null;
        try {
            String stem = Files.readString(POINTER, StandardCharsets.UTF_8).strip();
            return stem.isBlank() ? null : stem;
        } catch (IOException e) {
            // An unreadable pointer counts as no pointer, so write() then leaves any previous
            // secret file in place.
            return null;
        }
    }
}
