/*
 * Stand-in for the app's backend server, which cannot be had here. A small HTTP server on 127.0.0.1
 * (port backend.port of stubs/settings.properties, where every URL of the jniLib stand-in points) that
 * answers the app's JSON endpoints from the made-up data set in stubs/backend/data.json, computing each
 * answer from the request, and draws map tiles, also those of the national map server's WMS and satellite
 * addresses, which the JVM's HTTP proxy settings send here. Started by the tests that need it and by the start command.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;

/**
 * Serves every path from one handler. Each request is first added to received, with its method,
 * path, raw query, body and, for form posts, the decoded form fields. Tile and satellite paths and
 * /req/wms then get images, and every other path goes to answer. There an unknown path gives 404,
 * and a JSONException or RuntimeException gives 400 with the exception's text. start must run
 * before any request, since it loads the data set that answer and wms read. accounts, qrLogins,
 * hits and received are static, so what one request stores is seen by later requests and by any
 * test that reads them.
 */
public final class BackendServer {

    /** One request as the server received it. */
    public static final class Received {
        public final String method, path, query, body;
        public final Map<String, String> form;

        Received(String method, String path, String query, String body, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.form = form;
        }
    }

    /** Accounts that logged in, by user id; QR logins asked for, by owner id. */
    public static final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    public static final Map<String, String> qrLogins = new ConcurrentHashMap<>();
    public static final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    private static final Pattern TILE = Pattern.compile("/tiles/([^/]+)/(-?\\d+)/(-?\\d+)/(-?\\d+)\\.png");
    private static final Pattern SATELLITE = Pattern.compile("/req/wmts/1\\.0\\.0/[^/]+/Satellite/(\\d+)/(\\d+)/(\\d+)\\.jpeg");
    /** Half the Web Mercator (EPSG:900913) world's width in metres. */
    private static final double MERCATOR = 20037508.342789244;
    private static HttpServer server;
    private static JSONObject data;
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();

