// Stand-in for the app's backend (feeds, /ip, /country), its streaming CDN (HLS playlists and
// segments) and the YouTube Data API v3 and watch pages, none of which can be had here.
//
// Run: java stubs/server/StubServer.java PORT DATA_DIR   (JDK 17 only; listens on 127.0.0.1)
//
// Paths, all GET (HEAD also answered):
//   /ip                          the caller's address, text/plain
//   /country?ip=..&mac=..        a country code from DATA_DIR/countries.txt, text/plain. That file
//                                has one rule a line, "KEY CODE": KEY is an IP address or a MAC
//                                address (compared, ignoring case, with the ip or mac asked) or "*"
//                                for the default; the first matching line wins; blank lines and
//                                lines starting with # are skipped; no match and no default: "".
//   /youtube/v3/ENDPOINT?..      a list response {"kind","pageInfo","items"}. For every value of
//                                the ids asked (id, playlistId, channelId, relatedToVideoId; comma
//                                lists allowed), in the order asked: DATA_DIR/youtube/ENDPOINT/VALUE.json
//                                is one item, and the *.json files of a folder
//                                DATA_DIR/youtube/ENDPOINT/VALUE/, by name, are several. A folder
//                                whose subfolders are its pages is paged: pageToken names the page
//                                (the first by name when none is asked), nextPageToken the next
//                                one, and totalResults counts all pages. Other parameters (key,
//                                part, ...) are ignored.
//   /watch?v=ID                  DATA_DIR/youtube/watch/ID.html
//   /channel/ID                  DATA_DIR/youtube/channel/ID.html
//   anything else                the file DATA_DIR/PATH (query ignored), 404 when missing.
// Files carry Last-Modified (their mtime); If-Modified-Since at or after it answers 304, no body.
// In .json, .m3u8 and .html files and all of feeds/, "{BASE}" becomes "http://" + Host + "/" and
// "{HOST}" the Host header, so the data does not depend on the port. Files under feeds/ are sent
// encrypted with the feed cipher: Base64(IV + AES/CBC/PKCS5Padding(text)), IV 16 random bytes,
// key the first 16 bytes of SHA-256("com.wellalor.football:15").

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    static final String FEED_PASSPHRASE = "com.wellalor.football:15";
    static final String[] YT_SELECTORS = {"id", "playlistId", "channelId", "relatedToVideoId"};
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final SecureRandom RANDOM = new SecureRandom();
    static Path root;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java StubServer.java PORT DATA_DIR");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        root = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StubServer on http://127.0.0.1:" + port + "/ serving " + root);
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            int code;
            if (!method.equals("GET") && !method.equals("HEAD")) {
                code = send(ex, 405, "text/plain", new byte[0]);
            } else if (path.equals("/ip")) {
                code = sendText(ex, ex.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.equals("/country")) {
                code = sendText(ex, country(q.getOrDefault("ip", ""), q.getOrDefault("mac", "")));
            } else if (path.startsWith("/youtube/v3/")) {
                code = youtube(ex, path.substring("/youtube/v3/".length()), q);
            } else if (path.equals("/watch")) {
                code = file(ex, "youtube/watch/" + q.getOrDefault("v", "") + ".html");
            } else if (path.startsWith("/channel/")) {
                code = file(ex, "youtube/channel/" + path.substring("/channel/".length()) + ".html");
            } else {
                code = file(ex, path.substring(1));
            }
            System.out.println(method + " " + ex.getRequestURI() + " " + code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The file under root, or null when it is missing or outside root. */
    static Path resolve(String rel) {
        Path p = root.resolve(rel).normalize();
        return p.startsWith(root) && Files.isRegularFile(p) ? p : null;
    }

    static int file(HttpExchange ex, String rel) throws IOException {
        Path p = resolve(rel);
        if (p == null) return send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        long mtime = Files.getLastModifiedTime(p).toMillis() / 1000 * 1000;
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(mtime)));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                long sinceMillis = ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli();
                if (mtime <= sinceMillis) return send(ex, 304, null, new byte[0]);
            } catch (Exception ignored) {
                // an unreadable date is ignored and the file sent
            }
        }
        String name = p.getFileName().toString();
        String type = contentType(name);
        byte[] body = Files.readAllBytes(p);
        boolean feed = rel.startsWith("feeds/");
        if (feed || name.endsWith(".json") || name.endsWith(".m3u8") || name.endsWith(".html"))
            body = fill(ex, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        if (feed) {
            body = encryptFeed(body).getBytes(StandardCharsets.US_ASCII);
            type = "text/plain";
        }
        return send(ex, 200, type, body);
    }

    static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** Replaces {BASE} and {HOST} with values taken from the request's Host header. */
    static String fill(HttpExchange ex, String text) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty())
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        return text.replace("{BASE}", "http://" + host + "/").replace("{HOST}", host);
    }

    static String encryptFeed(byte[] plain) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(FEED_PASSPHRASE.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(plain);
            byte[] out = new byte[16 + ct.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(ct, 0, out, 16, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String country(String ip, String mac) throws IOException {
        Path p = resolve("countries.txt");
        if (p == null) return "";
        String fallback = "";
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || f[0].startsWith("#")) continue;
            if (f[0].equals("*")) {
                if (fallback.isEmpty()) fallback = f[1];
            } else if (f[0].equalsIgnoreCase(ip) || f[0].equalsIgnoreCase(mac)) {
                return f[1];
            }
        }
        return fallback;
    }

    static int youtube(HttpExchange ex, String endpoint, Map<String, String> q) throws IOException {
        Path dir = root.resolve("youtube").resolve(endpoint).normalize();
        if (endpoint.isEmpty() || endpoint.contains("/") || !dir.startsWith(root) || !Files.isDirectory(dir))
            return send(ex, 404, "application/json", "{\"error\":{\"code\":404}}".getBytes(StandardCharsets.UTF_8));
        List<String> items = new ArrayList<>();
        String nextPage = null;
        int total = 0;
        for (String param : YT_SELECTORS) {
            String value = q.get(param);
            if (value == null) continue;
            for (String v : value.split(",")) {
                v = v.trim();
                if (v.isEmpty() || v.contains("/") || v.contains("\\") || v.startsWith(".")) continue;
                Path one = dir.resolve(v + ".json");
                Path many = dir.resolve(v);
                if (Files.isRegularFile(one)) {
                    items.add(Files.readString(one).trim());
                } else if (Files.isDirectory(many)) {
                    List<Path> pages;
                    try (Stream<Path> s = Files.list(many)) {
                        pages = s.filter(Files::isDirectory).sorted().toList();
                    }
                    // An unknown pageToken gives the first page here, where the real API answers
                    // an unknown token with an error; tokens here are folder names, not opaque
                    // strings.
                    int page = 0;
                    for (int i = 0; i < pages.size(); i++)
                        if (pages.get(i).getFileName().toString().equals(q.get("pageToken"))) page = i;
                    for (int i = 0; i < pages.size(); i++)
                        if (i != page) total += jsonFiles(pages.get(i)).size(); // the page's own items are counted below
                    if (page + 1 < pages.size()) nextPage = pages.get(page + 1).getFileName().toString();
                    for (Path f : jsonFiles(pages.isEmpty() ? many : pages.get(page)))
                        items.add(Files.readString(f).trim());
                }
            }
        }
        total += items.size();
        // The kind is built from the endpoint as written, so videos gives
        // youtube#videosListResponse where the real API says youtube#videoListResponse; there is
        // no etag, and resultsPerPage is the number of items sent rather than the maxResults
        // asked.
        String json = "{\"kind\":\"youtube#" + endpoint + "ListResponse\","
                + (nextPage == null ? "" : "\"nextPageToken\":\"" + nextPage + "\",")
                + "\"pageInfo\":{\"totalResults\":" + total + ",\"resultsPerPage\":" + items.size()
                + "},\"items\":[" + String.join(",", items) + "]}";
        return send(ex, 200, "application/json; charset=utf-8", fill(ex, json).getBytes(StandardCharsets.UTF_8));
    }

    static List<Path> jsonFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".json")).sorted().toList();
        }
    }

    static int sendText(HttpExchange ex, String text) throws IOException {
        return send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = body.length == 0 || ex.getRequestMethod().equals("HEAD") || code == 304;
        ex.sendResponseHeaders(code, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        return code;
    }
}
