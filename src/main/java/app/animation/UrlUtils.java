package app.animation;

import android.net.Uri;

import tools.UrlSettings;

/**
 * Which addresses are the app's own.
 */
public class UrlUtils {

    /**
     * Whether the address is the app's server's: a relative one, or one on the server's host
     * and port.
     */
    public static boolean isLocal(String url) {
        if (url == null) {
            return false;
        }
        Uri address = Uri.parse(url.trim());
        if (address.getScheme() == null && address.getAuthority() == null) {
            return true;
        }
        Uri base = Uri.parse(UrlSettings.getBaseUrl());
        return base.getHost() != null && base.getHost().equalsIgnoreCase(address.getHost()) && base.getPort() == address.getPort();
    }
}
