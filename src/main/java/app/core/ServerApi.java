package app.core;

/**
 * Addresses of the server's requests built on the server's address.
 */
public class ServerApi {

    /**
     * The channel search (GET), to which the search's parameters are added as "&word=...".
     */
    public static String getSearchUrl(String serverAddress) {
        return serverAddress + "/forum/search?";
    }
}
