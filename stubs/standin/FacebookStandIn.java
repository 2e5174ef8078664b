// Stand-in for the Facebook web endpoints the app calls: the page that holds fb_dtsg, the friends
// typeahead, and graphql (message threads, and the unfriend mutation). Small, on the JDK's
// HttpServer, on a free 127.0.0.1 port, with real state loaded from a data file (facebook.txt).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookStandIn {
    static final String UNFRIEND_DOC_ID = "4281078165250156";
    HttpServer server;
    String viewerId, xs;
    final String dtsg = UUID.randomUUID().toString();
    /** Everyone the typeahead knows, the viewer first: id to {name, photo}. */
    final Map<String, String[]> people = new LinkedHashMap<>();
    final Set<String> friends = ConcurrentHashMap.newKeySet();
    /** {type, participant ids, messages}. */
    final List<String[]> threads = new ArrayList<>();
    final AtomicInteger requests = new AtomicInteger();

    public static FacebookStandIn start(String dataFile) throws IOException {
        FacebookStandIn standIn = new FacebookStandIn();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("viewer")) {
                standIn.viewerId = f[1];
                standIn.xs = f[4];
                standIn.people.put(f[1], new String[]{f[2], f[3]});
            } else if (f[0].equals("person")) {
                standIn.people.put(f[1], new String[]{f[2], f[3]});
                if (Boolean.parseBoolean(f[4])) {
                    standIn.friends.add(f[1]);
                }
            } else if (f[0].equals("thread")) {
                standIn.threads.add(new String[]{f[1], f[2], f[3]});
            }
        }
        // Port 0 takes any free port on the loopback address, and this stub serves plain HTTP
        // there, unlike Facebook, which serves HTTPS on its own hosts.
        standIn.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        standIn.server.createContext("/", standIn.new Handler());
        standIn.server.start();
        return standIn;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The cookies a sign-in of the viewer leaves. */
    public String getCookie() {
        return "c_user=" + viewerId + "; xs=" + xs;
    }

    public boolean isFriend(String id) {
        return friends.contains(id);
    }

    public int getRequests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // The stub signs a request in only when its cookie contains the c_user and xs values
            // read from the data file, and it checks nothing else about the session.
            boolean signedIn = cookie != null && cookie.contains("c_user=" + viewerId) && cookie.contains("xs=" + xs);
            if (path.equals("/")) {
                String token = signedIn ? "<input type=\"hidden\" name=\"fb_dtsg\" value=\"" + dtsg + "\">" : "";
                send(exchange, 200, "<html><body><form>" + token + "</form></body></html>");
            } else if (!signedIn) {
                send(exchange, 401, "{\"error\":\"not signed in\"}");
            } else if (path.equals("/ajax/typeahead/first_degree.php")) {
                send(exchange, 200, typeahead());
            } else if (path.equals("/api/graphql/")) {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                if (!dtsg.equals(form.get("fb_dtsg"))) {
                    send(exchange, 403, "{\"error\":\"bad fb_dtsg\"}");
                } else if (UNFRIEND_DOC_ID.equals(form.get("doc_id"))) {
                    Matcher m = Pattern.compile("\"unfriended_user_id\":\"(\\d+)\"").matcher(String.valueOf(form.get("variables")));
                    if (m.find() && friends.remove(m.group(1))) {
                        send(exchange, 200, "{\"data\":{\"friend_remove\":{\"unfriended_person\":{\"id\":\"" + m.group(1) + "\"}}}}");
                    } else {
                        send(exchange, 400, "{\"errors\":[{\"message\":\"not a friend\"}]}");
                    }
                } else if (form.containsKey("q")) {
                    send(exchange, 200, messageThreads());
                } else {
                    send(exchange, 400, "{\"errors\":[{\"message\":\"no query\"}]}");
                }
            } else {
                send(exchange, 404, "not found");
            }
        }
    }

    /** One entry a person, keys in the order the app scans them. */
    String typeahead() {
        StringBuilder out = new StringBuilder("for (;;);{\"payload\":{\"entries\":[");
        for (Map.Entry<String, String[]> p : people.entrySet()) {
            String id = p.getKey();
            out.append(out.charAt(out.length() - 1) == '[' ? "" : ",")
                    .append("{\"uid\":").append(id)
                    .append(",\"text\":\"").append(escape(p.getValue()[0]))
                    .append("\",\"is_friend_or_self\":").append(id.equals(viewerId) || friends.contains(id))
                    .append(",\"photo\":\"").append(escape(getUrl() + p.getValue()[1]))
                    .append("\",\"type\":\"user\"}");
        }
        return out.append("]}}").toString();
    }

    String messageThreads() {
        StringBuilder nodes = new StringBuilder();
        for (String[] t : threads) {
            StringBuilder actors = new StringBuilder();
            for (String id : t[1].split(",")) {
                actors.append(actors.length() == 0 ? "" : ",").append("{\"messaging_actor\":{\"id\":\"").append(id)
                        .append("\",\"name\":\"").append(escape(people.get(id)[0])).append("\"}}");
            }
            nodes.append(nodes.length() == 0 ? "" : ",").append("{\"thread_type\":\"").append(t[0])
                    .append("\",\"messages_count\":").append(t[2])
                    .append(",\"all_participants\":{\"nodes\":[").append(actors).append("]}}");
        }
        return "{\"viewer\":{\"message_threads\":{\"count\":" + threads.size() + ",\"nodes\":[" + nodes + "]}}}";
    }

    /** JSON string escapes, with non-ASCII letters as \\uXXXX and slashes as \/. */
    static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\' || c == '/') {
                out.append('\\').append(c);
            } else if (c > 126) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // As the host does, JSON too is sent as text/html.
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