    private BackendServer() {
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    /** Starts the server once; a port that is already served (by an earlier start) is left as it is. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        Properties settings = new Properties();
        try (InputStream in = BackendServer.class.getResourceAsStream("/settings.properties");
             InputStream json = BackendServer.class.getResourceAsStream("/backend/data.json")) {
            settings.load(in);
            data = new JSONObject(new String(json.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        int port = Integer.parseInt(settings.getProperty("backend.port"));
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = parse(query);
        Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? parse(body) : Collections.emptyMap();
        received.add(new Received(method, path, query, body, form));
        try {
            Matcher tile = TILE.matcher(path);
            if (tile.matches()) {
                // The layer name in group 1 is never read, so every layer gets the same flat
                // coloured square with a border rather than map imagery. For x=1, y=2, zoom=3 the
                // hue is (31+34+21)%360 = 86 degrees.
                send(exchange, 200, "image/png", tile(Integer.parseInt(tile.group(2)),
                        Integer.parseInt(tile.group(3)), Integer.parseInt(tile.group(4)), "png"));
                return;
            }
            Matcher satellite = SATELLITE.matcher(path);
            if (satellite.matches()) {
                // Group 1 is taken as the zoom, group 2 as y and group 3 as x. The layer key in
                // the path is not checked, and the answer is the same flat square the tile path
                // draws, not satellite imagery.
                send(exchange, 200, "image/jpeg", tile(Integer.parseInt(satellite.group(3)),
                        Integer.parseInt(satellite.group(2)), Integer.parseInt(satellite.group(1)), "jpeg"));
                return;
            }
            if (path.equals("/req/wms")) {
                send(exchange, 200, "image/png", wms(params));
                return;
            }
            JSONObject answer = answer(method, path, params, body, form);
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject answer(String method, String path, Map<String, String> params, String body,
                                     Map<String, String> form) throws JSONException {
        if (path.endsWith("/gocadastral")) {
            List<JSONObject> found = new ArrayList<>();
            if ("POST".equals(method)) {
                JSONArray pnus = new JSONObject(body).getJSONArray("pnus");
                for (int i = 0; i < pnus.length(); i++) addIfFound(found, parcel(pnus.getString(i)));
            } else if (params.containsKey("pnu")) {
                addIfFound(found, parcel(params.get("pnu")));
            } else {
                String[] at = params.get("location").split(",");
                addIfFound(found, parcelAt(Double.parseDouble(at[0]), Double.parseDouble(at[1])));
            }
            if (found.isEmpty()) return new JSONObject().put("hasError", true);
            JSONArray features = new JSONArray();
            for (JSONObject p : found) features.put(parcelFeature(p));
            return new JSONObject().put("hasError", false).put("type", "FeatureCollection").put("features", features);
        }
        switch (path) {
            case "/parcel": return parcelDetail(params.get("pnu"));
            case "/sales": return points("sales", bbox(params.get("bbox")));
            case "/geo/transactions": return points("transactions", bbox(params.get("bbox")));
            case "/geo/terrain": return terrain(params.get("pnu"));
            case "/region": return regions(params.get("code"));
            case "/landsearch": return search(params);
            case "/hit": {
                String id = new JSONObject(body).getString("id");
                return ok(true, null).put("hits", hits.merge(id, 1, Integer::sum));
            }
            case "/account": return account(method, new JSONObject(body));
            case "/account/delete":
                return accounts.remove(params.get("userid")) != null ? ok(true, null) : ok(false, "없는 계정입니다.");
            case "/qrlogin": return qrLogin(form);
            default: return null;
        }
    }

    private static void addIfFound(List<JSONObject> found, JSONObject parcel) {
        if (parcel != null) found.add(parcel);
    }

    private static JSONObject ok(boolean ok, String message) throws JSONException {
        JSONObject answer = new JSONObject().put("ok", ok);
        return message == null ? answer : answer.put("message", message);
    }

    private static JSONArray list(String name) {
        return data.optJSONArray(name);
    }

    private static JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray items = list(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) return items.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject parcel(String pnu) throws JSONException {
        return find("parcels", "pnu", pnu);
    }

    /** The parcel whose outer ring holds the point and none of whose holes does. */
    private static JSONObject parcelAt(double lng, double lat) throws JSONException {
        JSONArray parcels = list("parcels");
        for (int i = 0; i < parcels.length(); i++) {
            JSONArray rings = parcels.getJSONObject(i).getJSONArray("rings");
            boolean inside = contains(rings.getJSONArray(0), lng, lat);
            for (int r = 1; inside && r < rings.length(); r++) inside = !contains(rings.getJSONArray(r), lng, lat);
            if (inside) return parcels.getJSONObject(i);
        }
        return null;
    }

    private static boolean contains(JSONArray ring, double x, double y) throws JSONException {
        boolean inside = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double xi = ring.getJSONArray(i).getDouble(0), yi = ring.getJSONArray(i).getDouble(1);
            double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    private static double[] centre(JSONObject parcel) throws JSONException {
        JSONArray ring = parcel.getJSONArray("rings").getJSONArray(0);
        double x = 0, y = 0;
        for (int i = 0; i < ring.length() - 1; i++) {
            x += ring.getJSONArray(i).getDouble(0);
            y += ring.getJSONArray(i).getDouble(1);
        }
        return new double[]{x / (ring.length() - 1), y / (ring.length() - 1)};
    }

    /** The region names from the province down, and the lot number ("12", "13-1", "산 35"). */
    private static String address(String pnu) throws JSONException {
        List<String> names = new ArrayList<>();
        for (JSONObject r = find("regions", "code", pnu.substring(0, 10)); r != null;
             r = r.has("parent") ? find("regions", "code", r.getString("parent")) : null) {
            names.add(0, r.getString("name"));
        }
        return String.join(" ", names);
    }

    private static String jibun(String pnu) {
        int bonbun = Integer.parseInt(pnu.substring(11, 15)), bubun = Integer.parseInt(pnu.substring(15, 19));
        return (pnu.charAt(10) == '2' ? "산 " : "") + bonbun + (bubun > 0 ? "-" + bubun : "");
    }

    private static JSONObject parcelFeature(JSONObject parcel) throws JSONException {
        String pnu = parcel.getString("pnu");
        JSONObject geometry = new JSONObject().put("type", "Polygon").put("coordinates", parcel.getJSONArray("rings"));
        JSONObject properties = new JSONObject().put("PNU", pnu).put("JIBUN", jibun(pnu)).put("ADDR", address(pnu));
        return new JSONObject().put("type", "Feature").put("id", pnu).put("geometry", geometry).put("properties", properties);
    }

    private static JSONObject parcelDetail(String pnu) throws JSONException {
        JSONObject parcel = pnu == null ? null : parcel(pnu);
        if (parcel == null) return ok(false, "필지 정보가 없습니다.");
        JSONObject body = new JSONObject()
                .put("pnu", pnu)
                .put("ldCodeNm", address(pnu))
                .put("mnnmSlno", jibun(pnu))
                .put("lndcgrCode", parcel.getString("jimokCode"))
                .put("lndcgrCodeNm", parcel.getString("jimok"))
                .put("prposArea1", parcel.getString("prposArea1"))
                .put("prposArea1Nm", parcel.getString("prposArea1Nm"))
                .put("prposArea2", parcel.optString("prposArea2", "00"))
                .put("prposArea2Nm", parcel.optString("prposArea2Nm"))
                .put("ladUseSittn", parcel.optString("ladUseSittn", "00"))
                .put("ladUseSittnNm", parcel.optString("ladUseSittnNm"))
                .put("pblntfPclnd", parcel.getInt("officialPrice"))
                .put("lndpclAr", parcel.getDouble("area"))
                .put("tpgrphHgCode", parcel.getString("height"))
                .put("tpgrphHgCodeNm", parcel.getString("heightNm"))
                .put("tpgrphFrmCode", parcel.getString("form"))
                .put("tpgrphFrmCodeNm", parcel.getString("formNm"))
                .put("roadSideCode", parcel.getString("roadSide"))
                .put("roadSideCodeNm", parcel.getString("roadSideNm"));
        JSONObject sale = find("sales", "pnu", pnu);
        if (sale != null) body.put("sale", new JSONObject().put("price", sale.getInt("price")).put("ctime", sale.getString("ctime")));
        return ok(true, null).put("body", body);
    }

    /** The ground's height in metres at a point: gentle hills, the same wherever it is asked for. */
    private static double height(double lng, double lat) {
        return 40 + 12 * Math.sin(lng * 3000) * Math.cos(lat * 2500) + 6 * Math.sin((lng + lat) * 7000);
    }

    /**
     * The ground around a parcel, 0.002 degrees beyond its box on every side, as triangles of a 12 x 12 grid,
     * and the parcel's outline on it: 3D GeoJSON (lng, lat, height), kind "ground" or "parcel".
     */
    private static JSONObject terrain(String pnu) throws JSONException {
        JSONObject parcel = pnu == null ? null : parcel(pnu);
        if (parcel == null) return new JSONObject().put("hasError", true).put("message", "필지 정보가 없습니다.");
        JSONArray ring = parcel.getJSONArray("rings").getJSONArray(0);
        double west = 180, south = 90, east = -180, north = -90;
        for (int i = 0; i < ring.length(); i++) {
            west = Math.min(west, ring.getJSONArray(i).getDouble(0));
            east = Math.max(east, ring.getJSONArray(i).getDouble(0));
            south = Math.min(south, ring.getJSONArray(i).getDouble(1));
            north = Math.max(north, ring.getJSONArray(i).getDouble(1));
        }
        west -= 0.002; south -= 0.002; east += 0.002; north += 0.002;
        int cells = 12;
        JSONArray features = new JSONArray();
        for (int i = 0; i < cells; i++) {
            for (int j = 0; j < cells; j++) {
                double[][] corners = new double[4][];
                for (int k = 0; k < 4; k++) {
                    double lng = west + (east - west) * (i + (k == 1 || k == 2 ? 1 : 0)) / cells;
                    double lat = south + (north - south) * (j + (k >= 2 ? 1 : 0)) / cells;
                    corners[k] = new double[]{lng, lat, height(lng, lat)};
                }
                features.put(terrainFeature("ground", corners[0], corners[1], corners[2]));
                features.put(terrainFeature("ground", corners[0], corners[2], corners[3]));
            }
        }
        double[][] outline = new double[ring.length()][];
        for (int i = 0; i < ring.length(); i++) {
            double lng = ring.getJSONArray(i).getDouble(0), lat = ring.getJSONArray(i).getDouble(1);
            outline[i] = new double[]{lng, lat, height(lng, lat)};
        }
        features.put(terrainFeature("parcel", outline));
        return new JSONObject().put("hasError", false).put("type", "FeatureCollection").put("features", features);
    }

    private static JSONObject terrainFeature(String kind, double[]... points) throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (double[] point : points) coordinates.put(new JSONArray().put(point[0]).put(point[1]).put(point[2]));
        if (!java.util.Arrays.equals(points[0], points[points.length - 1])) {
            coordinates.put(new JSONArray().put(points[0][0]).put(points[0][1]).put(points[0][2]));
        }
        JSONObject geometry = new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(coordinates));
        return new JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", new JSONObject().put("kind", kind));
    }

