/*
 * Opens the users catalogue from the contact menu. It does nothing while the catalogue is locked.
 * Otherwise it starts UsersCatalogActivity through the logged start helper, using the fragment's
 * activity cast to ContactsMainMenuActivity. It reaches the fragment through the owning menu
 * listener.
 */
package app.messages;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import app.settings.AccountSettings;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;
import ru.talvovan.app_288000005791.UsersCatalogActivity;

class OpenCatalogClickListener implements OnClickListener {

    final ContactItemMenuClickListener listener;

    OpenCatalogClickListener(ContactItemMenuClickListener listener) {

        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The lock is checked at click time, so the entry may be visible yet do nothing.
        if (AccountSettings.isCatalogueLocked()) return;
        Intent usersCatalogIntent = new Intent((ContactsMainMenuActivity) listener.fragment.getActivity(), UsersCatalogActivity.class);
        BaseActivity.startActivityLogged((ContactsMainMenuActivity) listener.fragment.getActivity(), usersCatalogIntent, "cmma:userCatalogueMenuItemClick>app_catalogue");
    }
}
