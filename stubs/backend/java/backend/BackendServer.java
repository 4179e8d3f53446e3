// Stand-in for the app's REST backend: a small HTTPS server on 127.0.0.1 that serves the app's made-up
// hosts (properties-api.example, backend.example, ...) through the JVM's https proxy setting, with a
// certificate for those hosts that keytool makes and the JVM is set to trust. It keeps
// its data in memory, loaded from seed.json, works out every answer from the request, and serves the
// placeholder images in images/ for any path outside "/api/".
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] PROPERTY_FIELDS = {"title", "type", "property_type", "price", "amount_duration",
            "beds", "baths", "prop_size", "unit_type", "property_address", "proprty_city", "proprty_country",
            "latitude", "longitude", "available_on", "summary"};
    private static final String[] PROPERTY_REQUIRED = {"title", "type", "property_type", "price", "proprty_city", "proprty_country"};

    private static SSLContext tls;
    private final HttpsServer server;
    private final ServerSocket proxy;
    private ArrayNode agencies, agents, properties, inquiries, messages;
    private final Map<String, Integer> groups = new HashMap<>();

    /** An answer other than 200: the status code and the message sent with status false. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendServer() throws IOException {
        reset();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    /**
     * Starts the server on ephemeral loopback ports, points the JVM's https proxy at it and has the
     * JVM trust its certificate.
     */
    public static synchronized BackendServer start() throws IOException {
        if (tls == null) {
            tls = certificate();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        BackendServer backend = new BackendServer();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(backend.port()));
        System.clearProperty("http.nonProxyHosts");
        return backend;
    }

    /** The proxy's port. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        if (String.valueOf(port()).equals(System.getProperty("https.proxyPort"))) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** A key and a certificate for the app's hosts, made by the JDK's keytool; the server shows it and the JVM trusts it. */
    private static SSLContext certificate() throws IOException {
        File store = File.createTempFile("backend", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "backend".toCharArray();
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "RSA", "-alias", "backend", "-dname", "CN=backend.example", "-validity", "30",
                    "-ext", "SAN=dns:properties-api.example,dns:properties.example,dns:backend.example,dns:api.example,dns:service.example",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(password))
                    .redirectErrorStream(true).start();
            String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + said);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("no certificate for the backend", e);
        }
    }

    /** One proxy connection: answers its CONNECT, then relays the tunnel's bytes to and from the server. */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int matched = 0; matched < 4; ) { // the request's head ends with an empty line
                int c = in.read();
                if (c < 0) return;
                matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(upstream.getOutputStream());
                } catch (IOException closed) {
                }
            });
            upstream.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException closed) {
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "backend");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reloads the seed data; dates given as days_ago / minutes_ago count back from now. */
    public synchronized void reset() {
        JsonNode seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            seed = JSON.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
        LocalDateTime now = now();
        agencies = (ArrayNode) seed.get("agencies");
        agents = (ArrayNode) seed.get("agents");
        properties = (ArrayNode) seed.get("properties");
        inquiries = (ArrayNode) seed.get("inquiries");
        messages = JSON.createArrayNode();
        for (JsonNode p : properties) {
            ObjectNode property = (ObjectNode) p;
            property.put("created_date", TIME.format(now.minusDays(property.remove("days_ago").asLong())));
            ArrayNode media = property.putArray("property_media");
            for (JsonNode image : property.remove("images")) {
                media.addObject().put("image_url", image.asText());
            }
        }
        for (JsonNode i : inquiries) {
            ((ObjectNode) i).put("sending_date_time", TIME.format(now.minusDays(((ObjectNode) i).remove("days_ago").asLong())));
        }
        groups.clear();
        List<JsonNode> seeded = new ArrayList<>();
        seed.get("messages").forEach(seeded::add);
        seeded.sort(Comparator.comparingLong((JsonNode m) -> m.get("minutes_ago").asLong()).reversed()); // ids follow time
        for (JsonNode m : seeded) {
            storeMessage(m.get("sender_id").asText(), m.get("recipient_id").asText(), m.get("property_id").asInt(),
                    m.get("message").asText(), now.minusMinutes(m.get("minutes_ago").asLong()));
        }
    }

    private static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            int api = path.indexOf("/api/");
            if (api < 0) {
                serveImage(exchange, path.substring(path.lastIndexOf('/') + 1));
                return;
            }
            String endpoint = path.substring(api + 5).replaceAll("^/+", "");
            int code = 200;
            ObjectNode answer;
            try {
                Map<String, String> params = params(exchange);
                synchronized (this) {
                    answer = route(endpoint, params);
                }
            } catch (Fail fail) {
                code = fail.code;
                answer = reply(false, fail.getMessage());
            } catch (RuntimeException e) {
                code = 500;
                answer = reply(false, "Server error: " + e);
            }
            send(exchange, code, "application/json; charset=utf-8", JSON.writeValueAsBytes(answer));
        } finally {
            exchange.close();
        }
    }

    private void serveImage(HttpExchange exchange, String name) throws IOException {
        InputStream in = name.matches("[\\w.-]+") ? BackendServer.class.getResourceAsStream("/backend/images/" + name) : null;
        if (in == null) {
            send(exchange, 404, "application/json; charset=utf-8", JSON.writeValueAsBytes(reply(false, "Image not found")));
            return;
        }
        try (in) {
            send(exchange, 200, "image/png", in.readAllBytes());
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query parameters (URL-decoded, empty pieces of "&&" skipped), then the fields of a JSON body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) {
            JsonNode json;
            try {
                json = JSON.readTree(body);
            } catch (IOException e) {
                throw new Fail(400, "The request body is not valid JSON.");
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = json.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                params.put(field.getKey(), field.getValue().isNull() ? "" : field.getValue().asText());
            }
        }
        return params;
    }

    private ObjectNode route(String endpoint, Map<String, String> q) {
        switch (endpoint) {
            case "GetPropertiesCountNew": {
                ObjectNode answer = reply(true, "Properties count");
                answer.putArray("data").addObject().put("properties_count", find(properties, p -> available(p)).size());
                return answer;
            }
            case "searchProperties": return searchProperties(q);
            case "GetAllNearByProperties": return nearBy(q);
            case "GetPropertyDetail": {
                ObjectNode property = byId(properties, q.get("id"));
                if (property == null) return reply(false, "No property found");
                ObjectNode answer = reply(true, "Property found");
                answer.putArray("data").add(propertyJson(property));
                return answer;
            }
            case "GetAllPropertiesByAgentId": return propertyList(agentProperties(agent(q), null));
            case "GetAllPropertiesByType": return propertyList(agentProperties(agent(q), required(q, "type")));
            case "getDetailByAgentId": return agentReply("Agent found", agent(q));
            case "GetAllInquiriesByAgentId": return inquiriesOf(agent(q));
            case "sendInquery": return sendInquiry(q);
            case "GetChatGroups": return chatGroups(required(q, "recipient_id"));
            case "GetChatHistory": return chatHistory(q);
            case "sendMessage": return sendMessage(q);
            case "makePropertyIsAvailable": return makeAvailable(q);
            case "login": return login(q);
            case "registerAgent": return registerAgent(q);
            case "addProperty": return saveProperty(q, true);
            case "updateProperty": return saveProperty(q, false);
            case "GetChildAgents": return childAgents(agent(q));
            case "addChildAgent": return addChildAgent(q);
            case "deleteAgent": return deleteAgent(agent(q));
            case "updatePackage": {
                ObjectNode agent = agent(q);
                agent.put("package_status", required(q, "package"));
                return agentReply("Package updated", agent);
            }
            case "GetAllCities": return allCities();
            default: throw new Fail(404, "Unknown endpoint");
        }
    }

    // ---- properties ----

    private ObjectNode searchProperties(Map<String, String> q) {
        String keyword = q.getOrDefault("keyword", "").trim().toLowerCase();
        String type = required(q, "type");
        boolean byCity = "1".equals(q.get("isSearch_by_city"));
        return propertyList(find(properties, p -> available(p) && p.get("type").asText().equalsIgnoreCase(type)
                && (keyword.isEmpty() || (byCity ? text(p, "proprty_city").equals(keyword)
                : (text(p, "title") + "\n" + text(p, "property_address") + "\n" + text(p, "proprty_city") + "\n"
                + text(p, "proprty_country")).contains(keyword)))));
    }

    private ObjectNode nearBy(Map<String, String> q) {
        double dist = number(q, "dist"), lat = number(q, "lat"), lon = number(q, "lon");
        List<ObjectNode> near = new ArrayList<>();
        for (ObjectNode p : find(properties, p -> available(p))) {
            try {
                double km = distanceKm(lat, lon, Double.parseDouble(p.get("latitude").asText()), Double.parseDouble(p.get("longitude").asText()));
                if (km <= dist) near.add(propertyJson(p).put("distance", Math.round(km * 100) / 100.0));
            } catch (NumberFormatException e) {
                // a property without coordinates is never near
            }
        }
        near.sort(Comparator.comparingDouble(p -> p.get("distance").asDouble()));
        ObjectNode answer = reply(true, near.size() + " properties found");
        answer.putArray("data").addAll(near);
        return answer;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** An agent's properties, available or not; an agency admin's include those of its agency's agents. */
    private List<ObjectNode> agentProperties(ObjectNode agent, String type) {
        Set<Integer> ids = teamIds(agent);
        return find(properties, p -> ids.contains(p.get("agent_id").asInt())
                && (type == null || p.get("type").asText().equalsIgnoreCase(type)));
    }

    private ObjectNode propertyList(List<ObjectNode> list) {
        list.sort(Comparator.comparing((ObjectNode p) -> p.get("created_date").asText())
                .thenComparingInt(p -> p.get("id").asInt()).reversed()); // newest first, within a second too
        ObjectNode answer = reply(true, list.size() + " properties found");
        ArrayNode data = answer.putArray("data");
        for (ObjectNode p : list) data.add(propertyJson(p));
        return answer;
    }

    private ObjectNode propertyJson(ObjectNode property) {
        ObjectNode json = property.deepCopy();
        ObjectNode agent = byId(agents, property.get("agent_id").asText());
        json.put("agent_name", agent == null ? "" : agent.get("agent_name").asText());
        json.put("phone", agent == null ? "" : agent.get("phone").asText());
        json.put("profile_image", agent == null ? "uploads/agent.png" : agent.get("profile_image").asText());
        json.put("agency_name", agent == null ? "" : agencyName(agent));
        json.put("property_duration", ago(property.get("created_date").asText()));
        return json;
    }

    /** "Today", "1 day ago", "3 days ago", "2 months ago", "1 year ago". */
    private static String ago(String created) {
        long days = Duration.between(LocalDateTime.parse(created, TIME), now()).toDays();
        if (days < 1) return "Today";
        long n = days < 30 ? days : days < 365 ? days / 30 : days / 365;
        String unit = days < 30 ? "day" : days < 365 ? "month" : "year";
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    private ObjectNode makeAvailable(Map<String, String> q) {
        String flag = required(q, "isAvailable");
        if (!flag.equals("0") && !flag.equals("1")) throw new Fail(400, "isAvailable must be 0 or 1.");
        ObjectNode property = byId(properties, required(q, "property_id"));
        if (property == null) throw new Fail(404, "Property not found");
        property.put("is_available", Integer.parseInt(flag));
        ObjectNode answer = reply(true, flag.equals("1") ? "Property is now available" : "Property is now unavailable");
        answer.put("status", "true");
        return answer;
    }

    /** addProperty (new, available, with the placeholder image uploads/no_image.png) or updateProperty (fields given). */
    private ObjectNode saveProperty(Map<String, String> q, boolean add) {
        ObjectNode property = null, owner = add ? agent(q) : null;
        if (add) {
            for (String field : PROPERTY_REQUIRED) required(q, field);
        } else if ((property = byId(properties, required(q, "id"))) == null) {
            throw new Fail(404, "Property not found");
        }
        String type = q.containsKey("type") ? q.get("type").trim() : property.get("type").asText();
        if (!type.equalsIgnoreCase("sale") && !type.equalsIgnoreCase("rent")) throw new Fail(400, "Type must be Sale or Rent.");
        if (add) {
            property = properties.addObject().put("id", nextId(properties)).put("agent_id", owner.get("id").asInt());
            for (String field : PROPERTY_FIELDS) property.put(field, "");
            property.put("is_available", 1).put("created_date", TIME.format(now()));
            property.putArray("property_media").addObject().put("image_url", "uploads/no_image.png");
        }
        for (String field : PROPERTY_FIELDS) {
            if (q.containsKey(field)) property.put(field, q.get(field).trim());
        }
        property.put("type", type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase());
        ObjectNode answer = reply(true, add ? "Property added" : "Property updated");
        answer.set("data", propertyJson(property));
        return answer;
    }

    private ObjectNode allCities() {
        Map<String, Map<String, Integer>> countries = new TreeMap<>();
        for (ObjectNode p : find(properties, p -> available(p))) {
            countries.computeIfAbsent(p.get("proprty_country").asText(), c -> new TreeMap<>())
                    .merge(p.get("proprty_city").asText(), 1, Integer::sum);
        }
        ObjectNode answer = reply(true, countries.size() + " countries found");
        ArrayNode data = answer.putArray("data");
        countries.forEach((country, cities) -> {
            ArrayNode list = data.addObject().put("proprty_country", country).putArray("cities");
            cities.forEach((city, count) -> list.addObject().put("proprty_city", city).put("properties_count", count));
        });
        return answer;
    }

    // ---- inquiries ----

    private ObjectNode inquiriesOf(ObjectNode agent) {
        Set<Integer> ids = new TreeSet<>();
        for (ObjectNode p : agentProperties(agent, null)) ids.add(p.get("id").asInt());
        List<ObjectNode> list = find(inquiries, i -> ids.contains(i.get("property_id").asInt()));
        list.sort(Comparator.comparing((ObjectNode i) -> i.get("sending_date_time").asText()).reversed());
        ObjectNode answer = reply(true, list.size() + " inquiries found");
        ArrayNode data = answer.putArray("data");
        for (ObjectNode inquiry : list) {
            ObjectNode property = propertyJson(byId(properties, inquiry.get("property_id").asText()));
            JsonNode media = property.get("property_media");
            data.add(inquiry.deepCopy().put("agent_id", property.get("agent_id").asInt())
                    .put("agent_name", property.get("agent_name").asText())
                    .put("profile_image", property.get("profile_image").asText())
                    .put("property_title", property.get("title").asText())
                    .put("property_image", media.size() > 0 ? media.get(0).get("image_url").asText() : "uploads/no_image.png"));
        }
        return answer;
    }

    /** Stores an inquiry; it belongs to the agent who owns the property, whatever agent_id says. */
    private ObjectNode sendInquiry(Map<String, String> q) {
        for (String field : new String[]{"agent_id", "sender_name", "sender_email", "sender_phone", "message"}) required(q, field);
        ObjectNode property = byId(properties, required(q, "property_id"));
        if (property == null) throw new Fail(404, "Property not found");
        ObjectNode inquiry = inquiries.addObject().put("id", nextId(inquiries)).put("property_id", property.get("id").asInt());
        for (String field : new String[]{"sender_name", "sender_email", "sender_phone", "message"}) inquiry.put(field, q.get(field).trim());
        inquiry.put("sending_date_time", TIME.format(now()));
        return reply(true, "Inquiry sent");
    }

    // ---- chat ----

    private ObjectNode storeMessage(String sender, String recipient, int propertyId, String text, LocalDateTime time) {
        int group = groups.computeIfAbsent(conversation(sender, recipient, "" + propertyId), k -> groups.size() + 1);
        return messages.addObject().put("id", nextId(messages)).put("group_id", group).put("sender_id", sender)
                .put("recipient_id", recipient).put("property_id", propertyId).put("message", text)
                .put("datetime_created", TIME.format(time));
    }

    /** The key of a conversation: the property and the two participants in either order. */
    private static String conversation(String a, String b, String propertyId) {
        return propertyId + "|" + (a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a);
    }

    private ObjectNode messageJson(ObjectNode message) {
        ObjectNode property = byId(properties, message.get("property_id").asText());
        return message.deepCopy().put("sender_name", name(message.get("sender_id").asText()))
                .put("recipient_name", name(message.get("recipient_id").asText()))
                .put("property_name", property == null ? "" : property.get("title").asText());
    }

    /** An agent's name; any id that is not an agent's (e.g. "-1", "guest-123") is a guest. */
    private String name(String id) {
        ObjectNode agent = byId(agents, id);
        return agent == null ? "Guest" : agent.get("agent_name").asText();
    }

    private ObjectNode chatGroups(String user) {
        Map<Integer, ObjectNode> latest = new HashMap<>();
        for (JsonNode m : messages) {
            if (user.equals(m.get("sender_id").asText()) || user.equals(m.get("recipient_id").asText())) {
                latest.put(m.get("group_id").asInt(), (ObjectNode) m); // messages are stored oldest first
            }
        }
        List<ObjectNode> list = new ArrayList<>(latest.values());
        list.sort(Comparator.comparing((ObjectNode m) -> m.get("id").asInt()).reversed());
        ObjectNode answer = reply(true, list.size() + " chats found");
        ArrayNode data = answer.putArray("data");
        for (ObjectNode m : list) {
            String other = user.equals(m.get("sender_id").asText()) ? m.get("recipient_id").asText() : m.get("sender_id").asText();
            ObjectNode agent = byId(agents, other);
            data.add(messageJson(m).put("reciver_profile_image", agent == null ? "uploads/guest.png" : agent.get("profile_image").asText()));
        }
        return answer;
    }

    private ObjectNode chatHistory(Map<String, String> q) {
        String a = required(q, "sender_id"), b = required(q, "recipient_id"), property = required(q, "property_id");
        Integer group = groups.get(conversation(a, b, property));
        List<ObjectNode> list = find(messages, m -> group != null && m.get("group_id").asInt() == group);
        ObjectNode answer = reply(true, list.size() + " messages found");
        ArrayNode data = answer.putArray("data");
        for (ObjectNode m : list) data.add(messageJson(m));
        return answer;
    }

    private ObjectNode sendMessage(Map<String, String> q) {
        String sender = required(q, "sender_id"), recipient = required(q, "recipient_id"), text = required(q, "message");
        ObjectNode property = byId(properties, required(q, "property_id"));
        if (property == null) throw new Fail(404, "Property not found");
        ObjectNode answer = reply(true, "Message sent");
        answer.set("data", messageJson(storeMessage(sender, recipient, property.get("id").asInt(), text, now())));
        return answer;
    }

    // ---- agents ----

    private ObjectNode login(Map<String, String> q) {
        String email = required(q, "email"), password = required(q, "password");
        ObjectNode agent = agentByEmail(email);
        if (agent == null || !agent.get("password").asText().equals(password)) throw new Fail(401, "Invalid email or password");
        return agentReply("Login successful", agent);
    }

    /** A new agency with the new agent as its admin, on the free package. */
    private ObjectNode registerAgent(Map<String, String> q) {
        for (String field : new String[]{"agent_name", "email", "phone", "password", "agency_name", "country", "city"}) required(q, field);
        checkNewEmail(q.get("email"));
        ObjectNode agency = agencies.addObject().put("id", nextId(agencies)).put("agency_name", q.get("agency_name").trim());
        ObjectNode agent = newAgent(q, agency.get("id").asInt(), "admin", q.get("country").trim(), q.get("city").trim());
        return agentReply("Registration successful", agent);
    }

    private ObjectNode addChildAgent(Map<String, String> q) {
        ObjectNode admin = agent(q);
        if (!"admin".equals(admin.get("role").asText())) throw new Fail(400, "Only an agency admin can add agents.");
        for (String field : new String[]{"agent_name", "email", "phone", "password"}) required(q, field);
        checkNewEmail(q.get("email"));
        ObjectNode agent = newAgent(q, admin.get("agency_id").asInt(), "agent", admin.get("country").asText(), admin.get("city").asText());
        ObjectNode answer = reply(true, "Agent added");
        answer.set("data", agentJson(agent, false));
        return answer;
    }

    private ObjectNode newAgent(Map<String, String> q, int agencyId, String role, String country, String city) {
        return agents.addObject().put("id", nextId(agents)).put("agent_name", q.get("agent_name").trim())
                .put("email", q.get("email").trim()).put("password", q.get("password")).put("phone", q.get("phone").trim())
                .put("country", country).put("city", city).put("agency_id", agencyId).put("role", role)
                .put("package_status", "free").put("profile_image", "uploads/agent.png");
    }

    private void checkNewEmail(String email) {
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Invalid email address.");
        if (agentByEmail(email) != null) throw new Fail(400, "Email already registered.");
    }

    private ObjectNode childAgents(ObjectNode agent) {
        Set<Integer> team = teamIds(agent);
        List<ObjectNode> list = find(agents, a -> team.contains(a.get("id").asInt()) && a.get("id").asInt() != agent.get("id").asInt());
        ObjectNode answer = reply(true, list.size() + " agents found");
        ArrayNode data = answer.putArray("data");
        for (ObjectNode a : list) data.add(agentJson(a, false));
        return answer;
    }

    /** Removes a (non-admin) agent and its chats; its properties, with their inquiries, pass to its agency's admin. */
    private ObjectNode deleteAgent(ObjectNode agent) {
        if ("admin".equals(agent.get("role").asText())) throw new Fail(400, "An agency admin cannot be deleted.");
        String id = agent.get("id").asText();
        ObjectNode admin = find(agents, a -> a.get("agency_id").asInt() == agent.get("agency_id").asInt()
                && "admin".equals(a.get("role").asText())).get(0);
        for (ObjectNode p : find(properties, p -> p.get("agent_id").asText().equals(id))) p.put("agent_id", admin.get("id").asInt());
        List<ObjectNode> others = find(agents, a -> a != agent);
        agents.removeAll().addAll(others);
        List<ObjectNode> kept = find(messages, m -> !m.get("sender_id").asText().equals(id) && !m.get("recipient_id").asText().equals(id));
        messages.removeAll().addAll(kept);
        return reply(true, "Agent deleted");
    }

    private ObjectNode agentReply(String message, ObjectNode agent) {
        ObjectNode answer = reply(true, message);
        answer.set("data", agentJson(agent, true));
        return answer;
    }

    /** The agent without its password; the dashboard counts cover the agency for an admin, the agent's own otherwise. */
    private ObjectNode agentJson(ObjectNode agent, boolean dashboard) {
        ObjectNode json = agent.deepCopy();
        json.remove("password");
        json.put("agency_name", agencyName(agent));
        if (dashboard) {
            List<ObjectNode> own = agentProperties(agent, null);
            json.putObject("dashboard_info")
                    .put("sale_properties", own.stream().filter(p -> p.get("type").asText().equalsIgnoreCase("sale")).count())
                    .put("rent_properties", own.stream().filter(p -> p.get("type").asText().equalsIgnoreCase("rent")).count())
                    .put("inquiries", inquiriesOf(agent).get("data").size())
                    .put("total_agents", teamIds(agent).size() - 1);
        }
        return json;
    }

    /** The agent's id, with all its agency's agents when it is the agency admin. */
    private Set<Integer> teamIds(ObjectNode agent) {
        Set<Integer> ids = new TreeSet<>();
        ids.add(agent.get("id").asInt());
        if ("admin".equals(agent.get("role").asText())) {
            for (ObjectNode a : find(agents, a -> a.get("agency_id").asInt() == agent.get("agency_id").asInt())) ids.add(a.get("id").asInt());
        }
        return ids;
    }

    private String agencyName(ObjectNode agent) {
        ObjectNode agency = byId(agencies, agent.get("agency_id").asText());
        return agency == null ? "" : agency.get("agency_name").asText();
    }

    private ObjectNode agent(Map<String, String> q) {
        ObjectNode agent = byId(agents, required(q, "agent_id"));
        if (agent == null) throw new Fail(404, "Agent not found");
        return agent;
    }

    private ObjectNode agentByEmail(String email) {
        List<ObjectNode> found = find(agents, a -> a.get("email").asText().equalsIgnoreCase(email.trim()));
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- helpers ----

    private static ObjectNode reply(boolean status, String message) {
        return JSON.createObjectNode().put("status", status).put("message", message);
    }

    private static boolean available(ObjectNode property) {
        return property.get("is_available").asInt() == 1;
    }

    private static String text(ObjectNode node, String field) {
        return node.get(field).asText().toLowerCase();
    }

    private static String required(Map<String, String> q, String key) {
        String value = q.get(key);
        if (value == null || value.trim().isEmpty()) throw new Fail(400, "Missing " + key + ".");
        return value.trim();
    }

    private static double number(Map<String, String> q, String key) {
        try {
            return Double.parseDouble(required(q, key));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid " + key + ".");
        }
    }

    private static List<ObjectNode> find(ArrayNode list, Predicate<ObjectNode> test) {
        List<ObjectNode> found = new ArrayList<>();
        for (JsonNode node : list) {
            if (test.test((ObjectNode) node)) found.add((ObjectNode) node);
        }
        return found;
    }

    private static ObjectNode byId(ArrayNode list, String id) {
        for (JsonNode node : list) {
            if (node.get("id").asText().equals(id == null ? null : id.trim())) return (ObjectNode) node;
        }
        return null;
    }

    private static int nextId(ArrayNode list) {
        int max = 0;
        for (JsonNode node : list) max = Math.max(max, node.path("id").asInt()); // the new node has no id yet
        return max + 1;
    }
}
