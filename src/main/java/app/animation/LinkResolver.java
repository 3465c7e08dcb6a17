package app.animation;

import data.AppDataManager;

/**
 * Makes the addresses the server gives whole.
 */
public class LinkResolver {

    public static String resolve(String url) {
        return AppDataManager.resolveUrl(url);
    }
}
