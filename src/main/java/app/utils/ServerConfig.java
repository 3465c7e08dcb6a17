package app.utils;

import tools.UrlSettings;

/**
 * The server's address, as the app's settings keep it, without a closing "/".
 */
public class ServerConfig {

    public static String getServerAddress() {
        return UrlSettings.withBase("");
    }
}
