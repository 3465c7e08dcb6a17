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
}
