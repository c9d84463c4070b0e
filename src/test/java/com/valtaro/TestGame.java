/*
 * Boots Game once in a temporary folder and runs a loopback HTTP server that records each request
 * and replies with status codes that tests queue in ANSWERS. Before each case, tests call reset,
 * which clears the config folder and both shared queues. run captures what console lines print,
 * and next waits for the following recorded request.
 */
package com.valtaro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.class_746;
import standin.Game;

/** The stand-in client, started once for all tests, and a local server that records what is posted. */
final class TestGame {

    /**
     * secret is the first value of the X-Relay-Secret header, or null if the header is absent; uri
     * keeps the query string.
     */
    record Request(String method, String uri, String secret, String body) {}

    static final Path DIR;
    static final String BASE;
    static final BlockingQueue<Request> REQUESTS = new LinkedBlockingQueue<>();
    /** Status codes to answer with first; 200 after them. */
    static final Deque<Integer> ANSWERS = new ConcurrentLinkedDeque<>();

    static {
        try {
            // Port 0 picks a free port.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String uri = exchange.getRequestURI().toString();
                REQUESTS.add(new Request(exchange.getRequestMethod(), uri,
                        exchange.getRequestHeaders().getFirst("X-Relay-Secret"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                // An empty queue gives null, hence 200: with ANSWERS [500, 500], requests one and
                // two get 500 and the third gets 200.
                Integer code = ANSWERS.poll();
                // Paths not under /1/log get channel_id 77, which WebhookPosterTest expects as the
                // thread id.
                byte[] body = (uri.startsWith("/1/log") ? "{\"success\":true,\"id\":\"abc\",\"url\":\"https://mclo.gs/abc\"}"
                        : "{\"id\":\"5\",\"channel_id\":\"77\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code == null ? 200 : code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            BASE = "http://127.0.0.1:" + server.getAddress().getPort();
            // Set before Game.start, so the property is in place before the game starts.
            System.setProperty("valtaro.mclogsApi", BASE + "/1/log");
            DIR = Files.createTempDirectory("valtaro-game");
            Game.start(true, DIR);
        } catch (Exception e) {
            // Any failure here fails class initialization, and later uses of TestGame then throw
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestGame() {}

    /** A new config folder, no screen open, the player in a world. */
    static void reset() throws Exception {
        Path config = DIR.resolve("config/valtaro");
        if (Files.exists(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                // Reverse order deletes children before their folders, which must be empty to be
                // deleted.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        BugReportMod.CONFIG = BugReportConfig.load();
        Game.client.field_1755 = null;
        Game.client.field_1724 = new class_746();
        // Clears whatever an earlier test left queued.
        REQUESTS.clear();
        ANSWERS.clear();
    }

    /** Runs console lines in the stand-in game and returns what it printed. */
    static String run(String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) Game.run(line);
        } finally {
            // Restored even when a line throws.
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    static Request next() throws InterruptedException {
        // Gives null after 15 seconds without a request.
        return REQUESTS.poll(15, TimeUnit.SECONDS);
    }

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
