package app.animation;

import core.CurrentUser;

/**
 * The session the app holds with the server while no account is signed in, as storeCredentials
 * keeps its id.
 */
public class AppSession {

    /**
     * The session's token for a page that asks the app to sign it in; null while there is none.
     */
    public static String getSessionToken() {
        String session = CurrentUser.getSessionId();
        return session.length() > 0 ? session : null;
    }

    private static boolean resumed = false;

    /**
     * The home page the session shows: the start page the app last had from the server, or null
     * while it has none.
     */
    public static SessionInfo getSessionInfo() {
        if (LoginState.getStartPageTitle().length() == 0 && LoginState.getStartPageUrl().length() == 0) {
            return null;
        }
        return new SessionInfo(LoginState.getStartPageType() == 1 ? 1 : 0, LoginState.getStartPageImage(), LoginState.getStartPageTitle(),
                LoginState.getStartPageUrl());
    }

    /** Whether the session's home page was shown since the session's page came. */
    public static void setResumed(boolean shown) {
        resumed = shown;
    }

    public static boolean isResumed() {
        return resumed;
    }

    /** A home page: its layout (0 the links page, 1 the start web page), image, title and start URL. */
    public static class SessionInfo {
        private final int layoutType;
        private final String appUrl;
        private final String title;
        private final String startPageUrl;

        public SessionInfo(int layoutType, String appUrl, String title, String startPageUrl) {
            this.layoutType = layoutType;
            this.appUrl = appUrl;
            this.title = title;
            this.startPageUrl = startPageUrl;
        }

        public int getLayoutType() {
            return layoutType;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getStartPageUrl() {
            return startPageUrl;
        }
    }
}
