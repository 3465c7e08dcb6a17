package app.animation;

import android.view.View;

import ru.talvovan.app_288000005791.BaseActivity;

/**
 * An action-bar menu icon whose picture blinks with the counts its tag names, e.g.
 * "BA.ACTION_BAR_NEW_MESSAGES_ICON_TAG" with the screen's new messages.
 */
public class MenuItemHolder {
    public View iconView;
    public String tag;
    public BaseActivity activity;
}
