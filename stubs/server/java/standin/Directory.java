// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// tells who users and elements are, from the registered accounts and companies, and resolves
// their unique names in links.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Users and elements, for a signed-in account (Basic Authorization header). GET /user/info?id=N
 * answers {"user":{id,name,status,status_time,department,organization,note,note_time,verified,online,
 * private,channel}} for a registered account: name is "familia name", organization "1:id" of the
 * first company it registered ("" none), department ""; status (with status_time, unix seconds),
 * note and the flags are what the user's own client set ({@link #updateProfile}), else "", 0 and
 * false. GET /element/info?element=c:i answers {"element":{element,name,type,parent,description,
 * group_in_org_type,channel,files}} for an organization (category 1, a registered company: its
 * title, company_type and description) or a community (kept among them, with its channel and
 * group_in_org_type "community"). GET /link/&lt;uniqname&gt; answers {"status":"true",
 * "result":"ok","name":...,"talvovan_id":"c:i","talvovan_uniqname":...}: a user's unique name is
 * the part of its email before "@", an organization's its INN, any letter case, the earliest
 * registered first. GET /user/catalog?search=S&offset=N&limit=M answers the users catalogue
 * {"users":[user as /user/info gives it, with organization_name],"total":T}: the registered
 * accounts in the order they registered whose name or unique name holds S (any letter case; all
 * for none), M of them (20 unless 1..100 is asked) from the N-th. Errors answer {"error":"..."}:
 * "invalid user", "not found".
 */
public final class Directory {
    /** The path links to users and elements start with. */
    public static final String LINK_PREFIX = "/link/";
    static final int CATEGORY_ORGANIZATION = 1;
    static final int CATEGORY_USER = 2;
    private static final String NOT_FOUND = "not found";

    private final Accounts accounts;
    private final Companies companies;
    /** user id → what the user's own client set on its profile; guarded by this */
    private final Map<Integer, Map<String, Object>> profiles = new HashMap<>();
    /** organization id → what its owner's client set on it; guarded by this */
    private final Map<Integer, Map<String, Object>> organizations = new HashMap<>();

    Directory(Accounts accounts, Companies companies) {
        this.accounts = accounts;
        this.companies = companies;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/user/info", ex -> answer(ex, "user"));
        app.route("GET", "/element/info", ex -> answer(ex, "element"));
        app.route("GET", LINK_PREFIX, ex -> answer(ex, "link"));
        app.route("GET", "/user/catalog", ex -> answer(ex, "catalog"));
    }

    /**
     * Sets fields of the profile of the account with this email, as its own client would:
     * status (its status_time becomes now), note (note_time likewise), private, verified, online, channel.
     *
     * @throws IllegalArgumentException for an unknown email or another field
     */
    public synchronized void updateProfile(String email, String field, Object value) {
        Map<String, String> user = accounts.find(email);
        if (user == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        if (!field.matches("status|note|private|verified|online|channel")) {
            throw new IllegalArgumentException("field " + field);
        }
        Map<String, Object> profile = profiles.computeIfAbsent(Integer.valueOf(user.get("id")), id -> new HashMap<>());
        profile.put(field, value);
        if (field.equals("status") || field.equals("note")) {
            profile.put(field + "_time", Instant.now().getEpochSecond());
        }
    }

    /**
     * Sets a field of the organization the account with this email registered, as its owner's
     * client would: channel (whether it has a feed).
     *
     * @throws IllegalArgumentException for an email without an organization or another field
     */
    public synchronized void updateOrganization(String email, String field, Object value) {
        Companies.Company company = companyOf(email);
        if (company == null || !field.equals("channel")) {
            throw new IllegalArgumentException("no organization of " + email + " or field " + field);
        }
        organizations.computeIfAbsent(company.id, id -> new HashMap<>()).put(field, value);
    }

    private void answer(HttpExchange ex, String what) throws IOException {
        if (accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization")) == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        Map<String, Object> result = switch (what) {
            case "user" -> user(AppServer.parseId(AppServer.query(ex).get("id")));
            case "element" -> element(AppServer.query(ex).getOrDefault("element", ""));
            case "catalog" -> catalog(AppServer.query(ex));
            default -> link(AppServer.urlDecode(ex.getRequestURI().getRawPath().substring(LINK_PREFIX.length())));
        };
        sendJson(ex, result);
    }

    private synchronized Map<String, Object> user(Integer id) {
        Map<String, String> user = id == null ? null : accounts.findById(id);
        if (user == null) {
            return map("error", NOT_FOUND);
        }
        Companies.Company company = companyOf(user.get("email"));
        Map<String, Object> profile = profiles.getOrDefault(id, Map.of());
        return map("user", map(
                "id", id,
                "name", nameOf(user),
                "status", profile.getOrDefault("status", ""),
                "status_time", profile.getOrDefault("status_time", 0L),
                "department", "",
                "organization", company == null ? "" : CATEGORY_ORGANIZATION + ":" + company.id,
                "note", profile.getOrDefault("note", ""),
                "note_time", profile.getOrDefault("note_time", 0L),
                "verified", profile.getOrDefault("verified", false),
                "online", profile.getOrDefault("online", false),
                "private", profile.getOrDefault("private", false),
                "channel", profile.getOrDefault("channel", false)));
    }

    private synchronized Map<String, Object> element(String key) {
        String[] parts = key.split(":");
        Integer category = parts.length == 2 ? AppServer.parseId(parts[0]) : null;
        Integer id = parts.length == 2 ? AppServer.parseId(parts[1]) : null;
        Companies.Company company = category != null && category == CATEGORY_ORGANIZATION && id != null ? companyById(id) : null;
        if (company == null) {
            return map("error", NOT_FOUND);
        }
        return map("element", map(
                "element", CATEGORY_ORGANIZATION + ":" + company.id,
                "name", company.fields.getOrDefault("title", ""),
                "type", AppServer.parseId(company.fields.getOrDefault("company_type", "")),
                "parent", "",
                "description", company.fields.getOrDefault("description", ""),
                "group_in_org_type", "0".equals(company.fields.get("is_company")) ? "community" : "",
                "channel", organizations.getOrDefault(company.id, Map.of()).getOrDefault("channel",
                        "0".equals(company.fields.get("is_company"))),
                "files", false));
    }

    /**
     * The channels whose owner's name holds the word (lower case), each as {id, name, subname,
     * avatar, forum}: the registered users whose own client says they have one, and the
     * organizations and communities that have one.
     */
    synchronized List<Map<String, Object>> channels(String word) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (int id = 1; accounts.findById(id) != null; id++) {
            addChannel(found, word, user(id).get("user"), CATEGORY_USER + ":" + id, "Канал пользователя");
        }
        for (Companies.Company company : companies.list()) {
            addChannel(found, word, element(CATEGORY_ORGANIZATION + ":" + company.id).get("element"), CATEGORY_ORGANIZATION + ":" + company.id,
                    "0".equals(company.fields.get("is_company")) ? "Канал сообщества" : "Канал организации");
        }
        return found;
    }

