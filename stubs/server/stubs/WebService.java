// Stand-in for the app's REST web service (Connection.BASE_URL), which can't be reached here.
// It serves the paths the app calls from the seed file stubs/seed.json, on 127.0.0.1 only, and
// keeps what the app changes (likes, favourites, fans, sign-ups, replies) in memory.
// Run on its own: java -cp <test class path> stubs.WebService [port]
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WebService {

    public static final String SEED = "stubs/seed.json";
    private static final long TOKEN_LIFE = 30L * 24 * 3600 * 1000;

    private final JsonObject data;
    private final Map<String, String> tokens = new HashMap<>();
    private HttpServer server;

    public WebService(int port) throws IOException {
        try (Reader reader = new FileReader(SEED)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        start(port);
    }

    /** Serves on port, again after stop when given the same one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebService ws = new WebService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("web service at " + ws.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        String token = ex.getRequestHeaders().getFirst("x-mws-token");
        String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Object answer;
        try {
            answer = route(ex.getRequestMethod(), path, params, token == null ? null : tokens.get(token));
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = code(0);
        }
        byte[] body = (answer instanceof JsonElement ? answer.toString() : String.valueOf(answer)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String method, String[] p, Map<String, List<String>> q, String me) {
        String at = String.join("/", p);
        if (method.equals("POST")) {
            if (at.equals("auth/login")) return login(q);
            if (at.equals("auth/loginfb")) return loginFacebook(q);
            if (at.equals("user/signup") || at.equals("user/signupfb")) return signup(q, at.endsWith("fb"));
            if (me == null) return code(2);
            if (p.length == 3 && p[0].equals("movella") && p[2].equals("like"))
                return toggle(story(p[1]), "likedBy", me, one(q, "operation").equals("yes"));
            if (p.length == 3 && p[0].equals("movella") && p[2].equals("favorite"))
                return toggle(story(p[1]), "favouritedBy", me, one(q, "method").equals("PUT"));
            if (p.length == 3 && p[0].equals("user") && p[2].equals("fan"))
                return toggle(user(me), "follows", p[1], one(q, "method").equals("PUT"));
            if (p.length == 3 && p[0].equals("event") && p[2].equals("reply")) return reply(p[1], one(q, "msg"), me);
            return code(3);
        }
        if (at.equals("movella/list")) return list(q);
        if (at.equals("movella/search")) return search(q);
        if (at.equals("movella/categories")) {
            JsonObject o = new JsonObject();
            o.add("categories", data.get("categories"));
            o.add("fandoms", data.get("fandoms"));
            return o;
        }
        if (at.equals("user/actions")) return userActions(q, me);
        if (p.length >= 2 && p[0].equals("movella") && story(p[1]) == null) return code(3);
        if (p.length >= 2 && p[0].equals("user") && user(p[1]) == null) return code(3);
        if (p.length == 2 && p[0].equals("movella")) return movella(story(p[1]));
        if (p.length == 2 && p[0].equals("user")) return userFull(user(p[1]));
        if (p.length == 3 && p[0].equals("movella")) {
            JsonObject s = story(p[1]);
            switch (p[2]) {
                case "chapters": return s.get("chapters");
                case "actions": return me == null ? code(2) : actions(s, me);
                case "favourited": return page(users(s.getAsJsonArray("favouritedBy")), q, "users");
                case "wall": return wall("movella:" + p[1], q);
            }
        }
        if (p.length == 3 && p[0].equals("user")) {
            switch (p[2]) {
                case "fans": return page(fans(p[1]), q, "users");
                case "follows": return page(users(user(p[1]).getAsJsonArray("follows")), q, "users");
                case "wall": return wall("user:" + p[1], q);
            }
        }
        if (p.length == 4 && p[0].equals("user") && p[2].equals("valmelio")) {
            List<JsonElement> items = new ArrayList<>();
            for (JsonElement s : data.getAsJsonArray("stories")) {
                JsonObject story = s.getAsJsonObject();
                boolean mine = p[3].equals("published") ? str(story, "author").equals(p[1]) : has(story.getAsJsonArray("favouritedBy"), p[1]);
                if (mine) items.add(movella(story));
            }
            return page(items, q, "items");
        }
        if (p.length == 3 && p[0].equals("event") && p[2].equals("replies") && event(p[1]) != null) return replies(event(p[1]), q);
        return code(3);
    }

    // ---- stories ----

    private Object list(Map<String, List<String>> q) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("stories")) {
            JsonObject s = e.getAsJsonObject();
            boolean ok = true;
            for (String group : q.getOrDefault("group", new ArrayList<>())) ok &= has(s.getAsJsonArray("groups"), group);
            if (q.containsKey("categories")) ok &= str(s, "category").equals(one(q, "categories"));
            if (q.containsKey("tags")) ok &= has(s.getAsJsonArray("tags"), one(q, "tags").toLowerCase());
            if (ok) found.add(s);
        }
        Comparator<JsonObject> order = "toprated".equals(one(q, "list"))
                ? Comparator.comparingInt((JsonObject s) -> s.getAsJsonArray("likedBy").size()).thenComparingLong(s -> s.get("numviews").getAsLong())
                : Comparator.comparingLong((JsonObject s) -> s.get("updateddate").getAsLong());
        found.sort(order.reversed());
        List<JsonElement> items = new ArrayList<>();
        for (JsonObject s : found) items.add(movella(s));
        return page(items, q, "items");
    }

    private Object search(Map<String, List<String>> q) {
        String term = one(q, "term").toLowerCase();
        List<JsonElement> items = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("stories")) {
            JsonObject s = e.getAsJsonObject();
            String text = (str(s, "title") + " " + str(s, "synopsis") + " " + s.get("tags")).toLowerCase();
            if (!term.isEmpty() && text.contains(term)) items.add(movella(s));
        }
        return page(items, q, "items");
    }

    /** A story as the app reads it (Movella). */
    private JsonObject movella(JsonObject s) {
        JsonObject m = new JsonObject();
        for (String key : new String[]{"id", "title", "category", "rating", "synopsis", "tags", "numviews", "updateddate"}) {
            m.add(key, s.get(key));
        }
        m.addProperty("pubdate", s.get("updateddate").getAsLong());
        m.addProperty("lang", "en");
        m.add("author", userSimple(user(str(s, "author"))));
        m.addProperty("numlikes", s.getAsJsonArray("likedBy").size());
        m.addProperty("numfavourites", s.getAsJsonArray("favouritedBy").size());
        int comments = 0;
        for (JsonElement e : data.getAsJsonArray("events")) {
            if (str(e.getAsJsonObject(), "wall").equals("movella:" + str(s, "id"))) comments++;
        }
        m.addProperty("numcomments", comments);
        JsonArray toc = new JsonArray();
        for (int i = 0; i < s.getAsJsonArray("chapters").size(); i++) toc.add(new JsonObject());
        m.add("chapters", toc);
        if (s.has("youtube")) {
            JsonObject video = new JsonObject();
            video.addProperty("eid", str(s, "youtube"));
            JsonArray youtube = new JsonArray();
            youtube.add(video);
            JsonObject media = new JsonObject();
            media.add("youtube", youtube);
            m.add("media", media);
        }
        if (s.has("media")) m.add("media", s.get("media"));
        return m;
    }

    private JsonObject actions(JsonObject s, String me) {
        JsonObject attr = new JsonObject();
        attr.addProperty("like", has(s.getAsJsonArray("likedBy"), me));
        attr.addProperty("favourite", has(s.getAsJsonArray("favouritedBy"), me));
        JsonObject o = new JsonObject();
        o.add("attr", attr);
        return o;
    }

    // ---- users ----

    private Object login(Map<String, List<String>> q) {
        String name = one(q, "userName"), pwd = one(q, "pwd");
        if (name.isEmpty() || pwd.isEmpty()) return code(4);
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (name.equalsIgnoreCase(str(u, "email")) || name.equalsIgnoreCase(str(u, "displayname"))) {
                if (!pwd.equals(str(u, "password"))) return code(1);
                return session(u);
            }
        }
        return code(1);
    }

    private Object loginFacebook(Map<String, List<String>> q) {
        String id = one(q, "facebookid");
        if (id.isEmpty() || one(q, "accesstoken").isEmpty()) return code(4);
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (id.equals(str(e.getAsJsonObject(), "facebookid"))) return session(e.getAsJsonObject());
        }
        return code(1);
    }

    private JsonObject session(JsonObject u) {
        if (u.has("inactive")) return code(7);
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(u, "id"));
        JsonObject o = new JsonObject();
        o.addProperty("userId", str(u, "id"));
        o.addProperty("token", token);
        o.addProperty("expireDate", System.currentTimeMillis() + TOKEN_LIFE);
        return o;
    }

    private Object signup(Map<String, List<String>> q, boolean facebook) {
        String name = one(q, "name"), email = one(q, "email");
        String secret = facebook ? one(q, "facebookid") : one(q, "pwd");
        if (name.isEmpty() || email.isEmpty() || secret.isEmpty() || (!facebook && !one(q, "birthDate").matches("\\d{4}-\\d{2}-\\d{2}"))) {
            return code(4);
        }
        JsonArray users = data.getAsJsonArray("users");
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (email.equalsIgnoreCase(str(u, "email")) || name.equalsIgnoreCase(str(u, "displayname"))) return code(10);
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", String.valueOf(users.size() + 1));
        u.addProperty("displayname", name);
        u.addProperty("email", email);
        u.addProperty(facebook ? "facebookid" : "password", secret);
        if (!facebook) u.addProperty("birthDate", one(q, "birthDate"));
        u.addProperty("mailinglist", one(q, "mailinglist"));
        u.addProperty("lang", "en");
        u.addProperty("memberSince", System.currentTimeMillis());
        u.addProperty("lastOnline", System.currentTimeMillis());
        u.add("follows", new JsonArray());
        users.add(u);
        return str(u, "id");
    }

    private JsonObject userSimple(JsonObject u) {
        JsonObject o = new JsonObject();
        o.add("id", u.get("id"));
        o.add("displayname", u.get("displayname"));
        o.add("picture", u.get("picture"));
        o.add("lastonline", u.get("lastOnline"));
        return o;
    }

    /** A profile as the app reads it (User), without e-mail, password or Facebook id. */
    private JsonObject userFull(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "displayname", "country", "description", "lang", "picture", "birthDate", "lastOnline", "memberSince", "mailinglist"}) {
            o.add(key, u.get(key));
        }
        String id = str(u, "id");
        o.addProperty("followers", fans(id).size());
        o.addProperty("following", u.getAsJsonArray("follows").size());
        int published = 0, favourites = 0, comments = 0;
        for (JsonElement e : data.getAsJsonArray("stories")) {
            if (str(e.getAsJsonObject(), "author").equals(id)) published++;
            if (has(e.getAsJsonObject().getAsJsonArray("favouritedBy"), id)) favourites++;
        }
        for (JsonElement e : data.getAsJsonArray("events")) {
            if (str(e.getAsJsonObject(), "user").equals(id)) comments++;
        }
        o.addProperty("publishedValmelio", published);
        o.addProperty("favourites", favourites);
        o.addProperty("comments", comments);
        return o;
    }

    private List<JsonElement> users(JsonArray ids) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement id : ids) list.add(userSimple(user(id.getAsString())));
        return list;
    }

    private List<JsonElement> fans(String id) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (has(e.getAsJsonObject().getAsJsonArray("follows"), id)) list.add(userSimple(e.getAsJsonObject()));
        }
        return list;
    }

    private JsonArray userActions(Map<String, List<String>> q, String me) {
        JsonArray list = new JsonArray();
        for (String id : q.getOrDefault("id", new ArrayList<>())) {
            JsonObject attr = new JsonObject();
            attr.addProperty("fan", me != null && has(user(me).getAsJsonArray("follows"), id));
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.add("attr", attr);
            list.add(o);
        }
        return list;
    }

    // ---- events ----

    private Object wall(String wall, Map<String, List<String>> q) {
        List<JsonElement> events = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("events")) {
            if (str(e.getAsJsonObject(), "wall").equals(wall)) events.add(0, eventOut(e.getAsJsonObject()));
        }
        return page(events, q, "events");
    }

    /** An event as the app reads it (Event): its user, and the user or story it is about, in full. */
    private JsonObject eventOut(JsonObject e) {
        JsonObject o = new JsonObject();
        o.add("id", e.get("id"));
        o.add("event", e.get("event"));
        o.add("user", userSimple(user(str(e, "user"))));
        JsonObject entity = e.getAsJsonObject("entity").deepCopy();
        if (entity.has("user")) entity.add("user", userSimple(user(str(entity, "user"))));
        if (entity.has("movella")) entity.add("movella", movella(story(str(entity, "movella"))));
        o.add("entity", entity);
        o.addProperty("totalReplies", e.getAsJsonArray("replies").size());
        return o;
    }

    private JsonObject replies(JsonObject e, Map<String, List<String>> q) {
        List<JsonElement> replies = new ArrayList<>();
        for (JsonElement r : e.getAsJsonArray("replies")) {
            JsonObject reply = r.getAsJsonObject().deepCopy();
            reply.add("user", userSimple(user(str(reply, "user"))));
            replies.add(reply);
        }
        replies.sort(Comparator.comparingLong(r -> r.getAsJsonObject().get("date").getAsLong()));
        if ("DESC".equals(one(q, "order"))) java.util.Collections.reverse(replies);
        JsonObject o = page(replies, q, "replies");
        o.add("event", eventOut(e));
        return o;
    }

    private Object reply(String eventId, String msg, String me) {
        JsonObject e = event(eventId);
        if (e == null) return code(3);
        if (msg.trim().isEmpty()) return code(4);
        JsonObject r = new JsonObject();
        r.addProperty("user", me);
        r.addProperty("text", msg);
        r.addProperty("date", System.currentTimeMillis());
        e.getAsJsonArray("replies").add(r);
        return r;
    }

    // ---- helpers ----

    /** Adds or removes value in the array field of o. */
    private Object toggle(JsonObject o, String field, String value, boolean add) {
        if (o == null) return code(3);
        JsonArray array = o.getAsJsonArray(field);
        array.remove(new Gson().toJsonTree(value));
        if (add) array.add(value);
        JsonObject done = new JsonObject();
        done.addProperty(field, add);
        return done;
    }

    private JsonObject page(List<JsonElement> all, Map<String, List<String>> q, String key) {
        int offset = q.containsKey("offset") ? Integer.parseInt(one(q, "offset")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(one(q, "limit")) : all.size();
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) items.add(all.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.add(key, items);
        return o;
    }

    private JsonObject find(String array, String id) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject story(String id) {
        return find("stories", id);
    }

    private JsonObject user(String id) {
        return find("users", id);
    }

    private JsonObject event(String id) {
        return find("events", id);
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    private static boolean has(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String one(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null ? "" : values.get(0);
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>()).add(value);
        }
        return params;
    }
}
