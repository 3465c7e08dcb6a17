package core;

/**
 * Texts of addresses.
 */
public class TextHelper {

    /**
     * The address with one "/" at its end, e.g. "http://127.0.0.1:8080/"; null stays null.
     */
    public static String ensureTrailingSlash(String address) {
        return address == null || address.endsWith("/") ? address : address + "/";
    }
}
