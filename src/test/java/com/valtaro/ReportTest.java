/*
 * Drives the report flow end to end through TestGame.run commands such as key, click, type, wait
 * and screen, and reads the HTTP requests made with TestGame.next. Each test starts from
 * TestGame.reset, a stored webhook pointing at TestGame.BASE and a two-line latest.log. The tests
 * cover when the key opens the guide, paging the guide, opening the form from the guide and the
 * book screen, a full submission, the blank-title check, the plain log attachment, the hourly
 * limit and relay mode.
 */
package com.valtaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtaro.TestGame.Request;
import com.valtaro.client.BugReportGuideScreen;
import com.valtaro.client.BugReportScreen;

import icyllis.modernui.fragment.Fragment;
import icyllis.modernui.mc.MuiModApi;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.class_437;
import net.minecraft.class_746;
import standin.Game;

/** The B key, the guide, the book screen and the report form, driven as a player would. */
class ReportTest {

    @BeforeEach
    void reset() throws Exception {
        TestGame.reset();
        // A stored webhook puts the form in direct mode, posting to the local test server.
        SecretStore.write(TestGame.BASE + "/api/webhooks/1/t");
        TestGame.write(TestGame.DIR.resolve("logs/latest.log"), "first line\nsecond line\n");
    }

    private static Fragment screen() {
        // Unwraps the fragment from the MuiModApi.FragmentScreen held in Game.client.field_1755;
        // any other screen type there makes the cast fail.
        return ((MuiModApi.FragmentScreen) Game.client.field_1755).fragment;
    }

    private static String openForm() throws Exception {
        // Four Next clicks reach page 5, where the form button is.
        return TestGame.run("key", "click Next", "click Next", "click Next", "click Next",
                "click Open Report Form", "screen");
    }

    @Test
    void keyRefusesWithoutPlayerWithAScreenOpenOrWhenDisabled() throws Exception {
        // Each of three conditions alone keeps the key from opening anything: field_1724 null,
        // field_1755 already set, or reporting disabled.
        Game.client.field_1724 = null;
        TestGame.run("key");
        assertNull(Game.client.field_1755);

        Game.client.field_1724 = new class_746();
        class_437 open = new class_437();
        Game.client.field_1755 = open;
        TestGame.run("key");
        assertSame(open, Game.client.field_1755);

        Game.client.field_1755 = null;
        BugReportMod.CONFIG.reportingEnabled = false;
        TestGame.run("key");
        assertNull(Game.client.field_1755);

        BugReportMod.CONFIG.reportingEnabled = true;
        TestGame.run("key");
        // With all three cleared, the key opens the guide.
        assertInstanceOf(BugReportGuideScreen.class, screen());
    }

    @Test
    void guidePagesThroughItsFivePagesAndOpensTheForm() throws Exception {
        String first = TestGame.run("key", "screen");
        // The first page has no Back button.
        assertTrue(first.contains("1 / 5") && !first.contains("Back"));
        assertTrue(TestGame.run("click Next", "click Next", "click Back", "screen").contains("2 / 5"));
        // Clicking the ● control returns to page 1 from page 2.
        assertTrue(TestGame.run("click ●", "screen").contains("1 / 5"));
        String last = TestGame.run("click Next", "click Next", "click Next", "click Next", "screen");
        // The last page swaps Next for the form button.
        assertTrue(last.contains("5 / 5") && last.contains("[✔  Open Report Form]") && !last.contains("[Next"));
        TestGame.run("click ✕");
        assertNull(Game.client.field_1755);

        openForm();
        assertInstanceOf(BugReportScreen.class, screen());
    }

    @Test
    void bookScreenOpensTheForm() throws Exception {
        TestGame.run("book", "click Submit Report");
        assertInstanceOf(BugReportScreen.class, screen());
    }

    @Test
    void submitSendsTheReportWithScreenshotAndLogLink() throws Exception {
        String form = openForm();
        assertTrue(form.contains("[x] 📸  Attach Screenshot") && form.contains("[x] 📋  Attach Game Log"));
        // One click each moves the category to its second entry and the severity from Medium to
        // High, which the post checks as Crash / Freeze and High.
        TestGame.run("type 1 Gardevoir vanished", "type 2 After closing the PC", "type 3 Open PC\\nClose PC",
                "click Category", "click Severity", "click Submit");

        // The mclo.gs upload comes first, then the webhook post; the log body starts with the
        // form-encoded first line.
        Request log = TestGame.next();
        assertEquals("/1/log", log.uri());
        assertTrue(log.body().startsWith("content=first+line"));
        Request post = TestGame.next();
        assertEquals("/api/webhooks/1/t?wait=true", post.uri());
        for (String part : new String[] {"Gardevoir vanished", "Player on My Modpack", "**Crash / Freeze**",
                "**High**", "> After closing the PC", "1. Open PC\\n2. Close PC", "(https://mclo.gs/abc)",
                "filename=\"screenshot.png\""}) {
            assertTrue(post.body().contains(part), part);
        }
        // The log is linked rather than attached, so no latest.log file part appears.
        assertFalse(post.body().contains("latest.log"));
        // The wait lets the queued finish run and close the form.
        TestGame.run("wait 0.3");
        assertNull(Game.client.field_1755);
    }

    @Test
    void submitRefusesBlankTitleAttachesTheLogWithoutMclogsAndKeepsTheHourlyLimit() throws Exception {
        openForm();
        // With only a description typed, submit shows the error and sends nothing.
        assertTrue(TestGame.run("type 2 Only a description", "click Submit", "screen")
                .contains("Please fill in the Title and the Description"));
        assertTrue(TestGame.REQUESTS.isEmpty());

        // With mclo.gs off, the log is attached as a file; clicking Affected selects the first
        // entry after None.
        BugReportMod.CONFIG.useMclogs = false;
        TestGame.run("type 1 A title", "click Affected", "click Submit");
        Request post = TestGame.next();
        assertTrue(post.body().contains("filename=\"latest.log\"") && post.body().contains("first line"));
        assertFalse(post.body().contains("mclo.gs"));
        TestGame.run("wait 0.3");

        // The send above is already in the static SENT deque, so a limit of 1 refuses the next
        // report before any request.
        BugReportMod.CONFIG.maxReportsPerHour = 1;
        openForm();
        assertTrue(TestGame.run("type 1 T", "type 2 D", "click Submit", "screen")
                .contains("Limit of 1 reports per hour reached"));
        assertTrue(TestGame.REQUESTS.isEmpty());
    }

    @Test
    void relayModePostsToTheRelayWithTheSecret() throws Exception {
        // allowLog is false here, so no mclo.gs request precedes the post and next returns the
        // post itself.
        TestGame.write(BugReportConfig.CONFIG_PATH,
                "{\"relayUrl\": \"" + TestGame.BASE + "/relay\", \"relaySecret\": \"s3cret\", \"allowLog\": false}");
        BugReportMod.CONFIG = BugReportConfig.load();
        openForm();
        TestGame.run("type 1 Relayed", "type 2 Through the worker", "click Submit");
        Request post = TestGame.next();
        assertEquals("/relay?wait=true", post.uri());
        // The relay secret travels with the request and is read separately from the body.
        assertEquals("s3cret", post.secret());
        assertTrue(post.body().contains("Relayed"));
    }
}
