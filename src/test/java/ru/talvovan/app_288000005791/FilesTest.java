package ru.talvovan.app_288000005791;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talvovan.app_288000005791.ServerStandIn.settle;
import static ru.talvovan.app_288000005791.ServerStandIn.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.WebDav;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Rule
    public final ServerStandIn standIn = new ServerStandIn();

    private WebDav share;
    /**
     * Home path of the signed-in account, "users/<id>/"; every upload, delete and copy is checked
     * under it.
     */
    private String home;
    private int userId;

    @Before
    public void signIn() throws Exception {
        ServerStandIn.registerAccount(standIn.server, "anna@example.ru", "password1");
        userId = Integer.parseInt(standIn.server.getAccounts().find("anna@example.ru").get("id"));
        BaseActivity.storeCredentials(true, "anna@example.ru", "password1", userId, "", "");
        share = standIn.server.getWebDav();
        home = "users/" + userId + "/";
        // Writing a file under "Отчёты/" also creates that folder, so the home listing starts with
        // one folder and one file.
        share.write(home + "Отчёты/план.txt", "план".getBytes(StandardCharsets.UTF_8));
        share.write(home + "readme.txt", "привет".getBytes(StandardCharsets.UTF_8));
    }

    /** The files screen as "Файлы" in the main screen's menu opens it, its folder read. */
    private static WebDavPublicFilesActivity openFiles() {
        // Robolectric records started activities instead of starting them. The files screen is
        // therefore built from the Intent the menu option queued.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class, AppStartTest.launcherIntent()).setup().get();
        main.processOptionClick(ContactsMainMenuActivity.OPTION_FILES);
        WebDavPublicFilesActivity files = Robolectric.buildActivity(WebDavPublicFilesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return files;
    }

    private static List<String> names(Activity files) {
        ListView list = files.findViewById(R.id.webdavPublicFilesListView);
        ArrayList<String> names = new ArrayList<>();
        // Rows are built fresh from the adapter, one per position, so every name is read whether
        // or not it is laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.webdavFileItemName)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity files, String name) {
        ListView list = files.findViewById(R.id.webdavPublicFilesListView);
        int position = names(files).indexOf(name);
        // performItemClick runs the list's item listener, the same path a real tap on a folder or
        // file takes.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        settle();
    }

    private static void pickFromMenu(View button, String item) {
        button.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Finds the item by its shown title and fires the menu listener directly through the
        // shadow, since no popup is drawn. An unknown title fails the test.
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (menu.getMenu().getItem(i).getTitle().toString().equals(item)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError(item + " not in the menu");
    }

    private static View rowMenuButton(Activity files, String name) {
        ListView list = files.findViewById(R.id.webdavPublicFilesListView);
        // Builds the row for the named file and returns its own menu button, which opens that
        // row's popup.
        return list.getAdapter().getView(names(files).indexOf(name), null, list).findViewById(R.id.webdavFileItemMenuBtn);
    }

    @Test
    public void theAccountsFolderIsBrowsedIntoAFolderAndBack() {
        WebDavPublicFilesActivity files = openFiles();
        // Folders are listed before files, and the up-folder row is hidden at the home folder.
        assertEquals(List.of("Отчёты", "readme.txt"), names(files));
        assertEquals(View.GONE, files.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).getVisibility());

        tap(files, "Отчёты");
        assertEquals(List.of("план.txt"), names(files));
        // The caption shows the current path, which ends with the opened folder.
        assertTrue(((TextView) files.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText)).getText().toString().endsWith("Отчёты/"));
        files.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).performClick();
        waitUntil(() -> names(files).equals(List.of("Отчёты", "readme.txt")));

        // Back goes through the folders opened before, then leaves the screen.
        files.onBackPressed();
        // Back returns to the folder opened before the up step, not to the parent. From the home
        // folder reached by up, it goes back into "Отчёты", then home, then leaves.
        waitUntil(() -> names(files).equals(List.of("план.txt")));
        files.onBackPressed();
        waitUntil(() -> names(files).equals(List.of("Отчёты", "readme.txt")));
        files.onBackPressed();
        assertTrue(files.isFinishing());
    }

    @Test
    public void aPickedFileIsUploadedIntoTheFolderShown() throws Exception {
        WebDavPublicFilesActivity files = openFiles();
        // The picked file lives in the app's cache dir, so its file Uri is readable during the
        // test.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "отпуск.txt");
        Files.write(picked.toPath(), "с 1 июля".getBytes(StandardCharsets.UTF_8));
        files.findViewById(R.id.webdavPublicFilesUploadFileImg).performClick();
        // The upload button starts a picker for result; the test answers it with RESULT_OK and the
        // file's Uri as the picker would.
        ShadowActivity.IntentForResult picker = shadowOf(files).getNextStartedActivityForResult();
        shadowOf(files).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload lands in the folder shown, here the home folder, under the picked file's name
        // and bytes.
        waitUntil(() -> share.exists(home + "отпуск.txt"));
        assertArrayEquals("с 1 июля".getBytes(StandardCharsets.UTF_8), share.read(home + "отпуск.txt"));
        settle();
        // The new file is listed after the existing file.
        assertEquals(List.of("Отчёты", "readme.txt", "отпуск.txt"), names(files));
    }

    @Test
    public void aDownloadIsKeptListedAndDeletedWithTheRest() throws Exception {
        WebDavPublicFilesActivity files = openFiles();
        tap(files, "readme.txt");
        // Tapping a file downloads it and hands it to a viewer as ACTION_VIEW.
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        pickFromMenu(files.findViewById(R.id.webdavPublicFilesMenuBtn), "Скачанные файлы");
        WebDavDownloadedFilesActivity downloaded = Robolectric.buildActivity(WebDavDownloadedFilesActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
        ListView list = downloaded.findViewById(R.id.webdavDownloadedFilesListView);
        assertEquals(1, list.getAdapter().getCount());
        // The downloaded files screen lists File objects; the one kept holds the bytes of the file
        // that was tapped.
        File kept = (File) list.getAdapter().getItem(0);
        assertEquals("привет", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));

        // Delete-all empties the list and shows the no-items layout.
        downloaded.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, downloaded.findViewById(R.id.webdavDownloadedFilesNoItemsLayout).getVisibility());
    }

    @Test
    public void aFolderIsCreatedAndAFileDeletedFromTheMenus() {
        WebDavPublicFilesActivity files = openFiles();
        pickFromMenu(files.findViewById(R.id.webdavPublicFilesMenuBtn), "Создать папку");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText("Фото");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The new folder is sorted among the folders, ahead of the file.
        assertEquals(List.of("Отчёты", "Фото", "readme.txt"), names(files));

        pickFromMenu(rowMenuButton(files, "readme.txt"), "Удалить");
        // The store lists folders with a trailing slash; after the delete only the two folders
        // remain.
        assertEquals(List.of("Отчёты/", "Фото/"), share.list(home));
        assertEquals(List.of("Отчёты", "Фото"), names(files));
    }

    @Test
    public void aCopyOntoATakenNameAsksAndChangingTheNameKeepsBoth() {
        WebDavPublicFilesActivity files = openFiles();
        pickFromMenu(rowMenuButton(files, "readme.txt"), "Копировать");
        // Pasting the copied file into its own folder meets its own name, which raises the clash
        // dialog.
        files.findViewById(R.id.webdavPublicFilesCopyMovePasteBtn).performClick();
        settle();
        Dialog clash = ShadowDialog.getLatestDialog();
        assertEquals("В этой папке уже есть «readme.txt»", ((TextView) clash.findViewById(R.id.copyMoveConfirmationInfoText)).getText().toString());
        // Choosing a new name keeps both: the copy gets " (2)" before the extension, so
        // "readme.txt" becomes "readme (2).txt".
        clash.findViewById(R.id.copyMoveConfirmationChangeNameLayout).performClick();
        settle();
        assertEquals(List.of("readme (2).txt", "readme.txt", "Отчёты/"), share.list(home));
        assertEquals(List.of("Отчёты", "readme (2).txt", "readme.txt"), names(files));
        // The copy and move bar is hidden once the paste is done.
        assertEquals(View.GONE, files.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout).getVisibility());
    }

    @Test
    public void aRefusedLoginAsksForAnotherAndTheRequestRunsAgainWithIt() {
        // The password kept in the app no longer works.
        BaseActivity.storeCredentials(true, "anna@example.ru", "old-password", userId, "", "");
        WebDavPublicFilesActivity files = openFiles();
        // The stored password is refused, so the first folder request opens the credentials
        // dialog.
        Dialog credentials = ShadowDialog.getLatestDialog();
        // Leaving it by back is a cancel: the folder stays unread.
        credentials.cancel();
        settle();
        assertEquals(View.VISIBLE, files.findViewById(R.id.webdavPublicFilesNoItemsLayout).getVisibility());

        // "Обновить" repeats the request, which is refused again and brings up the dialog anew.
        pickFromMenu(files.findViewById(R.id.webdavPublicFilesMenuBtn), "Обновить");
        credentials = ShadowDialog.getLatestDialog();
        // An empty login is rejected with a toast before the password is checked; the dialog stays
        // open until both are filled.
        credentials.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        assertEquals("Логин не может быть пустым", ShadowToast.getTextOfLatestToast());
        ((EditText) credentials.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("anna@example.ru");
        credentials.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        assertEquals("Пароль не может быть пустым", ShadowToast.getTextOfLatestToast());
        ((EditText) credentials.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText("password1");
        credentials.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        settle();
        // With the right password the refused request runs again and the home folder is listed.
        assertEquals(List.of("Отчёты", "readme.txt"), names(files));
        assertEquals(View.GONE, files.findViewById(R.id.webdavPublicFilesNoItemsLayout).getVisibility());
    }
}
