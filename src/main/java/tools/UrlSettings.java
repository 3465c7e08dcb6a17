package tools;

import app.torvenor.AppSettings;

/**
 * The server's address and the URLs built on it. The address is the one setting that points
 * the app at its server, kept in the app's database; every URL takes its scheme and host from it.
 * While it is not set, every URL here is "".
 */
public class UrlSettings {
    public static final String SETTINGS_TYPE = "URL_SETTINGS_TYPE";
    public static final String BASE_URL = "BASE_URL";

    /**
     * The server's address, e.g. "http://127.0.0.1:8080"; "" while not set.
     */
    public static String getBaseUrl() {
        return AppSettings.getString(SETTINGS_TYPE, BASE_URL, "");
    }

    public static void setBaseUrl(String baseUrl) {
        AppSettings.putString(SETTINGS_TYPE, BASE_URL, baseUrl);
    }

    /**
     * The server's address followed by the path, e.g. "/local/region?country=2".
     */
    public static String withBase(String path) {
        String base = getBaseUrl();
        if (base.length() == 0) {
            return "";
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }

    /**
     * Ends where the email to check is added.
     */
    public static String getEmailCheckUrl() {
        return withBase("/user/checkemail?email=");
    }

    /**
     * With __TIME__, __KEY__ and __AREA__ to fill.
     */
    public static String getRegistrationUrlTemplate() {
        return withBase("/user/register?time=__TIME__&key=__KEY__&area=__AREA__");
    }

    public static String getRegionsUrl() {
        return withBase("/local/region?country=__COUNTRY_ID__");
    }

    /**
     * A region's provinces, or its cities when provinces is false.
     */
    public static String getRegionChildrenUrl(boolean provinces) {
        return withBase(provinces ? "/local/region_part?region=__REGION_ID__" : "/local/sity?region=__REGION_ID__&old=0");
    }

    public static String getRegionPartCitiesUrl() {
        return withBase("/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__");
    }

    /** The paths of the community requests: create, a new unique name, invitations, the list. */
    public static final String COMMUNITY_CREATE_PATH = "/community/create";
    public static final String COMMUNITY_EDIT_PATH = "/community/edit";
    public static final String COMMUNITY_INFO_PATH = "/community/info";
    public static final String COMMUNITY_LIST_PATH = "/community/list";
    public static final String COMMUNITY_JOIN_PATH = "/community/join";

    /** Where a community is created (multipart). */
    public static String getCreateUrl() {
        return withBase(COMMUNITY_CREATE_PATH);
    }

    /** Where a community gets another unique name. */
    public static String getEditUrl() {
        return withBase(COMMUNITY_EDIT_PATH);
    }

    /** The community's info; invitations are posted here. */
    public static String getInfoUrl() {
        return withBase(COMMUNITY_INFO_PATH);
    }
}
