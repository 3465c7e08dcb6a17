package animation;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import core.CurrentUser;

/**
 * Common setup of every request to the server: time limits, and the signed-in account so the
 * server knows who asks.
 */
public class ConnectionHelper {
    public static final int TIMEOUT_MILLIS = 30000;

    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        String login = CurrentUser.getLogin();
        if (login.length() > 0) {
            String credentials = login + ":" + CurrentUser.getPassword();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
    }

    public static void prepare(HttpURLConnection connection) {
        configure(connection);
    }
}
