package app.tabs;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Builds the view of one tab of a tab strip from the tab's title; a disabled tab is drawn dimmed.
 * TabBar asks create, a screen's controller gives createIndicator (or create itself).
 */
public interface TabIndicatorFactory {
    /**
     * The tab's view, or null to add no tab.
     */
    default View create(String title, boolean enabled) {
        return createIndicator(title, enabled);
    }

    default LinearLayout createIndicator(String title, boolean enabled) {
        return null;
    }
}
