package core;

import tools.UrlSettings;
import util.StringUtils;

/**
 * Helpers shared by the screens that call the server.
 */
public class CoreUtils {

    /**
     * A server URL ready to call: scheme and host come from the server address setting, the path
     * and query stay, and __USER_ID__ and __SESSION_ID__ take the account's values, e.g.
     * "https://portal.example/org/add?user_id=__USER_ID__" gives
     * "http://127.0.0.1:8080/org/add?user_id=12". "" while no server address is set.
     */
    public static String prepareUrl(String url) {
        String base = UrlSettings.getBaseUrl();
        if (url == null || base.length() == 0) {
            return "";
        }
        String path = url;
        int schemeEnd = url.indexOf("://");
        if (schemeEnd >= 0) {
            int pathStart = url.indexOf('/', schemeEnd + 3);
            path = pathStart >= 0 ? url.substring(pathStart) : "/";
        }
        return UrlSettings.withBase(path)
                .replace("__USER_ID__", String.valueOf(CurrentUser.getId()))
                .replace("__SESSION_ID__", StringUtils.urlEncode(CurrentUser.getSessionId()));
    }

    /** Logs that a field the method needs is not set yet, e.g. a controller before onCreate. */
    public static void logNull(String field, String method) {
        logging.Logger.warn("CoreUtils", String.format("%s: %s is null", method, field));
    }
}
