// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// keeps each account's marks (flags, reminders and favourites set on users, elements and
// messages) and mark folders in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Marks and mark folders by account, account from the Basic Authorization header. GET /marks
 * answers {"marks":[...],"folders":[...]} with all the account's marks in num order, deleted ones
 * included, and its folders by position. POST /marks/update (form: num, element, text, flag,
 * reminder, rule, folder, favorite, deleted, link_type, link_ser, link_num) answers {"mark":{...}}: a num of 0 or none adds a
 * mark, which needs an element, the other fields being "" or 0 when not sent; another num updates
 * one of the account's marks that is not deleted, a field not sent staying as it was. POST
 * /marks/folders/add (form: element, name) answers {"folder":{...}}.
 * <p>
 * A mark has ser (the owner's account id), num (unique across the server, increasing from 1),
 * element ("cat:id", the user or element it is set on), text, flag (0 none, up to 5), reminder
 * (unix seconds, 0 none), rule (a periodic reminder rule, "" none), folder (one of the account's
 * folder ids, 0 none), favorite (0/1), created and modified (unix seconds), deleted (0/1) and
 * what the mark is linked to: link_type (e.g. "msgs_with_user" for a message, "" for none) with
 * link_ser and link_num (the message's pair, 0 none). A
 * folder has id (unique across the server, increasing from 1), element, name and position (its
 * order among the account's folders, from 1). Errors answer {"error":"..."}: "invalid user",
 * "no such mark", "no such folder", "bad flag", "bad reminder", "bad favorite", "bad deleted",
 * "bad link", "empty element", "empty name".
 */
public final class Marks {
    private static final int MAX_FLAG = 5;
    private static final String NO_MARK = "no such mark";
    private static final String NO_FOLDER = "no such folder";
    private static final String BAD_FLAG = "bad flag";
    private static final String EMPTY_ELEMENT = "empty element";
    private static final String EMPTY_NAME = "empty name";
    private static final Comparator<Map<String, Object>> BY_POSITION = Comparator
            .comparing((Map<String, Object> f) -> (Integer) f.get("position"))
            .thenComparing(f -> (Integer) f.get("id"));

    private final Accounts accounts;
    /** mark num → the mark's fields (its owner under "ser"), in num order; guarded by this */
    private final Map<Integer, Map<String, Object>> marks = new TreeMap<>();
    /** folder id → the folder's fields, in id order; guarded by this */
    private final Map<Integer, Map<String, Object>> folders = new TreeMap<>();
    /** folder id → the id of the account it belongs to; guarded by this */
    private final Map<Integer, Integer> folderOwners = new TreeMap<>();
    /** the num of the last added mark; guarded by this */
    private int lastNum;
    /** the id of the last added folder; guarded by this */
    private int lastFolderId;

    Marks(Accounts accounts) {
        this.accounts = accounts;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/marks", ex -> answer(ex, "list"));
        app.route("POST", "/marks/update", ex -> answer(ex, "update"));
        app.route("POST", "/marks/folders/add", ex -> answer(ex, "addFolder"));
    }

    /** Copies of the marks of the account with this email, deleted ones included, in num order; empty for an unknown email. */
    public synchronized List<Map<String, Object>> marksOf(String email) {
        Map<String, String> user = accounts.find(email);
        return user == null ? List.of() : listMarks(Integer.parseInt(user.get("id")));
    }

    /** Copies of the mark folders of the account with this email, by position; empty for an unknown email. */
    public synchronized List<Map<String, Object>> foldersOf(String email) {
        Map<String, String> user = accounts.find(email);
        return user == null ? List.of() : listFolders(Integer.parseInt(user.get("id")));
    }

    /**
     * Adds a mark folder for the account with this email, as another client of the server would,
     * after the account's other folders; a null element is taken as "".
     *
     * @return a copy of the folder's fields
     * @throws IllegalArgumentException for an unknown email or a null or blank name
     */
    public Map<String, Object> addFolder(String email, String element, String name) {
        Map<String, String> user = accounts.find(email);
        if (user == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException(EMPTY_NAME);
        }
        synchronized (this) {
            return new LinkedHashMap<>(createFolder(Integer.parseInt(user.get("id")), element, name));
        }
    }

    /**
     * Adds a mark for the account with this email, as another client of the server would, with no
     * rule, not a favourite and not deleted; a null text is taken as "".
     *
     * @param flag 0 (none) to 5
     * @param reminder unix seconds, 0 for none
     * @param folder one of the account's folder ids, or 0 for none
     * @return a copy of the mark's fields
     * @throws IllegalArgumentException for an unknown email, a null or blank element, a flag
     *         outside 0–5, a negative reminder or a folder that is not the account's
     */
    public Map<String, Object> add(String email, String element, String text, int flag, int reminder, int folder) {
        Map<String, String> user = accounts.find(email);
        if (user == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        if (element == null || element.isBlank()) {
            throw new IllegalArgumentException(EMPTY_ELEMENT);
        }
        if (flag < 0 || flag > MAX_FLAG) {
            throw new IllegalArgumentException("flag " + flag);
        }
        if (reminder < 0) {
            throw new IllegalArgumentException("reminder " + reminder);
        }
        int accountId = Integer.parseInt(user.get("id"));
        synchronized (this) {
            if (folder != 0 && !isFolderOf(accountId, folder)) {
                throw new IllegalArgumentException("folder " + folder);
            }
            Map<String, Object> mark = createMark(accountId, element.trim());
            mark.put("text", text == null ? "" : text);
            mark.put("flag", flag);
            mark.put("reminder", reminder);
            mark.put("folder", folder);
            return new LinkedHashMap<>(mark);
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
            result = switch (action) {
                case "list" -> map("marks", listMarks(accountId), "folders", listFolders(accountId));
                case "addFolder" -> addFolderFromForm(accountId, form);
                default -> update(accountId, form);
            };
        }
        sendJson(ex, result);
    }

    /** POST /marks/folders/add: a missing or blank name is an error. */
    private Map<String, Object> addFolderFromForm(int accountId, Map<String, String> form) {
        String name = form.getOrDefault("name", "");
        if (name.isBlank()) {
            return map("error", EMPTY_NAME);
        }
        return map("folder", new LinkedHashMap<>(createFolder(accountId, form.get("element"), name)));
    }

    /**
     * POST /marks/update: adds a mark for a num of 0 or none, else changes one of the account's
     * marks that is not deleted. Every sent field is checked before anything is kept, so an error
     * leaves the marks as they were. An empty numeric field is taken as 0.
     */
    private Map<String, Object> update(int accountId, Map<String, String> form) {
        String numText = form.getOrDefault("num", "").trim();
        boolean adding = numText.isEmpty() || numText.matches("0+");
        Map<String, Object> mark = null;
        if (!adding) {
            Integer num = AppServer.parseId(numText);
            mark = num == null ? null : marks.get(num);
            if (mark == null || !Integer.valueOf(accountId).equals(mark.get("ser"))
                    || Integer.valueOf(1).equals(mark.get("deleted"))) {
                return map("error", NO_MARK);
            }
        }
        String element = form.containsKey("element") ? form.get("element").trim() : null;
        if (adding && element == null || element != null && element.isEmpty()) {
            return map("error", EMPTY_ELEMENT);
        }
        Integer folder = null;
        if (form.containsKey("folder")) {
            folder = number(form.get("folder"));
            if (folder == null || folder != 0 && !isFolderOf(accountId, folder)) {
                return map("error", NO_FOLDER);
            }
        }
        Integer flag = null;
        if (form.containsKey("flag")) {
            flag = number(form.get("flag"));
            if (flag == null || flag > MAX_FLAG) {
                return map("error", BAD_FLAG);
            }
        }
        Integer reminder = null;
        if (form.containsKey("reminder")) {
            reminder = number(form.get("reminder"));
            if (reminder == null) {
                return map("error", "bad reminder");
            }
        }
        Integer favorite = null;
        if (form.containsKey("favorite")) {
            favorite = number(form.get("favorite"));
            if (favorite == null || favorite > 1) {
                return map("error", "bad favorite");
            }
        }
        Integer deleted = null;
        if (form.containsKey("deleted")) {
            deleted = number(form.get("deleted"));
            if (deleted == null || deleted > 1) {
                return map("error", "bad deleted");
            }
        }
        Integer linkSer = null;
        if (form.containsKey("link_ser")) {
            linkSer = number(form.get("link_ser"));
            if (linkSer == null) {
                return map("error", "bad link");
            }
        }
        Integer linkNum = null;
        if (form.containsKey("link_num")) {
            linkNum = number(form.get("link_num"));
            if (linkNum == null) {
                return map("error", "bad link");
            }
        }
        if (adding) {
            mark = createMark(accountId, element);
        } else if (element != null) {
            mark.put("element", element);
        }
        if (form.containsKey("text")) {
            mark.put("text", form.get("text"));
        }
        if (form.containsKey("rule")) {
            mark.put("rule", form.get("rule"));
        }
        if (form.containsKey("link_type")) {
            mark.put("link_type", form.get("link_type").trim());
        }
        putIfSent(mark, "link_ser", linkSer);
        putIfSent(mark, "link_num", linkNum);
        putIfSent(mark, "flag", flag);
        putIfSent(mark, "reminder", reminder);
        putIfSent(mark, "folder", folder);
        putIfSent(mark, "favorite", favorite);
        putIfSent(mark, "deleted", deleted);
        mark.put("modified", now());
        return map("mark", new LinkedHashMap<>(mark));
    }

    private static void putIfSent(Map<String, Object> mark, String field, Integer value) {
        if (value != null) {
            mark.put(field, value);
        }
    }

    /** A non-negative int of up to 10 digits, 0 for an empty text, else null. */
    private static Integer number(String s) {
        String t = s == null ? "" : s.trim();
        if (t.isEmpty()) {
            return 0;
        }
        if (!t.matches("\\d{1,10}")) {
            return null;
        }
        long value = Long.parseLong(t);
        return value > Integer.MAX_VALUE ? null : (int) value;
    }

    /**
     * The account's favourite mark of a message (Messages, command 123): on, the kept mark with the
     * link becomes a favourite, else a new one on the element with the link and the text; off, the
     * kept marks with the link are deleted.
     *
     * @return a copy of the mark, or an empty map when there was none to clear
     */
    synchronized Map<String, Object> setLinkedFavorite(int accountId, String element, String linkType, int linkSer, int linkNum,
                                                       String text, boolean on) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map<String, Object> mark : marks.values()) {
            if (Integer.valueOf(accountId).equals(mark.get("ser")) && linkType.equals(mark.get("link_type"))
                    && Integer.valueOf(linkSer).equals(mark.get("link_ser")) && Integer.valueOf(linkNum).equals(mark.get("link_num"))
                    && Integer.valueOf(0).equals(mark.get("deleted"))) {
                mark.put(on ? "favorite" : "deleted", 1);
                mark.put("modified", now());
                result = new LinkedHashMap<>(mark);
            }
        }
        if (on && result.isEmpty()) {
            Map<String, Object> mark = createMark(accountId, element);
            mark.put("text", text == null ? "" : text);
            mark.put("favorite", 1);
            mark.put("link_type", linkType);
            mark.put("link_ser", linkSer);
            mark.put("link_num", linkNum);
            result = new LinkedHashMap<>(mark);
        }
        return result;
    }

    /** Keeps a new mark with the next num, empty fields and element; the caller holds this. */
    private Map<String, Object> createMark(int accountId, String element) {
        long now = now();
        int num = ++lastNum;
        Map<String, Object> mark = map(
                "ser", accountId,
                "num", num,
                "element", element,
                "text", "",
                "flag", 0,
                "reminder", 0,
                "rule", "",
                "folder", 0,
                "favorite", 0,
                "created", now,
                "modified", now,
                "deleted", 0,
                "link_type", "",
                "link_ser", 0,
                "link_num", 0);
        marks.put(num, mark);
        return mark;
    }

    /** Keeps a new folder with the next id after the account's other folders; the caller holds this. */
    private Map<String, Object> createFolder(int accountId, String element, String name) {
        int position = 0;
        for (Map.Entry<Integer, Integer> e : folderOwners.entrySet()) {
            if (e.getValue() == accountId) {
                position = Math.max(position, (Integer) folders.get(e.getKey()).get("position"));
            }
        }
        int id = ++lastFolderId;
        Map<String, Object> folder = map(
                "id", id,
                "element", element == null ? "" : element.trim(),
                "name", name.trim(),
                "position", position + 1);
        folders.put(id, folder);
        folderOwners.put(id, accountId);
        return folder;
    }

    /** The caller holds this. */
    private boolean isFolderOf(int accountId, int folderId) {
        return Integer.valueOf(accountId).equals(folderOwners.get(folderId));
    }

    /** Copies of the account's marks in num order; the caller holds this. */
    private List<Map<String, Object>> listMarks(int accountId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> mark : marks.values()) {
            if (Integer.valueOf(accountId).equals(mark.get("ser"))) {
                result.add(new LinkedHashMap<>(mark));
            }
        }
        return result;
    }

    /** Copies of the account's folders by position; the caller holds this. */
    private List<Map<String, Object>> listFolders(int accountId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : folders.entrySet()) {
            if (isFolderOf(accountId, e.getKey())) {
                result.add(new LinkedHashMap<>(e.getValue()));
            }
        }
        result.sort(BY_POSITION);
        return result;
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }
}
