/*
 * Any webhook id and token under the path are accepted. Every RuntimeException thrown while
 * handling becomes HTTP 400 with only a message field, where Discord's error bodies also carry a
 * numeric code.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-ins for the outside servers, on ports of this machine, printing what they receive:
 * a Discord webhook (HTTPS with a self-signed certificate for localhost, and plain HTTP for the
 * relay) and mclo.gs's log upload. Usage: {@code OutsideServers [httpsPort httpPort mclogsPort]}.
 * The certificate is written to target/localhost.p12 (password "changeit"); the stand-in game
 * trusts it through -Djavax.net.ssl.trustStore.
 */
public final class OutsideServers {

    private static final Path KEYSTORE = Path.of("target", "localhost.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final AtomicLong SNOWFLAKE = new AtomicLong(1_300_000_000_000_000_000L);

    private OutsideServers() {}

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        int mclogsPort = args.length > 2 ? Integer.parseInt(args[2]) : 8090;

        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        start(https, "/api/webhooks/", OutsideServers::discord);
        start(HttpServer.create(new InetSocketAddress("localhost", httpPort), 0), "/api/webhooks/",
                OutsideServers::discord);
        start(HttpServer.create(new InetSocketAddress("localhost", mclogsPort), 0), "/1/log", OutsideServers::mclogs);
        System.out.println("Discord webhook stand-in: https://localhost:" + httpsPort + "/api/webhooks/<id>/<token>"
                + " and http://localhost:" + httpPort + "/api/webhooks/<id>/<token>");
        System.out.println("mclo.gs stand-in: http://localhost:" + mclogsPort + "/1/log");
    }

    private static void start(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                answer(exchange, 400, "{\"message\":\"" + e.getMessage() + "\"}");
            }
        });
        server.start();
    }

    /** A self-signed certificate for localhost, made once with the JDK's keytool. */
    private static SSLContext sslContext() throws Exception {
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE.toString(), "-storepass", new String(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE.toFile())) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Discord's execute-webhook: a multipart payload_json with files, or a JSON body. */
    private static void discord(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "{\"message\":\"405: Method Not Allowed\"}");
            return;
        }
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // ISO-8859-1 keeps one char per byte, so part sizes stay byte counts
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        StringBuilder printed = new StringBuilder("[discord] POST " + exchange.getRequestURI().getPath()
                + (query.isEmpty() ? "" : "?" + query) + "\n");
        JsonObject payload = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split);
                String data = part.substring(split + 4, part.length() - 2);
                String partType = headers.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1");
                if (headers.contains("name=\"payload_json\"")) {
                    payload = JsonParser.parseString(utf8(data)).getAsJsonObject();
                } else {
                    String file = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    printed.append("  file ").append(file).append(" (").append(partType).append(", ")
                            .append(data.length()).append(" bytes)\n");
                }
            }
        } else {
            payload = JsonParser.parseString(utf8(body)).getAsJsonObject();
        }
        if (payload == null) throw new IllegalArgumentException("Cannot send an empty message");
        printed.insert(printed.indexOf("\n") + 1, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(payload) + "\n");
        System.out.print(printed);
        System.out.flush();

        if (!query.contains("wait=true")) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        // The message as Discord returns it: a new thread when thread_name is given
        String id = String.valueOf(SNOWFLAKE.incrementAndGet());
        String channel = query.replaceAll(".*thread_id=(\\d+).*", "$1");
        // A thread_id in the query is echoed back unchecked. Otherwise a thread_name makes the
        // message id serve as the new thread's id, and every other message gets one fixed channel
        // id rather than the webhook's own channel.
        if (!channel.matches("\\d+")) channel = payload.has("thread_name") ? id : "1000000000000000001";
        payload.addProperty("id", id);
        payload.addProperty("channel_id", channel);
        // Only thread_name is removed. The rest of the request is echoed as sent plus id and
        // channel_id, not Discord's full message object.
        payload.remove("thread_name");
        answer(exchange, 200, payload.toString());
    }

    /** mclo.gs's paste API: form field content. */
    private static void mclogs(HttpExchange exchange) throws IOException {
        String content = null;
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("content=")) content = URLDecoder.decode(field.substring(8), StandardCharsets.UTF_8);
        }
        if (!exchange.getRequestMethod().equals("POST") || content == null || content.isEmpty()) {
            answer(exchange, 400, "{\"success\":false,\"error\":\"Required POST argument 'content' is empty.\"}");
            return;
        }
        // The returned url points at this server rather than mclo.gs, and no paste is kept, so
        // only /1/log is served and the url finds nothing.
        String id = UUID.randomUUID().toString().substring(0, 7);
        System.out.println("[mclo.gs] log " + id + ": " + content.getBytes(StandardCharsets.UTF_8).length
                + " bytes, first line: " + content.lines().findFirst().orElse(""));
        System.out.flush();
        answer(exchange, 200, "{\"success\":true,\"id\":\"" + id + "\",\"url\":\"http://localhost:"
                + exchange.getLocalAddress().getPort() + "/" + id + "\"}");
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
