/*
 * STAND-IN, not part of the app: a small HTTP server on this machine in place of the track server
 * that the bundled playlist names. It serves the files of one folder with their content types, an
 * HTML listing of them at "/", and at "/stream" a Shoutcast/Icecast-style stream of the folder's
 * .mp3 files, paced at its bit rate: the headers of the folder's station.properties, and with
 * "Icy-MetaData: 1" a StreamTitle block (the current file's name) every METAINT bytes of audio.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public final class MediaServer {
    public static final int METAINT = 4096;

    private final File folder;
    private final HttpServer server;

    /** Port 0 takes a free port. */
    public MediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        if (name.isEmpty()) {
            StringBuilder page = new StringBuilder("<html><body><ul>");
            for (String entry : mp3Names()) page.append("<li><a href=\"").append(entry).append("\">").append(entry).append("</a></li>");
            send(exchange, 200, page.append("</ul></body></html>").toString());
        } else if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "<html><body>Not found: " + name + "</body></html>");
        } else {
            String type = URLConnection.guessContentTypeFromName(name);
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file.toPath(), body);
            }
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        Properties station = new Properties();
        try (InputStream input = new FileInputStream(new File(folder, "station.properties"))) {
            station.load(input);
        }
        for (String header : station.stringPropertyNames()) exchange.getResponseHeaders().set(header, station.getProperty(header));
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        if (metadata) exchange.getResponseHeaders().set("icy-metaint", Integer.toString(METAINT));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Length 0 makes the JDK HttpServer send the body with chunked transfer encoding. A
        // SHOUTCAST v1 server instead answers with an "ICY 200 OK" status line and an unchunked
        // body.
        exchange.sendResponseHeaders(200, 0);
        // Paced at icy-br kbit/s, as a live stream plays out: byte n goes out n * 8 / icy-br ms in.
        int bitrate = Integer.parseInt(station.getProperty("icy-br"));
        long start = System.currentTimeMillis();
        long sent = 0;
        int sinceMetadata = 0;
        try (OutputStream body = exchange.getResponseBody()) {
            // The stream ends after one pass over the folder's .mp3 files, when body is closed. A
            // live station keeps sending until the listener disconnects.
            for (String name : mp3Names()) {
                byte[] audio = Files.readAllBytes(new File(folder, name).toPath());
                for (int at = 0; at < audio.length; ) {
                    int count = metadata ? Math.min(audio.length - at, METAINT - sinceMetadata) : audio.length;
                    body.write(audio, at, count);
                    body.flush();
                    at += count;
                    sent += count;
                    sinceMetadata += count;
                    pause(start + sent * 8 / bitrate - System.currentTimeMillis());
                    if (metadata && sinceMetadata == METAINT) {
                        body.write(metadataBlock(name.substring(0, name.length() - 4)));
                        sinceMetadata = 0;
                    }
                }
            }
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            if (millis > 0) Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** A length byte (in 16-byte units), then StreamTitle padded with zeros. */
    private static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((block.length - 1) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private String[] mp3Names() {
        String[] names = folder.list((dir, name) -> name.endsWith(".mp3"));
        Arrays.sort(names);
        return names;
    }

    private static void send(HttpExchange exchange, int code, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
