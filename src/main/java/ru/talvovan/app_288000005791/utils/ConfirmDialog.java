package ru.talvovan.app_288000005791.utils;

import android.graphics.Color;

import java.util.LinkedHashMap;

/**
 * What the app-wide confirm dialog (DialogActivity.showDialog) shows: a caption, a message and
 * buttons by result code, e.g. new ConfirmDialog("Пометка", "Удалить изображение?", 2, -1)
 * gives "Да" (2) and "Отмена" (-1); -3 is "Нет" and 0 a single "OK". The pressed button's code
 * goes to the listener, -1 when the dialog is closed otherwise.
 */
public class ConfirmDialog {
    public String caption;
    public String message;
    private final LinkedHashMap<Integer, String> buttons = new LinkedHashMap<Integer, String>();
    private boolean rememberChoice = false;
    private String prefsName = null;
    private String prefsKey = null;

    /**
     * The one callback of the dialog: the code of the pressed button, or -1.
     */
    public interface ConfirmDialogListener {
        void onResult(ConfirmDialog dialog, int result);
    }

    /**
     * The same callback under the name onDialogResult.
     */
    public interface Listener extends ConfirmDialogListener {
        void onDialogResult(ConfirmDialog dialog, int result);

        @Override
        default void onResult(ConfirmDialog dialog, int result) {
            onDialogResult(dialog, result);
        }
    }

    public ConfirmDialog(String caption, String message, int... buttonCodes) {
        this.caption = caption;
        this.message = message;
        for (int code : buttonCodes) {
            buttons.put(code, defaultCaption(code));
        }
    }

    private static String defaultCaption(int code) {
        switch (code) {
            case 2:
                return "Да";
            case -3:
                return "Нет";
            case -1:
                return "Отмена";
            default:
                return "OK";
        }
    }

    public void setButton(int code, String text) {
        buttons.put(code, text);
    }

    public LinkedHashMap<Integer, String> getButtons() {
        return buttons;
    }

    /**
     * Green for yes or OK, orange for no, grey for cancel.
     */
    public static int getButtonColor(Integer code) {
        if (code != null && code == -3) {
            return Color.parseColor("#F08C00");
        }
        if (code != null && code == -1) {
            return Color.parseColor("#9E9E9E");
        }
        return Color.parseColor("#00B955");
    }

    /**
     * With a preference group and key, the dialog offers "don't show again"; its answer is kept
     * there as false, which the dialog's caller reads before it shows the dialog again.
     */
    public void setRememberChoice(boolean rememberChoice) {
        this.rememberChoice = rememberChoice;
    }

    public void setPrefsName(String prefsName) {
        this.prefsName = prefsName;
    }

    public void setPrefsKey(String prefsKey) {
        this.prefsKey = prefsKey;
    }

    public boolean isDoNotShowAgainAvailable() {
        return rememberChoice && prefsName != null && prefsKey != null;
    }

    public String getPrefGroup() {
        return prefsName;
    }

    public String getPrefKey() {
        return prefsKey;
    }
}
