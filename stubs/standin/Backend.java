/*
 * Stand-in for the app's backend API, served by StandInServer: the BackendClient calls the app makes,
 * answered from users, sessions, follows, blocks and streams that the requests (and an optional seed
 * file) build up. The session comes in the PHPSESSID parameter; one page size for every list.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Backend {

    static final int PAGE = 10;

    /** An HTTP error answer. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A user; type and uid are the sign-in provider and its account id. */
    static class User {
        int id;
        String type, uid, name, avatar, description = "", token, secret, gcm;
    }

    /** A stream; ended is 0 while live, else the end time in seconds. */
    static class Stream {
        int id, user;
        String hash, title = "", city = "";
        Double lat, lon;
        long ended, likes;
        Set<Integer> viewers = new LinkedHashSet<Integer>(), seen = new LinkedHashSet<Integer>(),
                reports = new HashSet<Integer>();
    }

    /** The seed file's shape. */
    static class Seed {
        List<User> users = new ArrayList<User>();
        List<int[]> follows = new ArrayList<int[]>();
        List<Stream> streams = new ArrayList<Stream>();
    }

    private final Map<Integer, User> users = new TreeMap<Integer, User>();
    private final Map<Integer, Stream> streams = new TreeMap<Integer, Stream>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<Integer, Set<Integer>> following = new HashMap<Integer, Set<Integer>>();
    private final Map<Integer, Set<Integer>> blocked = new HashMap<Integer, Set<Integer>>();
    private final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1, nextStream = 1;

    synchronized void seed(String json) {
        Seed seed = new Gson().fromJson(json, Seed.class);
        for (User u : seed.users) {
            users.put(u.id, u);
            nextUser = Math.max(nextUser, u.id + 1);
        }
        for (int[] f : seed.follows) set(following, f[0]).add(f[1]);
        for (Stream s : seed.streams) {
            streams.put(s.id, s);
            nextStream = Math.max(nextStream, s.id + 1);
        }
    }

    synchronized List<Map<String, String>> pushes() {
        return new ArrayList<Map<String, String>>(pushes);
    }

    /** Answers one API call; throws Fail for an HTTP error. */
    synchronized JsonObject call(String path, Map<String, List<String>> p) {
        if (path.equals("/user/login")) return login(p);
        Integer myId = sessions.get(str(p, "PHPSESSID", ""));
        if (myId == null) throw new Fail(401, "unknown session");
        User me = users.get(myId);
        String[] s = path.split("/");
        String userId = str(p, "id", String.valueOf(me.id));
        switch (path) {
            case "/user":
                return data(user(me, user(userId)));
            case "/user/followers":
                return users(me, followers(user(userId).id), p);
            case "/user/following":
                return users(me, set(following, user(userId).id), p);
            case "/user/blocked":
                return users(me, set(blocked, user(userId).id), p);
            case "/social/follow":
            case "/social/unfollow":
            case "/social/block":
            case "/social/unblock":
                return social(me, s[2], p);
            case "/social":
                if (!p.containsKey("p")) throw new Fail(404, "no such call: /social without p");
                return social(me, p);
            case "/social/search":
                List<Integer> found = new ArrayList<Integer>();
                for (User u : users.values()) {
                    if (u.id != me.id && name(u).toLowerCase().contains(str(p, "q", "").toLowerCase())) found.add(u.id);
                }
                return users(me, found, p);
            case "/stream/global":
            case "/stream/followed":
                return feed(me, s[2].equals("followed"), num(p, "offset"));
            case "/stream/create":
                return create(me, p);
            case "/stream/share":
                return share(me, stream(p), p.get("users[]"));
            case "/stream/close":
            case "/stream/report":
            case "/stream/join":
            case "/stream/leave":
            case "/stream/ping":
            case "/stream/delete":
                return act(me, s[2], streams.get(num(p, "id")), num(p, "likes"));
            default:
                break;
        }
        if (s.length == 4 && s[2].equals("recent")) {
            User owner = user(s[3]);
            List<Stream> recent = new ArrayList<Stream>();
            for (Stream st : streams.values()) if (st.user == owner.id && st.ended > 0) recent.add(st);
            recent.sort(Comparator.comparingLong((Stream st) -> -st.ended));
            JsonObject d = new JsonObject();
            d.add("recent", streams(me, recent));
            return data(d);
        }
        if (s.length == 4 && (s[2].equals("viewers") || s[2].equals("rviewers"))) {
            Stream st = stream(s[3]);
            Set<Integer> viewers = s[2].equals("viewers") ? st.viewers : st.seen;
            JsonObject answer = users(me, viewers, p);
            answer.getAsJsonObject("data").addProperty("viewers", viewers.size());
            answer.getAsJsonObject("data").addProperty("likes", st.likes);
            return answer;
        }
        if (s.length == 3 && s[1].equals("stream")) return data(stream(me, stream(s[2])));
        throw new Fail(404, "no such call: " + path);
    }

    /* ===================== users ===================== */

    private JsonObject login(Map<String, List<String>> p) {
        String type = str(p, "type", null), uid = str(p, "id", null);
        if (type == null || uid == null) throw new Fail(400, "id and type are required");
        User user = null;
        for (User u : users.values()) if (type.equals(u.type) && uid.equals(u.uid)) user = u;
        if (user == null) {
            user = new User();
            user.id = nextUser++;
            user.type = type;
            user.uid = uid;
            users.put(user.id, user);
        }
        user.token = str(p, "token", user.token);
        user.secret = str(p, "secret", user.secret);
        user.gcm = str(p, "gcm", user.gcm);
        String session = hex(16);
        sessions.put(session, user.id);
        JsonObject d = new JsonObject();
        d.addProperty("session", session);
        return data(d);
    }

    /** follow, unfollow, block, unblock the user "id". */
    private JsonObject social(User me, String action, Map<String, List<String>> p) {
        User other = users.get(num(p, "id"));
        if (other == null) return status(false, 404, "no such user");
        if (other.id == me.id) return status(false, 400, "not with yourself");
        Set<Integer> set = set(action.endsWith("follow") ? following : blocked, me.id);
        if (action.startsWith("un")) set.remove(other.id);
        else set.add(other.id);
        return status(true, 0, null);
    }

    /** top: the most followed users; featured: the users live now. */
    private JsonObject social(User me, Map<String, List<String>> p) {
        List<Integer> top = new ArrayList<Integer>(), featured = new ArrayList<Integer>();
        for (User u : users.values()) {
            if (u.id == me.id) continue;
            top.add(u.id);
            if (isLive(u.id)) featured.add(u.id);
        }
        top.sort(Comparator.comparingInt((Integer id) -> -followers(id).size()));
        JsonObject d = users(me, top, p).getAsJsonObject("data");
        d.add("top", d.remove("users"));
        d.add("featured", users(me, featured, p).getAsJsonObject("data").get("users"));
        return data(d);
    }

    private User user(String id) {
        User u = users.get(Integer.valueOf(id));
        if (u == null) throw new Fail(404, "no such user");
        return u;
    }

    private String name(User u) {
        return u.name != null ? u.name : "user" + u.id;
    }

    private boolean isLive(int userId) {
        for (Stream s : streams.values()) if (s.user == userId && s.ended == 0) return true;
        return false;
    }

    private Set<Integer> followers(int userId) {
        Set<Integer> result = new LinkedHashSet<Integer>();
        for (User u : users.values()) if (set(following, u.id).contains(userId)) result.add(u.id);
        return result;
    }

    /** The user as the signed-in user me sees it. */
    private JsonObject user(User me, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", name(u));
        if (u.avatar != null) o.addProperty("avatar", u.avatar);
        o.addProperty("description", u.description);
        long likes = 0, count = 0, recent = 0;
        for (Stream s : streams.values()) {
            if (s.user != u.id) continue;
            likes += s.likes;
            count++;
            if (s.ended > 0) recent++;
        }
        o.addProperty("likes", likes);
        o.addProperty("streams", count);
        o.addProperty("recent", recent);
        o.addProperty("islive", isLive(u.id) ? 1 : 0);
        o.addProperty("followers", followers(u.id).size());
        o.addProperty("following", set(following, u.id).size());
        o.addProperty("blocked", set(blocked, u.id).size());
        o.addProperty("isfollowed", set(following, me.id).contains(u.id));
        o.addProperty("isblocked", set(blocked, me.id).contains(u.id));
        return o;
    }

    /** Page "p" of the users with these ids, as {"data":{"users":[...]}}. */
    private JsonObject users(User me, Collection<Integer> ids, Map<String, List<String>> p) {
        List<Integer> list = new ArrayList<Integer>(ids);
        int from = Math.min(num(p, "p") * PAGE, list.size());
        JsonArray page = new JsonArray();
        for (Integer id : list.subList(from, Math.min(from + PAGE, list.size()))) page.add(user(me, users.get(id)));
        JsonObject d = new JsonObject();
        d.add("users", page);
        return data(d);
    }

    /* ===================== streams ===================== */

    /** Live streams (newest first), then recent ones (latest ended first), PAGE from offset. */
    private JsonObject feed(User me, boolean followedOnly, int offset) {
        List<Stream> all = new ArrayList<Stream>();
        for (Stream s : streams.values()) {
            if (!followedOnly || set(following, me.id).contains(s.user)) all.add(s);
        }
        all.sort(Comparator.comparingLong((Stream s) -> s.ended == 0 ? 0 : 1)
                .thenComparingLong(s -> -s.ended).thenComparingInt(s -> -s.id));
        List<Stream> live = new ArrayList<Stream>(), recent = new ArrayList<Stream>();
        int from = Math.min(Math.max(offset, 0), all.size());
        for (Stream s : all.subList(from, Math.min(from + PAGE, all.size()))) (s.ended == 0 ? live : recent).add(s);
        JsonObject d = new JsonObject();
        d.add("live", streams(me, live));
        d.add("recent", streams(me, recent));
        return data(d);
    }

    private JsonObject create(User me, Map<String, List<String>> p) {
        Stream s = new Stream();
        s.id = nextStream++;
        s.user = me.id;
        s.hash = hex(4);
        s.title = str(p, "title", "");
        s.city = str(p, "city", "");
        if (p.containsKey("lat")) s.lat = Double.valueOf(str(p, "lat", null));
        if (p.containsKey("lon")) s.lon = Double.valueOf(str(p, "lon", null));
        streams.put(s.id, s);
        for (Integer follower : followers(me.id)) push(follower, 1, me, s);
        return data(stream(me, s));
    }

    /** Shares the stream with the given users, or with all the caller's followers. */
    private JsonObject share(User me, Stream s, List<String> to) {
        if (to == null) {
            for (Integer follower : followers(me.id)) push(follower, 0, me, s);
        } else {
            for (String id : to) push(user(id).id, 0, me, s);
        }
        return status(true, 0, null);
    }

    /** close, report, join, leave, ping or delete stream s. */
    private JsonObject act(User me, String action, Stream s, int likes) {
        if (s == null) return status(false, 404, "no such stream");
        boolean own = s.user == me.id;
        switch (action) {
            case "close":
                if (!own) return status(false, 403, "not your stream");
                if (s.ended == 0) s.ended = System.currentTimeMillis() / 1000;
                s.viewers.clear();
                break;
            case "report":
                s.reports.add(me.id);
                break;
            case "join":
                s.viewers.add(me.id);
                s.seen.add(me.id);
                break;
            case "leave":
                s.viewers.remove(me.id);
                s.likes += likes;
                break;
            case "ping":
                if (!own || s.ended != 0) return status(false, 410, "the stream is not live");
                break;
            default:
                if (!own) return status(false, 403, "not your stream");
                streams.remove(s.id);
                break;
        }
        return status(true, 0, null);
    }

    private Stream stream(Map<String, List<String>> p) {
        return stream(str(p, "id", ""));
    }

    private Stream stream(String id) {
        Stream s = streams.get(Integer.valueOf(id));
        if (s == null) throw new Fail(404, "no such stream");
        return s;
    }

    private JsonObject stream(User me, Stream s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("hash", s.hash);
        o.addProperty("title", s.title);
        o.addProperty("city", s.city);
        if (s.lat != null) o.addProperty("lat", s.lat);
        if (s.lon != null) o.addProperty("lon", s.lon);
        o.addProperty("ended", s.ended);
        o.addProperty("likes", s.likes);
        o.addProperty("viewers", s.viewers.size());
        o.addProperty("rviewers", s.seen.size());
        o.addProperty("tviewers", s.seen.size());
        o.add("user", user(me, users.get(s.user)));
        return o;
    }

    private JsonArray streams(User me, List<Stream> list) {
        JsonArray a = new JsonArray();
        for (Stream s : list) a.add(stream(me, s));
        return a;
    }

    /** Queues the GCM message the backend sends: 1 = "from is live", 0 = "from shared a stream". */
    private void push(int to, int type, User from, Stream s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("uni-rcpt", String.valueOf(to));
        m.put("uni-type", String.valueOf(type));
        m.put("uni-name", name(from));
        m.put("uni-id", String.valueOf(s.id));
        m.put("uni-stream-name", s.title);
        m.put("uni-is-recent", s.ended > 0 ? "1" : "0");
        pushes.add(m);
    }

    /* ===================== helpers ===================== */

    static JsonObject status(boolean ok, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok);
        if (!ok) {
            o.addProperty("errCode", code);
            o.addProperty("errMessage", message);
        }
        return o;
    }

    private static JsonObject data(JsonObject d) {
        JsonObject o = new JsonObject();
        o.add("data", d);
        return o;
    }

    static String str(Map<String, List<String>> p, String name, String fallback) {
        List<String> values = p.get(name);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }

    private static int num(Map<String, List<String>> p, String name) {
        return Integer.parseInt(str(p, name, "0"));
    }

    private static Set<Integer> set(Map<Integer, Set<Integer>> map, int id) {
        return map.computeIfAbsent(id, k -> new LinkedHashSet<Integer>());
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }
}
