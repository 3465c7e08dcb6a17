// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// keeps the messages the accounts send each other in memory.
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
import java.util.TreeSet;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Messages between accounts, account from the Basic Authorization header. GET
 * /messages?user_id=N&after=num answers {"messages":[...]} with the account's conversation with
 * account N, the messages numbered above after (0 when not given) in num order; the ones N sent
 * are delivered from then on. GET /messages/news answers {"users":[ids]}, the accounts that sent
 * the account messages not delivered yet, in id order. POST /messages/send (form: to, text, pending_id) answers
 * {"message":{...}}; POST /messages/read (form: user_id, num) makes the messages account user_id
 * sent the account up to num read and answers {"result":"ok"}; POST /messages/command (form: cmd,
 * ser, num, value) with cmd 123 sets (value 1) or clears (0) the favourite mark of a message of
 * the account's conversations among the account's marks, and answers {"result":"ok"}.
 * <p>
 * A message has ser (the sending account's id), num (unique across the server, increasing from
 * 1), from, to, text, date (unix seconds), delivered and read (0/1), urgent, important, system,
 * blocked, deleted (0/1), forwarded_from (the id of the first author's account, 0 for none),
 * original_date (unix seconds, 0 for none) and pending_id (the sender's local id, as sent).
 * Errors answer {"error":"..."}: "invalid user", "no such user", "empty text", "no such message",
 * "unknown command".
 */
public final class Messages {
    public static final int COMMAND_FAVORITE = 123;
    private static final String LINK_TYPE = "msgs_with_user";
    private static final String NO_USER = "no such user";
    private static final String NO_MESSAGE = "no such message";

    private final Accounts accounts;
    private final Marks marks;
    /** message num → the message's fields, in num order; guarded by this */
    private final Map<Integer, Map<String, Object>> messages = new TreeMap<>();
    /** the num of the last message; guarded by this */
    private int lastNum;

    Messages(Accounts accounts, Marks marks) {
        this.accounts = accounts;
        this.marks = marks;
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/messages", ex -> answer(ex, "list"));
        app.route("GET", "/messages/news", ex -> answer(ex, "news"));
        app.route("POST", "/messages/send", ex -> answer(ex, "send"));
        app.route("POST", "/messages/read", ex -> answer(ex, "read"));
        app.route("POST", "/messages/command", ex -> answer(ex, "command"));
    }

    /**
     * Sends a message from the account with this email to the account with the id, as another
     * client of the server would.
     *
     * @return a copy of the message's fields
     * @throws IllegalArgumentException for an unknown email or user id, or an empty text
     */
    public Map<String, Object> send(String email, int toUserId, String text) {
        Map<String, String> user = accounts.find(email);
        if (user == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        synchronized (this) {
            Map<String, Object> result = create(Integer.parseInt(user.get("id")), toUserId, text, 0);
            if (result.containsKey("error")) {
                throw new IllegalArgumentException(String.valueOf(result.get("error")));
            }
            return new LinkedHashMap<>(result);
        }
    }

    /** Copies of the conversation of the account with this email with the user, in num order; empty for an unknown email. */
    public synchronized List<Map<String, Object>> conversationOf(String email, int userId) {
        Map<String, String> user = accounts.find(email);
        return user == null ? List.of() : list(Integer.parseInt(user.get("id")), userId, 0, false);
    }

    /**
     * Sets or clears the favourite mark of a message for the account with this email, as another
     * client of the account would.
     *
     * @throws IllegalArgumentException for an unknown email or a message not in the account's conversations
     */
    public void setFavorite(String email, int ser, int num, boolean favorite) {
        Map<String, String> user = accounts.find(email);
        if (user == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        synchronized (this) {
            Map<String, Object> result = favorite(Integer.parseInt(user.get("id")), ser, num, favorite);
            if (result.containsKey("error")) {
                throw new IllegalArgumentException(String.valueOf(result.get("error")));
            }
        }
    }

    private void answer(HttpExchange ex, String action) throws IOException {
        Map<String, String> form = action.equals("list") ? AppServer.query(ex)
                : AppServer.parseQuery(new String(AppServer.readBody(ex), StandardCharsets.UTF_8));
        String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            sendJson(ex, map("error", "invalid user"));
            return;
        }
        int accountId = Integer.parseInt(accounts.find(email).get("id"));
        Map<String, Object> result;
        synchronized (this) {
            result = switch (action) {
                case "list" -> listFromQuery(accountId, form);
                case "news" -> news(accountId);
                case "send" -> sendFromForm(accountId, form);
                case "read" -> read(accountId, form);
                default -> command(accountId, form);
            };
        }
        sendJson(ex, result);
    }

    /** GET /messages: the user must be an account. */
    private Map<String, Object> listFromQuery(int accountId, Map<String, String> query) {
        Integer userId = AppServer.parseId(query.get("user_id"));
        if (userId == null || accounts.findById(userId) == null) {
            return map("error", NO_USER);
        }
        Integer after = AppServer.parseId(query.getOrDefault("after", "0"));
        return map("messages", list(accountId, userId, after == null ? 0 : after, true));
    }

    /** GET /messages/news. */
    private Map<String, Object> news(int accountId) {
        TreeSet<Integer> users = new TreeSet<>();
        for (Map<String, Object> message : messages.values()) {
            if (message.get("to").equals(accountId) && message.get("delivered").equals(0)) {
                users.add((Integer) message.get("from"));
            }
        }
        return map("users", new ArrayList<>(users));
    }

    /** POST /messages/send. */
    private Map<String, Object> sendFromForm(int accountId, Map<String, String> form) {
        Integer to = AppServer.parseId(form.get("to"));
        String pending = form.getOrDefault("pending_id", "0").trim();
        int pendingId = pending.matches("-?\\d{1,9}") ? Integer.parseInt(pending) : 0;
        Map<String, Object> result = create(accountId, to == null ? -1 : to, form.get("text"), pendingId);
        return result.containsKey("error") ? result : map("message", new LinkedHashMap<>(result));
    }

    /** POST /messages/read: the user's messages to the account up to num become read. */
    private Map<String, Object> read(int accountId, Map<String, String> form) {
        Integer userId = AppServer.parseId(form.get("user_id"));
        Integer num = AppServer.parseId(form.get("num"));
        if (userId == null || accounts.findById(userId) == null) {
            return map("error", NO_USER);
        }
        for (Map<String, Object> message : messages.values()) {
            if (message.get("from").equals(userId) && message.get("to").equals(accountId) && num != null && (Integer) message.get("num") <= num) {
                message.put("delivered", 1);
                message.put("read", 1);
            }
        }
        return map("result", "ok");
    }

    /** POST /messages/command. */
    private Map<String, Object> command(int accountId, Map<String, String> form) {
        if (!String.valueOf(COMMAND_FAVORITE).equals(form.getOrDefault("cmd", "").trim())) {
            return map("error", "unknown command");
        }
        Integer ser = AppServer.parseId(form.get("ser"));
        Integer num = AppServer.parseId(form.get("num"));
        if (ser == null || num == null) {
            return map("error", NO_MESSAGE);
        }
        Map<String, Object> result = favorite(accountId, ser, num, "1".equals(form.getOrDefault("value", "").trim()));
        return result.containsKey("error") ? result : map("result", "ok");
    }

    /**
     * The account's favourite mark of the message (ser, num), set on the other side of the
     * conversation; the caller holds this.
     */
    private Map<String, Object> favorite(int accountId, int ser, int num, boolean on) {
        Map<String, Object> message = messages.get(num);
        if (message == null || !message.get("ser").equals(ser)
                || !message.get("from").equals(accountId) && !message.get("to").equals(accountId)) {
            return map("error", NO_MESSAGE);
        }
        int peer = message.get("from").equals(accountId) ? (Integer) message.get("to") : (Integer) message.get("from");
        return marks.setLinkedFavorite(accountId, "2:" + peer, LINK_TYPE, ser, num, (String) message.get("text"), on);
    }

    /** Keeps a new message with the next num; the caller holds this. */
    private Map<String, Object> create(int accountId, int to, String text, int pendingId) {
        if (to < 0 || accounts.findById(to) == null) {
            return map("error", NO_USER);
        }
        if (text == null || text.isBlank()) {
            return map("error", "empty text");
        }
        int num = ++lastNum;
        Map<String, Object> message = map(
                "ser", accountId,
                "num", num,
                "from", accountId,
                "to", to,
                "text", text,
                "date", Instant.now().getEpochSecond(),
                "delivered", 0,
                "read", 0,
                "urgent", 0,
                "important", 0,
                "system", 0,
                "blocked", 0,
                "deleted", 0,
                "forwarded_from", 0,
                "original_date", 0,
                "pending_id", pendingId);
        messages.put(num, message);
        return message;
    }

    /**
     * Copies of the conversation of the account with the user after num; fetching makes the
     * user's messages delivered. The caller holds this.
     */
    private List<Map<String, Object>> list(int accountId, int userId, int after, boolean fetching) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> message : messages.values()) {
            boolean mine = message.get("from").equals(accountId) && message.get("to").equals(userId);
            boolean theirs = message.get("from").equals(userId) && message.get("to").equals(accountId);
            if ((mine || theirs) && (Integer) message.get("num") > after) {
                if (theirs && fetching) {
                    message.put("delivered", 1);
                }
                result.add(new LinkedHashMap<>(message));
            }
        }
        return result;
    }
}
