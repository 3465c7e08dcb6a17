// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// keeps each account's blacklist (the users it has blocked) in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Blacklists by account, account from the Basic Authorization header: GET /user/blacklist and
 * POST /user/blacklist/add, /user/blacklist/remove (both with ?user_id=N) and /user/blacklist/clear.
 * Each answers the account's list as {"users":[{"id":N,"name":"familia name"}, ...]}, oldest block first.
 */
public final class Blacklist {
    private final Accounts accounts;
    /** account id → the ids it has blocked, in block order; guarded by this */
    private final Map<Integer, Set<Integer>> blocked = new HashMap<>();

    Blacklist(Accounts accounts) {
        this.accounts = accounts;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/user/blacklist", ex -> answer(ex, "list"));
        app.route("POST", "/user/blacklist/add", ex -> answer(ex, "add"));
        app.route("POST", "/user/blacklist/remove", ex -> answer(ex, "remove"));
        app.route("POST", "/user/blacklist/clear", ex -> answer(ex, "clear"));
    }

    /** The ids the account with this email has blocked, in block order; empty for an unknown email. */
    public synchronized List<Integer> blacklistOf(String email) {
        Map<String, String> user = accounts.find(email);
        Set<Integer> ids = user == null ? null : blocked.get(Integer.valueOf(user.get("id")));
        return ids == null ? List.of() : List.copyOf(ids);
    }

    private void answer(HttpExchange ex, String action) throws IOException {
        AppServer.readBody(ex);
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        int accountId = Integer.parseInt(accounts.find(email).get("id"));
        Integer userId = AppServer.parseId(AppServer.query(ex).get("user_id"));
        Map<String, Object> result;
        synchronized (this) {
            Set<Integer> ids = blocked.computeIfAbsent(accountId, id -> new LinkedHashSet<>());
            boolean needsUser = action.equals("add") || action.equals("remove");
            if (needsUser && (userId == null || action.equals("add")
                    && (userId == accountId || accounts.findById(userId) == null))) {
                result = map("error", "invalid user_id");
            } else {
                switch (action) {
                    case "add" -> ids.add(userId);
                    case "remove" -> ids.remove(userId);
                    case "clear" -> ids.clear();
                    default -> {
                    }
                }
                result = map("users", users(ids));
            }
        }
        sendJson(ex, result);
    }

    /** {"id":N,"name":"familia name"} for each id, in order. */
    private List<Object> users(Set<Integer> ids) {
        List<Object> list = new ArrayList<>();
        for (int id : ids) {
            Map<String, String> user = accounts.findById(id);
            String name = (user.getOrDefault("familia", "").trim() + " " + user.getOrDefault("name", "").trim()).trim();
            list.add(map("id", id, "name", name));
        }
        return list;
    }
}
