// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// keeps the reports (texts, logs, screenshots) and the complaints the app sends, in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * POST /log/report (multipart: text, device, log and an optional file part "screenshot") and
 * POST /user/complaint?user_id=N&source=S from a signed-in account.
 */
public final class Reports {
    private final Accounts accounts;
    private final List<Report> reports = new ArrayList<>();
    private final List<Map<String, String>> complaints = new ArrayList<>();

    /** One report as sent; screenshot is null when none was. */
    public static final class Report {
        public final Map<String, String> fields;
        public final byte[] screenshot;

        Report(Map<String, String> fields, byte[] screenshot) {
            this.fields = fields;
            this.screenshot = screenshot;
        }
    }

    Reports(Accounts accounts) {
        this.accounts = accounts;
    }

    void addRoutes(AppServer app) {
        app.route("POST", "/log/report", this::report);
        app.route("POST", "/user/complaint", this::complaint);
    }

    public synchronized List<Report> reports() {
        return List.copyOf(reports);
    }

    /** Each complaint's account email, user_id and source. */
    public synchronized List<Map<String, String>> complaints() {
        return List.copyOf(complaints);
    }

    private void report(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        byte[] screenshot = null;
        for (AppServer.Part part : AppServer.parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), AppServer.readBody(ex))) {
            if (part.fileName() != null) {
                screenshot = part.data();
            } else {
                fields.put(part.name(), new String(part.data(), StandardCharsets.UTF_8));
            }
        }
        synchronized (this) {
            reports.add(new Report(fields, screenshot));
        }
        sendJson(ex, map("result", "true"));
    }

    private void complaint(HttpExchange ex) throws IOException {
        AppServer.readBody(ex);
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> query = AppServer.query(ex);
        Integer userId = AppServer.parseId(query.get("user_id"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
        } else if (userId == null || accounts.findById(userId) == null) {
            sendJson(ex, map("error", "invalid user_id"));
        } else {
            synchronized (this) {
                complaints.add(Map.of("email", email, "user_id", String.valueOf(userId), "source", query.getOrDefault("source", "")));
            }
            sendJson(ex, map("result", "true"));
        }
    }
}
