// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// checks and registers users and keeps them in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.AppServer.map;
import static standin.AppServer.md5hex;
import static standin.AppServer.sendJson;

/**
 * Users by email (case-insensitive): GET /user/checkemail and POST /user/register. Each user
 * gets a numeric id, increasing from 1 in registration order, kept under "id" with its fields.
 * POST /user/push_token?token=T keeps the signed-in account's push token ("" clears it).
 */
public final class Accounts {
    private static final Pattern FIELD = Pattern.compile("reg\\[(.+)]");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9_-]{8,20}");
    private static final String BAD_KEY = "Неверный ключ запроса";

    private final Geography geography;
    /** lowercased email → the user's fields (unmodifiable) */
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** id → the same field maps as in users */
    private final Map<Integer, Map<String, String>> usersById = new ConcurrentHashMap<>();
    /** the id of the last registered user; guarded by this */
    private int lastId;
    /** lowercased email → the account's push token */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    Accounts(Geography geography) {
        this.geography = geography;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/user/checkemail", this::checkEmail);
        app.route("POST", "/user/register", this::register);
        app.route("POST", "/user/push_token", this::pushToken);
    }

    /** The push token the account with this email sent last, or null. */
    public String pushTokenOf(String email) {
        return email == null ? null : pushTokens.get(key(email));
    }

    private void pushToken(HttpExchange ex) throws IOException {
        AppServer.readBody(ex);
        String email = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        pushTokens.put(key(email), AppServer.query(ex).getOrDefault("token", ""));
        sendJson(ex, map("result", "true"));
    }

    /** The kept fields of the user with this email (any letter case), or null. */
    public Map<String, String> find(String email) {
        return email == null ? null : users.get(key(email));
    }

    /** The kept fields of the user with this id, or null. */
    public Map<String, String> findById(int id) {
        return usersById.get(id);
    }

    /**
     * @param authorizationHeader "Basic base64(email:password)"
     * @return the email of the account whose email and password match, else null
     */
    public String authenticate(String authorizationHeader) {
        String[] credentials = AppServer.basicCredentials(authorizationHeader);
        Map<String, String> user = credentials == null ? null : find(credentials[0]);
        return user != null && credentials[1].equals(user.get("password")) ? user.get("email") : null;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /** The token is md5hex("app" + SECRET + email + SECRET + time). */
    private void checkEmail(HttpExchange ex) throws IOException {
        Map<String, String> q = AppServer.query(ex);
        String email = q.getOrDefault("email", "");
        if (email.isBlank()) {
            sendJson(ex, map("error", "Не указан E-mail"));
            return;
        }
        String time = q.getOrDefault("time", "");
        String expected = md5hex("app" + AppServer.SECRET + email + AppServer.SECRET + time);
        if (!time.matches("-?\\d+") || !expected.equalsIgnoreCase(q.getOrDefault("token", ""))) {
            sendJson(ex, map("error", BAD_KEY));
            return;
        }
        Map<String, String> user = find(email);
        if (user == null) {
            sendJson(ex, map("email", email));
        } else {
            sendJson(ex, map("user", map("email", user.get("email"), "name", user.get("name")),
                    "site_online", user.get("site")));
        }
    }

    /** The key is md5hex(SECRET + SECRET + time); the body is a form of reg[...] fields. */
    private void register(HttpExchange ex) throws IOException {
        Map<String, String> q = AppServer.query(ex);
        String body = new String(AppServer.readBody(ex), StandardCharsets.UTF_8);
        String time = q.getOrDefault("time", "");
        if (time.isEmpty() || !md5hex(AppServer.SECRET + AppServer.SECRET + time).equalsIgnoreCase(q.getOrDefault("key", ""))) {
            sendJson(ex, map("result", "false", "errors", map("key", BAD_KEY)));
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        AppServer.parseQuery(body).forEach((name, value) -> {
            Matcher m = FIELD.matcher(name);
            if (m.matches()) {
                form.put(m.group(1), value);
            }
        });
        // One at a time, so two registrations of one email cannot both pass the check.
        synchronized (this) {
            Map<String, Object> errors = validate(form);
            if (!errors.isEmpty()) {
                sendJson(ex, map("result", "false", "errors", errors));
                return;
            }
            String email = form.get("email").trim();
            form.put("email", email);
            form.put("site", "mobile");
            form.put("area", q.getOrDefault("area", ""));
            form.put("id", String.valueOf(++lastId));
            Map<String, String> user = Collections.unmodifiableMap(form);
            users.put(key(email), user);
            usersById.put(lastId, user);
        }
        sendJson(ex, map("result", "true"));
    }

    /**
     * Registers a user from the registration web page ({@link WebRegistration}): email, password
     * (with password2), name and familia, checked as POST /user/register checks them; the page asks
     * for no place. The field errors, empty when the user is registered.
     */
    synchronized Map<String, Object> registerFromPage(Map<String, String> fields) {
        Map<String, String> form = new LinkedHashMap<>(fields);
        Map<String, Object> errors = validate(form);
        errors.remove("country");
        if (!errors.isEmpty()) {
            return errors;
        }
        String email = form.get("email").trim();
        form.put("email", email);
        form.put("site", "web");
        form.put("id", String.valueOf(++lastId));
        Map<String, String> user = Collections.unmodifiableMap(form);
        users.put(key(email), user);
        usersById.put(lastId, user);
        return errors;
    }

    /** All field errors: field name → Russian message. */
    private Map<String, Object> validate(Map<String, String> form) {
        Map<String, Object> errors = new LinkedHashMap<>();
        String email = value(form, "email");
        if (email.isEmpty()) {
            errors.put("email", "Не указан E-mail");
        } else if (!EMAIL.matcher(email).matches()) {
            errors.put("email", "Неправильный E-mail");
        } else if (users.containsKey(key(email))) {
            errors.put("email", "Пользователь с таким E-mail уже зарегистрирован");
        }
        String password = form.getOrDefault("password", "");
        if (password.isEmpty()) {
            errors.put("password", "Не указан пароль");
        } else if (!PASSWORD.matcher(password).matches()) {
            errors.put("password", "Пароль должен содержать от 8 до 20 символов: латинские буквы, цифры, знак подчеркивания и дефис");
        }
        if (!password.equals(form.getOrDefault("password2", ""))) {
            errors.put("password2", "Пароли не совпадают");
        }
        if (value(form, "name").isEmpty()) {
            errors.put("name", "Не указано имя");
        }
        if (value(form, "familia").isEmpty()) {
            errors.put("familia", "Не указана фамилия");
        }
        if (!List.of("", "M", "F").contains(value(form, "sex"))) {
            errors.put("sex", "Неправильно указан пол");
        }
        validatePlace(form, errors);
        String day = value(form, "birth_day");
        String month = value(form, "birth_month");
        String year = value(form, "birth_year");
        if (!(day + month + year).isEmpty() && !isPastDate(day, month, year)) {
            errors.put("birthday", "Неправильная дата рождения");
        }
        return errors;
    }

    /** country → region → region_part → sity, each checked against geo.tsv as far as it has data. */
    private void validatePlace(Map<String, String> form, Map<String, Object> errors) {
        String country = value(form, "country");
        if (country.isEmpty()) {
            errors.put("country", "Не указана страна");
            return;
        }
        Integer countryId = AppServer.parseId(country);
        List<Geography.Place> regions = countryId == null ? List.of() : geography.regions(countryId);
        if (regions.isEmpty()) {
            return;
        }
        String region = value(form, "region");
        Geography.Place regionPlace = Geography.byId(regions, region);
        if (regionPlace == null) {
            errors.put("region", region.isEmpty() ? "Не указан регион" : "Неправильно указан регион");
            return;
        }
        List<Geography.Place> provinces = geography.provinces(regionPlace.id());
        int regionPart = -1;
        if (!provinces.isEmpty()) {
            String part = value(form, "region_part");
            Geography.Place partPlace = Geography.byId(provinces, part);
            if (partPlace == null) {
                errors.put("region_part", part.isEmpty() ? "Не указан район" : "Неправильно указан район");
                return;
            }
            regionPart = partPlace.id();
        }
        List<Geography.Place> cities = geography.cities(regionPlace.id(), regionPart);
        String city = value(form, "sity");
        if (!cities.isEmpty() && Geography.byId(cities, city) == null) {
            errors.put("sity", city.isEmpty() ? "Не указан город" : "Неправильно указан город");
        }
    }

    /** True when the three texts form a real calendar date that is not in the future. */
    private static boolean isPastDate(String day, String month, String year) {
        try {
            LocalDate date = LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            return !date.isAfter(LocalDate.now());
        } catch (NumberFormatException | DateTimeException e) {
            return false;
        }
    }

    /** The trimmed field value, "" when missing. */
    private static String value(Map<String, String> form, String name) {
        return form.getOrDefault(name, "").trim();
    }
}
