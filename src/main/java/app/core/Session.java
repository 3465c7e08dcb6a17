package app.core;

import core.CurrentUser;

/**
 * The account this device is signed in with, as the lists ask for it.
 */
public class Session {

    public static int getUserId() {
        return CurrentUser.getUserId();
    }
}
