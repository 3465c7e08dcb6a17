package app.animation;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Folder addresses on a share, built segment by segment.
 */
public class UrlCodec {

    /**
     * A folder's address: the base, then each part percent-encoded as one segment; every folder
     * ends with "/", e.g. "http://host/webdav/" with "users" and "Мои файлы" gives
     * "http://host/webdav/users/%D0%9C%D0%BE%D0%B8%20%D1%84%D0%B0%D0%B9%D0%BB%D1%8B/".
     */
    public static class UrlBuilder {
        private String base = "";
        private final ArrayList<String> parts = new ArrayList<String>();

        public void setBase(String base) {
            this.base = base != null ? base : "";
        }

        public void addPart(String part) {
            parts.add(Uri.encode(part));
        }

        /**
         * The address the builder holds so far.
         */
        public static String build(UrlBuilder builder) {
            StringBuilder url = new StringBuilder(builder.base);
            if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
                url.append('/');
            }
            for (String part : builder.parts) {
                url.append(part).append('/');
            }
            return url.toString();
        }
    }
}
