// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// keeps each account's notes in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Notes by account, account from the Basic Authorization header: GET /notes answers
 * {"notes":[...]} with all the account's notes in id order, deleted ones included; POST /notes/add
 * (form: title, text, desktop, format, color, all optional), /notes/update (form: id, text and an
 * optional title; a field not sent stays as it was) and /notes/delete (form: id) answer
 * {"note":{...}}. A note has id (unique across the server, increasing from 1), desktop, title,
 * format (1 text, 2 link, 3 drawing), subtype, type, color ("#RRGGBB"), text, created and
 * modified (unix seconds) and deleted (0/1). A deleted note cannot be updated; deleting it again
 * answers it as it is.
 */
public final class Notes {
    private static final String DEFAULT_DESKTOP = "Общее";
    private static final String DEFAULT_COLOR = "#FFF9C4";
    private static final int DEFAULT_SUBTYPE = 0;
    private static final int DEFAULT_TYPE = 13;
    private static final Pattern COLOR = Pattern.compile("#[0-9A-Fa-f]{6}");
    private static final String NO_NOTE = "no such note";

    private final Accounts accounts;
    /** note id → the note's fields, in id order; guarded by this */
    private final Map<Integer, Map<String, Object>> notes = new TreeMap<>();
    /** note id → the id of the account it belongs to; guarded by this */
    private final Map<Integer, Integer> owners = new TreeMap<>();
    /** the id of the last added note; guarded by this */
    private int lastId;

    Notes(Accounts accounts) {
        this.accounts = accounts;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/notes", ex -> answer(ex, "list"));
        app.route("POST", "/notes/add", ex -> answer(ex, "add"));
        app.route("POST", "/notes/update", ex -> answer(ex, "update"));
        app.route("POST", "/notes/delete", ex -> answer(ex, "delete"));
    }

    /** A copy of the notes of the account with this email, as field maps in id order; empty for an unknown email. */
    public synchronized List<Map<String, Object>> notesOf(String email) {
        Map<String, String> user = accounts.find(email);
        return user == null ? List.of() : list(Integer.parseInt(user.get("id")));
    }

    /**
     * Adds a note for the account with this email, as another client of the server would, with the
     * default color; a null title or text is taken as "", a null or blank desktop as "Общее".
     *
     * @return a copy of the note's fields
     * @throws IllegalArgumentException for an unknown email or a format other than 1, 2 or 3
     */
    public Map<String, Object> add(String email, String title, String text, String desktop, int format) {
        Map<String, String> user = accounts.find(email);
        if (user == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        if (format < 1 || format > 3) {
            throw new IllegalArgumentException("format " + format);
        }
        synchronized (this) {
            return new LinkedHashMap<>(create(Integer.parseInt(user.get("id")), title, text, desktop, format, DEFAULT_COLOR));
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
                case "list" -> map("notes", list(accountId));
                case "add" -> addFromForm(accountId, form);
                default -> change(accountId, action, form);
            };
        }
        sendJson(ex, result);
    }

    /** POST /notes/add: a format that is not 1, 2 or 3 or a color that is not "#RRGGBB" is an error. */
    private Map<String, Object> addFromForm(int accountId, Map<String, String> form) {
        String formatText = form.getOrDefault("format", "").trim();
        int format = formatText.isEmpty() ? 1 : formatText.matches("[123]") ? Integer.parseInt(formatText) : 0;
        if (format == 0) {
            return map("error", "invalid format");
        }
        String color = form.getOrDefault("color", "").trim();
        if (color.isEmpty()) {
            color = DEFAULT_COLOR;
        } else if (!COLOR.matcher(color).matches()) {
            return map("error", "invalid color");
        }
        Map<String, Object> note = create(accountId, form.get("title"), form.get("text"), form.get("desktop"), format, color);
        return map("note", new LinkedHashMap<>(note));
    }

    /** POST /notes/update and /notes/delete on one of the account's notes. */
    private Map<String, Object> change(int accountId, String action, Map<String, String> form) {
        Integer id = AppServer.parseId(form.get("id"));
        Map<String, Object> note = id == null || !Integer.valueOf(accountId).equals(owners.get(id)) ? null : notes.get(id);
        boolean deleted = note != null && Integer.valueOf(1).equals(note.get("deleted"));
        if (note == null || action.equals("update") && deleted) {
            return map("error", NO_NOTE);
        }
        if (action.equals("update")) {
            if (form.containsKey("text")) {
                note.put("text", form.get("text"));
            }
            if (form.containsKey("title")) {
                note.put("title", form.get("title"));
            }
            note.put("modified", now());
        } else if (!deleted) {
            note.put("deleted", 1);
            note.put("modified", now());
        }
        return map("note", new LinkedHashMap<>(note));
    }

    /** Keeps a new note with the next id; the caller holds this. */
    private Map<String, Object> create(int accountId, String title, String text, String desktop, int format, String color) {
        long now = now();
        int id = ++lastId;
        Map<String, Object> note = map(
                "id", id,
                "desktop", desktop == null || desktop.isBlank() ? DEFAULT_DESKTOP : desktop.trim(),
                "title", title == null ? "" : title,
                "format", format,
                "subtype", DEFAULT_SUBTYPE,
                "type", DEFAULT_TYPE,
                "color", color,
                "text", text == null ? "" : text,
                "created", now,
                "modified", now,
                "deleted", 0);
        notes.put(id, note);
        owners.put(id, accountId);
        return note;
    }

    /** Copies of the account's notes in id order; the caller holds this. */
    private List<Map<String, Object>> list(int accountId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : notes.entrySet()) {
            if (owners.get(e.getKey()) == accountId) {
                result.add(new LinkedHashMap<>(e.getValue()));
            }
        }
        return result;
    }

    private static long now() {
        return Instant.now().getEpochSecond();
    }
}
