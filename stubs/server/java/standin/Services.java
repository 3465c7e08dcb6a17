// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// keeps the services (channels of category 7 that the server offers to add) in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Services, each a channel "7:id" (ids from 1 in the order added) with a name and a description.
 * GET /services?search=word (account from the Basic Authorization header) answers
 * {"services":[{"element","name","description","domain","subscribed":0/1}]}: every service by
 * name, or those whose name or description holds the word (any letter case); domain is the
 * address of the service's application, "/services/&lt;id&gt;" on this server's own host; subscribed
 * tells whether the account is subscribed to its channel (POST /forum/subscribe, {@link Channels}). Errors answer
 * {"error":"invalid user"}. GET /services/&lt;id&gt; is the service's application: a plain HTML page with
 * its name and description (404 for an id not offered).
 */
public final class Services {
    public static final int CATEGORY = 7;

    private final Accounts accounts;
    private final Channels channels;
    /** element → its name and description, in the order added; guarded by this */
    private final Map<String, String[]> services = new LinkedHashMap<>();

    Services(Accounts accounts, Channels channels) {
        this.accounts = accounts;
        this.channels = channels;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/services", this::list);
        app.route("GET", "/services/", this::page);
    }

    /**
     * Offers a new service, as the server's own administration would.
     *
     * @return its channel's element "7:id"
     */
    public synchronized String add(String name, String description) {
        String element = CATEGORY + ":" + (services.size() + 1);
        services.put(element, new String[]{name, description});
        return element;
    }

    private void page(HttpExchange ex) throws IOException {
        String[] fields;
        synchronized (this) {
            fields = services.get(CATEGORY + ":" + ex.getRequestURI().getPath().substring("/services/".length()));
        }
        if (fields == null) {
            AppServer.send(ex, 404, AppServer.TEXT, "Not found");
            return;
        }
        AppServer.send(ex, 200, AppServer.HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Geography.escape(fields[0])
                + "</title></head><body><h1>" + Geography.escape(fields[0]) + "</h1><p>" + Geography.escape(fields[1]) + "</p></body></html>");
    }

    private void list(HttpExchange ex) throws IOException {
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        String word = AppServer.query(ex).getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, String[]> service : services.entrySet()) {
                String[] fields = service.getValue();
                if (fields[0].toLowerCase(Locale.ROOT).contains(word) || fields[1].toLowerCase(Locale.ROOT).contains(word)) {
                    found.add(map("element", service.getKey(), "name", fields[0], "description", fields[1],
                            "domain", "http://" + ex.getRequestHeaders().getFirst("Host") + "/services/" + service.getKey().substring(2),
                            "subscribed", channels.isSubscribed(email, service.getKey()) ? 1 : 0));
                }
            }
        }
        found.sort((a, b) -> String.valueOf(a.get("name")).compareToIgnoreCase(String.valueOf(b.get("name"))));
        sendJson(ex, map("services", found));
    }
}
