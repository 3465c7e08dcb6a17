// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// answers the registration web page the app shows in its web screen ("Регистрация на сайте").
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * GET /user/webregister answers the registration page: a form of email, password (twice), name
 * and family name. POST /user/webregister (that form) registers the user as {@link Accounts} does
 * and answers a page that hands the app its answer by going to "talvovan-app:" + the
 * percent-encoded JSON {"error_code":0,"error_text":"","data":{"email":..,"pwd":..}}; with field
 * errors the form comes back with them.
 */
public final class WebRegistration {
    private final Accounts accounts;

    WebRegistration(Accounts accounts) {
        this.accounts = accounts;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/user/webregister", ex -> page(ex, Map.of(), Map.of()));
        app.route("POST", "/user/webregister", this::register);
    }

    private void register(HttpExchange ex) throws IOException {
        Map<String, String> form = AppServer.parseQuery(new String(AppServer.readBody(ex), StandardCharsets.UTF_8));
        Map<String, Object> errors = accounts.registerFromPage(form);
        if (!errors.isEmpty()) {
            page(ex, form, errors);
            return;
        }
        String answer = "{\"error_code\":0,\"error_text\":\"\",\"data\":{\"email\":" + AppServer.quote(form.get("email").trim())
                + ",\"pwd\":" + AppServer.quote(form.get("password")) + "}}";
        String target = "talvovan-app:" + URLEncoder.encode(answer, StandardCharsets.UTF_8).replace("+", "%20");
        AppServer.send(ex, 200, AppServer.HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Регистрация</title></head>"
                + "<body><p>Вы зарегистрированы.</p><script>location.href = " + AppServer.quote(target) + ";</script></body></html>");
    }

    /** The form, with what was typed and the errors of each field. */
    private static void page(HttpExchange ex, Map<String, String> form, Map<String, Object> errors) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Регистрация</title></head><body>"
                + "<h2>Регистрация</h2><form method=\"post\" action=\"/user/webregister\">");
        String[][] fields = {{"email", "E-mail", "email"}, {"password", "Пароль", "password"}, {"password2", "Пароль ещё раз", "password"},
                {"name", "Имя", "text"}, {"familia", "Фамилия", "text"}};
        for (String[] field : fields) {
            html.append("<p><label>").append(field[1]).append("<br><input name=\"").append(field[0]).append("\" type=\"").append(field[2])
                    .append("\" value=\"").append(field[2].equals("password") ? "" : Geography.escape(form.getOrDefault(field[0], ""))).append("\"></label>");
            if (errors.containsKey(field[0])) {
                html.append("<br><span style=\"color:#C62828\">").append(Geography.escape(String.valueOf(errors.get(field[0])))).append("</span>");
            }
            html.append("</p>");
        }
        html.append("<p><button type=\"submit\">Зарегистрироваться</button></p></form></body></html>");
        AppServer.send(ex, 200, AppServer.HTML, html.toString());
    }
}
