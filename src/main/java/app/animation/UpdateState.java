package app.animation;

/**
 * The state of an update of the app that the main menu's "new version" badge shows.
 */
public class UpdateState {
    /**
     * Steps of an update still to be done; -1 while no update is under way.
     */
    static int pendingCount = -1;

    public static int getPendingCount() {
        return pendingCount;
    }
}
