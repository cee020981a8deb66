/*
 * Serves canned HTTP answers on a fixed local port, so that the app's network code runs without
 * any outside host. A single handler for every path looks up the request path in a concurrent map
 * of answers. Each answer is an Object[] of status, content type and body, with an optional pause.
 * on, slowly and withPlaylistFiles fill that map and may be called while the server runs; a later
 * call for the same path replaces the earlier answer. The server starts in the constructor and
 * close stops it, so it belongs in try-with-resources; two instances cannot be open at once
 * because both bind 8765.
 */
package com.quaredex.lagunikeardila;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' own HTTP server on this machine, at the address the playlists' remote entries name
 * (127.0.0.1:8765). Each path answers what a test set with {@link #on}; others give 404.
 */
final class LocalServer implements AutoCloseable {
    static final String BASE = "http://127.0.0.1:8765";
    /**
     * Two items whose enclosures point back at this server, so expanding this feed adds Episode
     * One and Episode Two as tracks.
     */
    static final String FEED = "<rss version=\"2.0\"><channel><title>Sample Podcast</title>"
            + "<item><title>Episode One</title><description>First</description>"
            + "<enclosure url=\"" + BASE + "/files/ep1.wav\" type=\"audio/x-wav\"/></item>"
            + "<item><title>Episode Two</title><description>Second</description>"
            + "<enclosure url=\"" + BASE + "/files/ep2.wav\" type=\"audio/x-wav\"/></item>"
            + "</channel></rss>";

    private final HttpServer server;
    /**
     * Keyed by request path without the query; the handler reads it on the server's thread while
     * tests write it on theirs, which is why a concurrent map is used.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            Object[] answer = answers.get(exchange.getRequestURI().getPath());
            // Status and body come from positions 0 and 2; a path with no answer gets 404, an
            // empty body and no Content-Type.
            int status = answer == null ? 404 : (Integer) answer[0];
            byte[] body = answer == null ? new byte[0] : (byte[]) answer[2];
            if (answer != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            }
            // A length of -1 tells HttpServer that no body follows, which an empty body needs; any
            // other body is sent with its exact length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            // Only answers made by slowly have a fourth element, the pause in milliseconds.
            int pause = answer != null && answer.length > 3 ? (Integer) answer[3] : 0;
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow answer goes out in 1 KB pieces with a pause after each.
                for (int at = 0, piece = pause > 0 ? 1024 : body.length; at < body.length; at += piece) {
                    out.write(body, at, Math.min(piece, body.length - at));
                    out.flush();
                    Thread.sleep(pause);
                }
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, since sleep clears it when it throws.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    LocalServer on(String path, int status, String type, byte[] body) {
        answers.put(path, new Object[] {status, type, body});
        return this;
    }

    /** Answers path with body slowly: a pause of pauseMillis after each 1 KB. */
    LocalServer slowly(String path, String type, byte[] body, int pauseMillis) {
        answers.put(path, new Object[] {200, type, body, pauseMillis});
        return this;
    }

    LocalServer on(String path, String type, String body) {
        return on(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The feed of two episodes and the audio files that the playlists name. */
    LocalServer withPlaylistFiles() throws IOException {
        // Every remote track and episode answers with this asset's bytes, which is what lets
        // CacheTest compare a download's length with the asset.
        byte[] wav = Files.readAllBytes(Paths.get(
                "src/main/assets/Audio138181/playlist_599770_495624_138181/welcome.wav"));
        on("/feed.xml", "application/rss+xml", FEED);
        for (String name : new String[] {"track2", "ep1", "ep2"}) {
            on("/files/" + name + ".wav", 200, "audio/x-wav", wav);
        }
        return this;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for exchanges in progress, so a slow answer
        // is cut off.
        server.stop(0);
    }
}
