// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// keeps each account's start page (its home page) as the account's admin screen saved it.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Start pages, for a signed-in account (Basic Authorization header). GET /startpage answers
 * {"startpage":{name,info,available_android,available_ios,use_home,home_type,url,app,start_tab,
 * font_color,links:[{title,url}],background}} (an empty page until one is saved; background the
 * path of its image, "" for none). POST /startpage/save (form: those fields, links as
 * "title|url" lines, background as base64 with background_type, background_reset=1 to drop it)
 * keeps them and answers the same. GET /startpage/background?owner=&lt;id&gt; gives the image.
 * Errors answer {"error":"..."}: "invalid user", "empty name", "bad font color", "bad link".
 */
public final class StartPages {
    private static final String[] FIELDS = {"name", "info", "available_android", "available_ios", "use_home", "home_type", "url",
            "app", "start_tab", "font_color"};

    private final Accounts accounts;
    /** account id → the fields as saved; guarded by this */
    private final Map<Integer, Map<String, String>> pages = new HashMap<>();
    private final Map<Integer, List<Map<String, Object>>> links = new HashMap<>();
    private final Map<Integer, byte[]> backgrounds = new HashMap<>();
    private final Map<Integer, String> backgroundTypes = new HashMap<>();

    StartPages(Accounts accounts) {
        this.accounts = accounts;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/startpage", ex -> answer(ex, false));
        app.route("POST", "/startpage/save", ex -> answer(ex, true));
        app.route("GET", "/startpage/background", this::background);
    }

    /** The saved fields of the account's start page (empty before the first save). */
    public synchronized Map<String, String> pageOf(String email) {
        return Map.copyOf(pages.getOrDefault(idOf(email), Map.of()));
    }

    /** The saved links of the account's start page as "title|url". */
    public synchronized List<String> linksOf(String email) {
        List<String> result = new ArrayList<>();
        for (Map<String, Object> link : links.getOrDefault(idOf(email), List.of())) {
            result.add(link.get("title") + "|" + link.get("url"));
        }
        return result;
    }

    private int idOf(String email) {
        return Integer.parseInt(accounts.find(email).get("id"));
    }

    private void answer(HttpExchange ex, boolean save) throws IOException {
        Map<String, String> form = AppServer.parseQuery(new String(AppServer.readBody(ex), StandardCharsets.UTF_8));
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        int id = idOf(email);
        Map<String, Object> answer;
        synchronized (this) {
            String error = save ? save(id, form) : null;
            answer = error != null ? map("error", error) : map("startpage", page(id));
        }
        sendJson(ex, answer);
    }

    /** The caller holds this; null when kept, else the error. */
    private String save(int id, Map<String, String> form) {
        if (form.getOrDefault("name", "").isBlank()) {
            return "empty name";
        }
        if (!form.getOrDefault("font_color", "#000000").matches("#[0-9A-Fa-f]{6}")) {
            return "bad font color";
        }
        List<Map<String, Object>> pageLinks = new ArrayList<>();
        for (String line : form.getOrDefault("links", "").split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            int bar = line.indexOf('|');
            if (bar <= 0 || !line.substring(bar + 1).trim().matches("https?://\\S+")) {
                return "bad link";
            }
            pageLinks.add(map("title", line.substring(0, bar).trim(), "url", line.substring(bar + 1).trim()));
        }
        Map<String, String> page = new LinkedHashMap<>();
        for (String field : FIELDS) {
            page.put(field, form.getOrDefault(field, ""));
        }
        pages.put(id, page);
        links.put(id, pageLinks);
        if ("1".equals(form.get("background_reset"))) {
            backgrounds.remove(id);
        } else if (!form.getOrDefault("background", "").isEmpty()) {
            backgrounds.put(id, Base64.getDecoder().decode(form.get("background")));
            backgroundTypes.put(id, "jpg".equals(form.get("background_type")) ? "image/jpeg" : "image/png");
        }
        return null;
    }

    /** The caller holds this. */
    private Map<String, Object> page(int id) {
        Map<String, Object> page = new LinkedHashMap<>();
        for (String field : FIELDS) {
            page.put(field, pages.getOrDefault(id, Map.of()).getOrDefault(field, ""));
        }
        page.put("links", links.getOrDefault(id, List.of()));
        page.put("background", backgrounds.containsKey(id) ? "/startpage/background?owner=" + id + "&v=" + backgrounds.get(id).length : "");
        return page;
    }

    private void background(HttpExchange ex) throws IOException {
        Integer owner = AppServer.parseId(AppServer.query(ex).get("owner"));
        byte[] image;
        String type;
        synchronized (this) {
            image = owner == null ? null : backgrounds.get(owner);
            type = owner == null ? null : backgroundTypes.get(owner);
        }
        if (image == null) {
            AppServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, image.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(image);
        }
    }
}
