/*
 * Stand-in for the gym's server (the PHP endpoints under Constants.BASE_URL) and its image host,
 * which cannot be had here. It keeps its data in stubs/gym-data.json, changed in memory while it
 * runs, and computes every reply from the request and that data. It is the licence server too, and
 * then always refuses. It listens on 127.0.0.1 only.
 *
 * Alone: mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=com.peltelin.GoFitness.stub.GymServer -Dexec.args=8080
 */
package com.peltelin.GoFitness.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GymServer {

    /** One call of the server: its method, its query and form parameters and its JSON body. */
    public static class Request {
        public final String method;
        public final Map<String, String> params = new HashMap<>();
        public final JSONObject body;

        Request(Map<String, String> params, JSONObject body) {
            this.params.putAll(params);
            this.body = body;
            this.method = params.get("method");
        }

        /** A value from the JSON body or the query/form parameters, or "" when neither has it. */
        public String get(String name) {
            if (body.has(name) && !body.isNull(name)) {
                return body.optString(name);
            }
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public boolean has(String name) {
            return !get(name).isEmpty();
        }
    }

    public interface Api {
        JSONObject handle(Request request) throws Exception;
    }

    public final JSONObject data;
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Api> apis = new HashMap<>();
    private final HttpServer http;

    private GymServer(int port, JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        on("checkLicenseTablets", r -> reply("successCheckLicenseTablets", "0"));
        on("checkLicenseTabletsVendorId", this::checkLicenseTabletsVendorId);
        on("getConfigurationsDataTablet", this::getConfigurationsDataTablet);
        on("getAllReserveItems", this::getAllReserveItems);
        // One method for three logins: typeOfLogin 1 the training plan, 3 the PT session, else the
        // reservation type idTiposReserva; each area registers its own under its suffix.
        on("loginGenericReservation", r -> apis.get("loginGenericReservation/"
                + (r.get("typeOfLogin").equals("1") ? "plan" : r.get("typeOfLogin").equals("3") ? "pt" : "generic")).handle(r));
        ReservationApi.register(this);
        RegistApi.register(this);
        ClassesApi.register(this);
        PlanApi.register(this);
        http.start();
    }

    /** Starts the server on the port (0: a free one) with fresh data from stubs/gym-data.json. */
    public static GymServer start(int port) throws IOException, JSONException {
        String file = System.getProperty("gofitness.stubData", "stubs/gym-data.json");
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        return new GymServer(port, new JSONObject(text));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers the handler of one method (the "method" query parameter). */
    public void on(String method, Api api) {
        apis.put(method, api);
    }

    public void log(String line) {
        log.add(line);
        System.out.println("[gym-server] " + line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                out = png(path);
                type = "image/png";
            } else {
                Map<String, String> params = new HashMap<>();
                parse(exchange.getRequestURI().getRawQuery(), params);
                String text = read(exchange.getRequestBody());
                JSONObject body = new JSONObject();
                if (text.trim().startsWith("{")) {
                    body = new JSONObject(text);
                } else {
                    parse(text, params);
                }
                Request request = new Request(params, body);
                Api api = apis.get(request.method);
                if (api == null) {
                    status = 404;
                    out = "{}".getBytes(StandardCharsets.UTF_8);
                    log("unknown method " + request.method);
                } else {
                    out = api.handle(request).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    private static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** A small PNG of one solid colour, taken from the image's path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A reply with its success flag (or another first key) and value. */
    public static JSONObject reply(String key, Object value) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put(key, value);
        return reply;
    }

    /** The objects of a data array whose key holds the value, compared as text. */
    public List<JSONObject> where(String array, String key, Object value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray rows = data.optJSONArray(array);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.has(key) && row.get(key).toString().equals(String.valueOf(value))) {
                found.add(row);
            }
        }
        return found;
    }

    /**
     * The member the request names: by username and password, by member number (numSocio) or by
     * card tag (tagRFID), in that order; null when none matches.
     */
    public JSONObject member(Request request) throws JSONException {
        List<JSONObject> found;
        if (request.has("username")) {
            found = where("members", "username", request.get("username"));
            if (found.isEmpty() || !found.get(0).optString("password").equals(request.get("password"))) {
                return null;
            }
        } else if (request.has("numSocio")) {
            found = where("members", "numSocio", request.get("numSocio"));
        } else if (request.has("tagRFID")) {
            found = where("members", "tagRFID", request.get("tagRFID"));
        } else {
            return null;
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private JSONObject checkLicenseTabletsVendorId(Request request) throws JSONException {
        List<JSONObject> tablets = where("tablets", "macAddress", request.get("macAddress"));
        if (tablets.isEmpty() || !tablets.get(0).optString("gymName").equals(request.get("gymName"))) {
            return reply("successCheckLicenseTabletsVendorId", "0");
        }
        JSONObject tablet = tablets.get(0);
        if (request.get("tipo").equals("1")) {
            return reply("successCheckLicenseTabletsVendorId", "2").put("checkLicenseTabletsVendorIdRFID",
                    new JSONArray().put(reply("vendorIdRFID", tablet.getString("vendorIdRFID"))));
        }
        return reply("successCheckLicenseTabletsVendorId", "1").put("checkLicenseTabletsVendorId",
                new JSONArray().put(reply("vendorId", tablet.getString("vendorId"))));
    }

    private JSONObject getConfigurationsDataTablet(Request request) throws JSONException {
        return reply("successGetAllGyms", "1").put("getAllGyms", data.getJSONArray("gyms"))
                .put("successGetAllClassroomTablet", "1").put("getAllClassRoomTablet", data.getJSONArray("studios"));
    }

    private JSONObject getAllReserveItems(Request request) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray types = data.getJSONArray("reservationTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            items.put(reply("idTiposReserva", type.getInt("idTiposReserva")).put("descricao", type.getString("descricao")));
        }
        return reply("successGetAllReserveItems", 1).put("getAllReserveItems", items);
    }

    public static void main(String[] args) throws Exception {
        GymServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Gym server stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
