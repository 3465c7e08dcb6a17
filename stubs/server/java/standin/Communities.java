// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// creates communities (kept among the companies, is_company=0, so they are elements like
// organizations), renames them, takes invitations and keeps who joined them.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Communities, for a signed-in account (Basic Authorization header):
 * POST /community/create (multipart: title, description, phones, emails, website, is_company=0,
 * parent_id, closed_community, free_access, a "photo" file) answers {"company":{id,minitel,
 * photo_id}}, minitel "community&lt;id&gt;", photo_id only with a photo; "empty title" without one.
 * POST /community/edit (form id, minitel) gives the community another unique name (owner only).
 * POST /community/info (multipart to, from, users: e-mails or ids, comma-separated) invites users:
 * {"users":{"&lt;user&gt;":{"result":"true"}}}, "false" with an error for an unknown user.
 * GET /community/list answers {"communities":[{id,title,type,member}]} for every company and
 * community (type 1 an organization, 0 a community). POST /community/join (form element=1:id,
 * join=1|0) joins or leaves. Errors answer {"error":"..."}.
 */
public final class Communities {
    /** One invitation as it was sent. */
    public record Invitation(int communityId, int fromUserId, String user, boolean delivered) {
    }

    private static final Pattern NAME = Pattern.compile("[a-z0-9_.-]{3,32}");

    private final Accounts accounts;
    private final Companies companies;
    private final Contacts contacts;
    /** community id → unique name; guarded by this */
    private final Map<Integer, String> names = new HashMap<>();
    /** community or organization id → ids of the users in it; guarded by this */
    private final Map<Integer, Set<Integer>> members = new HashMap<>();
    private final List<Invitation> invitations = new ArrayList<>();

    Communities(Accounts accounts, Companies companies, Contacts contacts) {
        this.accounts = accounts;
        this.companies = companies;
        this.contacts = contacts;
    }

    void addRoutes(AppServer app) {
        app.route("POST", "/community/create", this::create);
        app.route("POST", "/community/edit", ex -> form(ex, "edit"));
        app.route("POST", "/community/info", this::invite);
        app.route("GET", "/community/list", ex -> form(ex, "list"));
        app.route("POST", "/community/join", ex -> form(ex, "join"));
    }

    /** The community's unique name, or null for an unknown id. */
    public synchronized String nameOf(int communityId) {
        return names.get(communityId);
    }

    /** The invitations sent so far, oldest first. */
    public synchronized List<Invitation> invitations() {
        return List.copyOf(invitations);
    }

    /** Whether the account with this email is in the community or organization. */
    public synchronized boolean isMember(int communityId, String email) {
        Map<String, String> user = accounts.find(email);
        return user != null && members.getOrDefault(communityId, Set.of()).contains(Integer.valueOf(user.get("id")));
    }