    private static void addChannel(List<Map<String, Object>> found, String word, Object info, String id, String subname) {
        Map<?, ?> fields = (Map<?, ?>) info;
        String name = (String) fields.get("name");
        if (Boolean.TRUE.equals(fields.get("channel")) && name.toLowerCase(Locale.ROOT).contains(word)) {
            found.add(map("id", id, "name", name, "subname", subname, "avatar", "", "forum", ""));
        }
    }

    private synchronized Map<String, Object> catalog(Map<String, String> query) {
        String search = query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        Integer offset = AppServer.parseId(query.getOrDefault("offset", "0"));
        Integer limit = AppServer.parseId(query.getOrDefault("limit", "20"));
        int from = offset == null ? 0 : offset;
        int count = limit == null || limit < 1 || limit > 100 ? 20 : limit;
        List<Object> users = new ArrayList<>();
        int total = 0;
        for (int id = 1; accounts.findById(id) != null; id++) {
            Map<String, String> user = accounts.findById(id);
            if (!nameOf(user).toLowerCase(Locale.ROOT).contains(search) && !uniqnameOf(user).contains(search)) {
                continue;
            }
            if (total >= from && users.size() < count) {
                @SuppressWarnings("unchecked")
                Map<String, Object> info = new LinkedHashMap<>((Map<String, Object>) user(id).get("user"));
                Companies.Company company = companyOf(user.get("email"));
                info.put("organization_name", company == null ? "" : company.fields.getOrDefault("title", ""));
                users.add(info);
            }
            total++;
        }
        return map("users", users, "total", total);
    }

    private Map<String, Object> link(String uniqname) {
        String name = uniqname.trim().toLowerCase(Locale.ROOT);
        for (int id = 1; !name.isEmpty() && accounts.findById(id) != null; id++) {
            Map<String, String> user = accounts.findById(id);
            if (uniqnameOf(user).equals(name)) {
                return linked(nameOf(user), CATEGORY_USER + ":" + id, uniqnameOf(user));
            }
        }
        for (Companies.Company company : companies.list()) {
            if (!name.isEmpty() && company.fields.getOrDefault("inn", "").trim().equals(name)) {
                return linked(company.fields.getOrDefault("title", ""), CATEGORY_ORGANIZATION + ":" + company.id, name);
            }
        }
        return map("error", NOT_FOUND);
    }

    private static Map<String, Object> linked(String name, String key, String uniqname) {
        return map("status", "true", "result", "ok", "name", name, "talvovan_id", key, "talvovan_uniqname", uniqname);
    }

    /** The part of the user's email before "@", lowercased. */
    private static String uniqnameOf(Map<String, String> user) {
        String email = user.get("email").toLowerCase(Locale.ROOT);
        return email.substring(0, email.indexOf('@'));
    }

    private static String nameOf(Map<String, String> user) {
        return (user.getOrDefault("familia", "").trim() + " " + user.getOrDefault("name", "").trim()).trim();
    }

    /** The first company the account with this email registered, or null. */
    private Companies.Company companyOf(String email) {
        for (Companies.Company company : companies.list()) {
            if (company.ownerEmail.equalsIgnoreCase(email)) {
                return company;
            }
        }
        return null;
    }

    private Companies.Company companyById(int id) {
        for (Companies.Company company : companies.list()) {
            if (company.id == id) {
                return company;
            }
        }
        return null;
    }
}
