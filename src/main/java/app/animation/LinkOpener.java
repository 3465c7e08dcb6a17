package app.animation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import data.AppDataManager;
import ru.talvovan.app_288000005791.BaseActivity;

/**
 * Opens the links of the app's texts: a tap opens the link, a long press offers to open or copy
 * it.
 */
public class LinkOpener {

    /**
     * Opens the link: one of the app's server (UrlUtils.isLocal) as the server's address of that
     * page, any other in the app that shows such links. The anchor and the touch point (-1 when
     * none) are where the link was tapped; inBrowser opens even a link of the app's server as a
     * web page.
     */
    public static void open(String url, BaseActivity activity, View anchor, int x, int y, boolean inBrowser) {
        if (url == null || url.trim().length() == 0 || !BaseActivity.isAlive(activity)) {
            return;
        }
        if (!inBrowser && UrlUtils.isLocal(url)) {
            openAppLink(url.trim(), activity);
            return;
        }
        view(url.trim().startsWith("//") ? AppDataManager.resolveUrl(url.trim()) : url.trim(), activity);
    }

    /**
     * A link of the app's server names a page of its own: a user's or element's (/link/<its unique
     * name>) is resolved by the server to the element, which opens; another page is opened at the
     * server's address.
     */
    private static void openAppLink(String url, BaseActivity activity) {
        String path = Uri.parse(url).getPath();
        if (path != null && path.startsWith("/link/")) {
            new HttpRequestTask(activity, path.substring(1)).execute();
            return;
        }
        view(AppDataManager.resolveUrl(url), activity);
    }

    private static void view(String url, BaseActivity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        BaseActivity.startActivitySafely(activity, intent, "link:open");
    }

    /**
     * Offers at the anchor to open the link or to copy it.
     */
    public static void openPopup(final String url, final BaseActivity activity, View anchor, int x, int y) {
        if (url == null || anchor == null || !BaseActivity.isAlive(activity)) {
            return;
        }
        ArrayList<PopupMenu.Item> items = new ArrayList<PopupMenu.Item>();
        items.add(new PopupMenu.Item("@drawable;vmg_empty", "Открыть ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(url, activity, null, -1, -1, false);
            }
        }));
        items.add(new PopupMenu.Item("@drawable;vmg_empty", "Копировать ссылку", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("link", url));
                    Toast.makeText(activity, "Ссылка скопирована", Toast.LENGTH_SHORT).show();
                }
            }
        }));
        PopupMenu.show(items, activity, anchor, activity.getWindowSize().x, activity.getWindowSize().y, activity.isLandscape(),
                activity.isTablet(), false);
    }
}