    private void create(HttpExchange ex) throws IOException {
        byte[] body = AppServer.readBody(ex);
        String owner = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (owner == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        AppServer.Part photo = null;
        for (AppServer.Part part : AppServer.parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
            if (part.name() == null) {
                continue;
            }
            if (part.fileName() == null) {
                fields.put(part.name(), AppServer.urlDecode(new String(part.data(), StandardCharsets.UTF_8)));
            } else if (part.name().equals("photo") && part.data().length > 0) {
                photo = part;
            }
        }
        if (fields.getOrDefault("title", "").isBlank()) {
            sendJson(ex, map("error", "empty title"));
            return;
        }
        if (!fields.getOrDefault("is_company", "").equals("0")) {
            sendJson(ex, map("error", "failed to create community or organization"));
            return;
        }
        Companies.Company community = companies.addCommunity(owner, fields, photo);
        Map<String, Object> company = map("id", community.id, "minitel", "community" + community.id);
        synchronized (this) {
            names.put(community.id, "community" + community.id);
            members.computeIfAbsent(community.id, id -> new LinkedHashSet<>()).add(Integer.valueOf(accounts.find(owner).get("id")));
        }
        if (photo != null) {
            company.put("photo_id", community.id);
        }
        sendJson(ex, map("company", company));
    }

    private void invite(HttpExchange ex) throws IOException {
        byte[] body = AppServer.readBody(ex);
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        Map<String, String> fields = new HashMap<>();
        for (AppServer.Part part : AppServer.parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
            if (part.name() != null && part.fileName() == null) {
                fields.put(part.name(), AppServer.urlDecode(new String(part.data(), StandardCharsets.UTF_8)));
            }
        }
        Integer to = AppServer.parseId(fields.get("to"));
        int from = Integer.parseInt(accounts.find(email).get("id"));
        String users = fields.getOrDefault("users", "").trim();
        Map<String, Object> answer;
        synchronized (this) {
            if (to == null || !names.containsKey(to)) {
                answer = map("error", "community not found");
            } else if (!members.getOrDefault(to, Set.of()).contains(from)) {
                answer = map("error", "not a member");
            } else if (users.isEmpty()) {
                answer = map("error", "no users");
            } else {
                Map<String, Object> results = new LinkedHashMap<>();
                for (String user : users.split(",")) {
                    String key = user.trim();
                    Map<String, String> account = key.contains("@") ? accounts.find(key)
                            : AppServer.parseId(key) == null ? null : accounts.findById(AppServer.parseId(key));
                    invitations.add(new Invitation(to, from, key, account != null));
                    results.put(key, account != null ? map("result", "true") : map("result", "false", "error", "user not found"));
                }
                answer = map("users", results);
            }
        }
        sendJson(ex, answer);
    }

    private void form(HttpExchange ex, String action) throws IOException {
        Map<String, String> form = AppServer.parseQuery(new String(AppServer.readBody(ex), StandardCharsets.UTF_8));
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        int userId = Integer.parseInt(accounts.find(email).get("id"));
        Map<String, Object> answer;
        synchronized (this) {
            answer = switch (action) {
                case "edit" -> rename(email, AppServer.parseId(form.get("id")), form.getOrDefault("minitel", "").trim());
                case "join" -> join(userId, form.getOrDefault("element", ""), "1".equals(form.get("join")));
                default -> list(userId);
            };
        }
        sendJson(ex, answer);
    }

    /** The caller holds this. */
    private Map<String, Object> rename(String email, Integer id, String name) {
        Companies.Company community = id == null ? null : companies.byId(id);
        if (community == null || !names.containsKey(id)) {
            return map("error", "community not found");
        }
        if (!community.ownerEmail.equalsIgnoreCase(email)) {
            return map("error", "not the owner");
        }
        if (!NAME.matcher(name).matches()) {
            return map("error", "invalid name");
        }
        for (Map.Entry<Integer, String> other : names.entrySet()) {
            if (other.getValue().equals(name) && !other.getKey().equals(id)) {
                return map("error", "name is taken");
            }
        }
        names.put(id, name);
        return map("company", map("id", id, "minitel", name));
    }

    /** The caller holds this. */
    private Map<String, Object> join(int userId, String element, boolean join) {
        String[] parts = element.split(":");
        Integer id = parts.length == 2 && parts[0].equals("1") ? AppServer.parseId(parts[1]) : null;
        if (id == null || companies.byId(id) == null) {
            return map("error", "community not found");
        }
        Set<Integer> in = members.computeIfAbsent(id, key -> new LinkedHashSet<>());
        if (join) {
            in.add(userId);
            contacts.addElementGroup(userId, "1:" + id, companies.byId(id).fields.getOrDefault("title", ""));
        } else {
            in.remove(userId);
            contacts.removeElementGroup(userId, "1:" + id);
        }
        return map("result", "ok", "member", join);
    }

    /** The caller holds this. */
    private Map<String, Object> list(int userId) {
        List<Object> result = new ArrayList<>();
        for (Companies.Company company : companies.list()) {
            result.add(map("id", company.id,
                    "title", company.fields.getOrDefault("title", ""),
                    "type", "0".equals(company.fields.get("is_company")) ? 0 : 1,
                    "member", members.getOrDefault(company.id, Set.of()).contains(userId)
                            || accounts.findById(userId).get("email").equalsIgnoreCase(company.ownerEmail)));
        }
        return map("communities", result);
    }
}
