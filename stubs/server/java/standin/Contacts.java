// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// keeps each account's contact groups and the users in them in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Contact groups by account, account from the Basic Authorization header. GET /contacts answers
 * {"groups":[{id,name,type,hidden,position,members:[user ids]}, ...],"user_id":id} with the
 * account's groups and its own id. POST /contacts/add, /contacts/move (form: user_id and group_id or group_name) and
 * /contacts/remove (form: user_id) answer the same after the change: add puts a registered user
 * who is in none of the account's groups into the group, move takes a user in one of them out of
 * it into the group, remove takes the user out of the account's groups. group_id is one of the
 * account's groups; group_name names one by its exact name, made (type 0, not hidden) when there
 * is none. A group has id (unique across the server, increasing from 1), name, type (0 a group
 * the account made, 1 «Прочие контакты»), hidden (0/1) and its members in the order they came;
 * the group of an organization or community the account registered, created or joined also has
 * its element ("1:id") and goes when the account leaves it.
 * A group stays when its last member leaves. Each group has a position (order) in the account's
 * list; GET /contacts and every answer list the groups by it, a new group at the end. POST
 * /contacts/group/create (form: name) makes a group, /contacts/group/rename (group_id, name)
 * renames one, /contacts/group/delete (group_id) deletes it with its users, /contacts/group/move
 * (group_id, to: top, up, down, bottom) moves it in the order, where the first group keeps its place
 * (top is right under it); each answers the groups after the
 * change. A group's name is not blank and no other group of the account has it (any letter case).
 * Errors answer {"error":"..."}: "invalid user", "no such user", "no such group", "empty group
 * name", "group name taken", "already in contacts", "not in contacts", "bad move".
 */
public final class Contacts {
    private final Accounts accounts;
    /** group id → the group's fields (members a LinkedHashSet of user ids), in id order; guarded by this */
    private final Map<Integer, Map<String, Object>> groups = new TreeMap<>();
    /** group id → the id of the account it belongs to; guarded by this */
    private final Map<Integer, Integer> owners = new TreeMap<>();
    /** the id of the last made group; guarded by this */
    private int lastGroupId;

    Contacts(Accounts accounts) {
        this.accounts = accounts;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/contacts", ex -> answer(ex, "list"));
        app.route("POST", "/contacts/add", ex -> answer(ex, "add"));
        app.route("POST", "/contacts/move", ex -> answer(ex, "move"));
        app.route("POST", "/contacts/remove", ex -> answer(ex, "remove"));
        for (String action : new String[]{"create", "rename", "delete", "move"}) {
            app.route("POST", "/contacts/group/" + action, ex -> answer(ex, "group/" + action));
        }
    }

    /** Copies of the groups of the account with this email, in id order; empty for an unknown email. */
    public synchronized List<Map<String, Object>> groupsOf(String email) {
        Map<String, String> user = accounts.find(email);
        return user == null ? List.of() : list(Integer.parseInt(user.get("id")));
    }

