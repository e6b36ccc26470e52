/*
 * STAND-IN for the app's cloud service, which can't be had here. A small HTTP server on loopback
 * that answers SBAServiceImpl's calls from its own state: the accounts of stubs/accounts.csv, the
 * device infos, subscriptions and sightings that the app sends, and reference data one version
 * newer than the app's bundled one. Point the app at it with the system property sba.service.url.
 */
package ch.solvitra.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every request runs through the synchronized handle, so the accounts, device infos, sightings and
 * photos are guarded by the instance lock. The getters for a device info and the sighting count
 * take that lock too, so a test can read them while the server runs. Only the checkforupdate route
 * skips login. Every other route first passes authenticate and is then picked by method and path.
 * A subscription counts as valid only while the account's validTo date lies after today. A handler
 * that throws is answered with 500, and each exchange is closed afterwards. The server binds to
 * port 0, so the real port is known only through getBaseURL after construction.
 */
public class CloudServiceStub {

    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.BASIC_ISO_DATE;

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    /** username to [password, subscriptionValidTo or null] */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, JsonNode> deviceInfos = new HashMap<>();
    /** newest last */
    private final List<ObjectNode> sightings = new ArrayList<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final JsonNode refData;

    public CloudServiceStub(File projectDir) throws IOException {
        for (String line : Files.readAllLines(new File(projectDir, "stubs/accounts.csv").toPath())) {
            String[] fields = line.split(",");
            if (!line.startsWith("#") && fields.length == 3) {
                accounts.put(fields[0], new String[] { fields[1], "none".equals(fields[2]) ? null : fields[2] });
            }
        }
        ObjectNode bundled = (ObjectNode) mapper.readTree(new File(projectDir, "src/main/refdata/refdata.json"));
        refData = bundled.put("version", bundled.get("version").asInt() + 1);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, null);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The base URL that the app's sba.service.url takes. */
    public String getBaseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonNode getDeviceInfo(String username) {
        return deviceInfos.get(username);
    }

    public synchronized int getSightingCount() {
        return sightings.size();
    }

    public int getRefDataVersion() {
        return refData.get("version").asInt();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 3 && path[1].equals("checkforupdate")) {
            boolean newer = getRefDataVersion() > Integer.parseInt(path[2]);
            if (!newer || method.equals("HEAD")) {
                send(exchange, newer ? 200 : 304, null);
            } else {
                send(exchange, 200, zippedRefData());
            }
            return;
        }
        String user = authenticate(exchange);
        if (user == null) {
            send(exchange, 401, null);
            return;
        }
        JsonNode body = method.equals("POST") ? mapper.readTree(exchange.getRequestBody()) : null;
        String validTo = accounts.get(user)[1];
        boolean subscribed = validTo != null && LocalDate.parse(validTo, YYYYMMDD).isAfter(LocalDate.now());
        String route = method + " " + exchange.getRequestURI().getPath();
        if (route.equals("POST /login")) {
            ObjectNode answer = mapper.createObjectNode().put("subscriptionValidTo", validTo);
            send(exchange, subscribed ? 200 : 403, mapper.writeValueAsBytes(answer));
        } else if (route.equals("POST /deviceinfo")) {
            JsonNode before = deviceInfos.put(user, body);
            send(exchange, body.equals(before) ? 200 : 201, null);
        } else if (route.equals("POST /register")) {
            accounts.get(user)[1] = body.path("subscriptionValidTo").asText(null);
            send(exchange, 200, null);
        } else if (route.equals("POST /report")) {
            if (subscribed) {
                storeSighting(user, (ObjectNode) body);
            }
            send(exchange, subscribed ? 200 : 403, null);
        } else if (route.equals("POST /list")) {
            if (!subscribed) {
                send(exchange, 403, null);
                return;
            }
            ArrayNode entries = mapper.createArrayNode();
            int start = body.path("start").asInt();
            for (int i = sightings.size() - 1 - start; i >= 0 && entries.size() < body.path("rows").asInt(); i--) {
                entries.add(sightings.get(i));
            }
            send(exchange, 200, mapper.writeValueAsBytes(mapper.createObjectNode().set("entries", entries)));
        } else if (method.equals("GET") && path.length == 4 && path[1].equals("sighting") && path[3].equals("photo")) {
            byte[] photo = photos.get(path[2]);
            send(exchange, photo != null ? 200 : 404, photo);
        } else {
            send(exchange, 404, null);
        }
    }

    /** Checks "Basic base64(username:base64(md5(password)))" against the accounts. */
    private String authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.ISO_8859_1);
        int colon = decoded.indexOf(':');
        String[] account = colon < 0 ? null : accounts.get(decoded.substring(0, colon));
        if (account == null) {
            return null;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(account[0].getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(md5).equals(decoded.substring(colon + 1))
                    ? decoded.substring(0, colon) : null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A report becomes a sighting of its reporter. Its time comes from the report's timestamp
     * (milliseconds) where one was chosen, else from the chosen sighting date's days back from now;
     * the date type is the one that the sighting date names in the reference data.
     */
    private void storeSighting(String user, ObjectNode report) {
        String id = String.valueOf(sightings.size() + 1);
        long now = System.currentTimeMillis() / 1000;
        JsonNode sightingDate = mapper.createObjectNode();
        for (JsonNode entry : refData.get("sighting_date")) {
            if (entry.get("id").asText().equals(report.path("sightingDateId").asText())) {
                sightingDate = entry;
            }
        }
        ObjectNode sighting = report.deepCopy();
        sighting.remove(List.of("thumbnail", "sightingDateId"));
        sighting.put("sightingId", id).put("reporter", user).put("reportTimestamp", now)
                .put("hasThumbnail", report.hasNonNull("thumbnail"))
                .put("sightingTimestampDateTypeId", sightingDate.path("date_type").asText(null))
                .put("sightingTimestamp", report.hasNonNull("sightingTimestamp")
                        ? report.get("sightingTimestamp").asLong() / 1000
                        : now - 86400L * sightingDate.path("days_ago").asInt());
        if (report.hasNonNull("thumbnail")) {
            photos.put(id, Base64.getDecoder().decode(report.get("thumbnail").asText()));
        }
        sightings.add(sighting);
    }

    private byte[] zippedRefData() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("refdata.json"));
            zip.write(mapper.writeValueAsBytes(refData));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
