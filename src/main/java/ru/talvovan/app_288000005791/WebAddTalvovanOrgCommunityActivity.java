package ru.talvovan.app_288000005791;

/**
 * The web screen that creates a new channel ("Создать новый канал" on ManageForumsActivity): the
 * web screen with the extras its caller gives, under its own name.
 */
public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {

    @Override
    public String getScreenTag() {
        return "WebAddTalvovanOrgCommunityActivity";
    }
}
