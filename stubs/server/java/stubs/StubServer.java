/*
 * Stand-in for the outside servers the app calls, which cannot be reached here. One HTTP server on
 * this machine serves them all: the app reaches it as its HTTP proxy (http.proxyHost and
 * http.proxyPort point here), and each request is dispatched on the host it names:
 *  - pagevault.example: the web archive (save a page, task status, zip download, ping), whose
 *    zips archiveshare.net serves as well;
 *  - ipinfo.io: location of the caller's address, from ip-locations.txt;
 *  - api.openweathermap.org: a daily forecast computed from latitude, longitude, day and language;
 *  - openweathermap.org: weather icons, a generated solid-colour PNG per icon code.
 * Requests made directly to it (127.0.0.1, which the proxy settings leave out) get the files of
 * the site folder it was given.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StubServer {

    public static final String ARCHIVE_HOST = "pagevault.example";
    private static final Pattern IMG_SRC = Pattern.compile("(<img[^>]*\\ssrc=[\"'])([^\"']+)([\"'])", Pattern.CASE_INSENSITIVE);
    private static final String[][] SKY = {
            {"01d", "clear sky", "ясно"},
            {"10d", "light rain", "небольшой дождь"},
            {"13d", "snow", "снег"}};

    private final HttpServer server;
    private final File site;
    private final ExecutorService builder = Executors.newSingleThreadExecutor();
    /** Archive tasks by id: "in_progress" until the archive is built, then "done". */
    private final Map<String, String> tasks = new ConcurrentHashMap<>();
    /** Built archives by "DAY url", and the task id of each. */
    private final Map<String, byte[]> archives = new ConcurrentHashMap<>();
    private final Map<String, String> taskOfPage = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Port 0 takes a free one. */
    public StubServer(File site, int port) throws IOException {
        this.site = site;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts serving and makes this server the JVM's HTTP proxy; returns the port. */
    public int start() {
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        builder.shutdownNow();
    }

    /** How many requests asked for this host and path. */
    public int requestsTo(String hostAndPath) {
        return Collections.frequency(requests, hostAndPath);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            Map<String, String> q = query(uri.getRawQuery());
            String path = uri.getPath();
            requests.add(host + path);
            if (host.equals(ARCHIVE_HOST) || host.equals("archiveshare.net")) archive(ex, path, q);
            else if (host.equals("ipinfo.io")) ipLocation(ex);
            else if (host.equals("api.openweathermap.org")) forecast(ex, q);
            else if (host.equals("openweathermap.org") && path.startsWith("/img/w/")) icon(ex, path);
            else siteFile(ex, path);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void archive(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/api/downloadpage")) {
            String url = q.get("url");
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String key = day + " " + url;
            String taskId = taskOfPage.get(key);
            String message = "URL_ALREADY_SHARED";
            if (taskId == null) {
                final byte[] page;
                try {
                    page = fetch(url);
                } catch (IOException e) {
                    json(ex, "{\"message\":\"PAGE_NOT_AVAILABLE\"}");
                    return;
                }
                taskId = Integer.toString(tasks.size() + 1);
                message = "TASK_CREATED";
                tasks.put(taskId, "in_progress");
                taskOfPage.put(key, taskId);
                final String id = taskId;
                builder.submit(() -> {
                    try {
                        archives.put(key, zip(url, page));
                    } catch (IOException e) {
                        archives.put(key, new byte[0]);
                    }
                    tasks.put(id, "done");
                });
            }
            json(ex, "{\"url\":\"http://" + ARCHIVE_HOST + "/site/" + day + "/" + taskId + "\",\"task_id\":\""
                    + taskId + "\",\"message\":\"" + message + "\"}");
        } else if (path.equals("/ext/checkTaskStatus")) {
            String status = tasks.get(q.get("task_id"));
            json(ex, "{\"status\":\"" + (status == null ? "task_not_found" : status) + "\"}");
        } else if (path.equals("/site/downloadzip")) {
            byte[] zip = archives.get(q.get("date") + " " + q.get("url"));
            if (zip == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/zip", zip);
        } else if (path.equals("/ext/hit") && q.containsKey("uid")) {
            json(ex, "{\"result\":\"ok\"}");
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The archive of a page: index.html, its images beside it, the page pointing at them. */
    private static byte[] zip(String pageUrl, byte[] page) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Matcher m = IMG_SRC.matcher(new String(page, StandardCharsets.UTF_8));
            StringBuffer html = new StringBuffer();
            int n = 0;
            while (m.find()) {
                String src = m.group(2);
                String name = "img" + (++n) + src.replaceAll(".*?(\\.[A-Za-z]{3,4})?$", "$1");
                try {
                    byte[] image = fetch(new URL(new URL(pageUrl), src).toString());
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(image);
                    src = name;
                } catch (IOException ignored) {
                    // an image that cannot be had keeps its address
                }
                m.appendReplacement(html, Matcher.quoteReplacement(m.group(1) + src + m.group(3)));
            }
            m.appendTail(html);
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(html.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private void ipLocation(HttpExchange ex) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        InputStream table = StubServer.class.getResourceAsStream("/ip-locations.txt");
        for (String line : new String(read(table), StandardCharsets.UTF_8).split("\n")) {
            String[] parts = line.split(" ");
            // Only addresses listed in ip-locations.txt are known, and any other gets a 404. The
            // public ipinfo.io answers for any address and adds fields such as city and country
            // beside ip and loc.
            if (parts.length == 2 && parts[0].equals(ip)) {
                json(ex, "{\"ip\":\"" + ip + "\",\"loc\":\"" + parts[1] + "\"}");
                return;
            }
        }
        send(ex, 404, "application/json", "{\"error\":\"unknown address\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** 14 days: colder with latitude, the sky turning with the day and the place. */
    private void forecast(HttpExchange ex, Map<String, String> q) throws IOException {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        int lang = "ru".equals(q.get("lang")) ? 2 : 1;
        long today = System.currentTimeMillis() / 86400000L;
        StringBuilder list = new StringBuilder();
        for (int d = 0; d < 14; d++) {
            // Temperatures here are always in kelvin because a units parameter is ignored, whereas
            // the public API converts them to Celsius for units=metric.
            double kelvin = 303.15 - 0.5 * Math.abs(lat) + 4 * Math.sin((today + d) / 3.0 + lon / 10);
            String[] sky = SKY[(int) Math.floorMod(today + d + Math.round(lat), 3L)];
            list.append(d == 0 ? "" : ",").append(String.format(java.util.Locale.ROOT,
                    "{\"dt\":%d,\"main\":{\"temp\":%.2f},\"weather\":[{\"description\":\"%s\",\"icon\":\"%s\"}]}",
                    (today + d) * 86400L, kelvin, sky[lang], sky[0]));
        }
        json(ex, "{\"list\":[" + list + "]}");
    }

    private void icon(HttpExchange ex, String path) throws IOException {
        String code = path.substring("/img/w/".length()).replace(".png", "");
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((code.hashCode() & 0xff) / 255f, 0.7f, 0.9f);
        for (int x = 0; x < 50; x++) for (int y = 0; y < 50; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private void siteFile(HttpExchange ex, String path) throws IOException {
        File file = new File(site, path.endsWith("/") ? path + "index.html" : path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(site.getCanonicalPath())) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = file.getName().endsWith(".html") ? "text/html; charset=utf-8" : "image/png";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (connection.getResponseCode() != 200) throw new IOException(url + ": " + connection.getResponseCode());
        return read(connection.getInputStream());
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(pair, "");
            else q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
