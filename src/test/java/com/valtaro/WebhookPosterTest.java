/*
 * Checks WebhookPoster against TestGame's local server. A forum post carries its thread name and
 * tag and is followed by a ping in the returned thread, and a post answered with 500 is tried four
 * times before it fails.
 */
package com.valtaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.valtaro.TestGame.Request;
import com.valtaro.client.WebhookPoster;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebhookPosterTest {

    private static final String HOOK = TestGame.BASE + "/api/webhooks/1/t";

    @BeforeEach
    void reset() throws Exception {
        TestGame.reset();
    }

    private static WebhookPoster.Result post(boolean forum) {
        return WebhookPoster.postBugReportWithRetries(HOOK, List.of("42"), "@here", "Pack", "Footer", "Steve",
                "Title", "Desc", "", "Gameplay", "Low", null, null, null, forum, "777", null);
    }

    @Test
    void forumPostNamesTheThreadWithItsTagThenPingsTheThread() throws Exception {
        assertTrue(post(true).success);
        Request post = TestGame.next();
        assertTrue(post.body().contains("\"thread_name\":\"🎮  Title\"") && post.body().contains("\"applied_tags\":[\"777\"]"));
        Request ping = TestGame.next();
        // Thread 77 is the channel_id in the server's reply to the first post.
        assertEquals("/api/webhooks/1/t?thread_id=77", ping.uri());
        assertTrue(ping.body().contains("\"content\":\"@here <@&42>\""));
    }

    @Test
    void failedPostIsTriedFourTimesThenReported() throws Exception {
        // One 500 per attempt; a fifth request would get 200.
        TestGame.ANSWERS.addAll(List.of(500, 500, 500, 500));
        WebhookPoster.Result result = post(false);
        assertFalse(result.success);
        assertEquals("HTTP 500 from Discord webhook", result.errorMessage);
        // Nothing took from REQUESTS, so its size counts every attempt.
        assertEquals(4, TestGame.REQUESTS.size());
    }
}
