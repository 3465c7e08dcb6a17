package animation;

import tools.UrlSettings;

/**
 * Addresses of the server's web pages the app opens in its web screen.
 */
public class UrlBuilder {

    /**
     * The page that creates a new channel.
     */
    public static String getNewChannelUrl() {
        return UrlSettings.withBase("/forum/create");
    }
}
