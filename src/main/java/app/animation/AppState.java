package app.animation;

import app.settings.AccountSettings;
import ru.talvovan.app_288000005791.ApplicationCustom;

/**
 * The app's stored state as the screens see it.
 */
public class AppState {

    /**
     * Reads the login and account state again, so a screen coming to the front sees what another
     * screen or a push changed meanwhile.
     */
    public static void refresh() {
        LoginState.restoreState();
        if (ApplicationCustom.getAppContext() != null) {
            AccountSettings.refresh(ApplicationCustom.getAppContext());
        }
    }
}
