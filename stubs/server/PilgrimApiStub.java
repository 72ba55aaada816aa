// Stand-in for the SDK's HTTP API server, which cannot be had: it answers the SDK's requests on
// loopback from the request itself and a small tab-separated data file of venues and geofences.
// Run: java stubs/server/PilgrimApiStub.java [port] [datafile]   (defaults 8080, stubs/server/venues.tsv)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PilgrimApiStub {
    /** Radius in meters of the area whose geofences a geofence fetch returns. */
    public static final double AREA_RADIUS = 5000;
    /** Radius in meters of the stop region that a search sets around the searched point. */
    public static final double STOP_RADIUS = 50;
    public static final String CHECKSUM_HEADER = "X-Pilgrim-Geofence-Checksum";

    /** One received request: path without the leading slash, and its decoded form params. */
    public record Received(String path, Map<String, String> params) {}

    record Place(String id, String name, double lat, double lng, double radius, long dwellMinutes, String venueId) {}

    /** Every request received, oldest first. */
    public final List<Received> requests = Collections.synchronizedList(new ArrayList<>());
    public final String checksum;
    private final List<Place> venues = new ArrayList<>();
    private final List<Place> geofences = new ArrayList<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final AtomicInteger visitIds = new AtomicInteger();
    private final int port;
    private HttpServer server;

    /** Data file rows: kind(venue/geofence) id name lat lng radius [dwellMinutes venueId]; '#' starts a comment. */
    public PilgrimApiStub(int port, Path dataFile) throws IOException {
        this.port = port;
        CRC32 crc = new CRC32();
        for (String line : Files.readAllLines(dataFile, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            Place p = new Place(f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5]),
                    f.length > 6 ? Long.parseLong(f[6]) : 0, f.length > 7 ? f[7] : null);
            if (f[0].equals("geofence")) {
                geofences.add(p);
                crc.update(line.getBytes(UTF_8));
            } else {
                venues.add(p);
            }
        }
        checksum = Long.toHexString(crc.getValue());
    }

    /** Starts serving on 127.0.0.1 and returns the bound port (port 0 picks a free one). */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The params of every request received on [path] (e.g. "pilgrim/search"), oldest first. */
    public List<Map<String, String>> received(String path) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.path().equals(path)).map(Received::params).collect(Collectors.toList());
        }
    }

    /** The next request on [path] gets HTTP [code] with meta errorType "forced_error". */
    public void failNext(String path, int code) {
        failures.put(path, code);
    }

    /** Decodes a gzipped, Base64-encoded param (device, trails, events) to its JSON text. */
    public static String decode(String value) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        requests.add(new Received(path, params));
        Integer forced = failures.remove(path);
        int code = forced != null ? forced : 200;
        String body = null;
        String error = "forced_error";
        if (forced == null) {
            try {
                body = answer(path, params);
                if (body == null) {
                    code = 404;
                    error = "not_found";
                }
            } catch (RuntimeException e) {
                code = 400;
                error = "param_error";
            }
        }
        String meta = code == 200 ? "{\"code\":200}"
                : "{\"code\":" + code + ",\"errorType\":" + q(error) + ",\"errorDetail\":" + q(error + " on " + path) + "}";
        byte[] out = ("{\"meta\":" + meta + ",\"response\":" + (body != null ? body : "{}") + "}").getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set(CHECKSUM_HEADER, checksum);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The JSON of the response part, or null for an unknown path or venue (404). */
    private String answer(String path, Map<String, String> p) {
        switch (path) {
            case "pilgrim/search": {
                double[] ll = ll(p);
                String id = "\"pilgrimVisitId\":" + q("visit-" + visitIds.incrementAndGet())
                        + ",\"pilgrimConfig\":{\"nextPing\":{\"minTime\":3600,\"stopRegion\":" + circle(ll[0], ll[1], STOP_RADIUS) + "}}";
                Place v = venues.stream().filter(x -> inside(x, ll))
                        .min(Comparator.comparingDouble(x -> distance(x.lat(), x.lng(), ll))).orElse(null);
                return v == null ? "{" + id + ",\"locationType\":\"NONE\",\"confidence\":\"NONE\"}"
                        : "{" + id + ",\"topVenue\":" + venue(v) + ",\"locationType\":\"VENUE\",\"confidence\":\"HIGH\","
                        + "\"otherPossibleVenues\":[],\"segments\":[]}";
            }
            case "pilgrim/visits/add": {
                Place v = venue(p.get("venueId"));
                String id = p.containsKey("visitId") ? p.get("visitId") : "visit-" + visitIds.incrementAndGet();
                return "{\"pilgrimVisitId\":" + q(id) + ",\"stillAtVenue\":" + (v != null && inside(v, ll(p))) + "}";
            }
            case "pilgrim/geofences": {
                double[] ll = ll(p);
                String fences = geofences.stream().filter(g -> distance(g.lat(), g.lng(), ll) <= AREA_RADIUS)
                        .map(this::geofence).collect(Collectors.joining(","));
                return "{\"area\":" + circle(ll[0], ll[1], AREA_RADIUS) + ",\"geofences\":[" + fences + "],\"checksum\":" + q(checksum) + "}";
            }
            case "pilgrim/geofences/confirm": {
                Place v = venue(p.get("venueId"));
                return "{\"isGeofenceConfirmed\":" + (v != null && inside(v, ll(p))) + "}";
            }
            case "checkins/add":
                return venue(p.get("venueId")) != null ? "{}" : null;
            case "pilgrim/trail":
            case "pilgrim/multistop":
            case "pilgrim/events":
            case "pilgrim/geofences/events":
                return "{}";
            default:
                return null;
        }
    }

    private Place venue(String id) {
        return venues.stream().filter(v -> v.id().equals(id)).findFirst().orElse(null);
    }

    private String venue(Place v) {
        return "{\"id\":" + q(v.id()) + ",\"name\":" + q(v.name()) + ",\"lat\":" + v.lat() + ",\"lng\":" + v.lng() + "}";
    }

    private String geofence(Place g) {
        Place v = g.venueId() == null ? null : venue(g.venueId());
        return "{\"id\":" + q(g.id()) + ",\"name\":" + q(g.name()) + ",\"venueId\":" + q(g.venueId())
                + ",\"venue\":" + (v == null ? "null" : venue(v)) + ",\"type\":\"VENUE\",\"boundary\":"
                + circle(g.lat(), g.lng(), g.radius()) + ",\"dwellTime\":" + g.dwellMinutes() + "}";
    }

    private static String circle(double lat, double lng, double radius) {
        return "{\"lat\":" + lat + ",\"lng\":" + lng + ",\"radius\":" + radius + "}";
    }

    private static double[] ll(Map<String, String> p) {
        String[] parts = p.get("ll").split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static boolean inside(Place v, double[] ll) {
        return distance(v.lat(), v.lng(), ll) <= v.radius();
    }

    /** Great-circle distance in meters. */
    private static double distance(double lat, double lng, double[] ll) {
        double dLat = Math.toRadians(ll[0] - lat), dLng = Math.toRadians(ll[1] - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(ll[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/venues.tsv");
        int bound = new PilgrimApiStub(port, data).start();
        System.out.println("Pilgrim API stub on http://127.0.0.1:" + bound + "/ serving " + data);
    }
}