    /**
     * Puts the user into the account's group of this name, made when there is none, as another
     * client of the server would.
     *
     * @throws IllegalArgumentException for an unknown email, or when the server refuses it
     */
    public synchronized void add(String email, int userId, String groupName) {
        Map<String, String> user = accounts.find(email);
        if (user == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        Map<String, Object> result = change(Integer.parseInt(user.get("id")), "add",
                Map.of("user_id", String.valueOf(userId), "group_name", groupName));
        if (result.containsKey("error")) {
            throw new IllegalArgumentException(String.valueOf(result.get("error")));
        }
    }

    private void answer(HttpExchange ex, String action) throws IOException {
        Map<String, String> form = AppServer.parseQuery(new String(AppServer.readBody(ex), StandardCharsets.UTF_8));
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        int accountId = Integer.parseInt(accounts.find(email).get("id"));
        Map<String, Object> result;
        synchronized (this) {
            result = action.equals("list") ? map("groups", list(accountId), "user_id", accountId)
                    : action.startsWith("group/") ? changeGroup(accountId, action.substring(6), form) : change(accountId, action, form);
        }
        sendJson(ex, result);
    }

    /** POST /contacts/add, /contacts/move and /contacts/remove; the caller holds this. */
    private Map<String, Object> change(int accountId, String action, Map<String, String> form) {
        Integer userId = AppServer.parseId(form.get("user_id"));
        if (userId == null || accounts.findById(userId) == null) {
            return map("error", "no such user");
        }
        Map<String, Object> current = groupOf(accountId, userId);
        if (action.equals("add") && current != null) {
            return map("error", "already in contacts");
        }
        if (!action.equals("add") && current == null) {
            return map("error", "not in contacts");
        }
        Map<String, Object> target = null;
        if (!action.equals("remove")) {
            String name = form.getOrDefault("group_name", "");
            Integer groupId = AppServer.parseId(form.get("group_id"));
            if (form.containsKey("group_id")) {
                target = groupId == null || !Integer.valueOf(accountId).equals(owners.get(groupId)) ? null : groups.get(groupId);
                if (target == null) {
                    return map("error", "no such group");
                }
            } else if (name.isBlank()) {
                return map("error", "empty group name");
            } else {
                target = groupNamed(accountId, name);
            }
        }
        if (current != null) {
            members(current).remove(userId);
        }
        if (target != null) {
            members(target).add(userId);
        }
        return map("groups", list(accountId));
    }

    /** POST /contacts/group/create, rename, delete and move; the caller holds this. */
    private Map<String, Object> changeGroup(int accountId, String action, Map<String, String> form) {
        List<Map<String, Object>> own = ordered(accountId);
        Map<String, Object> group = null;
        if (!action.equals("create")) {
            Integer groupId = AppServer.parseId(form.get("group_id"));
            group = groupId == null || !Integer.valueOf(accountId).equals(owners.get(groupId)) ? null : groups.get(groupId);
            if (group == null) {
                return map("error", "no such group");
            }
        }
        if (action.equals("create") || action.equals("rename")) {
            String name = form.getOrDefault("name", "").trim();
            if (name.isEmpty()) {
                return map("error", "empty group name");
            }
            for (Map<String, Object> other : own) {
                if (other != group && ((String) other.get("name")).equalsIgnoreCase(name)) {
                    return map("error", "group name taken");
                }
            }
            if (group == null) {
                groupNamed(accountId, name);
            } else {
                group.put("name", name);
            }
        } else if (action.equals("delete")) {
            groups.remove(group.get("id"));
            owners.remove(group.get("id"));
        } else {
            int from = own.indexOf(group);
            String to = form.getOrDefault("to", "");
            // The first group keeps its place: the top is right under it.
            int target = to.equals("top") ? 1 : to.equals("up") ? from - 1 : to.equals("down") ? from + 1 : to.equals("bottom") ? own.size() - 1 : -1;
            if (from == 0 || target < 1 || target >= own.size()) {
                return map("error", "bad move");
            }
            own.remove(from);
            own.add(target, group);
            for (int i = 0; i < own.size(); i++) {
                own.get(i).put("position", i);
            }
        }
        return map("groups", list(accountId));
    }

    /** The account's groups (not copies) by position, then id; the caller holds this. */
    private List<Map<String, Object>> ordered(int accountId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : groups.entrySet()) {
            if (owners.get(e.getKey()) == accountId) {
                result.add(e.getValue());
            }
        }
        result.sort((a, b) -> Integer.compare((Integer) a.get("position"), (Integer) b.get("position")));
        return result;
    }

    /** The account's group of this exact name, made when there is none; the caller holds this. */
    private Map<String, Object> groupNamed(int accountId, String name) {
        for (Map.Entry<Integer, Integer> owner : owners.entrySet()) {
            if (owner.getValue() == accountId && groups.get(owner.getKey()).get("name").equals(name)) {
                return groups.get(owner.getKey());
            }
        }
        int id = ++lastGroupId;
        int position = 0;
        for (Map<String, Object> own : ordered(accountId)) {
            position = Math.max(position, (Integer) own.get("position") + 1);
        }
        Map<String, Object> group = map("id", id, "name", name, "type", 0, "hidden", 0, "position", position, "members", new LinkedHashSet<Integer>());
        groups.put(id, group);
        owners.put(id, accountId);
        return group;
    }

    /**
     * The account's group that stands for an organization or community it belongs to (element
     * "1:id"), named as the element; made when the account has no group of that name.
     */
    synchronized void addElementGroup(int accountId, String element, String name) {
        groupNamed(accountId, name).put("element", element);
    }

    /** The account's group that stands for the element goes when the account leaves it. */
    synchronized void removeElementGroup(int accountId, String element) {
        for (Map<String, Object> group : ordered(accountId)) {
            if (element.equals(group.get("element"))) {
                groups.remove(group.get("id"));
                owners.remove(group.get("id"));
            }
        }
    }

    /** The account's group the user is in, or null; the caller holds this. */
    private Map<String, Object> groupOf(int accountId, int userId) {
        for (Map.Entry<Integer, Integer> owner : owners.entrySet()) {
            if (owner.getValue() == accountId && members(groups.get(owner.getKey())).contains(userId)) {
                return groups.get(owner.getKey());
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Set<Integer> members(Map<String, Object> group) {
        return (Set<Integer>) group.get("members");
    }

    /** Copies of the account's groups by position, members as a list; the caller holds this. */
    private List<Map<String, Object>> list(int accountId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> group : ordered(accountId)) {
            Map<String, Object> copy = new LinkedHashMap<>(group);
            copy.put("members", new ArrayList<>(members(group)));
            result.add(copy);
        }
        return result;
    }
}