    /** minLng, minLat, maxLng, maxLat in EPSG:4326; a fifth value EPSG:5179 gives the box in that projection. */
    private static double[] bbox(String value) {
        String[] parts = value.split(",");
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) box[i] = Double.parseDouble(parts[i]);
        if (parts.length > 4 && "EPSG:5179".equals(parts[4])) {
            CRSFactory crs = new CRSFactory();
            CoordinateTransform back = new CoordinateTransformFactory().createTransform(
                    crs.createFromParameters("EPSG:5179", "+proj=tmerc +lat_0=38 +lon_0=127.5 +k=0.9996 +x_0=1000000 +y_0=2000000 +ellps=GRS80 +units=m +no_defs"),
                    crs.createFromParameters("EPSG:4326", "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs"));
            ProjCoordinate min = back.transform(new ProjCoordinate(box[0], box[1]), new ProjCoordinate());
            ProjCoordinate max = back.transform(new ProjCoordinate(box[2], box[3]), new ProjCoordinate());
            box = new double[]{min.x, min.y, max.x, max.y};
        }
        return box;
    }

    /** Point features of the sales or transactions whose parcel centre lies in the box, each with the id of its item. */
    private static JSONObject points(String list, double[] box) throws JSONException {
        JSONArray features = new JSONArray(), items = list(list);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i), parcel = parcel(item.getString("pnu"));
            double[] c = centre(parcel);
            if (c[0] < box[0] || c[0] > box[2] || c[1] < box[1] || c[1] > box[3]) continue;
            JSONObject properties = new JSONObject()
                    .put("pnu", parcel.getString("pnu"))
                    .put("jimok", parcel.getString("jimok"))
                    .put("area", String.valueOf(parcel.getDouble("area")))
                    .put("price", String.valueOf(item.getInt("price")));
            if (item.has("ctime")) properties.put("ctime", item.getString("ctime").replaceAll("[^0-9]", ""));
            if (item.has("month")) properties.put("month", item.getString("month")).put("days", item.getString("days"));
            JSONObject point = new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(c[0]).put(c[1]));
            features.put(new JSONObject().put("type", "Feature").put("id", list + "-" + i)
                    .put("geometry", point).put("properties", properties));
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }

    private static JSONObject regions(String code) throws JSONException {
        JSONArray records = new JSONArray(), regions = list("regions");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject r = regions.getJSONObject(i);
            String parent = r.optString("parent", null);
            if (code == null || code.isEmpty() ? parent == null : code.equals(parent)) {
                records.put(new JSONObject().put("code", r.getString("code")).put("name", r.getString("name")));
            }
        }
        return new JSONObject().put("hasError", false).put("records", records);
    }

    /** Lots in the region (a town's code covers its villages) with the given main and sub number. */
    private static JSONObject search(Map<String, String> params) throws JSONException {
        String prefix = params.get("code");
        while (prefix.length() > 8 && prefix.endsWith("00")) prefix = prefix.substring(0, prefix.length() - 2);
        String bonbun = params.getOrDefault("bonbun", ""), bubun = params.getOrDefault("bubun", "");
        char kind = "true".equals(params.get("san")) ? '2' : '1';
        JSONArray records = new JSONArray(), parcels = list("parcels");
        for (int i = 0; i < parcels.length(); i++) {
            String pnu = parcels.getJSONObject(i).getString("pnu");
            if (!pnu.startsWith(prefix) || pnu.charAt(10) != kind) continue;
            if (!bonbun.isEmpty() && Integer.parseInt(pnu.substring(11, 15)) != Integer.parseInt(bonbun)) continue;
            if (!bubun.isEmpty() && Integer.parseInt(pnu.substring(15, 19)) != Integer.parseInt(bubun)) continue;
            records.put(new JSONObject().put("jibun", jibun(pnu)).put("addr", address(pnu)).put("pnu", pnu));
        }
        return new JSONObject().put("hasError", false).put("records", records);
    }

    /** POST stores the account that logs in, which needs its push token; PUT adds a subscription token to a known one. */
    private static JSONObject account(String method, JSONObject request) throws JSONException {
        if ("PUT".equals(method)) {
            JSONObject account = accounts.get(request.optString("userid"));
            if (account == null) return ok(false, "없는 계정입니다.");
            account.put("ptoken", request.optString("token"));
            return ok(true, null);
        }
        if (request.optLong("id") <= 0 || request.optString("auth").isEmpty()) {
            return ok(false, "계정 정보가 올바르지 않습니다.");
        }
        if (request.isNull("fcm") || request.optString("fcm").isEmpty()) {
            return ok(false, "기기 등록 정보(푸시 토큰)가 없습니다.");
        }
        accounts.put(String.valueOf(request.getLong("id")), request);
        return ok(true, null);
    }

    /** The encoded session (Base64, as the jniLib stand-in encodes it) and the owner are both needed. */
    private static JSONObject qrLogin(Map<String, String> form) throws JSONException {
        String owner = form.get("Login-Owner"), code = form.get("Login-Enc-Code");
        String session;
        try {
            session = code == null ? "" : new String(Base64.getDecoder().decode(code), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            session = "";
        }
        if (owner == null || owner.isEmpty() || session.isEmpty()) return ok(false, "로그인 요청이 올바르지 않습니다.");
        qrLogins.put(owner, session);
        return ok(true, null);
    }

    /** A tile coloured from its coordinates, with its border drawn, as a png or jpeg. */
    private static byte[] tile(int x, int y, int zoom, String format) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(((x * 31 + y * 17 + zoom * 7) % 360) / 360f, 0.35f, 0.95f)));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        return encode(image, format);
    }

    /** A WMS GetMap: the outlines of the data set's parcels in the box (EPSG:900913 metres), in the layer's colour. */
    private static byte[] wms(Map<String, String> params) throws JSONException, IOException {
        // Parameter names are matched exactly, so only a lower-case bbox and upper-case WIDTH,
        // HEIGHT and LAYERS are found, whereas WMS treats parameter names as case-insensitive. A
        // missing one throws, and handle answers 400 with the exception's text instead of a WMS
        // service exception. The SRS and FORMAT parameters are not read: the box is always taken
        // as EPSG:900913 metres, and the image is always a png.
        String[] box = params.get("bbox").split(",");
        double west = Double.parseDouble(box[0]), south = Double.parseDouble(box[1]);
        double east = Double.parseDouble(box[2]), north = Double.parseDouble(box[3]);
        int width = Integer.parseInt(params.get("WIDTH")), height = Integer.parseInt(params.get("HEIGHT"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // LAYERS only picks the stroke colour: every layer draws the same parcel outlines from the
        // data set.
        g.setColor(new Color(Color.HSBtoRGB((params.get("LAYERS").hashCode() & 0xff) / 256f, 0.8f, 0.6f)));
        JSONArray parcels = list("parcels");
        for (int i = 0; i < parcels.length(); i++) {
            JSONArray rings = parcels.getJSONObject(i).getJSONArray("rings");
            for (int r = 0; r < rings.length(); r++) {
                Path2D.Double outline = new Path2D.Double();
                for (int k = 0; k < rings.getJSONArray(r).length(); k++) {
                    JSONArray point = rings.getJSONArray(r).getJSONArray(k);
                    double x = point.getDouble(0) * MERCATOR / 180;
                    double y = Math.log(Math.tan(Math.toRadians(45 + point.getDouble(1) / 2))) * MERCATOR / Math.PI;
                    x = (x - west) / (east - west) * width;
                    y = (north - y) / (north - south) * height;
                    if (k == 0) outline.moveTo(x, y); else outline.lineTo(x, y);
                }
                g.draw(outline);
            }
        }
        g.dispose();
        return encode(image, "png");
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
