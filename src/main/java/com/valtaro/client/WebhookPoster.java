/*
 * Turns a player's bug report into a Discord webhook post: a JSON embed built from the report
 * fields, sent as multipart form data with an optional screenshot and log file.
 * postBugReportWithRetries calls postSingle up to four times with doubling pauses. postSingle
 * builds the embed through the formatting helpers, writes each multipart section with writePart,
 * and reports the outcome as a Result instead of throwing. For forum channels it reads the created
 * message from the response and then calls postFollowUpPing to mention roles inside the new
 * thread. The only shared state is the static logger and timestamp formatter.
 */
package com.valtaro.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class WebhookPoster {
    private static final Logger LOGGER = LoggerFactory.getLogger("valtaro-fabric");
    /**
     * Renders an Instant in UTC to whole seconds with a literal trailing Z, for the embed's
     * timestamp field.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);

    // ── Severity colours ─────────────────────────────────────────────────────────
    private static int severityColor(String severity) {
        // Null and unknown severities map to the empty string, and matching ignores case, so
        // "HIGH" and "high" get the same colour.
        return switch (severity == null ? "" : severity.toLowerCase()) {
            case "low"      -> 0x57F287; // green
            case "medium"   -> 0xFEE75C; // yellow
            case "high"     -> 0xE67E22; // orange
            case "critical" -> 0xED4245; // red
            // Fallback colour for a null, empty or unrecognised severity.
            default         -> 0xE74C3C;
        };
    }

    // ── Severity emoji ───────────────────────────────────────────────────────────
    private static String severityEmoji(String severity) {
        return switch (severity == null ? "" : severity.toLowerCase()) {
            case "low"      -> "🟢";
            case "medium"   -> "🟡";
            case "high"     -> "🟠";
            case "critical" -> "🔴";
            // Neutral marker for a null or unrecognised severity.
            default         -> "⚪";
        };
    }

    // ── Category emoji ───────────────────────────────────────────────────────────
    private static String categoryEmoji(String category) {
        if (category == null) return "🐛";
        // Category names must match these combined labels exactly apart from case, including the
        // spaces around the slash.
        return switch (category.toLowerCase()) {
            case "gameplay"           -> "🎮";
            case "crash / freeze"     -> "💥";
            case "visual / rendering" -> "👁️";
            case "performance"        -> "⚡";
            case "inventory / items"  -> "🎒";
            case "world / chunks"     -> "🌍";
            case "multiplayer / sync" -> "🔗";
            default                  -> "🐛";
        };
    }

    /**
     * Outcome of a post: errorMessage is null on success and holds a short user-facing reason on
     * failure.
     */
    @Environment(EnvType.CLIENT)
    public static class Result {
        public final boolean success;
        public final String errorMessage;
        Result(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Blocks the calling thread. If all four attempts fail it sleeps 1000, 2000 and then 4000 ms
     * between them, about 7 seconds plus up to 35 seconds of connect and read timeouts per
     * attempt. It returns the last failed Result.
     */
    public static Result postBugReportWithRetries(
            String webhookUrl,
            List<String> roleIds,
            String defaultMention,
            String serverName,
            String footerText,
            String playerName,
            String title,
            String description,
            String steps,
            String category,
            String severity,
            byte[] screenshot,
            byte[] logBytes,
            String mclogsUrl,
            boolean isForumChannel,
            String forumTagId,
            String relaySecret) {

        int attempts = 0;
        long backoffMs = 1000;
        while (true) {
            Result r = postSingle(
                    webhookUrl, roleIds, defaultMention,
                    serverName, footerText,
                    playerName, title, description, steps, category, severity,
                    screenshot, logBytes, mclogsUrl,
                    isForumChannel, forumTagId, relaySecret);

            // Any failure is retried, whatever its cause. Only a success or the attempt limit ends
            // the loop early.
            if (r.success) return r;
            attempts++;
            // Trace: after the first failure attempts is 1 and the code waits 1 s. The second and
            // third failures are followed by 2 s and 4 s waits. The fourth failure makes attempts
            // 4, and that result is returned without sleeping.
            if (attempts >= 4) return r;

            try {
                Thread.sleep(backoffMs);
                backoffMs *= 2;
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return new Result(false, "Interrupted while retrying");
            }
        }
    }

    /**
     * Makes one complete post attempt. Network and HTTP failures are caught and turned into a
     * failed Result, but title must be non-null because isBlank is called on it before the try
     * block.
     */
    private static Result postSingle(
            String webhookUrl, List<String> roleIds,
            String defaultMention, String serverName, String footerText,
            String playerName, String title, String description, String steps, String category, String severity,
            byte[] screenshot, byte[] logBytes, String mclogsUrl,
            boolean isForumChannel, String forumTagId, String relaySecret) {

        if (webhookUrl == null || webhookUrl.isBlank()) {
            LOGGER.error("[valtaro] Webhook URL is not configured.");
            return new Result(false, "Webhook URL not configured — run /bugreportsetup webhook <url>");
        }

        // Later steps iterate roleIds and call isEmpty on it, so null is replaced with an empty
        // list.
        if (roleIds == null) roleIds = List.of();
        int color = severityColor(severity);
        // This flag decides both whether the embed shows an image and whether the file part is
        // written, which keeps the two in step.
        boolean hasScreenshot = screenshot != null && screenshot.length > 0;

        // ── Build embed ──────────────────────────────────────────────────────────────
        JsonObject embed = new JsonObject();

        String catEmoji = categoryEmoji(category);
        String sevEmoji = severityEmoji(severity);

        embed.addProperty("title", catEmoji + "  " + (title.isBlank() ? "Bug Report" : title));
        embed.addProperty("color", color);
        embed.addProperty("timestamp", ISO.format(Instant.now()));

        // Author row: player name + server
        JsonObject author = new JsonObject();
        author.addProperty("name", "🐛  " + playerName + " on " + serverName);
        embed.add("author", author);

        if (hasScreenshot) {
            // Reference the uploaded screenshot attachment as the embed image
            JsonObject image = new JsonObject();
            // This name must equal the filename given to the screenshot part further down, or the
            // embed image will not resolve to the upload.
            image.addProperty("url", "attachment://screenshot.png");
            embed.add("image", image);
        }

        JsonArray fields = new JsonArray();
        // Category and severity are inline fields so they can sit side by side. A null value is
        // rendered as the literal text null inside bold markers.
        addField(fields, catEmoji + "  Category", "**" + category + "**", true);
        addField(fields, sevEmoji + "  Severity", "**" + severity + "**", true);

        // Description — bordered block quote
        String descFormatted = formatBlock(description);
        // Discord limits field values to 1024 characters. Truncation happens after formatting, so
        // the quote markers count toward the limit.
        addField(fields, "📝  Description", truncate(descFormatted, 1024), false);

        // Steps — numbered list in a code block
        String stepsFormatted = formatSteps(steps);
        addField(fields, "🔁  Steps to Reproduce", truncate(stepsFormatted, 1024), false);

        // Log link — prominent
        if (mclogsUrl != null && !mclogsUrl.isBlank()) {
            addField(fields, "📋  Game Log", "**[View on mclo.gs](" + mclogsUrl + ")**", false);
        }

        embed.add("fields", fields);

        JsonObject footer = new JsonObject();
        // A blank or missing footer falls back to a fixed default line.
        footer.addProperty("text", (footerText != null && !footerText.isBlank())
                ? footerText
                : "Cozy Cobble Adventures • Bug Report System");
        embed.add("footer", footer);

        // ── Build payload JSON ───────────────────────────────────────────────────────
        JsonObject payload = new JsonObject();

        // Forum channel: set thread name and, if configured, the tag ID
        if (isForumChannel) {
            // Thread name = title, capped at 100 chars
            String threadName = title.isBlank() ? "Bug Report" : title;
            // A 150-character title becomes its first 97 characters plus "...", which is 100
            // characters before the emoji prefix is added.
            if (threadName.length() > 100) threadName = threadName.substring(0, 97) + "...";
            payload.addProperty("thread_name", catEmoji + "  " + threadName);

            if (forumTagId != null && !forumTagId.isBlank()) {
                JsonArray tags = new JsonArray();
                tags.add(forumTagId);
                payload.add("applied_tags", tags);
            }
        }

        // Role mentions go into the message content, after the default mention
        // (forum channels get that in the follow-up ping instead)
        StringBuilder contentSb = new StringBuilder();
        // In forum channels the default mention is left out of the first message and sent in the
        // follow-up ping instead. Role mentions are still added here.
        if (!isForumChannel && defaultMention != null && !defaultMention.isBlank()) {
            contentSb.append(mentionText(defaultMention)).append(" ");
        }
        for (String rid : roleIds) {
            // Blank or null role IDs are skipped. Each mention is followed by a space, which strip
            // removes from the end.
            if (rid != null && !rid.isBlank()) contentSb.append("<@&").append(rid).append("> ");
        }
        if (!contentSb.isEmpty()) {
            payload.addProperty("content", contentSb.toString().strip());
        }

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        payload.add("embeds", embeds);

        // The roles list is only sent when role IDs were supplied. It is built from the raw list,
        // so it can differ from the entries the content loop kept.
        if (!roleIds.isEmpty()) {
            JsonObject allowed = new JsonObject();
            JsonArray arr = new JsonArray();
            roleIds.forEach(arr::add);
            allowed.add("roles", arr);
            payload.add("allowed_mentions", allowed);
        }

        // ── multipart ────────────────────────────────────────────────────────────────
        String boundary = "----BugReportBoundary" + UUID.randomUUID().toString().replace("-", "");

        try {
            // ?wait=true makes the response contain the created message, so the
            // channel_id can be used for a follow-up ping in forum channels.
            URI uri = URI.create(webhookUrl + "?wait=true");
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("User-Agent", "valtaro/1.0");
            // The relay header is only sent when a secret is given. An empty string is still sent.
            if (relaySecret != null) conn.setRequestProperty("X-Relay-Secret", relaySecret);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);

            // Parts go out in a fixed order: payload_json first, then the optional screenshot and
            // log. Closing the stream in the try-with-resources completes the request body before
            // the response is read.
            try (OutputStream out = conn.getOutputStream()) {
                writePart(out, boundary, "payload_json", null, "application/json; charset=UTF-8",
                        payload.toString().getBytes(StandardCharsets.UTF_8));

                if (hasScreenshot) {
                    writePart(out, boundary, "file1", "screenshot.png", "image/png", screenshot);
                }
                if (logBytes != null && logBytes.length > 0) {
                    writePart(out, boundary, "file2", "latest.log",
                            "text/plain; charset=UTF-8", logBytes);
                }

                // The closing delimiter has two trailing dashes and ends the multipart body.
                // Without it the server sees an incomplete form.
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }

            // Reading the response code sends the request and waits for the reply, bounded by the
            // read timeout.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                LOGGER.info("[valtaro] Webhook accepted (HTTP {})", code);

                // For forum channels: send a follow-up pinging roles (if any) and
                // defaultMention (if any).
                if (isForumChannel && hasMentions(roleIds, defaultMention)) {
                    try {
                        // The body is only read on this path, because the created message's
                        // channel_id is needed as the thread to ping in.
                        String responseBody = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                        conn.disconnect();

                        JsonObject respJson = JsonParser.parseString(responseBody).getAsJsonObject();
                        String channelId = null;
                        if (respJson.has("channel_id")) {
                            channelId = respJson.get("channel_id").getAsString();
                        } else if (respJson.has("id")) {
                            // Fall back to the message id
                            channelId = respJson.get("id").getAsString();
                        }

                        if (channelId != null && !channelId.isBlank()) {
                            // The ping goes into the new thread, and its result does not change
                            // the success Result returned below.
                            postFollowUpPing(webhookUrl, channelId, roleIds, defaultMention, relaySecret);
                        }
                    } catch (Exception pingEx) {
                        // Follow-up ping failure is non-fatal — the main post already succeeded
                        LOGGER.warn("[valtaro] Follow-up ping failed: {}", pingEx.getMessage());
                    }
                } else {
                    // Releases the connection when no response body is needed.
                    conn.disconnect();
                }
                return new Result(true, null);
            }

            String body = "";
            // getErrorStream can return null for some failures, so the body stays empty. Read
            // errors are ignored so the status code can still be reported.
            try (InputStream err = conn.getErrorStream()) {
                if (err != null) body = new String(err.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
            conn.disconnect();

            LOGGER.warn("[valtaro] Webhook rejected (HTTP {}): {}", code, body);
            return new Result(false, "HTTP " + code + " from Discord webhook");

        } catch (Exception e) {
            LOGGER.error("[valtaro] Exception posting to webhook", e);
            // Some exceptions carry no message, so the exception's toString is used as the reason
            // instead.
            return new Result(false, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Sends a simple follow-up message in a forum thread that pings the default mention
     * and the configured roles.
     */
    private static void postFollowUpPing(
            String webhookUrl, String channelId,
            List<String> roleIds, String defaultMention, String relaySecret) {
        try {
            StringBuilder ping = new StringBuilder();

            // Include defaultMention first (e.g. "@everyone" or a role ID string)
            if (defaultMention != null && !defaultMention.isBlank()) {
                // The default mention goes before the role mentions here too, matching the order
                // used for non-forum content.
                ping.append(mentionText(defaultMention)).append(" ");
            }

            // Then any explicit role IDs
            for (String rid : roleIds) {
                if (rid != null && !rid.isBlank()) ping.append("<@&").append(rid).append("> ");
            }

            String pingContent = ping.toString().strip();
            // If every configured mention was blank, no request is made.
            if (pingContent.isBlank()) return;

            JsonObject msg = new JsonObject();
            msg.addProperty("content", pingContent);
            JsonObject am = new JsonObject();
            JsonArray parseArr = new JsonArray();
            parseArr.add("roles");
            // Only role mentions are parsed
            am.add("parse", parseArr);
            msg.add("allowed_mentions", am);

            byte[] msgBytes = msg.toString().getBytes(StandardCharsets.UTF_8);

            // Posts through the same webhook but targets the thread through the thread_id query
            // parameter.
            URI msgUri = URI.create(webhookUrl + "?thread_id=" + channelId);
            HttpURLConnection mc = (HttpURLConnection) msgUri.toURL().openConnection();
            mc.setDoOutput(true);
            mc.setRequestMethod("POST");
            mc.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            mc.setRequestProperty("User-Agent", "valtaro/1.0");
            if (relaySecret != null) mc.setRequestProperty("X-Relay-Secret", relaySecret);
            mc.setConnectTimeout(10000);
            mc.setReadTimeout(10000);

            try (OutputStream o = mc.getOutputStream()) {
                o.write(msgBytes);
            }
            // The status is only logged. A rejected ping neither retries nor reaches the caller.
            int c2 = mc.getResponseCode();
            LOGGER.info("[valtaro] Follow-up ping HTTP {}", c2);
            mc.disconnect();
        } catch (Exception e) {
            LOGGER.warn("[valtaro] Follow-up ping exception: {}", e.getMessage());
        }
    }

    /** defaultMention as message text; a raw role ID stored without prefix gets the mention syntax. */
    private static String mentionText(String defaultMention) {
        String dm = defaultMention.strip();
        // "1234" becomes "<@&1234>", while text that is not only digits, such as "@here", passes
        // through unchanged after stripping.
        return dm.matches("\\d+") ? "<@&" + dm + ">" : dm;
    }

    /** Returns true if there is at least one role or defaultMention configured. */
    private static boolean hasMentions(List<String> roleIds, String defaultMention) {
        if (defaultMention != null && !defaultMention.isBlank()) return true;
        // Matches the filtering used when building the content, so blank-only role lists count as
        // no mentions.
        if (roleIds != null && roleIds.stream().anyMatch(r -> r != null && !r.isBlank())) return true;
        return false;
    }

    // ── Formatting helpers ───────────────────────────────────────────────────────

    /** Wraps text in Discord block-quote lines (each line gets a leading "> "). */
    private static String formatBlock(String text) {
        // A null or blank description becomes a dash, which also keeps the field value non-empty.
        if (text == null || text.isBlank()) return "—";
        String[] lines = text.split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // Each line, including empty ones, is quoted, so "a\n\nb" becomes "> a", "> " and ">
            // b" on three lines.
            sb.append("> ").append(line).append("\n");
        }
        // Remove trailing newline
        return sb.toString().stripTrailing();
    }

    /** Numbers each non-empty line and puts the result in a code block. */
    private static String formatSteps(String text) {
        if (text == null || text.isBlank()) return "—";
        String[] lines = text.split("\n");
        StringBuilder sb = new StringBuilder("```\n");
        int n = 1;
        for (String line : lines) {
            String trimmed = line.trim();
            // Blank lines are dropped and do not use up a number.
            if (trimmed.isEmpty()) continue;
            // Don't double-number lines that already start with a number
            if (trimmed.matches("^\\d+[.):].*")) {
                sb.append(trimmed).append("\n");
            } else {
                sb.append(n++).append(". ").append(trimmed).append("\n");
            }
        }
        sb.append("```");
        return sb.toString();
    }

    private static void addField(JsonArray fields, String name, String value, boolean inline) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        // Blank values are replaced with a dash, so no field is sent with an empty value.
        f.addProperty("value", (value == null || value.isBlank()) ? "—" : value);
        f.addProperty("inline", inline);
        fields.add(f);
    }

    private static void writePart(OutputStream out, String boundary, String name, String filename,
                                   String contentType, byte[] data) throws Exception {
        // A filename is added only for file parts, which is what marks a part as an uploaded file
        // rather than a plain form value.
        String cd = filename == null
                ? "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                : "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n";
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(cd.getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        // Each part ends with CRLF so the next boundary line starts on its own line.
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // The result is at most max characters: for max 1024, longer text keeps 1021 characters
        // plus "...". A max below 3 would throw.
        return s.length() <= max ? s : s.substring(0, max - 3) + "...";
    }
}
