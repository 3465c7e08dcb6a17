package app.animation;

import android.net.Uri;

/**
 * Addresses of files.
 */
public class FileUrls {

    /**
     * The file's address with each part of its path percent-encoded (spaces, Cyrillic names),
     * e.g. "/files/Мой отчёт.pdf" gives "/files/%D0%9C%D0%BE%D0%B9%20%D0%BE%D1%82%D1%87%D1%91%D1%82.pdf";
     * parts already encoded stay as they were. Scheme, host and query are kept.
     */
    public static String encode(String url) {
        if (url == null) {
            return null;
        }
        int pathStart = 0;
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int slash = url.indexOf('/', scheme + 3);
            pathStart = slash >= 0 ? slash : url.length();
        }
        int query = url.indexOf('?', pathStart);
        int pathEnd = query >= 0 ? query : url.length();
        StringBuilder result = new StringBuilder(url.substring(0, pathStart));
        String[] parts = url.substring(pathStart, pathEnd).split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append('/');
            }
            result.append(Uri.encode(Uri.decode(parts[i])));
        }
        return result.append(url.substring(pathEnd)).toString();
    }
}
