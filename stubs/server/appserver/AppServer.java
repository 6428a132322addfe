// Stand-in for the app server (app-server.example) used by tests and the run host: a local HTTP server reached through the http.proxyHost/http.proxyPort system properties; every answer is computed from the request and the data files (classpath /server/*.json).
package appserver;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class AppServer {
    public static final String BASE = "http://app-server.example";
    private static final ObjectMapper JSON = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter SHORT_DAY = DateTimeFormatter.ofPattern("yyyy-M-d");
    private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MM-dd");
    private static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String[] WEEK = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    private static final String[] AQI_LABELS = {"优", "良", "轻度污染", "中度污染", "重度污染", "严重污染"};
    private static final int[] AQI_LIMITS = {50, 100, 150, 200, 300};
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    /** Every request's path + "?" + raw query (or just the path), in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** 0 = normal; otherwise /weather and /weather/queryTrend answer this status with an empty body. */
    public volatile int failStatus;
    /** Newest app version known to /weather/checkupdate. */
    public volatile String newestVersion;
    /** City ids for which /weather answers city_code 1 (data not ready). */
    public final Set<String> notReadyCities = Collections.synchronizedSet(new HashSet<String>());
    /** The parts of data/config.json in data form; tests may replace a part before a request. */
    public final ObjectNode config;

    private final JsonNode cities = load("cities.json");
    private final JsonNode codes = load("weather_codes.json");
    private final JsonNode countdown = load("countdown.json");
    private final JsonNode update = load("update.json");
    /**
     * The download body is 4096 filler bytes (byte i holds i % 251), not an installable Android
     * package as a real release download is; checkUpdate reports this length as the size.
     */
    private final byte[] apk = new byte[4096];
    private final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
    private HttpServer server;
    private ExecutorService pool;

    private AppServer() {
        config = (ObjectNode) load("config.json");
        newestVersion = update.path("version").asText("1.0");
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i % 251);
        images.put("/img/banner.png", png(64, 24, 0x3366cc));
        images.put("/img/splash.png", png(36, 64, 0xf5a623));
        images.put("/img/card.png", bytes("card.png"));
    }

    /** Starts the server on 127.0.0.1 (free port) and points http.proxyHost/http.proxyPort at it. */
    public static AppServer start() {
        AppServer s = new AppServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        return s;
    }

    /** Stops the server and clears the proxy properties. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The entries of {@link #requests} whose path equals path. */
    public List<String> requestsTo(String path) {
        List<String> out = new ArrayList<String>();
        synchronized (requests) {
            for (String r : requests) {
                int q = r.indexOf('?');
                if ((q < 0 ? r : r.substring(0, q)).equals(path)) out.add(r);
            }
        }
        return out;
    }

    /** The queries of {@link #requestsTo(String)}, decoded. */
    public List<Map<String, String>> queriesTo(String path) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (String r : requestsTo(path)) {
            int q = r.indexOf('?');
            out.add(parseQuery(q < 0 ? null : r.substring(q + 1)));
        }
        return out;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            String raw = uri.getRawQuery();
            requests.add(raw == null ? path : path + "?" + raw);
            Map<String, String> q = parseQuery(raw);
            if ((path.equals("/weather") || path.equals("/weather/queryTrend")) && failStatus != 0) {
                ex.sendResponseHeaders(failStatus, -1);
                return;
            }
            JsonNode answer = null;
            // Answers are chosen by path alone and the Host header is never read, so while the
            // proxy properties point here, a plain-http request to any host with a known path gets
            // these answers, unlike a real server that serves only its own host.
            switch (path) {
                case "/weather": answer = weather(q); break;
                case "/weather/search": answer = search(q.get("keyword")); break;
                case "/weather/countdown": answer = countdown(); break;
                case "/weather/checkupdate": answer = checkUpdate(q.get("version")); break;
                case "/weather/queryTrend": answer = trend(q.get("c")); break;
                case "/config": answer = config(q); break;
                case "/download/istar.apk":
                    send(ex, 200, "application/vnd.android.package-archive", apk);
                    return;
                default:
                    if (images.containsKey(path)) {
                        send(ex, 200, "image/png", images.get(path));
                        return;
                    }
            }
            if (answer == null) {
                send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, JSON_TYPE, JSON.writeValueAsBytes(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // ---------------------------------------------------------------- /weather

    private JsonNode weather(Map<String, String> q) {
        JsonNode city = q.containsKey("c") ? city(q.get("c")) : nearest(q.get("la"), q.get("lo"));
        ObjectNode out = JSON.createObjectNode();
        if (city == null) return out.put("city_code", 2);
        String id = city.path("id").asText();
        if (notReadyCities.contains(id)) {
            out.put("city_code", 1).put("city_id", id);
            out.putObject("weather").put("city", city.path("name").asText()).put("pinyin", city.path("pinyin").asText());
            out.set("aqi", aqi(city));
            return out;
        }
        LocalDateTime now = LocalDateTime.now();
        JsonNode days = city.path("days");
        String wt = days.path(0).path("wt").asText("00");
        out.put("city_code", 0).put("city_id", id).put("g_time", (int) (System.currentTimeMillis() / 1000L));
        ObjectNode w = out.putObject("weather");
        w.put("ts", city.path("ts").asText("07:10")).put("te", city.path("te").asText("17:20"))
                .put("ut", now.format(TIME)).put("pm", city.path("pm25").asText()).put("wt", wt)
                .put("tp", city.path("temp").asText()).put("min", city.path("min").asText())
                .put("max", city.path("max").asText()).put("tips", tip(wt))
                .put("city", city.path("name").asText()).put("pinyin", city.path("pinyin").asText());
        ArrayNode cfg = w.putArray("config");
        for (JsonNode c : codes) {
            cfg.addObject().put("code", c.path("code").asText()).put("name", c.path("name").asText())
                    .put("color", c.path("color").asText());
        }
        ArrayNode wk = w.putArray("wk");
        LocalDate today = now.toLocalDate();
        for (int i = 0; i < days.size(); i++) {
            JsonNode d = days.get(i);
            wk.addObject().put("wt", d.path("wt").asText()).put("d", today.plusDays(i).format(DAY))
                    .put("max", d.path("max").asText()).put("min", d.path("min").asText());
        }
        out.set("aqi", aqi(city));
        return out;
    }

    private JsonNode city(String id) {
        for (JsonNode c : cities) if (c.path("id").asText().equals(id)) return c;
        return null;
    }

    private JsonNode nearest(String la, String lo) {
        double lat, lon;
        try {
            lat = Double.parseDouble(la.trim());
            lon = Double.parseDouble(lo.trim());
        } catch (RuntimeException e) {
            return null;
        }
        JsonNode best = null;
        double bestDist = Double.MAX_VALUE;
        for (JsonNode c : cities) {
            double dl = c.path("la").asDouble() - lat, dn = c.path("lo").asDouble() - lon;
            double dist = dl * dl + dn * dn;
            if (dist < bestDist) {
                bestDist = dist;
                best = c;
            }
        }
        return best;
    }

    private static ObjectNode aqi(JsonNode city) {
        int aqi = city.path("aqi").asInt();
        int level = 0;
        while (level < AQI_LIMITS.length && aqi > AQI_LIMITS[level]) level++;
        return JSON.createObjectNode().put("pm25", city.path("pm25").asText()).put("aqi", String.valueOf(aqi))
                .put("label", AQI_LABELS[level]).put("level", String.valueOf(level + 1));
    }

    private static String tip(String wt) {
        int c = toInt(wt);
        if (c == 0) return "天气晴好，注意防晒";
        if (c == 6 || (c >= 13 && c <= 17) || (c >= 26 && c <= 28)) return "有降雪，注意防寒保暖，小心路滑";
        if ((c >= 3 && c <= 12) || c == 19 || (c >= 21 && c <= 25)) return "有降雨，出门记得带伞";
        if (c == 18) return "有雾，出行注意交通安全";
        if (c == 53) return "有霾，外出请佩戴口罩";
        if (c == 20 || (c >= 29 && c <= 31)) return "有沙尘，减少户外活动";
        return "天气不错，适宜出行";
    }

    // ---------------------------------------------------------------- /weather/search, countdown, checkupdate, queryTrend

    private JsonNode search(String keyword) {
        ObjectNode out = JSON.createObjectNode();
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        out.put("status", k.isEmpty() ? 1 : 0);
        ArrayNode list = out.putArray("citys");
        if (k.isEmpty()) return out;
        for (JsonNode c : cities) {
            String name = c.path("name").asText(), pinyin = c.path("pinyin").asText();
            if (name.toLowerCase(Locale.ROOT).contains(k) || pinyin.toLowerCase(Locale.ROOT).startsWith(k)) {
                String province = c.path("province").asText("");
                list.addObject().put("cityID", c.path("id").asText()).put("name", name)
                        .put("label", province.isEmpty() ? pinyin : province);
            }
        }
        return out;
    }

    private JsonNode countdown() {
        LocalDate today = LocalDate.now();
        JsonNode best = null;
        LocalDate bestStart = null;
        for (JsonNode e : countdown) {
            LocalDate start;
            try {
                start = LocalDate.of(today.getYear(), e.path("month").asInt(), e.path("day").asInt());
                if (start.isBefore(today)) start = start.plusYears(1);
            } catch (RuntimeException bad) {
                continue;
            }
            if (bestStart == null || start.isBefore(bestStart)) {
                best = e;
                bestStart = start;
            }
        }
        ObjectNode out = JSON.createObjectNode();
        if (best == null) return out.put("status", 1);
        LocalDate end = bestStart.plusDays(Math.max(1, best.path("days").asInt(1)) - 1);
        out.put("status", 0).putObject("push").put("name", best.path("name").asText())
                .put("stime", bestStart.format(SHORT_DAY)).put("etime", end.format(SHORT_DAY));
        return out;
    }

    private JsonNode checkUpdate(String version) {
        String newest = newestVersion;
        ObjectNode out = JSON.createObjectNode().put("status", 0);
        if (compareVersions(newest, version == null ? "0" : version) > 0) {
            out.put("update", true).put("version", newest);
            out.set("msg", update.path("msg").deepCopy());
            out.put("url", BASE + "/download/istar.apk").put("size", apk.length);
        } else {
            out.put("update", false).put("version", newest);
        }
        return out;
    }

    /** Compares dotted versions numerically, part by part (1.10 > 1.9); missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? toLong(x[i]) : 0, r = i < y.length ? toLong(y[i]) : 0;
            if (p != r) return p < r ? -1 : 1;
        }
        return 0;
    }

    private JsonNode trend(String c) {
        JsonNode city = city(c == null ? "" : c);
        LocalDateTime now = LocalDateTime.now();
        ObjectNode out = JSON.createObjectNode();
        out.put("city_id", city == null ? (c == null ? "" : c) : city.path("id").asText()).put("ut", now.format(TIME));
        ArrayNode list = out.putArray("list");
        if (city == null) return out;
        JsonNode days = city.path("days");
        for (int i = 0; i < days.size(); i++) {
            JsonNode d = days.get(i);
            LocalDate day = now.toLocalDate().plusDays(i);
            ObjectNode item = list.addObject().put("date", d.path("wt").asText()).put("temp", d.path("max").asInt());
            if (d.path("rain").isNumber()) item.set("rain", d.get("rain").deepCopy());
            else item.put("rain", 0);
            item.put("des", day.format(MONTH_DAY) + "*" + WEEK[day.getDayOfWeek().getValue() - 1]);
        }
        return out;
    }

    // ---------------------------------------------------------------- /config

    private JsonNode config(Map<String, String> q) throws IOException {
        ObjectNode out = JSON.createObjectNode();
        LocalDate today = LocalDate.now();
        String y = q.get("y");
        if (y != null && !y.trim().isEmpty() && y.trim().matches("\\d{1,4}")) {
            ObjectNode h = holidays(Integer.parseInt(y.trim()));
            if (h.path("version").asInt() > toInt(q.get("v02"))) out.set("holidays", h);
        }
        JsonNode banner = config.path("calendar_banner");
        if (banner.path("version").asInt() > toInt(q.get("v03"))) {
            ObjectNode b = out.putObject("calendar_banner").put("version", banner.path("version").asInt());
            ArrayNode list = b.putArray("list");
            for (JsonNode item : banner.path("list")) {
                String type = item.path("type").asText("color");
                String url = item.path("url").asText("");
                if (url.isEmpty()) url = type.equals("url") ? BASE + "/img/banner.png" : "#3366cc";
                list.addObject().put("type", type).put("url", url)
                        .put("stime", today.plusDays(item.path("stime").asInt()).format(DAY))
                        .put("etime", today.plusDays(item.path("etime").asInt()).format(DAY));
            }
        }
        JsonNode amusing = config.path("amusing");
        if (amusing.path("version").asInt() > toInt(q.get("v04"))) {
            ObjectNode a = JSON.createObjectNode().put("version", amusing.path("version").asText());
            ArrayNode lines = a.putArray("lineLst");
            for (JsonNode line : amusing.path("lineLst")) {
                ObjectNode l = lines.addObject().put("mode", line.path("mode").asText(" 2"));
                ArrayNode lst = l.putArray("lst");
                for (JsonNode block : line.path("lst")) {
                    lst.addObject().put("title", block.path("title").asText())
                            .put("bg", block.path("bg").asText("ic_news_def"))
                            .put("bgUrl", block.path("bgUrl").asText(""))
                            .put("type", block.path("type").asText("normal"))
                            .put("url", block.path("url").asText(""))
                            .put("hiddenTitle", block.path("hiddenTitle").asText("false"));
                }
            }
            out.put("amusing", JSON.writeValueAsString(a));
        }
        if (q.containsKey("first")) {
            out.putObject("first").put("url", config.path("first").path("url").asText(BASE + "/img/splash.png"));
        }
        if (q.containsKey("ad")) {
            out.putObject("ad").put("isShow", config.path("ad").path("isShow").asBoolean(true));
        }
        JsonNode festival = config.path("festival");
        if (festival.path("version").asInt() > toInt(q.get("v05"))) {
            ObjectNode f = out.putObject("festival").put("version", festival.path("version").asInt());
            ArrayNode fes = f.putArray("fes");
            for (JsonNode e : festival.path("fes")) {
                fes.addObject().put("key", today.plusDays(e.path("offset").asInt()).format(KEY))
                        .put("name", e.path("name").asText()).put("url", e.path("url").asText(""));
            }
        }
        return out;
    }

    /** The holiday schedule of a year: the explicit one from config.json, or fixed-date fallback. */
    private ObjectNode holidays(int year) {
        JsonNode h = config.path("holidays");
        JsonNode data = h.path("years").path(String.valueOf(year));
        ObjectNode out = JSON.createObjectNode();
        if (data.isObject()) {
            out.put("version", data.path("version").asInt()).put("y", year);
            ArrayNode a = out.putArray("a"), b = out.putArray("b");
            for (JsonNode d : data.path("a")) a.add(d.asText());
            for (JsonNode d : data.path("b")) b.add(d.asText());
        } else {
            out.put("version", h.path("fallback_version").asInt(1)).put("y", year);
            ArrayNode a = out.putArray("a");
            a.add("01-01");
            for (int d = 1; d <= 5; d++) a.add(String.format("05-%02d", d));
            for (int d = 1; d <= 7; d++) a.add(String.format("10-%02d", d));
            out.putArray("b");
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonNode load(String name) {
        try {
            return JSON.readTree(bytes(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] bytes(String name) {
        try (InputStream in = AppServer.class.getResourceAsStream("/server/" + name)) {
            if (in == null) throw new IllegalStateException("missing resource /server/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = decode(i < 0 ? part : part.substring(0, i)), v = i < 0 ? "" : decode(part.substring(i + 1));
            if (!m.containsKey(k)) m.put(k, v);
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static int toInt(String s) {
        long v = toLong(s);
        return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) v;
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A solid-colour RGB PNG of w x h pixels. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                rows.write(0);
                for (int x = 0; x < w; x++) {
                    rows.write(rgb >> 16 & 0xff);
                    rows.write(rgb >> 8 & 0xff);
                    rows.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(rows.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
            deflater.end();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(header);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[] {8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(out);
            o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(o, "IHDR", header.toByteArray());
            chunk(o, "IDAT", idat.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
