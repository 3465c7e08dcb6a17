package utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import app.animation.FolderDialogs;
import contacts.ContactItem;
import contacts.ContactOperations;
import contacts.ContactSource;
import core.ContactChangeEvent;
import ru.talvovan.app_288000005791.BaseActivity;

/**
 * The dialogs that name the account's groups of contacts, on FolderDialogs: rename a group, make
 * a new one. A name that is empty or another group's (any letter case) is refused on the spot;
 * the server's refusal comes back as a message on the screen.
 */
public class GroupDialogs {

    /**
     * Renames the group; tag goes with the operation.
     */
    public static void showRenameDialog(final BaseActivity activity, final ContactItem group, final Object tag) {
        if (activity == null || group == null) return;
        final HashSet<String> taken = groupNames(group);
        FolderDialogs.showRenameFolderDialog(activity, "Переименовать группу", group.getName(), new FolderDialogs.NameValidator() {
            @Override
            public boolean validate(String name) {
                return check(activity, name, taken);
            }
        }, new FolderDialogs.NameValidator() {
            @Override
            public boolean validate(String name) {
                ContactOperations.renameGroup(group, name.trim(), answerHandler(activity, "Группа не переименована"), tag);
                return true;
            }
        });
    }

    /**
     * Makes a new group of the name typed in; tag goes with the operation.
     */
    public static void showCreateDialog(final BaseActivity activity, final Object tag) {
        if (activity == null) return;
        FolderDialogs.showCreateFolderDialog(activity, groupNames(null), new FolderDialogs.NameCallback() {
            @Override
            public void accept(String name) {
                ContactOperations.createGroup(name.trim(), answerHandler(activity, "Группа не создана"), tag);
            }
        }, null);
    }

    /**
     * The lower-cased names of the account's groups but the one given.
     */
    private static HashSet<String> groupNames(ContactItem except) {
        ArrayList<ContactItem> groups = new ArrayList<ContactItem>();
        new ContactSource(-1).fillItems(groups);
        HashSet<String> names = new HashSet<String>();
        for (ContactItem group : groups) {
            if (!group.equals(except) && !group.isDeleted()) {
                names.add(group.getName().trim().toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    private static boolean check(BaseActivity activity, String name, HashSet<String> taken) {
        String trimmed = name != null ? name.trim() : "";
        String refusal = trimmed.length() == 0 ? "Имя не может быть пустым"
                : taken.contains(trimmed.toLowerCase(Locale.ROOT)) ? "Это имя уже занято" : null;
        if (refusal != null) {
            Toast.makeText(activity, refusal, Toast.LENGTH_LONG).show();
        }
        return refusal == null;
    }

    /**
     * Shows the failure text with the server's reason when the answer is a refusal.
     */
    private static Handler answerHandler(final BaseActivity activity, final String failure) {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ContactChangeEvent event = (ContactChangeEvent) msg.obj;
                if (event.result != ContactChangeEvent.RESULT_DONE && BaseActivity.isAlive(activity)) {
                    Toast.makeText(activity, failure + ": " + event.error, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
    }
}
