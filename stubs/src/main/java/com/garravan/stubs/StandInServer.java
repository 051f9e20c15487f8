/*
 * Stand-in for the outside systems of the application, for local runs and tests; it is NOT the
 * real systems. It stands in for SAP Cloud Integration (CPI) OData and web APIs, the Partner
 * Directory, SAP Integration Advisor / TPM API, SAP API Management, the SAP PI/PO HTTP and SOAP
 * APIs, SAP Event Mesh (an embedded ActiveMQ Artemis AMQP 1.0 broker plus the management REST
 * API), the OpenAI API and SMTP (GreenMail).
 * Everything listens on 127.0.0.1 only: HTTP on stubs.http.port / STUBS_HTTP_PORT (8099), AMQP on
 * stubs.amqp.port / STUBS_AMQP_PORT (5672), SMTP on stubs.smtp.port / STUBS_SMTP_PORT (3025).
 * The HTTP side keeps what it is sent in memory and answers from it.
 */
package com.garravan.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.config.Configuration;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.ActiveMQServer;
import org.apache.activemq.artemis.core.postoffice.impl.LocalQueueBinding;
import org.apache.activemq.artemis.core.server.Queue;
import org.apache.activemq.artemis.core.server.RoutingContext;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.server.impl.AddressInfo;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class StandInServer {

    static final ObjectMapper M = new ObjectMapper();
    static final SecureRandom RANDOM = new SecureRandom();
    static final String WS = "/itspaces/odata/1.0/workspace.svc";
    static final String CPI = "/api/v1";
    static final String[] ODATA_ROOTS = {WS, "/apiportal/api/1.0/Management.svc", "/apiportal/api/1.0/Transport.svc", "/apiportal/api/1.0", CPI};
    static final String EM = "/hub/rest/api/v1/management/messaging";
    static final String BASIS = "http://sap.com/xi/BASIS";
    static final String AF = "urn:com.sap.aii.mdt.server.adapterframework.ws";
    static final String MDT_DATA = "urn:com.sap.aii.mdt.api.data";

    /**
     * Issued tokens stay valid until the process ends, even though token() reports expires_in
     * 3600. A real OAuth server stops accepting a token once that time has passed.
     */
    static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /**
     * All entity sets live in memory only, so everything posted is gone when the process restarts.
     * Real tenants keep their content across restarts.
     */
    static final Map<String, List<ObjectNode>> SETS = new ConcurrentHashMap<>();
    static final Map<String, JsonNode> TPM_DOCS = new ConcurrentHashMap<>();
    static final Map<String, List<ObjectNode>> PI = new ConcurrentHashMap<>();
    static final Map<String, List<Element>> DIRECTORY = new ConcurrentHashMap<>();
    static final Document HOLDER = newDocument();

    static ActiveMQServer broker;
    static GreenMail mail;

    /** The broker's anycast queues that clients made: not internal, temporary or the broker's own ($..., activemq.*). */
    static List<Queue> userQueues() {
        List<Queue> queues = new ArrayList<>();
        for (String name : broker.getActiveMQServerControl().getQueueNames(RoutingType.ANYCAST.name())) {
            Queue queue = broker.locateQueue(name);
            if (queue != null && !queue.isInternalQueue() && !queue.isTemporary() && !name.startsWith("$") && !name.startsWith("activemq.")) queues.add(queue);
        }
        return queues;
    }

    public static void main(String[] args) throws Exception {
        // The broker's audit log asks Subject.getSubject, which JDK 24+ no longer supports; it stays off.
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.activemq.audit", "warn");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn"));
        int httpPort = port("stubs.http.port", "STUBS_HTTP_PORT", 8099);
        int amqpPort = port("stubs.amqp.port", "STUBS_AMQP_PORT", 5672);
        int smtpPort = port("stubs.smtp.port", "STUBS_SMTP_PORT", 3025);

        Configuration config = new ConfigurationImpl() .setPersistenceEnabled(false) .setSecurityEnabled(false)
            .setJournalDirectory(System.getProperty("java.io.tmpdir") + "/garravan-stubs-journal")
            .addAcceptorConfiguration("amqp", "tcp://127.0.0.1:" + amqpPort + "?protocols=AMQP")
            .addAddressSetting("#", new AddressSettings().setAutoCreateQueues(true).setAutoCreateAddresses(true)
                .setDefaultAddressRoutingType(RoutingType.ANYCAST).setDefaultQueueRoutingType(RoutingType.ANYCAST));
        EmbeddedActiveMQ embedded = new EmbeddedActiveMQ().setConfiguration(config).start();
        broker = embedded.getActiveMQServer();

        mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 100);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        http.createContext("/", StandInServer::handle);
        http.start();

        set(WS + "/RuntimeLocations").add(obj("id", "cloudintegration", "displayName", "Cloud Integration",
            "typeId", "cloudintegration", "state", "Active"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.stop(0);
            mail.stop();
            try {
                embedded.stop();
            } catch (Exception ignored) {
                // shutting down anyway
            }
        }));
        if (!broker.isActive()) throw new IllegalStateException("The AMQP broker did not start");
        System.out.println("stand-in ready (http " + httpPort + ", amqp " + amqpPort + ", smtp " + smtpPort + ")");
    }

    // ------------------------------------------------------------------ HTTP plumbing

    record Res(int status, String type, byte[] body, Map<String, String> headers) {
        Res(int status, String type, byte[] body) {
            this(status, type, body, new LinkedHashMap<>());
        }
    }

    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> q = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method");
            this.method = override != null ? override.toUpperCase() : ex.getRequestMethod().toUpperCase();
            this.path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String part : raw.split("&")) {
                    int i = part.indexOf('=');
                    q.put(dec(i < 0 ? part : part.substring(0, i), true), i < 0 ? "" : dec(part.substring(i + 1), true));
                }
            }
            this.body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonNode json() {
            try {
                return body.length == 0 ? null : M.readTree(body);
            } catch (Exception e) {
                return null;
            }
        }

        String user() {
            String auth = header("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                return pair.contains(":") ? pair.substring(0, pair.indexOf(':')) : pair;
            }
            return auth != null ? "oauth-client" : "anonymous";
        }

        /** Decoded path segments after the given prefix. */
        List<String> segs(String prefix) {
            List<String> out = new ArrayList<>();
            for (String s : path.substring(Math.min(prefix.length(), path.length())).split("/")) {
                if (!s.isEmpty()) out.add(dec(s, false));
            }
            return out;
        }
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            Res res;
            Req r = null;
            try {
                r = new Req(ex);
                res = route(r);
            } catch (Exception e) {
                res = error(e instanceof IllegalArgumentException ? 400 : 500, String.valueOf(e.getMessage()));
            }
            // A CSRF token and a session cookie are handed out whenever one is fetched, but no
            // incoming request's token is ever checked. Cloud Integration, by contrast, refuses
            // modifying requests that lack a valid fetched token.
            if (r != null && "Fetch".equalsIgnoreCase(r.header("X-CSRF-Token"))) {
                res.headers().put("X-CSRF-Token", hex(16));
                res.headers().put("Set-Cookie", "JSESSIONID=" + hex(16) + "; Path=/; HttpOnly");
            }
            res.headers().forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            if (res.type() != null) ex.getResponseHeaders().set("Content-Type", res.type());
            boolean empty = res.body() == null || res.body().length == 0 || res.status() == 204;
            ex.sendResponseHeaders(res.status(), empty ? -1 : res.body().length);
            if (!empty) ex.getResponseBody().write(res.body());
        } catch (Exception e) {
            System.err.println("stand-in: " + e);
        }
    }

    static Res route(Req r) throws Exception {
        String p = r.path;
        String auth = r.header("Authorization");
        // Only a Bearer token this process did not issue is refused here. A request with no
        // Authorization header, or with any Basic credentials, passes through, whereas the real
        // APIs demand valid credentials.
        if (auth != null && auth.startsWith("Bearer ") && !p.startsWith("/v1/") && !TOKENS.contains(auth.substring(7).trim())) {
            return error(401, "Invalid or expired access token");
        }
        if (p.endsWith("/oauth/token") && r.method.equals("POST")) return token(r);
        if (p.startsWith("/stub/mails")) return mails();
        if (p.startsWith("/stub/pi/")) return piStore(r);
        if (p.startsWith("/v1/")) return OpenAi.handle(r);
        if (p.startsWith(EM)) return EventMesh.handle(r);
        if (p.startsWith("/api/1.0")) return Tpm.handle(r);
        // "/tenant/<name>" before a CPI path gives a second tenant its own store (two agents on one stand-in).
        String tenant = p.startsWith("/tenant/") ? p.substring(0, Math.max(p.indexOf('/', 8), 8)) : "";
        String local = p.substring(tenant.length());
        if (local.startsWith("/itspaces/Operations/")) return Cpi.web(r, tenant, local.substring("/itspaces/Operations/".length()));
        if (local.startsWith(WS + "/ContentEntities.ContentPackages")) return Cpi.workspace(r, tenant);
        if (p.matches("(/tenant/[^/]+)?/api/v1/JmsBrokers\\('Broker1'\\)")) return Cpi.jmsBroker();
        if (p.startsWith("/http/") || p.startsWith("/cxf/")) return Cpi.message(r);
        if (p.startsWith("/apiportal/api/1.0/Transport.svc/APIProxies") && r.method.equals("POST")) return Cpi.importApiProxy(r);
        if (p.startsWith("/apiportal/api/1.0/Transport.svc/APIProxies") && r.method.equals("GET")) return Cpi.exportApiProxy(r);
        for (String root : ODATA_ROOTS) {
            if (local.equals(root) || local.startsWith(root + "/")) return OData.handle(r, tenant + root);
        }
        if (p.equals("/itspaces") || p.equals("/itspaces/")) return json(200, obj("d", obj("EntitySets", List.of())));
        if (p.startsWith("/XISOAPAdapter/") || p.startsWith("/AdapterFramework/") || p.startsWith("/mdt/")
            || p.startsWith("/rep/") || p.startsWith("/dir/") || p.startsWith("/webdynpro/")) {
            return Pi.http(r);
        }
        if (r.method.equals("POST") && r.text().stripLeading().startsWith("<")) return Soap.handle(r);
        // a HEAD on a PI/PO SOAP service (IntegratedConfiguration750InService, ...) tells that it is deployed
        if (r.method.equals("HEAD") && p.matches("/\\w+InService/.*")) return new Res(200, null, null);
        return error(404, "No resource at " + p);
    }

    static Res token(Req r) {
        String auth = r.header("Authorization");
        String body = r.text();
        // Any Basic credentials are accepted and never checked. The real token endpoint verifies
        // the client id and secret before issuing a token.
        if (auth == null || !auth.startsWith("Basic ") || !body.contains("grant_type=client_credentials")) {
            return json(401, obj("error", "invalid_client", "error_description", "client credentials with grant_type=client_credentials required"));
        }
        String token = hex(24);
        TOKENS.add(token);
        return json(200, obj("access_token", token, "token_type", "bearer", "expires_in", 3600, "scope", "uaa.resource"));
    }

    static Res mails() throws Exception {
        ArrayNode out = M.createArrayNode();
        for (MimeMessage m : mail.getReceivedMessages()) {
            out.add(obj("from", join(m.getFrom()), "to", join(m.getAllRecipients()), "subject", m.getSubject(),
                "body", GreenMailUtil.getBody(m)));
        }
        return json(200, out);
    }

    static String join(Address[] addresses) {
        return addresses == null ? "" : Arrays.stream(addresses).map(Address::toString).collect(Collectors.joining(", "));
    }

    /** JSON collections of PI data that has no write API of its own: messages, processes, alerts, swcs, channels. */
    static Res piStore(Req r) {
        List<String> segs = r.segs("/stub/pi/");
        List<ObjectNode> list = PI.computeIfAbsent(segs.getFirst(), k -> Collections.synchronizedList(new ArrayList<>()));
        switch (r.method) {
            case "POST" -> {
                JsonNode body = r.json();
                if (body == null) return error(400, "JSON object or array expected");
                for (JsonNode item : body.isArray() ? body : M.createArrayNode().add(body)) {
                    ObjectNode o = (ObjectNode) item.deepCopy();
                    if (segs.getFirst().equals("messages")) Pi.completeMessage(o);
                    list.add(o);
                }
                return json(201, body);
            }
            case "DELETE" -> {
                list.clear();
                return new Res(204, null, null);
            }
            default -> { return json(200, list); }
        }
    }

    // ------------------------------------------------------------------ generic OData v2 store

    record Seg(String name, Map<String, String> key) {
    }

    static final class OData {

        static Res handle(Req r, String root) throws Exception {
            List<String> parts = r.segs(root);
            if (parts.isEmpty()) {
                List<String> names = SETS.keySet().stream().filter(k -> k.startsWith(root + "/")).map(k -> k.substring(root.length() + 1)).sorted().toList();
                return json(200, obj("d", obj("EntitySets", names)));
            }
            Seg s0 = seg(parts.getFirst());
            Res function = parts.size() == 1 && s0.key() == null && r.method.equals("POST") ? functionImport(r, root, s0.name()) : null;
            if (function != null) return function;
            String set0 = root + "/" + s0.name();
            if (parts.size() == 1 && s0.key() == null) return collection(r, set0, null, null);
            ObjectNode parent = find(set0, s0.key(), null);
            int i = 1;
            if (parts.size() > i && parts.get(i).equals("$links")) i++;
            if (parts.size() == i) return entity(r, set0, s0.key(), parent, null);
            if (parts.get(i).equals("$value")) return value(r, set0, s0.key(), parent, null);
            Seg s1 = seg(parts.get(i));
            String set1 = SETS.containsKey(root + "/" + s1.name()) ? root + "/" + s1.name()
                : SETS.keySet().stream().filter(k -> k.startsWith(root + "/") && k.endsWith(s1.name())).findFirst().orElse(root + "/" + s1.name());
            String ref = set0 + s0.key();
            Predicate<ObjectNode> rel = child -> related(child, ref, s0, parent);
            if (s1.key() == null && parts.size() == i + 1) return collection(r, set1, rel, ref);
            // a keyless navigation (e.g. ErrorInformation of a runtime artifact) is the one related entity
            ObjectNode child = s1.key() == null ? set(set1).stream().filter(rel).findFirst().orElse(null) : find(set1, s1.key(), rel);
            if (parts.size() > i + 1 && parts.get(i + 1).equals("$value")) return value(r, set1, s1.key(), child, ref);
            return entity(r, set1, s1.key(), child, ref);
        }

        /** SaveAsVersion and Deploy function imports of the CPI public API. */
        static Res functionImport(Req r, String root, String name) {
            String id = unquote(r.q.getOrDefault("Id", ""));
            if (name.endsWith("SaveAsVersion")) {
                ObjectNode artifact = find(root + "/" + name.replace("SaveAsVersion", "s"), Map.of("Id", id), null);
                if (artifact == null) return error(404, "Artifact " + id + " not found");
                artifact.put("Version", unquote(r.q.getOrDefault("SaveAsVersion", "1.0.0")));
                return json(200, obj("d", clean(artifact)));
            }
            // Deployment finishes within this one call: the runtime artifact is STARTED and the
            // build status is SUCCESS at once. On a real tenant, deployment runs asynchronously,
            // and clients poll its status through the returned task id.
            if (name.startsWith("Deploy") && name.endsWith("DesigntimeArtifact")) {
                String setName = root + "/" + name.substring("Deploy".length()) + "s";
                ObjectNode artifact = find(setName, Map.of("Id", id), null);
                if (artifact == null) return error(404, "Artifact " + id + " not found");
                List<ObjectNode> runtime = set(root + "/IntegrationRuntimeArtifacts");
                String location = r.q.getOrDefault("RuntimeLocationId", "cloudintegration");
                runtime.removeIf(e -> id.equals(e.path("Id").asText()));
                runtime.add(obj("Id", id, "Version", artifact.path("Version").asText("1.0.0"), "Name", artifact.path("Name").asText(id),
                    "Type", name.contains("Integration") ? "INTEGRATION_FLOW" : name.replace("Deploy", "").replace("DesigntimeArtifact", "").toUpperCase(),
                    "DeployedBy", r.user(), "DeployedOn", odataDate(System.currentTimeMillis()), "Status", "STARTED",
                    "RuntimeLocationId", location, "LogLevel", "INFO"));
                String taskId = hex(16);
                set(root + "/BuildAndDeployStatus").add(obj("TaskId", taskId, "Status", "SUCCESS"));
                return new Res(202, "text/plain", taskId.getBytes(StandardCharsets.UTF_8));
            }
            return null;
        }

        static Res collection(Req r, String setName, Predicate<ObjectNode> rel, String ref) {
            List<ObjectNode> set = set(setName);
            if (r.method.equals("GET")) {
                List<ObjectNode> items;
                synchronized (set) {
                    items = new ArrayList<>(set);
                }
                if (rel != null) items.removeIf(rel.negate());
                // Only comparisons joined by and, or and not are understood. A filter that uses an
                // OData function such as substringof fails with 400 here, while the real OData v2
                // service evaluates it.
                if (r.q.containsKey("$filter")) items.removeIf(new Filter(r.q.get("$filter")).parse().negate());
                if (r.q.containsKey("$orderby")) {
                    // Only the first comma-separated $orderby key is used, and any later keys are
                    // ignored. OData lets a client sort by several keys.
                    String[] order = r.q.get("$orderby").split(",")[0].trim().split("\\s+");
                    Comparator<ObjectNode> c = (a, b) -> compare(a.path(order[0]), b.path(order[0]));
                    items.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? c.reversed() : c);
                }
                int total = items.size();
                int skip = Integer.parseInt(r.q.getOrDefault("$skip", "0"));
                int top = Integer.parseInt(r.q.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
                items = items.subList(Math.min(skip, total), (int) Math.min(total, (long) skip + top));
                ArrayNode results = M.createArrayNode();
                String select = r.q.get("$select");
                for (ObjectNode e : items) {
                    ObjectNode c = clean(e);
                    if (select != null) c.retain(Arrays.stream(select.split(",")).map(String::trim).toList());
                    results.add(c);
                }
                ObjectNode d = obj("results", results);
                if ("allpages".equals(r.q.get("$inlinecount"))) d.put("__count", String.valueOf(total));
                return json(200, obj("d", d));
            }
            if (!r.method.equals("POST")) return error(405, r.method + " not allowed on a collection");
            JsonNode body = r.json();
            ObjectNode e;
            if (body != null && body.isObject()) {
                e = (ObjectNode) body.deepCopy();
            } else {
                e = obj("Id", hex(8), "ContentType", Objects.toString(r.header("Content-Type"), "application/octet-stream"),
                    "__value", Base64.getEncoder().encodeToString(r.body));
            }
            if (ref != null) e.put("__parent", ref);
            stamp(setName, e);
            if (pkName(e) == null) e.put("Id", hex(8));
            synchronized (set) {
                String identity = identity(e);
                if (set.stream().anyMatch(x -> identity(x).equals(identity))) return error(409, "Entity " + identity + " already exists in " + setName);
                set.add(e);
            }
            return json(201, obj("d", clean(e)));
        }

        /** Partner Directory entries carry their creation and change times, as the CPI API gives them. */
        static void stamp(String setName, ObjectNode e) {
            if (!setName.matches(".*" + CPI + "/((String|Binary)Parameters|(Alternative)?Partners)")) return;
            String now = odataDate(System.currentTimeMillis());
            if (!e.hasNonNull("CreatedTime")) e.put("CreatedTime", now);
            e.put("LastModifiedTime", now);
        }

        static Res entity(Req r, String setName, Map<String, String> key, ObjectNode e, String ref) {
            switch (r.method) {
                case "GET" -> { return e == null ? error(404, "Entity " + key + " not found in " + setName) : json(200, obj("d", clean(e))); }
                case "PUT", "PATCH", "MERGE", "POST" -> {
                    if (e != null && e.path("Locked").asBoolean(false)) return error(423, "Artifact " + pk(e) + " is locked by another user");
                    JsonNode body = r.json();
                    if (body != null && !body.isObject()) return error(400, "JSON object expected");
                    if (e == null) {
                        e = M.createObjectNode();
                        for (Map.Entry<String, String> k : key.entrySet()) {
                            if (!k.getKey().isEmpty() && !(k.getKey().equals("Version") && k.getValue().equals("active"))) e.put(k.getKey(), k.getValue());
                        }
                        if (body != null) e.setAll((ObjectNode) body);
                        if (pkName(e) == null) e.put("Id", key.getOrDefault("", hex(8)));
                        if (ref != null) e.put("__parent", ref);
                        stamp(setName, e);
                        set(setName).add(e);
                        return json(201, obj("d", clean(e)));
                    }
                    if (body != null) e.setAll((ObjectNode) body);
                    stamp(setName, e);
                    return new Res(204, null, null);
                }
                case "DELETE" -> {
                    if (e == null) return error(404, "Entity " + key + " not found in " + setName);
                    ObjectNode gone = e;
                    set(setName).removeIf(x -> x == gone);
                    return new Res(204, null, null);
                }
                default -> { return error(405, r.method + " not allowed"); }
            }
        }

        static Res value(Req r, String setName, Map<String, String> key, ObjectNode e, String ref) {
            if (r.method.equals("GET")) {
                byte[] content = e == null ? null : binary(e);
                return content == null ? error(404, "No content for " + key + " in " + setName) : new Res(200, "application/octet-stream", content);
            }
            ObjectNode target = e != null ? e : M.createObjectNode();
            if (e == null) {
                Map<String, String> keys = key == null ? Map.of() : key;
                keys.forEach((k, v) -> {
                    if (!k.isEmpty()) target.put(k, v);
                });
                if (pkName(target) == null) target.put("Id", keys.getOrDefault("", hex(8)));
                if (ref != null) target.put("__parent", ref);
                set(setName).add(target);
            }
            target.put("__value", Base64.getEncoder().encodeToString(r.body));
            return new Res(204, null, null);
        }

        static byte[] binary(JsonNode e) {
            if (e.hasNonNull("__value")) return Base64.getDecoder().decode(e.get("__value").asText());
            for (Iterator<String> it = e.fieldNames(); it.hasNext(); ) {
                String f = it.next();
                if (f.endsWith("Content") && e.get(f).isTextual()) {
                    try {
                        return Base64.getMimeDecoder().decode(e.get(f).asText());
                    } catch (IllegalArgumentException notBase64) {
                        return e.get(f).asText().getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
            return null;
        }

        /** A child belongs to the parent when it was stored under it, shares its composite key, or holds its key in a foreign key. */
        static boolean related(ObjectNode child, String ref, Seg parentSeg, ObjectNode parent) {
            if (child.has("__parent")) return child.get("__parent").asText().equals(ref);
            Map<String, String> key = parentSeg.key();
            if (!key.containsKey("")) {
                return key.entrySet().stream().allMatch(k -> child.has(k.getKey()) && child.get(k.getKey()).asText().equals(k.getValue()));
            }
            String value = key.get("");
            List<String> candidates = new ArrayList<>();
            String singular = parentSeg.name().endsWith("ies") ? parentSeg.name().replaceAll("ies$", "y") : parentSeg.name().replaceAll("s$", "");
            String[] words = singular.split("(?<=[a-z])(?=[A-Z])");
            for (int i = 0; i < words.length; i++) candidates.add(String.join("", Arrays.copyOfRange(words, i, words.length)) + "Id");
            String parentKey = parent != null ? pkName(parent) : null;
            if (parentKey != null && !List.of("Id", "id", "name", "Name", "ObjectId").contains(parentKey)) candidates.add(parentKey);
            return candidates.stream().anyMatch(c -> child.has(c) && child.get(c).asText().equals(value));
        }
    }

    static List<ObjectNode> set(String name) {
        return SETS.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    static ObjectNode find(String setName, Map<String, String> key, Predicate<ObjectNode> rel) {
        List<ObjectNode> set = set(setName);
        synchronized (set) {
            return set.stream().filter(e -> rel == null || rel.test(e)).filter(e -> matches(e, key)).findFirst().orElse(null);
        }
    }

    static boolean matches(JsonNode e, Map<String, String> key) {
        if (key.containsKey("")) return key.get("").equals(pk(e));
        for (Map.Entry<String, String> k : key.entrySet()) {
            if (k.getKey().equals("Version") && k.getValue().equals("active")) continue;
            if (!e.has(k.getKey()) || !e.get(k.getKey()).asText().equals(k.getValue())) return false;
        }
        return true;
    }

    static final List<String> KEYS = List.of("Id", "id", "ObjectId", "name", "Name", "TechnicalName", "Pid");
    static final List<String> EXTRA_IDENTITY = List.of("Pid", "map_name", "Agency", "Scheme", "RunId", "ChildCount");

    static String pkName(JsonNode e) {
        for (String k : KEYS) {
            if (e.hasNonNull(k)) return k;
        }
        List<String> names = new ArrayList<>();
        e.fieldNames().forEachRemaining(names::add);
        return names.stream().filter(n -> n.endsWith("Guid")).findFirst()
            .orElse(names.stream().filter(n -> n.endsWith("Id") && !n.startsWith("__")).findFirst().orElse(null));
    }

    static String pk(JsonNode e) {
        String n = pkName(e);
        return n == null ? null : e.get(n).asText();
    }

    static String identity(JsonNode e) {
        String n = pkName(e);
        StringBuilder b = new StringBuilder(n + "='" + pk(e) + "'");
        for (String x : EXTRA_IDENTITY) {
            if (!x.equals(n) && e.has(x)) b.append(',').append(x).append("='").append(e.get(x).asText()).append("'");
        }
        if (e.has("__parent")) b.append(",parent=").append(e.get("__parent").asText());
        return b.toString();
    }

    static Seg seg(String s) {
        int i = s.indexOf('(');
        if (i < 0 || !s.endsWith(")")) return new Seg(s, null);
        Map<String, String> key = new LinkedHashMap<>();
        String inner = s.substring(i + 1, s.length() - 1);
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : inner.toCharArray()) {
            if (c == '\'') quoted = !quoted;
            if (c == ',' && !quoted) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        for (String part : parts) {
            int eq = part.indexOf('=');
            boolean named = eq > 0 && !part.substring(0, eq).contains("'");
            key.put(named ? part.substring(0, eq).trim() : "", unquote(named ? part.substring(eq + 1).trim() : part.trim()));
        }
        return new Seg(s.substring(0, i), key);
    }

    static String unquote(String v) {
        Matcher m = Pattern.compile("^(?:[a-zA-Z]+)?'(.*)'$", Pattern.DOTALL).matcher(v);
        return m.matches() ? m.group(1).replace("''", "'") : v.matches("-?\\d+(\\.\\d+)?[LlMmDd]") ? v.substring(0, v.length() - 1) : v;
    }

    static ObjectNode clean(JsonNode e) {
        ObjectNode c = (ObjectNode) e.deepCopy();
        List<String> hidden = new ArrayList<>();
        c.fieldNames().forEachRemaining(f -> {
            if (f.startsWith("__")) hidden.add(f);
        });
        c.remove(hidden);
        return c;
    }

    /** OData $filter: eq ne gt ge lt le, and, or, not, parentheses; string, number, boolean, null and datetime literals. */
    static final class Filter {
        final List<String> t = new ArrayList<>();
        int i;

        Filter(String s) {
            Matcher m = Pattern.compile("\\s*([()]|[a-zA-Z]*'(?:[^']|'')*'|[^\\s()]+)").matcher(s);
            while (m.find()) t.add(m.group(1));
        }

        Predicate<JsonNode> parse() {
            Predicate<JsonNode> p = or();
            if (i < t.size()) throw new IllegalArgumentException("Unsupported $filter near " + t.get(i));
            return p;
        }

        Predicate<JsonNode> or() {
            Predicate<JsonNode> p = and();
            while (i < t.size() && t.get(i).equalsIgnoreCase("or")) {
                i++;
                p = p.or(and());
            }
            return p;
        }

        Predicate<JsonNode> and() {
            Predicate<JsonNode> p = atom();
            while (i < t.size() && t.get(i).equalsIgnoreCase("and")) {
                i++;
                p = p.and(atom());
            }
            return p;
        }

        Predicate<JsonNode> atom() {
            if (i + 1 > t.size()) throw new IllegalArgumentException("Incomplete $filter");
            if (t.get(i).equals("(")) {
                i++;
                Predicate<JsonNode> p = or();
                i++;
                return p;
            }
            if (t.get(i).equalsIgnoreCase("not")) {
                i++;
                return atom().negate();
            }
            if (i + 3 > t.size()) throw new IllegalArgumentException("Incomplete $filter");
            String prop = t.get(i++);
            String op = t.get(i++).toLowerCase();
            String lit = t.get(i++);
            return e -> {
                JsonNode v = e.path(prop);
                int c;
                if (lit.startsWith("datetime")) {
                    long ms = LocalDateTime.parse(unquote(lit).replace("Z", "")).toInstant(ZoneOffset.UTC).toEpochMilli();
                    c = Long.compare(dateMs(v), ms);
                } else if (lit.endsWith("'")) {
                    c = v.isMissingNode() || v.isNull() ? -1 : v.asText().compareTo(unquote(lit));
                } else if (lit.equals("null")) {
                    c = v.isMissingNode() || v.isNull() ? 0 : 1;
                } else if (lit.equals("true") || lit.equals("false")) {
                    c = v.asText().equals(lit) ? 0 : 1;
                } else {
                    c = Double.compare(v.asDouble(), Double.parseDouble(unquote(lit)));
                }
                return switch (op) {
                    case "eq" -> c == 0;
                    case "ne" -> c != 0;
                    case "gt" -> c > 0;
                    case "ge" -> c >= 0;
                    case "lt" -> c < 0;
                    case "le" -> c <= 0;
                    default -> throw new IllegalArgumentException("Unsupported $filter operator " + op);
                };
            };
        }
    }

    static int compare(JsonNode a, JsonNode b) {
        if (a.isNumber() && b.isNumber()) return Double.compare(a.asDouble(), b.asDouble());
        if (a.asText().startsWith("/Date(") || b.asText().startsWith("/Date(")) return Long.compare(dateMs(a), dateMs(b));
        return a.asText().compareTo(b.asText());
    }

    static long dateMs(JsonNode v) {
        String s = v.asText("");
        Matcher m = Pattern.compile("/Date\\((-?\\d+).*\\)/").matcher(s);
        if (m.matches()) return Long.parseLong(m.group(1));
        if (v.isNumber() || s.matches("-?\\d+")) return v.asLong();
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception e) {
            try {
                return LocalDateTime.parse(s.trim().replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (Exception notADate) {
                return Long.MIN_VALUE;
            }
        }
    }

    // ------------------------------------------------------------------ CPI web commands, message sending, API proxy import

    static final class Cpi {

        /** JMS queues that a Cloud Integration tenant's broker allows (its standard limit). */
        static final int MAX_JMS_QUEUES = 30;

        static Res web(Req r, String tenant, String command) {
            if (command.endsWith("RuntimeLocationListCommand")) {
                return json(200, obj("runtimeLocations", set(tenant + WS + "/RuntimeLocations").stream().map(StandInServer::clean).toList()));
            }
            if (command.endsWith("GetBuildNumberCommand")) {
                // the tenant's build: the last one posted to .../workspace.svc/BuildNumbers, else the first release
                List<ObjectNode> builds = set(tenant + WS + "/BuildNumbers");
                synchronized (builds) {
                    return json(200, obj("buildNumber", builds.isEmpty() ? "6.50.7" : builds.getLast().path("buildNumber").asText()));
                }
            }
            List<ObjectNode> runtime = set(tenant + CPI + "/IntegrationRuntimeArtifacts");
            if (command.endsWith("IntegrationComponentsListCommand")) {
                String location = r.q.get("runtimeLocationId");
                ArrayNode infos = M.createArrayNode();
                synchronized (runtime) {
                    for (ObjectNode a : runtime) {
                        if (location == null || location.equals(a.path("RuntimeLocationId").asText("cloudintegration"))) {
                            infos.add(obj("symbolicName", a.path("Id").asText(), "name", a.path("Name").asText(), "version", a.path("Version").asText(),
                                "type", a.path("Type").asText(), "deployedBy", a.path("DeployedBy").asText(), "deployedOn", dateMs(a.path("DeployedOn")),
                                "semanticState", a.path("Status").asText(), "logLevel", a.path("LogLevel").asText("INFO")));
                        }
                    }
                }
                return json(200, obj("artifactInformations", infos));
            }
            if (command.endsWith("IntegrationComponentSetMplLogLevelCommand") && r.method.equals("POST")) {
                JsonNode body = r.json();
                String name = body == null ? null : body.path("artifactSymbolicName").asText(null);
                ObjectNode artifact = name == null ? null : find(tenant + CPI + "/IntegrationRuntimeArtifacts", Map.of("", name), null);
                if (artifact == null) return error(404, "No deployed artifact " + name);
                artifact.put("LogLevel", body.path("mplLogLevel").asText("INFO"));
                return json(200, obj("artifactSymbolicName", name, "mplLogLevel", artifact.get("LogLevel").asText()));
            }
            if (command.endsWith("GetNodesCommand")) {
                // the tenant's one runtime node is this process: its CPU load and heap use in percent
                Runtime jvm = Runtime.getRuntime();
                double cpu = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad() * 100;
                double memory = (jvm.totalMemory() - jvm.freeMemory()) * 100.0 / jvm.maxMemory();
                String node = "worker-" + ProcessHandle.current().pid();
                return json(200, obj("nodes", List.of(obj("id", node, "name", node, "cpuUsage", Math.max(cpu, 0), "memoryUsage", memory))));
            }
            return error(404, "Unknown command " + command);
        }

        /**
         * The workspace API's packages and the artifacts of a package are the tenant's IntegrationPackages and
         * IntegrationDesigntimeArtifacts under their workspace names, so both APIs read and write one store.
         */
        static Res workspace(Req r, String tenant) {
            List<String> parts = r.segs(tenant + WS);
            Map<String, String> key = seg(parts.getFirst()).key();
            List<ObjectNode> packages = set(tenant + CPI + "/IntegrationPackages");
            List<ObjectNode> items = new ArrayList<>();
            synchronized (packages) {
                if (key == null && r.method.equals("POST")) {
                    JsonNode body = r.json();
                    if (body == null || !body.hasNonNull("TechnicalName")) return error(400, "TechnicalName expected");
                    ObjectNode created = (ObjectNode) body.deepCopy();
                    created.set("Id", created.remove("TechnicalName"));
                    created.set("Name", created.has("DisplayName") ? created.remove("DisplayName") : created.get("Id"));
                    if (packages.stream().anyMatch(x -> created.get("Id").equals(x.get("Id")))) {
                        return error(409, "Package " + created.get("Id").asText() + " already exists");
                    }
                    packages.add(created);
                    return json(201, obj("d", contentPackage(created)));
                }
                packages.stream().filter(x -> key == null || guid(x.path("Id").asText()).equals(key.get(""))).forEach(x -> items.add(contentPackage(x)));
            }
            if (key != null) {
                if (items.isEmpty() || parts.size() != 2 || !parts.get(1).equals("Artifacts")) return error(404, "No resource at " + r.path);
                String packageId = items.getFirst().path("TechnicalName").asText();
                items.clear();
                new ArrayList<>(set(tenant + CPI + "/IntegrationDesigntimeArtifacts")).stream().filter(a -> packageId.equals(a.path("PackageId").asText()))
                    .forEach(a -> items.add(obj("Name", a.path("Id").asText(), "DisplayName", a.path("Name").asText(a.path("Id").asText()),
                        "Type", bundleType(a), "Version", a.path("Version").asText(), "Description", a.path("Description").asText(""))));
            }
            if (r.q.containsKey("$filter")) items.removeIf(new Filter(r.q.get("$filter")).parse().negate());
            return json(200, obj("d", obj("results", items)));
        }

        static ObjectNode contentPackage(ObjectNode p) {
            ObjectNode view = clean(p);
            view.set("TechnicalName", view.remove("Id"));
            view.set("DisplayName", view.remove("Name"));
            return view.put("reg_id", guid(p.path("Id").asText()));
        }

        /** SAP-BundleType of the manifest in the artifact's content (IntegrationFlow, RESTAPIProvider, SOAPAPIProvider, ...). */
        static String bundleType(JsonNode artifact) {
            byte[] content = OData.binary(artifact);
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content == null ? new byte[0] : content))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    Matcher type = Pattern.compile("(?m)^SAP-BundleType:\\s*(\\S+)").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (entry.getName().equals("META-INF/MANIFEST.MF") && type.find()) return type.group(1);
                }
            } catch (Exception notABundle) {
                // content that is no bundle has no manifest
            }
            return "IntegrationFlow";
        }

        /** The tenant's JMS broker is the stand-in's broker: its queues and the bytes they hold, against its limits. */
        static Res jmsBroker() {
            List<Queue> queues = userQueues();
            long capacity = queues.stream().mapToLong(Queue::getPersistentSize).sum();
            return json(200, obj("d", obj("Key", "Broker1", "Capacity", capacity, "MaxCapacity", broker.getPagingManager().getMaxSize(),
                "QueueNumber", queues.size(), "MaxQueueNumber", MAX_JMS_QUEUES)));
        }

        /** A message sent to an IFlow endpoint: kept as a completed message processing log with one run, two steps and the payload as trace. */
        static Res message(Req r) {
            // No integration flow runs. The request body is echoed back with its own content type,
            // and the message is always logged as COMPLETED with two fixed steps. A real tenant
            // processes the message through the flow, which can change the reply or fail.
            if (r.method.equals("GET") && "Fetch".equalsIgnoreCase(r.header("X-CSRF-Token"))) return new Res(200, "text/plain", new byte[0]);
            List<String> segs = r.segs("/");
            Set<String> known = new HashSet<>();
            for (String s : List.of(CPI + "/IntegrationRuntimeArtifacts", CPI + "/IntegrationDesigntimeArtifacts")) {
                set(s).forEach(a -> known.add(a.path("Id").asText()));
            }
            String iflow = segs.subList(1, segs.size()).stream().filter(known::contains).findFirst().orElse(segs.size() > 1 ? segs.get(1) : "unknown");
            ObjectNode artifact = find(CPI + "/IntegrationRuntimeArtifacts", Map.of("", iflow), null);
            String logLevel = artifact != null ? artifact.path("LogLevel").asText("INFO") : "INFO";
            long start = System.currentTimeMillis();
            String guid = "A" + hex(14).toUpperCase();
            String runId = "R" + hex(14).toUpperCase();
            String correlation = Objects.requireNonNullElse(r.header("SAP_MplCorrelationId"), "C" + hex(14).toUpperCase());
            ObjectNode mpl = obj("MessageGuid", guid, "CorrelationId", correlation, "ApplicationMessageId", r.header("SAP_ApplicationID"),
                "IntegrationFlowName", iflow, "Status", "COMPLETED", "CustomStatus", "COMPLETED", "LogLevel", logLevel,
                "LogStart", odataDate(start), "LogEnd", odataDate(start + 5), "Sender", r.user(), "Receiver", iflow);
            set(CPI + "/MessageProcessingLogs").add(mpl);
            set(CPI + "/MessageProcessingLogRuns").add(obj("Id", runId, "MessageGuid", guid, "RunStart", odataDate(start),
                "RunStop", odataDate(start + 5), "OverallState", "COMPLETED", "LogLevel", logLevel));
            String[][] steps = {{"MessageStartEvent1", "StartEvent"}, {"MessageEndEvent1", "EndEvent"}};
            for (int i = 0; i < steps.length; i++) {
                set(CPI + "/MessageProcessingLogRunSteps").add(obj("RunId", runId, "ChildCount", i + 1, "StepId", steps[i][0], "ModelStepId", steps[i][0],
                    "ChildModelStepId", steps[i][0], "Activity", steps[i][1], "Status", "COMPLETED", "BranchId", "1",
                    "StepStart", odataDate(start + i), "StepStop", odataDate(start + i + 1)));
                set(CPI + "/TraceMessages").add(obj("TraceId", hex(8), "RunId", runId, "ChildCount", i + 1,
                    "MimeType", Objects.toString(r.header("Content-Type"), "application/octet-stream"), "PayloadSize", r.body.length,
                    "__value", Base64.getEncoder().encodeToString(r.body)));
            }
            Res res = new Res(200, Objects.toString(r.header("Content-Type"), "text/plain"), r.body);
            res.headers().put("SAP_MessageProcessingLogID", guid);
            return res;
        }

        /** Transport.svc import of an API proxy bundle: the proxy and its policies, endpoints and file resources become Management.svc entities. */
        /** API proxy bundles as last imported, by proxy name. */
        static final Map<String, byte[]> API_PROXY_BUNDLES = new ConcurrentHashMap<>();

        static Res exportApiProxy(Req r) {
            byte[] bundle = API_PROXY_BUNDLES.get(unquote(r.q.getOrDefault("name", "")));
            return bundle == null ? error(404, "No API proxy " + r.q.get("name")) : new Res(200, "application/octet-stream", bundle);
        }

        static Res importApiProxy(Req r) throws Exception {
            Map<String, List<String>> byFolder = new LinkedHashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String[] path = entry.getName().split("/");
                    if (!entry.isDirectory() && path.length >= 2) {
                        byFolder.computeIfAbsent(path[path.length - 2], k -> new ArrayList<>()).add(path[path.length - 1].replaceAll("\\.[^.]*$", ""));
                    }
                }
            }
            if (byFolder.isEmpty()) return error(400, "The body is not an API proxy bundle (zip)");
            String name = byFolder.getOrDefault("APIProxy", List.of(byFolder.keySet().iterator().next())).getFirst();
            API_PROXY_BUNDLES.put(name, r.body);
            String root = "/apiportal/api/1.0/Management.svc";
            ObjectNode lifeCycle = obj("changed_by", r.user(), "changed_at", System.currentTimeMillis(), "created_by", r.user());
            set(root + "/APIProxies").removeIf(e -> name.equals(e.path("name").asText()));
            set(root + "/APIProxies").add(obj("name", name, "title", name, "version", "1", "state", "DEPLOYED", "service_code", "REST",
                "isVersioned", false, "isChanged", false, "life_cycle", lifeCycle));
            String ref = root + "/APIProxies" + seg("APIProxies('" + name.replace("'", "''") + "')").key();
            Map<String, String> navigation = Map.of("Policy", "policies", "APIProxyEndPoint", "proxyEndPoints", "APITargetEndPoint", "targetEndPoints",
                "FileResource", "fileResources");
            // Only the names of the bundle's files become policies, endpoints and file resources;
            // their contents are not read. A real import creates these entities from the
            // definitions inside the bundle.
            navigation.forEach((folder, nav) -> {
                set(root + "/" + nav).removeIf(e -> ref.equals(e.path("__parent").asText()));
                byFolder.entrySet().stream().filter(f -> f.getKey().equalsIgnoreCase(folder)).flatMap(f -> f.getValue().stream())
                    .forEach(inner -> set(root + "/" + nav).add(obj("name", inner, "life_cycle", lifeCycle, "__parent", ref)));
            });
            ObjectNode d = obj("name", name, "life_cycle", lifeCycle);
            return json(201, obj("d", d));
        }
    }

    // ------------------------------------------------------------------ TPM / Integration Advisor (REST, PascalCase)

    static final class Tpm {
        static final Map<String, List<ObjectNode>> COLLECTIONS = new ConcurrentHashMap<>();

        static Res handle(Req r) {
            List<String> segs = r.segs("/api/1.0");
            String path = "/" + String.join("/", segs);
            switch (r.method) {
                case "GET" -> {
                    if (segs.isEmpty()) return json(200, new TreeSet<>(COLLECTIONS.keySet()));
                    JsonNode found = resolve(segs);
                    if (found == null) return error(404, "Not found: " + path);
                    if (found.isArray() && "true".equals(r.q.get("latest"))) found = latest(found);
                    return json(200, found);
                }
                case "POST" -> {
                    if (segs.size() == 3 && segs.get(0).equals("agreements") && segs.get(2).matches("activate|deactivate")) {
                        ObjectNode agreement = COLLECTIONS.containsKey("/agreements") ? byId(COLLECTIONS.get("/agreements"), segs.get(1)) : null;
                        if (agreement == null) return error(404, "Not found: " + path);
                        agreement.put("Activated", segs.get(2).equals("activate")).put("ModifiedDate", System.currentTimeMillis());
                        return json(200, agreement);
                    }
                    if (segs.size() == 4 && segs.get(0).equals("agreements") && segs.get(2).equals("b2bscenarios") && segs.get(3).equals("update")) {
                        return updateAgreementB2BScenarios(segs.get(1), r.json());
                    }
                    JsonNode body = r.json();
                    if (body == null || !body.isObject()) return error(400, "JSON object expected");
                    ObjectNode o = (ObjectNode) body.deepCopy();
                    if (!o.has("ObjectId")) o.put("ObjectId", hex(16));
                    o.put("ModifiedDate", o.path("ModifiedDate").asLong(System.currentTimeMillis()));
                    COLLECTIONS.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(o);
                    return json(201, o);
                }
                case "PUT" -> {
                    JsonNode body = r.json();
                    List<ObjectNode> parent = COLLECTIONS.get("/" + String.join("/", segs.subList(0, segs.size() - 1)));
                    ObjectNode item = parent == null ? null : byId(parent, segs.getLast());
                    if (item != null && body != null && body.isObject()) {
                        item.setAll((ObjectNode) body);
                        return json(200, item);
                    }
                    TPM_DOCS.put(path, body == null ? M.createObjectNode() : body);
                    return json(200, TPM_DOCS.get(path));
                }
                case "DELETE" -> {
                    List<ObjectNode> parent = COLLECTIONS.get("/" + String.join("/", segs.subList(0, Math.max(0, segs.size() - 1))));
                    boolean removed = TPM_DOCS.remove(path) != null | COLLECTIONS.remove(path) != null
                        | (parent != null && parent.removeIf(o -> ids(o).contains(segs.getLast())));
                    return removed ? new Res(204, null, null) : error(404, "Not found: " + path);
                }
                default -> { return error(405, r.method + " not allowed"); }
            }
        }

        /** Applies the edited B2B scenarios of the body's B2bScenarioIds to the agreement: they are no longer EDITED. */
        static Res updateAgreementB2BScenarios(String agreementId, JsonNode body) {
            ObjectNode agreement = COLLECTIONS.containsKey("/agreements") ? byId(COLLECTIONS.get("/agreements"), agreementId) : null;
            if (agreement == null) return error(404, "Not found: agreement " + agreementId);
            List<ObjectNode> b2bScenarios = COLLECTIONS.getOrDefault("/agreements/" + agreementId + "/b2bscenariodetails/"
                + agreement.path("B2bScenarioDetailsId").asText() + "/b2bscenarios", List.of());
            ArrayNode updated = M.createArrayNode();
            for (JsonNode id : body == null ? M.createArrayNode() : body.path("B2bScenarioIds")) {
                ObjectNode b2bScenario = byId(b2bScenarios, id.asText());
                if (b2bScenario == null) return error(404, "Not found: B2B scenario " + id.asText() + " of agreement " + agreementId);
                updated.add(b2bScenario.put("UpdateStatus", "UPDATED").put("ModifiedDate", System.currentTimeMillis()));
            }
            return updated.isEmpty() ? error(400, "B2bScenarioIds expected") : json(200, updated);
        }

        /** Stored document or collection at the path, else the element / nested property reached from the parent path. */
        static JsonNode resolve(List<String> segs) {
            String path = "/" + String.join("/", segs);
            if (TPM_DOCS.containsKey(path)) return TPM_DOCS.get(path);
            if (COLLECTIONS.containsKey(path)) return M.valueToTree(COLLECTIONS.get(path));
            if (segs.size() == 1) return M.createArrayNode();
            String last = segs.getLast();
            if (last.equals("versions")) {
                JsonNode all = resolve(segs.subList(0, segs.size() - 2));
                ArrayNode versions = M.createArrayNode();
                if (all != null && all.isArray()) {
                    all.forEach(o -> {
                        if (segs.get(segs.size() - 2).equals(o.path("VersionGroupId").asText()) || segs.get(segs.size() - 2).equals(o.path("ObjectId").asText())) {
                            versions.add(o);
                        }
                    });
                }
                return versions.isEmpty() ? null : versions;
            }
            JsonNode parent = resolve(segs.subList(0, segs.size() - 1));
            if (parent == null) return null;
            if (parent.isArray()) {
                if (last.equals("aggregated")) return parent.isEmpty() ? null : parent.get(0);
                for (JsonNode o : parent) {
                    if (ids(o).contains(last)) return o;
                }
                String prefix = "/" + String.join("/", segs.subList(0, segs.size() - 1)) + "/";
                return COLLECTIONS.entrySet().stream().filter(c -> c.getKey().startsWith(prefix))
                    .map(c -> byId(c.getValue(), last)).filter(Objects::nonNull).findFirst().orElse(null);
            }
            if (last.equals("aggregated")) return parent;
            for (Iterator<String> it = parent.fieldNames(); it.hasNext(); ) {
                String f = it.next();
                if (f.equalsIgnoreCase(last)) return parent.get(f);
            }
            return segs.size() % 2 == 1 ? M.createArrayNode() : null;
        }

        static ObjectNode byId(List<ObjectNode> list, String id) {
            synchronized (list) {
                return list.stream().filter(o -> ids(o).contains(id)).findFirst().orElse(null);
            }
        }

        static List<String> ids(JsonNode o) {
            return List.of("ObjectId", "VersionId", "Id", "id").stream().filter(o::hasNonNull).map(k -> o.get(k).asText()).toList();
        }

        /** Latest version of each version group (by VersionNumber, else Version). */
        static JsonNode latest(JsonNode list) {
            Map<String, JsonNode> best = new LinkedHashMap<>();
            for (JsonNode o : list) {
                String group = o.path("VersionGroupId").asText(o.path("ImportCorrelationGroupId").asText(o.path("ObjectId").asText()));
                JsonNode current = best.get(group);
                if (current == null || version(o).compareTo(version(current)) > 0) best.put(group, o);
            }
            return M.valueToTree(best.values());
        }

        static String version(JsonNode o) {
            String v = o.hasNonNull("VersionNumber") ? o.get("VersionNumber").asText() : o.path("Version").asText("");
            return Arrays.stream(v.split("\\.")).map(p -> String.format("%10s", p)).collect(Collectors.joining("."));
        }
    }

    // ------------------------------------------------------------------ Event Mesh management REST, backed by the broker

    static final class EventMesh {
        static final Map<String, ObjectNode> QUEUES = new ConcurrentHashMap<>();
        static final Map<String, Set<String>> SUBSCRIPTIONS = new ConcurrentHashMap<>();

        static Res handle(Req r) throws Exception {
            List<String> segs = r.segs(EM);
            if (segs.isEmpty() || !segs.getFirst().equals("queues")) {
                return segs.isEmpty() ? json(200, obj("queues", QUEUES.size())) : error(404, "Unknown resource");
            }
            if (segs.size() == 1) {
                Set<String> names = new TreeSet<>(QUEUES.keySet());
                userQueues().forEach(queue -> names.add(queue.getName().toString()));
                return json(200, names.stream().map(EventMesh::view).toList());
            }
            String name = segs.get(1);
            if (segs.size() == 2) {
                switch (r.method) {
                    case "GET" -> {
                        return QUEUES.containsKey(name) || broker.locateQueue(name) != null ? json(200, view(name)) : error(404, "Queue " + name + " not found");
                    }
                    case "PUT" -> {
                        JsonNode body = r.json();
                        if (broker.locateQueue(name) == null) {
                            // The queue is declared durable, but broker persistence is switched
                            // off in main, so its messages are lost on restart. Event Mesh keeps
                            // messages in durable queues.
                            broker.createQueue(QueueConfiguration.of(name).setAddress(name).setRoutingType(RoutingType.ANYCAST).setDurable(true));
                        }
                        // maxQueueSizeInBytes and any other settings from the body are only stored
                        // and echoed in view(). The broker never enforces them, unlike Event Mesh,
                        // which applies its queue limits.
                        ObjectNode q = QUEUES.computeIfAbsent(name, k -> obj("name", k, "accessType", "NON_EXCLUSIVE", "maxQueueSizeInBytes", 0));
                        if (body != null && body.isObject()) {
                            q.setAll((ObjectNode) body.deepCopy());
                            q.put("name", name);
                        }
                        return json(200, view(name));
                    }
                    case "DELETE" -> {
                        if (QUEUES.remove(name) == null && broker.locateQueue(name) == null) return error(404, "Queue " + name + " not found");
                        for (String topic : SUBSCRIPTIONS.getOrDefault(name, Set.of())) broker.getPostOffice().removeBinding(SimpleString.of(divert(name, topic)), null, false);
                        SUBSCRIPTIONS.remove(name);
                        if (broker.locateQueue(name) != null) broker.destroyQueue(SimpleString.of(name), null, false, true);
                        return new Res(204, null, null);
                    }
                    default -> { return error(405, r.method + " not allowed"); }
                }
            }
            if (!QUEUES.containsKey(name) && broker.locateQueue(name) == null) return error(404, "Queue " + name + " not found");
            Set<String> topics = SUBSCRIPTIONS.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet());
            if (segs.size() == 3) return json(200, topics.stream().sorted().map(t -> obj("queueName", name, "topicPattern", t)).toList());
            String topic = segs.get(3);
            switch (r.method) {
                case "PUT" -> {
                    if (topics.add(topic)) {
                        broker.addOrUpdateAddressInfo(new AddressInfo(SimpleString.of(topic)).addRoutingType(RoutingType.MULTICAST).addRoutingType(RoutingType.ANYCAST));
                        broker.getPostOffice().addBinding(new Subscription(topic, broker.locateQueue(name), divert(name, topic)));
                    }
                    return json(200, obj("queueName", name, "topicPattern", topic));
                }
                case "DELETE" -> {
                    if (!topics.remove(topic)) return error(404, "Subscription " + topic + " not found");
                    broker.getPostOffice().removeBinding(SimpleString.of(divert(name, topic)), null, false);
                    return new Res(204, null, null);
                }
                default -> { return topics.contains(topic) ? json(200, obj("queueName", name, "topicPattern", topic)) : error(404, "Subscription not found"); }
            }
        }

        /** Binds the queue to the topic too, so a consumer of the queue sees the topic as destination, as in Event Mesh. */
        static final class Subscription extends LocalQueueBinding {
            final SimpleString name;

            Subscription(String topic, Queue queue, String name) {
                super(SimpleString.of(topic), queue, SimpleString.of("stand-in"));
                this.name = SimpleString.of(name);
            }

            @Override public SimpleString getUniqueName() { return name; }
            @Override public SimpleString getRoutingName() { return name; }
            @Override public SimpleString getClusterName() { return name; }
            @Override public void route(org.apache.activemq.artemis.api.core.Message message, RoutingContext context) throws Exception { getQueue().route(message, context); }
        }

        static String divert(String queue, String topic) {
            return "sub|" + queue + "|" + topic;
        }

        static ObjectNode view(String name) {
            ObjectNode q = QUEUES.getOrDefault(name, obj("name", name, "accessType", "NON_EXCLUSIVE")).deepCopy();
            Queue queue = broker.locateQueue(name);
            q.put("messageCount", queue == null ? 0 : queue.getMessageCount());
            q.put("unacknowledgedMessageCount", queue == null ? 0 : queue.getDeliveringCount());
            return q;
        }
    }

    // ------------------------------------------------------------------ OpenAI

    static final class OpenAi {
        static final Map<String, ObjectNode> FILES = new ConcurrentHashMap<>();
        static final Map<String, byte[]> CONTENT = new ConcurrentHashMap<>();
        static final Map<String, ObjectNode> BATCHES = new ConcurrentHashMap<>();
        static final Map<String, ObjectNode> RESPONSES = new ConcurrentHashMap<>();

        static Res handle(Req r) throws Exception {
            String auth = r.header("Authorization");
            // Any non-blank key is accepted. The real OpenAI API answers an unknown key with 401.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                return json(401, obj("error", obj("message", "You didn't provide an API key.", "type", "invalid_request_error")));
            }
            List<String> segs = r.segs("/v1/");
            if (segs.isEmpty()) return oaError(404, "Unknown endpoint /v1/");
            String path = String.join("/", segs);
            if (r.method.equals("POST") && List.of("embeddings", "responses", "chat/completions", "responses/input_tokens").contains(path)) {
                JsonNode body = r.json();
                if (body == null || !body.isObject()) return oaError(400, "We could not parse the JSON body of your request.");
                return call(path, (ObjectNode) body);
            }
            if (segs.getFirst().equals("files")) {
                if (segs.size() == 1 && r.method.equals("POST")) return upload(r);
                if (segs.size() == 1) return json(200, obj("object", "list", "data", FILES.values()));
                ObjectNode file = FILES.get(segs.get(1));
                if (file == null) return oaError(404, "No such File object: " + segs.get(1));
                if (r.method.equals("DELETE")) {
                    FILES.remove(segs.get(1));
                    CONTENT.remove(segs.get(1));
                    return json(200, obj("id", segs.get(1), "object", "file", "deleted", true));
                }
                return segs.size() > 2 ? new Res(200, "application/octet-stream", CONTENT.get(segs.get(1))) : json(200, file);
            }
            if (segs.getFirst().equals("batches")) {
                if (segs.size() == 1 && r.method.equals("POST")) return batch(r.json());
                if (segs.size() == 1) return json(200, obj("object", "list", "data", BATCHES.values()));
                ObjectNode batch = BATCHES.get(segs.get(1));
                if (batch == null) return oaError(404, "No batch found with id '" + segs.get(1) + "'.");
                // batch() only ever stores batches that are already completed, so a cancel here
                // always gets the 400 answer. With the real API, a validating or in-progress batch
                // can be cancelled.
                if (segs.size() > 2 && segs.get(2).equals("cancel")) {
                    if (!List.of("validating", "in_progress").contains(batch.path("status").asText())) {
                        return oaError(400, "Cannot cancel a batch with status '" + batch.path("status").asText() + "'.");
                    }
                    batch.put("status", "cancelled");
                }
                return json(200, batch);
            }
            return oaError(404, "Unknown endpoint /v1/" + path);
        }

        static Res oaError(int status, String message) {
            return json(status, obj("error", obj("message", message, "type", "invalid_request_error", "code", null)));
        }

        static Res call(String path, ObjectNode body) {
            return switch (path) {
                case "embeddings" -> json(200, embeddings(body));
                case "responses" -> json(200, responses(body));
                case "chat/completions" -> json(200, chat(body));
                default -> json(200, obj("object", "response.input_tokens", "input_tokens", tokens(body.path("input").toString())
                    + tokens(body.path("instructions").asText("")) + tokens(body.path("tools").toString())));
            };
        }

        static ObjectNode embeddings(JsonNode body) {
            // Vectors are not semantic. Each lower-cased word is hashed, multiplied by a constant,
            // to one of dim slots with sign +1 or -1, and the vector is then scaled to length 1.
            // Equal texts therefore give equal vectors, and only shared words raise similarity,
            // whereas the real models return learned embeddings. A text with no words gets a 1 in
            // slot 0.
            int dim = body.path("dimensions").asInt(1536);
            JsonNode input = body.path("input");
            List<String> texts = new ArrayList<>();
            if (input.isArray()) {
                input.forEach(t -> texts.add(t.asText()));
            } else {
                texts.add(input.asText());
            }
            ArrayNode data = M.createArrayNode();
            int tokens = 0;
            for (int i = 0; i < texts.size(); i++) {
                float[] v = new float[dim];
                for (String w : words(texts.get(i))) {
                    int h = w.hashCode() * 0x9E3779B1;
                    v[Math.floorMod(h, dim)] += ((h >>> 16) & 1) == 0 ? 1f : -1f;
                    tokens++;
                }
                double norm = 0;
                for (float f : v) norm += f * f;
                if (norm == 0) {
                    v[0] = 1f;
                    norm = 1;
                }
                ArrayNode vector = M.createArrayNode();
                for (float f : v) vector.add(f / Math.sqrt(norm));
                data.add(obj("object", "embedding", "index", i, "embedding", vector));
            }
            return obj("object", "list", "data", data, "model", body.path("model").asText("text-embedding-3-small"),
                "usage", obj("prompt_tokens", tokens, "total_tokens", tokens));
        }

        /** Responses API: a function_call when tools fit the user text, a summary of a tool output, or a summary of the input. */
        static ObjectNode responses(JsonNode body) {
            // No model is involved: the answer is either a function_call chosen by shared words, a
            // JSON template filled with identifiers, or a fixed-format summary. The same input
            // therefore always yields the same content, apart from random ids, unlike the real
            // Responses API.
            ArrayNode items = M.createArrayNode();
            if (body.path("input").isArray()) {
                items.addAll((ArrayNode) body.get("input"));
            } else {
                items.add(obj("role", "user", "content", body.path("input").asText()));
            }
            JsonNode last = items.isEmpty() ? M.createObjectNode() : items.get(items.size() - 1);
            List<JsonNode> tools = new ArrayList<>();
            body.path("tools").forEach(t -> tools.add(t.has("function") ? t.get("function") : t));
            ArrayNode output = M.createArrayNode();
            String id = "resp_" + hex(12);
            if ("function_call_output".equals(last.path("type").asText())) {
                String tool = toolOfCall(body.path("previous_response_id").asText(), last.path("call_id").asText());
                output.add(message(summariseOutput(tool, last.path("output").asText())));
            } else {
                String user = text(last.path("content"));
                ObjectNode call = tools.isEmpty() || !"user".equals(last.path("role").asText("user")) ? null : functionCall(tools, user);
                ObjectNode shaped = call == null ? shaped(user) : null;
                if (call != null) {
                    output.add(call);
                } else {
                    output.add(message(shaped != null ? shaped.toString() : summarise(body.path("instructions").asText(""), items)));
                }
            }
            int in = tokens(body.path("input").toString()) + tokens(body.path("instructions").asText(""));
            int out = tokens(output.toString());
            ObjectNode response = obj("id", id, "object", "response", "created_at", Instant.now().getEpochSecond(), "status", "completed",
                "model", body.path("model").asText("gpt-4.1"), "output", output, "previous_response_id", body.path("previous_response_id").asText(null),
                "usage", obj("input_tokens", in, "output_tokens", out, "total_tokens", in + out));
            RESPONSES.put(id, response);
            return response;
        }

        static ObjectNode chat(JsonNode body) {
            JsonNode messages = body.path("messages");
            JsonNode last = messages.isEmpty() ? M.createObjectNode() : messages.get(messages.size() - 1);
            List<JsonNode> tools = new ArrayList<>();
            body.path("tools").forEach(t -> tools.add(t.has("function") ? t.get("function") : t));
            ObjectNode message = obj("role", "assistant", "content", null);
            String finish = "stop";
            if (last.path("role").asText().equals("tool")) {
                String tool = "the tool";
                for (JsonNode m : messages) {
                    for (JsonNode c : m.path("tool_calls")) {
                        if (c.path("id").asText().equals(last.path("tool_call_id").asText())) tool = c.path("function").path("name").asText();
                    }
                }
                message.put("content", summariseOutput(tool, text(last.path("content"))));
            } else {
                ObjectNode call = tools.isEmpty() || !last.path("role").asText().equals("user") ? null : functionCall(tools, text(last.path("content")));
                if (call != null) {
                    message.set("tool_calls", M.createArrayNode().add(obj("id", call.get("call_id").asText(), "type", "function",
                        "function", obj("name", call.get("name").asText(), "arguments", call.get("arguments").asText()))));
                    finish = "tool_calls";
                } else {
                    String system = "";
                    ArrayNode rest = M.createArrayNode();
                    for (JsonNode m : messages) {
                        if (m.path("role").asText().equals("system")) {
                            system += text(m.path("content"));
                        } else {
                            rest.add(m);
                        }
                    }
                    message.put("content", summarise(system, rest));
                }
            }
            int in = tokens(messages.toString());
            int out = tokens(message.toString());
            return obj("id", "chatcmpl-" + hex(12), "object", "chat.completion", "created", Instant.now().getEpochSecond(),
                "model", body.path("model").asText("gpt-4.1"), "choices", M.createArrayNode().add(obj("index", 0, "message", message,
                    "finish_reason", finish)), "usage", obj("prompt_tokens", in, "completion_tokens", out, "total_tokens", in + out));
        }

        /** A JSON answer in the shape of the template that the prompt asks for: text fields tell what was found, lists name it. */
        static ObjectNode shaped(String user) {
            int at = user.indexOf("JSON structure");
            int start = at < 0 ? -1 : user.indexOf('{', at);
            if (start < 0) return null;
            int end = start;
            for (int depth = 0; end < user.length(); end++) {
                if (user.charAt(end) == '{') depth++;
                if (user.charAt(end) == '}' && --depth == 0) break;
            }
            try {
                JsonNode template = M.readTree(user.substring(start, end + 1));
                List<String> names = identifiers(user.substring(Math.min(end + 1, user.length())));
                List<String> first = names.subList(0, Math.min(5, names.size()));
                ObjectNode out = M.createObjectNode();
                template.fields().forEachRemaining(f -> {
                    if (f.getValue().isArray()) {
                        ArrayNode list = out.putArray(f.getKey());
                        first.forEach(n -> list.add(n));
                    } else {
                        out.put(f.getKey(), "Processes " + names.size() + " named elements: " + String.join(", ", first));
                    }
                });
                return out;
            } catch (Exception notJson) {
                return null;
            }
        }

        static ObjectNode message(String text) {
            return obj("type", "message", "id", "msg_" + hex(12), "status", "completed", "role", "assistant",
                "content", M.createArrayNode().add(obj("type", "output_text", "text", text, "annotations", M.createArrayNode())));
        }

        /** The tool whose name and description share most words with the user text, with arguments for its required properties. */
        static ObjectNode functionCall(List<JsonNode> tools, String user) {
            Set<String> userWords = new HashSet<>(words(user));
            JsonNode best = null;
            long bestScore = 0;
            for (JsonNode tool : tools) {
                Set<String> toolWords = new HashSet<>(words(tool.path("name").asText().replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ')
                    + " " + tool.path("description").asText()));
                long score = toolWords.stream().filter(w -> w.length() > 2 && userWords.contains(w)).count();
                if (score > bestScore) {
                    best = tool;
                    bestScore = score;
                }
            }
            if (best == null) return null;
            ObjectNode args = M.createObjectNode();
            JsonNode props = best.path("parameters").path("properties");
            for (JsonNode req : best.path("parameters").path("required")) args.set(req.asText(), argument(req.asText(), props.path(req.asText()), user));
            return obj("type", "function_call", "id", "fc_" + hex(12), "call_id", "call_" + hex(12), "name", best.path("name").asText(),
                "arguments", args.toString(), "status", "completed");
        }

        static JsonNode argument(String name, JsonNode schema, String user) {
            String type = schema.path("type").asText("string");
            if (schema.has("enum")) {
                for (JsonNode option : schema.get("enum")) {
                    if (user.toLowerCase().contains(option.asText().toLowerCase())) return option;
                }
                return schema.get("enum").get(0);
            }
            Matcher number = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(user);
            switch (type) {
                case "integer", "number" -> {
                    return number.find() ? M.valueToTree(type.equals("integer") ? (Object) Long.parseLong(number.group().split("\\.")[0])
                        : (Object) Double.parseDouble(number.group())) : M.valueToTree(schema.path("minimum").asInt(1));
                }
                case "boolean" -> { return M.valueToTree(words(user).contains(name.toLowerCase()) || user.toLowerCase().contains(" true")); }
                case "array" -> { return M.createArrayNode().add(argument(name, schema.path("items"), user)); }
                case "object" -> { return M.createObjectNode(); }
                default -> {
                    int script = user.indexOf("Script:");
                    if (name.contains("script") && script >= 0) return M.valueToTree("// " + user.substring(0, script).replace("Task:", "").trim()
                        + "\n" + user.substring(script + 7).trim());
                    Matcher quoted = Pattern.compile("['\"“]([^'\"”]+)['\"”]").matcher(user);
                    if (quoted.find()) return M.valueToTree(quoted.group(1));
                    List<String> ids = identifiers(user);
                    return M.valueToTree(ids.isEmpty() ? user.trim() : ids.getFirst());
                }
            }
        }

        static String toolOfCall(String previousResponseId, String callId) {
            ObjectNode previous = RESPONSES.get(previousResponseId);
            if (previous != null) {
                for (JsonNode o : previous.path("output")) {
                    if (callId.equals(o.path("call_id").asText())) return o.path("name").asText();
                }
            }
            return "the tool";
        }

        static String summariseOutput(String tool, String output) {
            StringBuilder b = new StringBuilder("Result of " + tool + ":\n");
            try {
                JsonNode json = M.readTree(output);
                if (json.isArray()) {
                    b.append("- ").append(json.size()).append(" item(s)\n");
                    for (int i = 0; i < Math.min(10, json.size()); i++) {
                        JsonNode item = json.get(i);
                        b.append("- ").append(item.isObject() ? Objects.toString(pk(item), item.toString()) : item.asText()).append('\n');
                    }
                } else if (json.isObject()) {
                    json.fields().forEachRemaining(f -> b.append("- ").append(f.getKey()).append(": ")
                        .append(f.getValue().isContainerNode() ? f.getValue().size() + " entries" : f.getValue().asText()).append('\n'));
                } else {
                    b.append(json.asText());
                }
            } catch (Exception notJson) {
                b.append(output.length() > 500 ? output.substring(0, 500) + "..." : output);
            }
            return b.toString().trim();
        }

        /** A short structured summary of the input: size, the names and identifiers found, and the start of the text. */
        static String summarise(String instructions, JsonNode items) {
            StringBuilder all = new StringBuilder();
            items.forEach(i -> all.append(i.isTextual() ? i.asText() : text(i.has("content") ? i.get("content") : i.path("output"))).append('\n'));
            String input = all.toString().trim();
            List<String> ids = identifiers(input);
            String plain = input.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
            String first = plain.isEmpty() ? input : plain;
            StringBuilder b = new StringBuilder("## Summary\n");
            if (!instructions.isBlank()) {
                b.append("Task: ").append(instructions.length() > 120 ? instructions.substring(0, 120) + "..." : instructions).append('\n');
            }
            b.append("- Input: ").append(tokens(input)).append(" words, ").append(input.lines().count()).append(" lines\n");
            b.append("- Names and identifiers: ").append(ids.isEmpty() ? "none found" : String.join(", ", ids.subList(0, Math.min(25, ids.size())))).append('\n');
            b.append("- Content: ").append(first.length() > 200 ? first.substring(0, 200) + "..." : first);
            return b.toString();
        }

        static List<String> identifiers(String text) {
            Set<String> out = new LinkedHashSet<>();
            Matcher attr = Pattern.compile("(?:name|id|Name|Id)\\s*[=:]\\s*\"([^\"]{1,80})\"").matcher(text);
            while (attr.find()) out.add(attr.group(1));
            Matcher token = Pattern.compile("\\b[A-Za-z][\\w.\\-/]*(?:[A-Z][a-z]|[_.\\-/]|\\d)[\\w.\\-/]*\\b").matcher(text);
            while (token.find()) {
                String t = token.group().replaceAll("[.\\-/]+$", "");
                if (t.length() > 2 && !t.startsWith("http")) out.add(t);
            }
            return new ArrayList<>(out);
        }

        static String text(JsonNode content) {
            if (content.isTextual()) return content.asText();
            StringBuilder b = new StringBuilder();
            content.forEach(c -> b.append(c.has("text") ? c.get("text").asText() : c.isTextual() ? c.asText() : "").append(' '));
            return b.toString().trim();
        }

        static Res upload(Req r) {
            String type = Objects.toString(r.header("Content-Type"), "");
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!boundary.find()) return oaError(400, "multipart/form-data with purpose and file expected");
            // If the purpose part is missing, it defaults to batch here. The real files endpoint
            // rejects an upload that has no purpose.
            String purpose = "batch";
            String filename = "upload.jsonl";
            byte[] content = null;
            String raw = new String(r.body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split("--" + Pattern.quote(boundary.group(1)))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                if (headers.contains("name=\"purpose\"")) {
                    purpose = value.trim();
                } else if (headers.contains("name=\"file\"")) {
                    Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                    filename = fn.find() ? fn.group(1) : filename;
                    content = value.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            if (content == null) return oaError(400, "Missing file part");
            return json(200, store(content, filename, purpose));
        }

        static ObjectNode store(byte[] content, String filename, String purpose) {
            String id = "file-" + hex(12);
            ObjectNode file = obj("id", id, "object", "file", "bytes", content.length, "created_at", Instant.now().getEpochSecond(),
                "filename", filename, "purpose", purpose, "status", "processed");
            FILES.put(id, file);
            CONTENT.put(id, content);
            return file;
        }

        /** Runs the batch at once: each JSONL line goes through the same handlers as a direct call. */
        static Res batch(JsonNode body) throws Exception {
            String inputId = body == null ? null : body.path("input_file_id").asText(null);
            if (inputId == null || !CONTENT.containsKey(inputId)) return oaError(400, "Invalid input_file_id: " + inputId);
            String endpoint = body.path("endpoint").asText();
            StringBuilder out = new StringBuilder();
            StringBuilder errors = new StringBuilder();
            int total = 0;
            int failed = 0;
            for (String line : new String(CONTENT.get(inputId), StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank()) continue;
                total++;
                JsonNode request = M.readTree(line);
                String url = request.path("url").asText(endpoint);
                String path = url.replaceFirst("^/v1/", "");
                ObjectNode result = obj("id", "batch_req_" + hex(12), "custom_id", request.path("custom_id").asText());
                if (!url.equals(endpoint) || !request.path("body").isObject()) {
                    failed++;
                    result.set("response", null);
                    result.set("error", obj("code", "invalid_request", "message", "Line url must be " + endpoint + " with a JSON body"));
                    errors.append(result).append('\n');
                    continue;
                }
                Res res = call(path, (ObjectNode) request.get("body"));
                result.set("response", obj("status_code", res.status(), "request_id", hex(8), "body", M.readTree(res.body())));
                result.set("error", null);
                out.append(result).append('\n');
            }
            long now = Instant.now().getEpochSecond();
            String batchId = "batch_" + hex(12);
            ObjectNode batch = obj("id", batchId, "object", "batch", "endpoint", endpoint, "input_file_id", inputId,
                "completion_window", body.path("completion_window").asText("24h"), "status", "completed",
                "output_file_id", store(out.toString().getBytes(StandardCharsets.UTF_8), batchId + "_output.jsonl", "batch_output").get("id").asText(),
                "error_file_id", failed == 0 ? null : store(errors.toString().getBytes(StandardCharsets.UTF_8), batchId + "_error.jsonl", "batch_output").get("id").asText(),
                "created_at", now, "in_progress_at", now, "completed_at", now,
                "request_counts", obj("total", total, "completed", total - failed, "failed", failed));
            BATCHES.put(batchId, batch);
            return json(200, batch);
        }
    }

    // ------------------------------------------------------------------ PI/PO plain HTTP services

    static final class Pi {
        static final Map<String, String> CHANNEL_STATE = new ConcurrentHashMap<>();
        static final Set<String> SALTS = ConcurrentHashMap.newKeySet();
        static final Map<String, Integer> FAILED_LOGINS = new ConcurrentHashMap<>();

        static List<ObjectNode> store(String name) {
            return PI.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>()));
        }

        static void completeMessage(ObjectNode m) {
            String now = OffsetDateTime.now().toString();
            m.put("messageID", m.path("messageID").asText(UUID.randomUUID().toString()));
            m.put("qualityOfService", m.path("qualityOfService").asText("EO"));
            m.put("messageKey", m.path("messageKey").asText(m.get("messageID").asText() + "\\OUTBOUND\\0\\" + m.path("qualityOfService").asText("EO") + "\\0\\"));
            m.put("status", m.path("status").asText("success"));
            m.put("startTime", m.path("startTime").asText(now));
            m.put("endTime", m.path("endTime").asText(now));
            if (!m.has("auditLog")) {
                m.set("auditLog", M.createArrayNode().add(obj("timeStamp", now, "status", "S", "localizedText", "Message received and processed")));
            }
        }

        static Res http(Req r) throws Exception {
            String p = r.path;
            // The message is only recorded as a success, and the reply is an empty SOAP body. No
            // routing or mapping to a receiver takes place, as it would in a real PI/PO system.
            if (p.startsWith("/XISOAPAdapter/")) {
                ObjectNode m = obj("senderParty", r.q.getOrDefault("senderParty", ""), "senderName", r.q.get("senderService"),
                    "receiverParty", r.q.getOrDefault("receiverParty", ""), "receiverName", r.q.get("receiverService"),
                    "interfaceName", r.q.get("interface"), "interfaceNamespace", r.q.get("interfaceNamespace"),
                    "qualityOfService", r.q.getOrDefault("qos", "EO"), "protocol", "SOAP", "direction", "OUTBOUND",
                    "connectionName", "SOAP_http://sap.com/xi/XI/System", "payload", r.text());
                completeMessage(m);
                store("messages").add(m);
                return Soap.reply(newDocument(), null, "http://schemas.xmlsoap.org/soap/envelope/");
            }
            if (p.startsWith("/AdapterFramework/ChannelAdminServlet")) return channelAdmin(r);
            if (p.startsWith("/mdt/messageoverviewqueryservlet")) return statistics(r);
            if (p.startsWith("/rep/query/int")) {
                Node type = Soap.parse(r.text()).getElementsByTagName("type").item(0);
                String xiType = type == null ? "" : ((Element) type).getAttribute("id");
                if (!xiType.equals("workspace")) return repositoryQuery(xiType);
                StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><queryResult><headerInfo><colDef>");
                b.append("<def type=\"string\">RA_WORKSPACE_ID</def><def type=\"string\">WS_NAME</def><def type=\"string\">BASIS_WS_ID</def></colDef></headerInfo><matrix>");
                for (ObjectNode swc : new ArrayList<>(store("swcs"))) {
                    b.append("<r><c>").append(esc(swc.path("swcId").asText())).append("</c><c>").append(esc(swc.path("name").asText()))
                        .append("</c><c>").append(esc(swc.path("underlyingSwcId").asText(""))).append("</c></r>");
                }
                return xml(200, b.append("</matrix></queryResult>").toString());
            }
            if (p.startsWith("/rep/read/ext")) {
                String[] key = r.q.getOrDefault("KEY", "|").split("\\|", -1);
                if (key[0].isBlank()) return new Res(404, "text/plain", "KEY name|namespace required".getBytes(StandardCharsets.UTF_8));
                String name = esc(key[0]);
                String ns = esc(key.length > 1 ? key[1] : "urn:default");
                return xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wsdl:definitions name=\"" + name + "\" targetNamespace=\"" + ns
                    + "\" xmlns:p1=\"" + ns + "\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                    + "<wsdl:documentation>" + esc(r.q.getOrDefault("TYPE", "")) + " " + name + " of SWC " + esc(r.q.getOrDefault("SWCGUID", ""))
                    + "</wsdl:documentation><wsdl:types><xsd:schema targetNamespace=\"" + ns + "\"><xsd:element name=\"" + name
                    + "\" type=\"xsd:anyType\"/></xsd:schema></wsdl:types><wsdl:message name=\"" + name + "Message\"><wsdl:part name=\"body\" element=\"p1:"
                    + name + "\"/></wsdl:message><wsdl:portType name=\"" + name + "\"><wsdl:operation name=\"" + name + "\"><wsdl:input message=\"p1:"
                    + name + "Message\"/></wsdl:operation></wsdl:portType></wsdl:definitions>");
            }
            if (p.startsWith("/dir/query/int")) return directoryQuery(r);
            if (p.startsWith("/dir/read/ext")) return directoryRead(r);
            if (p.startsWith("/webdynpro/")) return login(r);
            return error(404, "No resource at " + p);
        }

        /** /rep/query/int of a type other than workspace (the SWC versions): one row per repository object of the type (reference, ids, change, SWC version). */
        static Res repositoryQuery(String xiType) {
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><queryResult><headerInfo><colDef>");
            for (String c : List.of("RA_XILINK", "OBJECTID", "VERSIONID", "MODIFYDATE", "MODIFYUSER", "RA_WORKSPACE_ID", "WS_NAME")) {
                b.append("<def type=\"string\">").append(c).append("</def>");
            }
            b.append("</colDef></headerInfo><matrix>");
            repositoryObjects(xiType).forEach((key, changed) -> b.append("<r><c><qref>").append(reference(xiType, key)).append("</qref></c><c>")
                .append(guid(xiType + "|" + key.get(0) + "|" + key.get(1))).append("</c><c>").append(guid(String.join("|", key))).append("</c><c>")
                .append(changed).append("</c><c>stand-in</c><c>").append(esc(key.get(2))).append("</c><c>").append(esc(swcName(key.get(2)))).append("</c></r>"));
            return xml(200, b.append("</matrix></queryResult>").toString());
        }

        /** Repository objects that directory objects name, by type: an operation mapping is a Mapping element (Name, Namespace, SoftwareComponentVersionID). */
        static final Map<String, String> REPOSITORY_REFERENCES = Map.of("MAPPING", "Mapping");

        /** Name, namespace and SWC version of each repository object of the type that a stored directory object names, with its latest change. */
        static Map<List<String>, Long> repositoryObjects(String xiType) {
            Map<List<String>, Long> objects = new TreeMap<>(Comparator.comparing(List::toString));
            for (List<Element> stored : DIRECTORY.values()) {
                for (Element o : new ArrayList<>(stored)) {
                    for (Element reference : repositoryReferences(o, xiType)) objects.merge(repositoryKey(reference), CHANGED.getOrDefault(o, 0L), Math::max);
                }
            }
            return objects;
        }

        static List<Element> repositoryReferences(Element o, String xiType) {
            List<Element> out = new ArrayList<>();
            NodeList found = o.getElementsByTagNameNS("*", REPOSITORY_REFERENCES.getOrDefault(xiType, "-"));
            for (int i = 0; i < found.getLength(); i++) out.add((Element) found.item(i));
            return out;
        }

        static List<String> repositoryKey(Element reference) {
            Map<String, String> leaves = Soap.leaves(reference);
            return List.of(leaves.getOrDefault("Name", ""), leaves.getOrDefault("Namespace", ""), leaves.getOrDefault("SoftwareComponentVersionID", ""));
        }

        /** An object reference as the query and read answers give it: the SWC version and the typed key (name, namespace). */
        static String reference(String xiType, List<String> key) {
            return "<ref><vc swcGuid=\"" + esc(key.get(2)) + "\" caption=\"" + esc(swcName(key.get(2))) + "\"/><key typeID=\"" + esc(xiType) + "\" oid=\""
                + guid(xiType + "|" + key.get(0) + "|" + key.get(1)) + "\"><elem>" + esc(key.get(0)) + "</elem><elem>" + esc(key.get(1)) + "</elem></key></ref>";
        }

        static String swcName(String swcId) {
            return new ArrayList<>(store("swcs")).stream().filter(swc -> swc.path("swcId").asText().equals(swcId)).map(swc -> swc.path("name").asText())
                .findFirst().orElse("");
        }

        /** Simple query types of the Integration Directory and the types its SOAP API stores them under. */
        static final Map<String, List<String>> DIRECTORY_TYPES = Map.of("Party", List.of("CommunicationParty"),
            "Service", List.of("BusinessSystem", "BusinessComponent"), "Channel", List.of("CommunicationChannel"),
            "AllInOne", List.of("IntegratedConfiguration"), "RoutingRelation", List.of("ReceiverDetermination"),
            "MappingRelation", List.of("InterfaceDetermination"), "InboundBinding", List.of("SenderAgreement"),
            "OutboundBinding", List.of("ReceiverAgreement"), "DirectoryView", List.of("ConfigurationScenario"));
        /** When each directory object was last saved. */
        static final Map<Element, Long> CHANGED = Collections.synchronizedMap(new WeakHashMap<>());

        static List<Element> directoryObjects(String xiType) {
            List<Element> out = new ArrayList<>();
            for (String type : DIRECTORY_TYPES.getOrDefault(xiType, List.of())) {
                List<Element> stored = DIRECTORY.getOrDefault(type, List.of());
                synchronized (stored) {
                    out.addAll(stored);
                }
            }
            return out;
        }

        /** Key parts of channel, component and message header IDs, by a part only that ID has; a left-out party is an empty part. */
        static final Map<String, List<String>> DIRECTORY_KEYS = Map.of("ChannelID", List.of("PartyID", "ComponentID", "ChannelID"),
            "InterfaceName", List.of("SenderPartyID", "SenderComponentID", "InterfaceName", "InterfaceNamespace", "ReceiverPartyID", "ReceiverComponentID"),
            "ComponentID", List.of("PartyID", "ComponentID"));

        /** Key of a directory object: the parts of its ID in key order (see DIRECTORY_KEYS), else its leaves in document order. */
        static List<String> directoryKey(Element o) {
            Map<String, String> leaves = Soap.leaves(Soap.idOf(o));
            for (String part : List.of("ChannelID", "InterfaceName", "ComponentID")) {
                List<String> names = DIRECTORY_KEYS.get(part);
                if (leaves.containsKey(part) && names.containsAll(leaves.keySet())) return names.stream().map(n -> leaves.getOrDefault(n, "")).toList();
            }
            List<String> key = new ArrayList<>();
            Deque<Element> todo = new ArrayDeque<>(List.of(Soap.idOf(o)));
            while (!todo.isEmpty()) {
                Element e = todo.pop();
                List<Element> children = Soap.elements(e);
                if (children.isEmpty()) key.add(e.getTextContent().trim());
                for (int i = children.size() - 1; i >= 0; i--) todo.push(children.get(i));
            }
            return key;
        }

        static String directoryXml(Element o) {
            Document doc = newDocument();
            synchronized (HOLDER) {
                doc.appendChild(doc.importNode(o, true));
            }
            return new String(serialize(doc), StandardCharsets.UTF_8);
        }

        /** /dir/query/int: one row per stored object of the queried type (reference, object id, version id, change date, user). */
        static Res directoryQuery(Req r) throws Exception {
            Node type = Soap.parse(r.text()).getElementsByTagName("type").item(0);
            String xiType = type == null ? "" : ((Element) type).getAttribute("id");
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><queryResult><headerInfo><colDef>");
            for (String c : List.of("RA_XILINK", "OBJECTID", "VERSIONID", "MODIFYDATE", "MODIFYUSER")) b.append("<def type=\"string\">").append(c).append("</def>");
            b.append("</colDef></headerInfo><matrix>");
            for (Element o : directoryObjects(xiType)) {
                List<String> key = directoryKey(o);
                String oid = UUID.nameUUIDFromBytes((xiType + "|" + String.join("|", key)).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
                String version = UUID.nameUUIDFromBytes(directoryXml(o).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
                b.append("<r><c><qref><ref><key typeID=\"").append(esc(xiType)).append("\" oid=\"").append(oid).append("\">");
                key.forEach(k -> b.append("<elem>").append(esc(k)).append("</elem>"));
                b.append("</key></ref></qref></c><c>").append(oid).append("</c><c>").append(version).append("</c><c>")
                    .append(CHANGED.getOrDefault(o, 0L)).append("</c><c>stand-in</c></r>");
            }
            return xml(200, b.append("</matrix></queryResult>").toString());
        }

        /** /dir/read/ext: the stored XML of the object of TYPE whose key parts joined by '|' are KEY; each repository object it names carries its reference. */
        static Res directoryRead(Req r) throws Exception {
            String key = r.q.getOrDefault("KEY", "");
            for (Element o : directoryObjects(r.q.getOrDefault("TYPE", ""))) {
                if (!String.join("|", directoryKey(o)).equals(key)) continue;
                Document read = Soap.parse(directoryXml(o));
                for (String xiType : REPOSITORY_REFERENCES.keySet()) {
                    for (Element named : repositoryReferences(read.getDocumentElement(), xiType)) {
                        named.appendChild(read.importNode(Soap.parse(reference(xiType, repositoryKey(named))).getDocumentElement(), true));
                    }
                }
                return xml(200, new String(serialize(read), StandardCharsets.UTF_8));
            }
            return new Res(404, "text/plain", ("No " + r.q.get("TYPE") + " " + key).getBytes(StandardCharsets.UTF_8));
        }

        static Res login(Req r) {
            String salt = hex(12);
            SALTS.add(salt);
            String form = "<form method=\"post\"><input type=\"hidden\" name=\"j_salt\" value=\"" + salt + "\"/>"
                + "<input name=\"j_username\"/><input type=\"password\" name=\"j_password\"/></form>";
            if (r.method.equals("GET")) return new Res(200, "text/html", ("<html><body>" + form + "</body></html>").getBytes(StandardCharsets.UTF_8));
            Map<String, String> f = new HashMap<>();
            for (String part : r.text().split("&")) {
                int i = part.indexOf('=');
                if (i > 0) f.put(dec(part.substring(0, i), true), dec(part.substring(i + 1), true));
            }
            String user = f.getOrDefault("j_username", "");
            String error = null;
            if (!SALTS.remove(f.getOrDefault("j_salt", ""))) {
                error = "Logon failed: the logon form has expired";
            } else if (FAILED_LOGINS.getOrDefault(user, 0) >= 3) {
                error = "User account locked";
            } else if (user.isBlank() || f.getOrDefault("j_password", "").isBlank()) {
                FAILED_LOGINS.merge(user, 1, Integer::sum);
                error = "Authentication failed. Please try again.";
            } else {
                FAILED_LOGINS.remove(user);
            }
            String page = error == null ? "<html><body><div class=\"welcome\">Welcome " + esc(user) + "</div></body></html>"
                : "<html><body><div class=\"urMsgBarErr\">" + esc(error) + "</div>" + form + "</body></html>";
            return new Res(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        }

        /** Channels are the CommunicationChannel objects saved through the Integration Directory API plus /stub/pi/channels. */
        static Res channelAdmin(Req r) {
            String action = r.q.getOrDefault("action", "status").toLowerCase();
            String party = glob(r.q.getOrDefault("party", "*"));
            String service = glob(r.q.getOrDefault("service", "*"));
            String channel = glob(r.q.getOrDefault("channel", "*"));
            List<Map<String, String>> channels = new ArrayList<>();
            for (Element e : DIRECTORY.getOrDefault("CommunicationChannel", List.of())) {
                Map<String, String> leaves = Soap.leaves(Soap.child(e, "CommunicationChannelID"));
                Element adapter = Soap.child(e, "AdapterMetadata");
                Element direction = Soap.child(e, "Direction");
                channels.add(Map.of("Party", leaves.getOrDefault("PartyID", ""), "Service", leaves.getOrDefault("ComponentID", ""),
                    "ChannelName", leaves.getOrDefault("ChannelID", ""), "AdapterType", adapter == null ? "" : Soap.leaves(adapter).getOrDefault("Name", ""),
                    "Direction", direction != null && direction.getTextContent().trim().equalsIgnoreCase("Receiver") ? "OUTBOUND" : "INBOUND"));
            }
            for (ObjectNode c : new ArrayList<>(store("channels"))) {
                channels.add(Map.of("Party", c.path("party").asText(""), "Service", c.path("service").asText(""), "ChannelName", c.path("channelName").asText(""),
                    "AdapterType", c.path("adapterType").asText(""), "Direction", c.path("direction").asText("INBOUND")));
            }
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ChannelStatusResult><Channels>".replace("ChannelStatusResult",
                action.equals("status") ? "ChannelStatusResult" : "ChannelAdminResult"));
            for (Map<String, String> c : channels) {
                if (!c.get("Party").matches(party) || !c.get("Service").matches(service) || !c.get("ChannelName").matches(channel)) continue;
                String id = UUID.nameUUIDFromBytes((c.get("Party") + "|" + c.get("Service") + "|" + c.get("ChannelName")).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
                if (action.equals("start") || action.equals("stop")) CHANNEL_STATE.put(id, action.equals("start") ? "STARTED" : "STOPPED");
                String state = CHANNEL_STATE.getOrDefault(id, "STARTED");
                b.append("<Channel>");
                for (String k : List.of("Party", "Service", "ChannelName")) {
                    b.append('<').append(k).append('>').append(esc(c.get(k))).append("</").append(k).append('>');
                }
                b.append("<ChannelID>").append(id).append("</ChannelID><AdapterType>").append(esc(c.get("AdapterType"))).append("</AdapterType><Direction>")
                    .append(c.get("Direction")).append("</Direction><ActivationState>").append(state).append("</ActivationState><ChannelState>")
                    .append(state.equals("STARTED") ? "OK" : "INACTIVE").append("</ChannelState><Control>")
                    .append(CHANNEL_STATE.containsKey(id) ? "WEBSERVICE" : "MANUAL").append("</Control><ShortLog>Channel ")
                    .append(state.toLowerCase()).append("</ShortLog></Channel>");
            }
            return xml(200, b.append("</Channels></").append(action.equals("status") ? "ChannelStatusResult" : "ChannelAdminResult").append('>').toString());
        }

        static String glob(String pattern) {
            return Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        }

        /** Message overview: components, the periods that hold messages, or counts per sender, interface, receiver (party and component) and status. */
        static Res statistics(Req r) {
            List<ObjectNode> messages = new ArrayList<>(store("messages"));
            String host = "localhost";
            if (!r.q.containsKey("component")) {
                return xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><MessageOverview><XIComponents><Component>af.stand-in." + host
                    + "</Component><Component>is.00." + host + "</Component></XIComponents></MessageOverview>");
            }
            if (!r.q.containsKey("begin")) {
                StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MessageOverview><Periods>");
                YearMonth now = YearMonth.now();
                for (String type : List.of("DAILY", "MONTHLY")) {
                    b.append("<Period><Type>").append(type).append("</Type>");
                    for (int i = 2; i >= 0; i--) {
                        OffsetDateTime begin = type.equals("MONTHLY") ? now.minusMonths(i).atDay(1).atStartOfDay().atOffset(ZoneOffset.UTC)
                            : OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(java.time.temporal.ChronoUnit.DAYS).minusDays(i);
                        OffsetDateTime end = type.equals("MONTHLY") ? begin.plusMonths(1) : begin.plusDays(1);
                        b.append("<Interval><Begin>").append(begin.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)).append("</Begin><End>")
                            .append(end.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)).append("</End></Interval>");
                    }
                    b.append("</Period>");
                }
                return xml(200, b.append("</Periods></MessageOverview>").toString());
            }
            long begin = dateMs(M.valueToTree(r.q.get("begin")));
            long end = dateMs(M.valueToTree(r.q.getOrDefault("end", "")));
            Map<List<String>, Integer> counts = new TreeMap<List<String>, Integer>(Comparator.comparing(k -> k.toString()));
            for (ObjectNode m : messages) {
                long t = dateMs(m.path("startTime"));
                if ((begin == Long.MIN_VALUE || t >= begin) && (end == Long.MIN_VALUE || t < end)) {
                    counts.merge(List.of(m.path("senderParty").asText(""), m.path("senderName").asText(""), m.path("interfaceName").asText(""),
                        m.path("interfaceNamespace").asText(""), m.path("receiverParty").asText(""), m.path("receiverName").asText(""),
                        m.path("status").asText("")), 1, Integer::sum);
                }
            }
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MessageOverview><Result><Code>OK</Code>"
                + "<Details>" + counts.size() + " rows</Details><Text>Messages of component " + esc(r.q.get("component")) + "</Text></Result><Data><ColumnNames>");
            for (String c : List.of("Sender Party", "Sender Component", "Interface", "Interface Namespace", "Receiver Party", "Receiver Component", "Status",
                "Message Count")) {
                b.append("<Column>").append(c).append("</Column>");
            }
            // no DataRows element at all when no message falls into the interval
            b.append("</ColumnNames>").append(counts.isEmpty() ? "" : "<DataRows>");
            counts.forEach((k, v) -> {
                b.append("<Row>");
                k.forEach(x -> b.append("<Entry>").append(esc(x)).append("</Entry>"));
                b.append("<Entry>").append(v).append("</Entry></Row>");
            });
            return xml(200, b.append(counts.isEmpty() ? "" : "</DataRows>").append("</Data></MessageOverview>").toString());
        }
    }

    // ------------------------------------------------------------------ SOAP services of PI/PO

    static final class Soap {
        static final String[] DIRECTORY_OPS = {"QueryRequest", "ReadRequest", "CreateRequest", "ChangeRequest", "DeleteRequest",
            "OpenForEditRequest", "CheckRequest", "RevertRequest", "ActivateRequest", "CreateFromTemplateRequest",
            "GetStateRequest", "GetCacheStateRequest", "GetObjectIdentifiersRequest", "CheckContentRequest"};
        static final Map<String, Set<String>> RECORDINGS = new ConcurrentHashMap<>();

        static Res handle(Req r) throws Exception {
            Document request = parse(r.text());
            Element root = request.getDocumentElement();
            boolean envelope = root.getLocalName().equals("Envelope");
            String soapNs = envelope ? root.getNamespaceURI() : "http://schemas.xmlsoap.org/soap/envelope/";
            Element body = envelope ? child(root, "Body") : null;
            Element op = envelope ? (body == null ? null : firstElement(body)) : root;
            if (op == null) return fault(soapNs, "No operation element in the SOAP body");
            String ns = Objects.toString(op.getNamespaceURI(), "");
            String name = op.getLocalName();
            return switch (ns) {
                case BASIS -> directory(r, soapNs, op);
                case "urn:AdapterMessageMonitoringVi" -> adapterMonitor(soapNs, op);
                case "urn:garravan:irt:agentcomponent:recording" -> recording(soapNs, op);
                case "http://api.facade.bpem.sap.com/" -> bpm(soapNs, op);
                default -> name.equals("RetrieveSingleAlertsRequest") ? alerts(soapNs, op) : fault(soapNs, "Unknown operation {" + ns + "}" + name);
            };
        }

        /** Integration Directory API, generic on the element names: &lt;Type&gt;&lt;Operation&gt;Request in http://sap.com/xi/BASIS. */
        static Res directory(Req r, String soapNs, Element op) {
            String local = op.getLocalName();
            String operation = Arrays.stream(DIRECTORY_OPS).filter(local::endsWith).findFirst().orElse(null);
            if (operation == null) return fault(soapNs, "Unsupported Integration Directory operation " + local);
            String type = local.substring(0, local.length() - operation.length()).replaceAll("750$", "");
            String service = r.segs("/").getFirst().replaceAll("InService$", "");
            List<Element> stored = DIRECTORY.computeIfAbsent(type, k -> Collections.synchronizedList(new ArrayList<>()));
            Document out = newDocument();
            Element response;
            String changeList = Optional.ofNullable(child(op, "ChangeListID")).map(e -> e.getTextContent().trim()).orElse(null);
            switch (operation) {
                case "QueryRequest" -> {
                    response = out.createElementNS(BASIS, "ns:" + type + "QueryResponse");
                    Element criteria = elements(op).stream().filter(e -> e.getLocalName().endsWith("ID")).findFirst().orElse(null);
                    synchronized (stored) {
                        for (Element o : stored) {
                            Element id = idOf(o);
                            if (id != null && (criteria == null || matchesCriteria(leaves(id), leaves(criteria)))) {
                                Element copy = out.createElementNS(null, type + "ID");
                                elements(id).forEach(c -> copy.appendChild(out.importNode(c, true)));
                                response.appendChild(copy);
                            }
                        }
                    }
                }
                case "ReadRequest", "OpenForEditRequest" -> {
                    String responseType = operation.equals("ReadRequest") && service.equals(type + "750") ? service : type;
                    response = out.createElementNS(BASIS, "ns:" + responseType + operation.replace("Request", "Response"));
                    for (Element wanted : elements(op)) {
                        if (wanted.getLocalName().endsWith("ID") && !wanted.getLocalName().equals("ChangeListID")) {
                            Element o = byId(stored, wanted);
                            if (o != null) response.appendChild(out.importNode(o, true));
                        }
                    }
                }
                case "CreateRequest" -> {
                    if (type.equals("ChangeList")) {
                        response = out.createElementNS(BASIS, "ns:ChangeListCreateResponse");
                        Element id = out.createElementNS(null, "ChangeListID");
                        id.appendChild(out.createElementNS(null, "ChangeListID")).setTextContent(UUID.randomUUID().toString().replace("-", ""));
                        response.appendChild(id);
                        break;
                    }
                    response = save(out, stored, op, changeList);
                }
                // Create, Change and Delete take effect at once: queries and reads see the saved
                // object straight away, without waiting for the change list to be activated. In a
                // real Integration Directory, changes in a change list become active only on
                // activation.
                case "ChangeRequest" -> response = save(out, stored, op, changeList);
                case "DeleteRequest" -> {
                    for (Element wanted : elements(op)) {
                        if (wanted.getLocalName().endsWith("ID") && !wanted.getLocalName().equals("ChangeListID")) {
                            Element o = byId(stored, wanted);
                            stored.remove(o);
                        }
                    }
                    response = modifyResponse(out, changeList);
                }
                case "ActivateRequest" -> {
                    // a change list activation answers with its log messages only
                    return reply(out, out.createElementNS(BASIS, "ns:LogMessageCollection"), soapNs);
                }
                // Check, Revert and the remaining operations always answer with success and change
                // nothing in the stored objects. In particular, a revert here leaves earlier saves
                // in place.
                default -> response = modifyResponse(out, changeList);
            }
            response.appendChild(out.createElementNS(null, "LogMessageCollection"));
            return reply(out, response, soapNs);
        }

        static Element save(Document out, List<Element> stored, Element op, String changeList) {
            for (Element o : elements(op)) {
                Element id = idOf(o);
                if (o.getLocalName().equals("ChangeListID") || id == null) continue;
                Element copy;
                synchronized (HOLDER) {
                    copy = (Element) HOLDER.importNode(o, true);
                }
                synchronized (stored) {
                    stored.remove(byId(stored, id));
                    stored.add(copy);
                }
                Pi.CHANGED.put(copy, System.currentTimeMillis());
            }
            return modifyResponse(out, changeList);
        }

        static Element modifyResponse(Document out, String changeList) {
            Element response = out.createElementNS(BASIS, "ns:ConfigurationObjectModifyResponse");
            Element id = out.createElementNS(null, "ChangeListID");
            id.appendChild(out.createElementNS(null, "ChangeListID")).setTextContent(changeList == null ? UUID.randomUUID().toString().replace("-", "") : changeList);
            response.appendChild(id);
            return response;
        }

        static Element idOf(Element o) {
            return elements(o).stream().filter(e -> e.getLocalName().endsWith("ID") && !e.getLocalName().equals("ChangeListID")).findFirst().orElse(null);
        }

        static Element byId(List<Element> stored, Element wanted) {
            Map<String, String> key = idKey(wanted);
            synchronized (stored) {
                return stored.stream().filter(o -> idOf(o) != null && idKey(idOf(o)).equals(key)).findFirst().orElse(null);
            }
        }

        /** The non-empty leaves of an ID: an empty part (no party) and a left-out one are the same. */
        static Map<String, String> idKey(Element id) {
            Map<String, String> key = leaves(id);
            key.values().removeIf(String::isEmpty);
            return key;
        }

        static boolean matchesCriteria(Map<String, String> id, Map<String, String> criteria) {
            return criteria.entrySet().stream().allMatch(c -> c.getValue().isBlank() || id.getOrDefault(c.getKey(), "").matches(Pi.glob(c.getValue())));
        }

        /** Leaf elements of an element as path=text, the canonical form of an object ID. */
        static Map<String, String> leaves(Element e) {
            Map<String, String> out = new TreeMap<>();
            collect(e, "", out);
            return out;
        }

        static void collect(Element e, String prefix, Map<String, String> out) {
            List<Element> children = elements(e);
            if (children.isEmpty() && !prefix.isEmpty()) out.put(prefix, e.getTextContent().trim());
            for (Element c : children) collect(c, prefix.isEmpty() ? c.getLocalName() : prefix + "/" + c.getLocalName(), out);
        }

        /** AdapterMessageMonitoringVi: messages come from the XI SOAP adapter and /stub/pi/messages. */
        static Res adapterMonitor(String soapNs, Element op) {
            String name = op.getLocalName();
            List<ObjectNode> messages = Pi.store("messages");
            Document out = newDocument();
            Element response = out.createElementNS("urn:AdapterMessageMonitoringVi", "rpl:" + name + "Response");
            Element result = out.createElementNS(null, "Response");
            response.appendChild(result);
            List<String> keys = new ArrayList<>();
            Element keysElement = child(op, "messageKeys");
            if (keysElement != null) elements(keysElement).forEach(s -> keys.add(s.getTextContent().trim()));
            Element keyElement = child(op, "messageKey");
            if (keyElement != null) keys.add(keyElement.getTextContent().trim());
            List<ObjectNode> selected;
            synchronized (messages) {
                selected = messages.stream().filter(m -> keys.contains(m.path("messageKey").asText())).toList();
            }
            String now = OffsetDateTime.now().toString();
            switch (name) {
                case "getMessageList" -> {
                    int max = Optional.ofNullable(child(op, "maxMessages")).map(e -> Integer.parseInt(e.getTextContent().trim())).orElse(Integer.MAX_VALUE);
                    List<ObjectNode> all = new ArrayList<>(messages);
                    all.sort(Comparator.comparing((ObjectNode m) -> dateMs(m.path("startTime"))).reversed());
                    for (ObjectNode m : all.subList(0, Math.min(max, all.size()))) {
                        Element data = add(out, result, AF, "AdapterFrameworkData", null);
                        for (String f : List.of("connectionName", "direction", "endTime")) {
                            if (m.hasNonNull(f)) add(out, data, AF, f, m.get(f).asText());
                        }
                        Element itf = add(out, data, AF, "interface", null);
                        add(out, itf, MDT_DATA, "name", m.path("interfaceName").asText(null));
                        add(out, itf, MDT_DATA, "namespace", m.path("interfaceNamespace").asText(null));
                        for (String f : List.of("messageID", "messageKey", "protocol", "qualityOfService", "receiverName", "senderName", "startTime", "status")) {
                            if (m.hasNonNull(f)) add(out, data, AF, f, m.get(f).asText());
                        }
                    }
                }
                case "getLogEntries" -> {
                    for (ObjectNode m : selected) {
                        for (JsonNode entry : m.path("auditLog")) {
                            Element data = add(out, result, MDT_DATA, "AuditLogEntryData", null);
                            add(out, data, MDT_DATA, "localizedText", entry.path("localizedText").asText());
                            add(out, data, MDT_DATA, "status", entry.path("status").asText());
                            add(out, data, MDT_DATA, "timeStamp", entry.path("timeStamp").asText());
                        }
                    }
                }
                case "resendMessages", "cancelMessages", "failEoioMessage" -> {
                    String status = name.equals("resendMessages") ? "success" : name.equals("cancelMessages") ? "canceled" : "systemError";
                    for (ObjectNode m : selected) {
                        m.put("status", status);
                        ((ArrayNode) m.withArray("auditLog")).add(obj("timeStamp", now, "status", name.equals("resendMessages") ? "S" : "E",
                            "localizedText", "Message " + status + " by administrator (" + name + ")"));
                    }
                    if (name.equals("failEoioMessage")) {
                        boolean ok = !selected.isEmpty();
                        add(out, result, AF, "resultCode", ok ? "OK" : "NOT_FOUND");
                        add(out, result, AF, "resultText", ok ? "Message set to failed" : "Message " + keys + " not found");
                        add(out, result, AF, "successful", String.valueOf(ok));
                    }
                }
                default -> { return fault(soapNs, "Unsupported adapter monitoring operation " + name); }
            }
            return reply(out, response, soapNs);
        }

        static Res recording(String soapNs, Element op) {
            String ns = op.getNamespaceURI();
            Document out = newDocument();
            Element response;
            if (op.getLocalName().equals("ActivateRecordingRequest")) {
                String app = Optional.ofNullable(child(op, "webApplicationId")).map(Node::getTextContent).orElse("");
                int count = 0;
                for (Element request : elements(op)) {
                    if (request.getLocalName().equals("RecordingRequest")) {
                        String id = Optional.ofNullable(child(request, "recordingRequestId")).map(Node::getTextContent).orElse(hex(8));
                        RECORDINGS.computeIfAbsent(app, k -> ConcurrentHashMap.newKeySet()).add(id.trim());
                        count++;
                    }
                }
                response = out.createElementNS(ns, "rec:ActivateRecordingResponse");
                add(out, response, ns, "responseCode", "SUCCESS");
                add(out, response, ns, "responseMessage", "Recording activated for " + count + " object(s)");
            } else {
                List<String> unknown = new ArrayList<>();
                for (Element id : elements(op)) {
                    String value = id.getTextContent().trim();
                    if (RECORDINGS.values().stream().noneMatch(s -> s.remove(value))) unknown.add(value);
                }
                response = out.createElementNS(ns, "rec:DeleteRecordingEntriesResponse");
                add(out, response, ns, "responseCode", unknown.isEmpty() ? "SUCCESS" : "NOT_FOUND");
                add(out, response, ns, "responseMessage", unknown.isEmpty() ? "Recording entries deleted" : "Unknown recording requests " + unknown);
            }
            return reply(out, response, soapNs);
        }

        /** BPM facade: the processes stored under /stub/pi/processes. */
        static Res bpm(String soapNs, Element op) {
            Document out = newDocument();
            Element response = out.createElementNS(op.getNamespaceURI(), "bpm:" + op.getLocalName() + "Response");
            String version = Optional.ofNullable(child(op, "activeVersionId")).map(e -> e.getTextContent().trim()).orElse(null);
            for (ObjectNode process : new ArrayList<>(Pi.store("processes"))) {
                if (version == null) {
                    toXml(out, response, null, "return", process.has("details") ? process.deepCopy().without("details") : process);
                } else if (version.equals(process.path("activeVersionId").asText())) {
                    toXml(out, response, null, "return", process.has("details") ? process.get("details") : process);
                }
            }
            return reply(out, response, soapNs);
        }

        /** Alert consumer API: alerts stored under /stub/pi/alerts are handed out once to their consumer. */
        static Res alerts(String soapNs, Element op) {
            Document out = newDocument();
            Element consumerElement = child(op, "ConsumerID");
            String childNs = consumerElement == null ? null : consumerElement.getNamespaceURI();
            String consumer = consumerElement == null ? "" : consumerElement.getTextContent().trim();
            int max = Optional.ofNullable(child(op, "MaxAlerts")).map(e -> Integer.parseInt(e.getTextContent().trim())).orElse(Integer.MAX_VALUE);
            Element response = out.createElementNS(op.getNamespaceURI(), "alr:RetrieveSingleAlertsResponse");
            List<ObjectNode> alerts = Pi.store("alerts");
            synchronized (alerts) {
                for (Iterator<ObjectNode> it = alerts.iterator(); it.hasNext() && max > 0; ) {
                    ObjectNode alert = it.next();
                    if (consumer.equals(alert.path("ConsumerID").asText(consumer))) {
                        toXml(out, response, childNs, "Alert", alert.deepCopy().without("ConsumerID"));
                        it.remove();
                        max--;
                    }
                }
            }
            return reply(out, response, soapNs);
        }

        static void toXml(Document doc, Element parent, String ns, String name, JsonNode value) {
            if (value.isArray()) {
                value.forEach(v -> toXml(doc, parent, ns, name, v));
                return;
            }
            Element e = (Element) parent.appendChild(doc.createElementNS(ns, name));
            if (value.isObject()) {
                value.fields().forEachRemaining(f -> toXml(doc, e, ns, f.getKey(), f.getValue()));
            } else if (!value.isNull()) {
                e.setTextContent(value.asText());
            }
        }

        static Element add(Document doc, Element parent, String ns, String name, String text) {
            Element e = (Element) parent.appendChild(doc.createElementNS(ns, (ns == null ? "" : ns.equals(MDT_DATA) ? "d:" : ns.equals(AF) ? "af:" : "x:") + name));
            if (text != null) e.setTextContent(text);
            return e;
        }

        static Res reply(Document doc, Element payload, String soapNs) {
            String ns = soapNs == null || soapNs.isEmpty() ? "http://schemas.xmlsoap.org/soap/envelope/" : soapNs;
            Element envelope = doc.createElementNS(ns, "SOAP-ENV:Envelope");
            doc.appendChild(envelope);
            Element body = (Element) envelope.appendChild(doc.createElementNS(ns, "SOAP-ENV:Body"));
            if (payload != null) body.appendChild(payload);
            return new Res(200, (ns.contains("2003") ? "application/soap+xml" : "text/xml") + "; charset=utf-8", serialize(doc));
        }

        static Res fault(String soapNs, String message) {
            Document doc = newDocument();
            Element f = doc.createElementNS(soapNs, "SOAP-ENV:Fault");
            f.appendChild(doc.createElementNS(null, "faultcode")).setTextContent("SOAP-ENV:Server");
            f.appendChild(doc.createElementNS(null, "faultstring")).setTextContent(message);
            Res res = reply(doc, f, soapNs);
            return new Res(500, res.type(), res.body());
        }

        static Document parse(String xml) throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        }

        static List<Element> elements(Element e) {
            List<Element> out = new ArrayList<>();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element c) out.add(c);
            }
            return out;
        }

        static Element firstElement(Element e) {
            List<Element> children = elements(e);
            return children.isEmpty() ? null : children.getFirst();
        }

        static Element child(Element e, String localName) {
            return e == null ? null : elements(e).stream().filter(c -> localName.equals(c.getLocalName())).findFirst().orElse(null);
        }
    }

    // ------------------------------------------------------------------ helpers

    static Document newDocument() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] serialize(Document doc) {
        try {
            StringWriter w = new StringWriter();
            var t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Res json(int status, Object body) {
        try {
            return new Res(status, "application/json", M.writeValueAsBytes(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Res xml(int status, String body) {
        return new Res(status, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Res error(int status, String message) {
        return json(status, obj("error", obj("code", String.valueOf(status), "message", obj("lang", "en", "value", message))));
    }

    static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], M.valueToTree(kv[i + 1]));
        return o;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** A stable 32-digit id made from the text. */
    static String guid(String of) {
        return UUID.nameUUIDFromBytes(of.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    static String odataDate(long ms) {
        return "/Date(" + ms + ")/";
    }

    static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toList();
    }

    /**
     * Counts whitespace-separated words rather than model tokens. All usage figures in the OpenAI
     * answers therefore differ from what the real API's tokenizer reports, for example 3 for "a b
     * c".
     */
    static int tokens(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String dec(String s, boolean query) {
        return URLDecoder.decode(query ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static int port(String property, String env, int fallback) {
        String value = System.getProperty(property, System.getenv(env));
        return value == null || value.isBlank() ? fallback : Integer.parseInt(value.trim());
    }

    private StandInServer() {
    }
}
