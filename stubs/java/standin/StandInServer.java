// Stand-in for the app's backend (ApiConfig USER_ID_URL, ROBOT_URL, CQA_DATA_URL) and for AMap's
// reverse-geocoding web API (GEO_REGEO_URL), which can't be had: a local HTTP server on the port
// of ApiConfig.BASE_URL. Written from the callers AppUtils.requestUserId, VoiceService and
// LocationUtils.getGoogleLocationInfo. Places come from pois.tsv, songs (see Robot) from songs.tsv.
// Run alone with: java -cp target/classes:<gson jar> standin.StandInServer
package standin;

import com.dalteza.yling.constants.ApiConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    static final double RADIUS_METERS = 3000;

    private static StandInServer running;

    private final HttpServer server;
    private final ExecutorService pool;
    private final Robot robot = new Robot(readTsv("songs.tsv"));
    private final List<Map<String, String>> places = readTsv("pois.tsv");
    private final List<String> reported = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(HttpServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    /** Starts the server once per JVM; fails if another process holds the port. */
    public static synchronized StandInServer start() throws IOException {
        if (running != null) {
            return running;
        }
        int port = new URL(ApiConfig.BASE_URL).getPort();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            throw new IllegalStateException("port " + port + " is already taken by another process", e);
        }
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        StandInServer s = new StandInServer(server, pool);
        server.setExecutor(pool);
        server.createContext("/", s::handle);
        // The dispatcher thread is daemon only if the thread starting it is.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running = s;
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        synchronized (StandInServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** The CQA bodies received so far, oldest first. */
    public List<String> reported() {
        synchronized (reported) {
            return new ArrayList<String>(reported);
        }
    }

    public void clearReported() {
        reported.clear();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[standin] listening on " + ApiConfig.BASE_URL);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        JsonObject reply;
        int status = 200;
        try {
            if (post && path.equals(new URL(ApiConfig.USER_ID_URL).getPath())) {
                reply = userId(parse(readBody(ex)));
            } else if (post && path.equals(new URL(ApiConfig.ROBOT_URL).getPath())) {
                reply = robot.reply(parse(readBody(ex)));
            } else if (post && path.equals(new URL(ApiConfig.CQA_DATA_URL).getPath())) {
                reply = cqa(readBody(ex));
            } else if (path.equals(new URL(ApiConfig.GEO_REGEO_URL).getPath())) {
                reply = regeo(query(ex.getRequestURI().getRawQuery()));
            } else {
                status = 404;
                reply = json("error", "no such path: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = json("error", String.valueOf(e));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        System.out.println("[standin] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    /** ret 0 with an id derived from requestData.uuid, ret 1 without a uuid. */
    private static JsonObject userId(JsonObject body) throws Exception {
        String uuid = at(body, "requestData", "uuid");
        if (uuid == null || uuid.isEmpty()) {
            return json("ret", 1, "msg", "requestData.uuid is missing");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(uuid.getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder("u");
        for (int i = 0; i < 8; i++) {
            id.append(String.format("%02x", hash[i]));
        }
        return json("ret", 0, "userid", id.toString());
    }

    /** Keeps a reported question with its intent in the log. */
    private JsonObject cqa(String raw) {
        JsonObject body = parse(raw);
        String question = at(body, "requestData", "content", 0, "data");
        if (question == null || at(body, "intent", "code") == null) {
            return json("ret", 1, "msg", "requestData.content[0].data and intent.code are required");
        }
        reported.add(raw);
        System.out.println("[standin] cqa: " + question + " -> code " + at(body, "intent", "code") + ", operate "
                + at(body, "intent", "operate") + ", parameter " + body.getAsJsonObject("intent").get("parameter"));
        return json("ret", 0);
    }

    /** The nearest place within RADIUS_METERS of location=lon,lat. */
    private JsonObject regeo(Map<String, String> query) {
        // Only location is read, so AMap parameters such as radius, extensions and batch change
        // nothing here, and a batch request still gets a single regeocode object rather than
        // AMap's regeocodes array.
        String[] lonLat = String.valueOf(query.get("location")).split(",");
        double lon = Double.NaN;
        double lat = Double.NaN;
        try {
            lon = Double.parseDouble(lonLat[0]);
            lat = Double.parseDouble(lonLat[1]);
        } catch (RuntimeException e) {
            // stays NaN
        }
        if (lonLat.length != 2 || !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            return json("status", "0", "info", "INVALID_PARAMS");
        }
        Map<String, String> nearest = null;
        double best = RADIUS_METERS;
        for (Map<String, String> place : places) {
            double d = meters(lat, lon, number(place, "latitude"), number(place, "longitude"));
            if (d <= best) {
                best = d;
                nearest = place;
            }
        }
        // With no place within 3000 m this stub answers status "0", while AMap answers status "1"
        // with a regeocode for any valid coordinate, even one far from any address.
        if (nearest == null) {
            return json("status", "0", "info", "NO_PLACE_WITHIN_" + (int) RADIUS_METERS + "_METERS");
        }
        String city = value(nearest, "city");
        String address = value(nearest, "address");
        String title = value(nearest, "title");
        String formatted = (address.startsWith(city) ? "" : city) + address + (address.contains(title) ? "" : title);
        // addressComponent carries only city here, whereas AMap also returns fields such as
        // province, district and township.
        return json("status", "1", "info", "OK", "regeocode",
                json("formatted_address", formatted, "addressComponent", json("city", city)));
    }

    /** Haversine distance in meters; NaN coordinates give NaN, which is never near. */
    public static double meters(double lat1, double lon1, double lat2, double lon2) {
        double h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Rows of a UTF-8 TSV resource keyed by its header; lines starting with # are comments. */
    public static List<Map<String, String>> readTsv(String resource) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("no " + resource + " on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] header = null;
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] cells = line.split("\t", -1);
                if (header == null) {
                    header = cells;
                    continue;
                }
                Map<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < header.length && i < cells.length; i++) {
                    row.put(header[i].trim(), cells[i].trim());
                }
                rows.add(row);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        return rows;
    }

    public static String value(Map<String, String> row, String column) {
        String v = row.get(column);
        return v == null ? "" : v;
    }

    static double number(Map<String, String> row, String column) {
        try {
            return Double.parseDouble(value(row, column));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A JSON object from key, value pairs; values are JsonElements, numbers or strings. */
    static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) pairs[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) pairs[i], (Number) v);
            } else {
                o.addProperty((String) pairs[i], (String) v);
            }
        }
        return o;
    }

    /** The string at a path of keys and array indices, or null if there is none. */
    static String at(JsonElement e, Object... path) {
        for (Object step : path) {
            if (step instanceof Integer) {
                int i = (Integer) step;
                e = e != null && e.isJsonArray() && e.getAsJsonArray().size() > i ? e.getAsJsonArray().get(i) : null;
            } else {
                e = e != null && e.isJsonObject() ? e.getAsJsonObject().get((String) step) : null;
            }
        }
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** The body as a JSON object, or null if it is not one. */
    static JsonObject parse(String raw) {
        try {
            JsonElement e = JsonParser.parseString(raw);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String readBody(HttpExchange ex) {
        Scanner scanner = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }
}
