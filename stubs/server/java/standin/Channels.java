// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// keeps the channels (feeds) of users and elements in memory: their posts, and each account's
// subscriptions, read tracking and what it has read.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Channels by element ("cat:id"; a user's channel is "2:&lt;user id&gt;"), account from the Basic
 * Authorization header. GET /forum/posts?element=c:i answers {"posts":[...],"subscribed":0/1,
 * "tracking":0/1,"read":num} with the channel's posts in num order and the account's state of the
 * channel. POST /forum/post (form: element, text, important, root_ser, root_num, or repost
 * "ser:num" instead of text) answers {"post":{...}}; a user's channel takes posts only from that
 * user. POST /forum/subscribe and /forum/tracking (form: element, on 0/1) answer
 * {"element":..,"subscribed"|"tracking":0/1}; POST /forum/read (form: element, num; no num: all
 * the channel's posts) answers {"element":..,"read":num}. GET /forum/search?word=..&limit=..&offset=..
 * (mode and root_group are taken and not used: the stand-in keeps no tree of elements) answers
 * {"numfound":N,"data":[{"id":"c:i","name","subname","avatar","forum"}...]}: the channels whose
 * owner's name holds the word (any letter case; {@link Directory#channels}), by name and then
 * element, the page of limit (at most 100) from offset.
 * POST /forum/material (multipart/form-data: element, type news|press_release|article, title, text,
 * pinned, subscribers_only, author user|channel, source_link, source_name, comments_closed,
 * post_time unix seconds (0 at once), a "photo" file and "attachment" files) posts a material: a
 * post as above with those fields, photo and attachments holding the files' names; errors also
 * "empty title", "bad type".
 * <p>
 * A post has ser (the account id of who posted it), num (unique across the server, increasing
 * from 1), element, root_ser and root_num (the thread's first post; the post itself for a new
 * thread), author (the user id who wrote the text) with author_name, reposter (the user id who
 * reposted it, 0 for none) with reposter_name, text (BB-code), date (unix seconds), important and
 * pinned (0/1). Errors answer {"error":"..."}: "invalid user", "bad element", "empty text", "not
 * allowed", "no such post".
 * <p>
 * A post also has a subject ("" none, form field subject). POST /forum/edit (form: element, ser,
 * num, subject, text, important) changes the account's own post and answers {"post":{...}} with
 * its edited date (unix seconds, 0 while never edited); GET /forum/changes?element=c:i&amp;ser=s&amp;num=n
 * answers {"changes":[...]}: each version of the post, the first as posted, each with date,
 * subject, text and important.
 */
public final class Channels {
    private static final Pattern ELEMENT = Pattern.compile("\\d{1,9}:\\d{1,9}");
    private static final String BAD_ELEMENT = "bad element";
    private static final String NO_POST = "no such post";

    private final Accounts accounts;
    private final Directory directory;
    /** post num → the post's fields, in num order; guarded by this */
    private final Map<Integer, Map<String, Object>> posts = new TreeMap<>();
    /** account id → the channels it is subscribed to; guarded by this */
    private final Map<Integer, Set<String>> subscriptions = new HashMap<>();
    /** account id → the channels whose reading it tracks; guarded by this */
    private final Map<Integer, Set<String>> tracking = new HashMap<>();
    /** account id → channel → the num it has read up to; guarded by this */
    private final Map<Integer, Map<String, Integer>> read = new HashMap<>();
    /** post num → its versions, the first as posted; guarded by this */
    private final Map<Integer, List<Map<String, Object>>> changes = new HashMap<>();
    /** the num of the last post; guarded by this */
    private int lastNum;
    /** a material's post num → file name → the file's bytes; guarded by this */
    private final Map<Integer, Map<String, byte[]>> materialFiles = new HashMap<>();

    Channels(Accounts accounts, Directory directory) {
        this.accounts = accounts;
        this.directory = directory;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/forum/posts", ex -> answer(ex, "posts"));
        app.route("POST", "/forum/post", ex -> answer(ex, "post"));
        app.route("POST", "/forum/subscribe", ex -> answer(ex, "subscribe"));
        app.route("POST", "/forum/tracking", ex -> answer(ex, "tracking"));
        app.route("POST", "/forum/read", ex -> answer(ex, "read"));
        app.route("GET", "/forum/search", this::search);
        app.route("POST", "/forum/material", this::material);
        app.route("POST", "/forum/edit", ex -> answer(ex, "edit"));
        app.route("GET", "/forum/changes", ex -> answer(ex, "changes"));
    }

    /** Copies of the posts of the channel, in num order. */
    public synchronized List<Map<String, Object>> postsOf(String element) {
        return list(element);
    }

    /**
     * Posts to the channel for the account with this email, as another client of the server would,
     * starting a new thread.
     *
     * @return a copy of the post's fields
     * @throws IllegalArgumentException for an unknown email, a bad element, an empty text or a
     *         user's channel that is not the account's
     */
    public Map<String, Object> post(String email, String element, String text, boolean important) {
        Map<String, String> user = accounts.find(email);
        if (user == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        Map<String, String> form = new HashMap<>();
        form.put("element", element);
        form.put("text", text == null ? "" : text);
        form.put("important", important ? "1" : "0");
        synchronized (this) {
            Map<String, Object> result = addPost(Integer.parseInt(user.get("id")), form);
            if (result.containsKey("error")) {
                throw new IllegalArgumentException(String.valueOf(result.get("error")));
            }
            return new LinkedHashMap<>(castPost(result));
        }
    }

    /** The bytes of a file sent with the material (post num), or null. */
    public synchronized byte[] materialFile(int num, String fileName) {
        return materialFiles.getOrDefault(num, Map.of()).get(fileName);
    }

    /** POST /forum/material: a material of the account posted to the channel, with its files. */
    private void material(HttpExchange ex) throws IOException {
        byte[] body = AppServer.readBody(ex);
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        Map<String, String> form = new HashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        String photo = "";
        List<String> attachments = new ArrayList<>();
        for (AppServer.Part part : AppServer.parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
            if (part.fileName() == null) {
                form.put(part.name(), new String(part.data(), StandardCharsets.UTF_8));
            } else if ("photo".equals(part.name()) || "attachment".equals(part.name())) {
                files.put(part.fileName(), part.data());
                if ("photo".equals(part.name())) {
                    photo = part.fileName();
                } else {
                    attachments.add(part.fileName());
                }
            }
        }
        String type = form.getOrDefault("type", "");
        Map<String, Object> result;
        synchronized (this) {
            if (form.getOrDefault("title", "").isBlank()) {
                result = map("error", "empty title");
            } else if (!List.of("news", "press_release", "article").contains(type)) {
                result = map("error", "bad type");
            } else {
                form.put("important", "0");
                result = addPost(Integer.parseInt(accounts.find(email).get("id")), form);
                if (!result.containsKey("error")) {
                    int num = (Integer) castPost(result).get("num");
                    Map<String, Object> post = posts.get(num);
                    for (String key : List.of("type", "title", "subscribers_only", "author", "source_link", "source_name",
                            "comments_closed", "post_time")) {
                        post.put(key, form.getOrDefault(key, ""));
                    }
                    post.put("pinned", "1".equals(form.getOrDefault("pinned", "").trim()) ? 1 : 0);
                    post.put("photo", photo);
                    post.put("attachments", attachments);
                    materialFiles.put(num, files);
                    result = map("post", new LinkedHashMap<>(post));
                }
            }
        }
        sendJson(ex, result);
    }

    /** Copies of the versions of the post with this num, the first as posted; empty for none. */
    public synchronized List<Map<String, Object>> changesOf(int num) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> version : changes.getOrDefault(num, List.of())) {
            result.add(new LinkedHashMap<>(version));
        }
        return result;
    }

    /** Whether the account with this email is subscribed to the channel. */
    public synchronized boolean isSubscribed(String email, String element) {
        Map<String, String> user = accounts.find(email);
        return user != null && subscriptions.getOrDefault(Integer.parseInt(user.get("id")), Set.of()).contains(element);
    }

    /** Whether the account with this email tracks the reading of the channel. */
    public synchronized boolean isTracking(String email, String element) {
        Map<String, String> user = accounts.find(email);
        return user != null && tracking.getOrDefault(Integer.parseInt(user.get("id")), Set.of()).contains(element);
    }

    /** The num the account with this email has read the channel up to, 0 for nothing. */
    public synchronized int readOf(String email, String element) {
        Map<String, String> user = accounts.find(email);
        return user == null ? 0 : readNum(Integer.parseInt(user.get("id")), element);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castPost(Map<String, Object> result) {
        return (Map<String, Object>) result.get("post");
    }

    private void answer(HttpExchange ex, String action) throws IOException {
        Map<String, String> form = action.equals("posts") || action.equals("changes") ? AppServer.query(ex)
                : AppServer.parseQuery(new String(AppServer.readBody(ex), StandardCharsets.UTF_8));
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        int accountId = Integer.parseInt(accounts.find(email).get("id"));
        String element = form.getOrDefault("element", "").trim();
        Map<String, Object> result;
        if (action.equals("changes")) {
            synchronized (this) {
                Map<String, Object> post = findPost(form.getOrDefault("ser", "").trim() + ":" + form.getOrDefault("num", "").trim());
                result = post == null || !post.get("element").equals(element) ? map("error", NO_POST)
                        : map("changes", changesOf((Integer) post.get("num")));
            }
            sendJson(ex, result);
            return;
        }
        synchronized (this) {
            if (!ELEMENT.matcher(element).matches()) {
                result = map("error", BAD_ELEMENT);
            } else {
                result = switch (action) {
                    case "posts" -> map("posts", list(element), "subscribed", flag(subscriptions, accountId, element),
                            "tracking", flag(tracking, accountId, element), "read", readNum(accountId, element));
                    case "post" -> addPost(accountId, form);
                    case "edit" -> editPost(accountId, element, form);
                    case "subscribe" -> map("element", element, "subscribed", setFlag(subscriptions, accountId, element, form));
                    case "tracking" -> map("element", element, "tracking", setFlag(tracking, accountId, element, form));
                    default -> markRead(accountId, element, form);
                };
            }
        }
        sendJson(ex, result);
    }

    /** GET /forum/search: a page of the channels whose owner's name holds the word. */
    private void search(HttpExchange ex) throws IOException {
        Map<String, String> form = AppServer.query(ex);
        if (accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization")) == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        String word = form.getOrDefault("word", "").trim().toLowerCase(java.util.Locale.ROOT);
        Integer limit = AppServer.parseId(form.getOrDefault("limit", "30"));
        Integer offset = AppServer.parseId(form.getOrDefault("offset", "0"));
        if (word.isEmpty() || limit == null || offset == null) {
            sendJson(ex, map("error", "bad search"));
            return;
        }
        TreeMap<String, Map<String, Object>> found = new TreeMap<>();
        for (Map<String, Object> channel : directory.channels(word)) {
            String[] parts = ((String) channel.get("id")).split(":");
            found.put(String.format("%s\t%09d%09d", channel.get("name"), Integer.parseInt(parts[0]), Integer.parseInt(parts[1])), channel);
        }
        List<Map<String, Object>> all = new ArrayList<>(found.values());
        List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()), Math.min(offset + Math.min(limit, 100), all.size()));
        sendJson(ex, map("numfound", all.size(), "data", new ArrayList<>(page)));
    }

    private List<Map<String, Object>> list(String element) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> post : posts.values()) {
            if (post.get("element").equals(element)) {
                result.add(new LinkedHashMap<>(post));
            }
        }
        return result;
    }

    private static int flag(Map<Integer, Set<String>> sets, int accountId, String element) {
        return sets.getOrDefault(accountId, Set.of()).contains(element) ? 1 : 0;
    }

    /** Turns the account's flag on the channel on for on=1, off for anything else. */
    private static int setFlag(Map<Integer, Set<String>> sets, int accountId, String element, Map<String, String> form) {
        Set<String> set = sets.computeIfAbsent(accountId, id -> new HashSet<>());
        if ("1".equals(form.getOrDefault("on", "").trim())) {
            set.add(element);
            return 1;
        }
        set.remove(element);
        return 0;
    }

    private int readNum(int accountId, String element) {
        return read.getOrDefault(accountId, Map.of()).getOrDefault(element, 0);
    }

    /** Marks read up to num, or the whole channel without one; what is read stays read. */
    private Map<String, Object> markRead(int accountId, String element, Map<String, String> form) {
        String numText = form.getOrDefault("num", "").trim();
        int upTo;
        if (numText.isEmpty()) {
            upTo = 0;
            for (Map<String, Object> post : posts.values()) {
                if (post.get("element").equals(element)) {
                    upTo = (Integer) post.get("num");
                }
            }
        } else {
            Integer num = AppServer.parseId(numText);
            if (num == null) {
                return map("error", NO_POST);
            }
            upTo = num;
        }
        Map<String, Integer> byChannel = read.computeIfAbsent(accountId, id -> new HashMap<>());
        int now = Math.max(byChannel.getOrDefault(element, 0), upTo);
        byChannel.put(element, now);
        return map("element", element, "read", now);
    }

    /**
     * POST /forum/post: a new post of the account in the channel; a repost carries the reposted
     * post's author and text, a reply (root_ser, root_num) joins the thread of that post.
     */
    private Map<String, Object> addPost(int accountId, Map<String, String> form) {
        String element = form.getOrDefault("element", "").trim();
        if (!ELEMENT.matcher(element).matches()) {
            return map("error", BAD_ELEMENT);
        }
        if (element.startsWith("2:") && !element.equals("2:" + accountId)) {
            return map("error", "not allowed");
        }
        int author = accountId;
        int reposter = 0;
        String text = form.getOrDefault("text", "");
        String repost = form.getOrDefault("repost", "").trim();
        if (!repost.isEmpty()) {
            Map<String, Object> original = findPost(repost);
            if (original == null) {
                return map("error", NO_POST);
            }
            author = (Integer) original.get("author");
            reposter = accountId;
            text = (String) original.get("text");
        }
        if (text.isBlank()) {
            return map("error", "empty text");
        }
        Map<String, Object> root = null;
        Integer rootNum = AppServer.parseId(form.getOrDefault("root_num", ""));
        if (rootNum != null && rootNum > 0) {
            root = posts.get(rootNum);
            if (root == null || !root.get("element").equals(element)) {
                return map("error", NO_POST);
            }
        }
        int num = ++lastNum;
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("ser", accountId);
        post.put("num", num);
        post.put("element", element);
        post.put("root_ser", root == null ? accountId : root.get("root_ser"));
        post.put("root_num", root == null ? num : root.get("root_num"));
        post.put("author", author);
        post.put("author_name", nameOf(author));
        post.put("reposter", reposter);
        post.put("reposter_name", reposter == 0 ? "" : nameOf(reposter));
        post.put("text", text);
        post.put("date", Instant.now().getEpochSecond());
        post.put("important", "1".equals(form.getOrDefault("important", "").trim()) ? 1 : 0);
        post.put("pinned", 0);
        post.put("subject", form.getOrDefault("subject", "").trim());
        post.put("edited", 0L);
        posts.put(num, post);
        changes.computeIfAbsent(num, n -> new ArrayList<>()).add(version(post, (Long) post.get("date")));
        return map("post", new LinkedHashMap<>(post));
    }

    /**
     * POST /forum/edit: the account's own post in the channel gets the subject, text and
     * importance sent; the version is kept with the post's changes.
     */
    private Map<String, Object> editPost(int accountId, String element, Map<String, String> form) {
        Map<String, Object> post = findPost(form.getOrDefault("ser", "").trim() + ":" + form.getOrDefault("num", "").trim());
        if (post == null || !post.get("element").equals(element)) {
            return map("error", NO_POST);
        }
        if ((Integer) post.get("ser") != accountId || (Integer) post.get("reposter") != 0) {
            return map("error", "not allowed");
        }
        String text = form.getOrDefault("text", "");
        if (text.isBlank()) {
            return map("error", "empty text");
        }
        long now = Instant.now().getEpochSecond();
        post.put("text", text);
        post.put("subject", form.getOrDefault("subject", "").trim());
        post.put("important", "1".equals(form.getOrDefault("important", "").trim()) ? 1 : 0);
        post.put("edited", now);
        changes.computeIfAbsent((Integer) post.get("num"), n -> new ArrayList<>()).add(version(post, now));
        return map("post", new LinkedHashMap<>(post));
    }

    /** One version of the post as it is now, dated. */
    private static Map<String, Object> version(Map<String, Object> post, long date) {
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("date", date);
        version.put("subject", post.get("subject"));
        version.put("text", post.get("text"));
        version.put("important", post.get("important"));
        return version;
    }

    /** The post by "ser:num", or null. */
    private Map<String, Object> findPost(String id) {
        int colon = id.indexOf(':');
        Integer num = colon < 0 ? null : AppServer.parseId(id.substring(colon + 1));
        Map<String, Object> post = num == null ? null : posts.get(num);
        return post != null && String.valueOf(post.get("ser")).equals(id.substring(0, colon).trim()) ? post : null;
    }

    /** The user's name and family name as registered, or "" for an unknown user. */
    private String nameOf(int userId) {
        Map<String, String> user = accounts.findById(userId);
        if (user == null) {
            return "";
        }
        return (user.getOrDefault("familia", "") + " " + user.getOrDefault("name", "")).trim();
    }
}
