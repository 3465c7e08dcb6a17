package app.animation;

/**
 * The state of an update of the app that the "new version" badges and the font test screen
 * show.
 */
public class DisplayUtils {
    /**
     * Steps of an update still to be done; -1 while no update is under way.
     */
    static int updateState = -1;

    public static int getUpdateState() {
        return updateState;
    }
}
