package app.torvenor;

import android.app.Activity;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.animation.ViewUtils;

import data.AppDataManager;
import data.Queries;
import styling.ViewStyler;
import util.StringUtils;

/**
 * The app's settings, kept in the app's database by type and name.
 */
public class AppSettings {
    public static final String APP_SETTINGS_TYPE = "APP_SETTINGS_TYPE";

    public static String getString(String type, String name, String defaultValue) {
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Settings.SELECT, new String[]{type, name});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    public static void putString(String type, String name, String value) {
        AppDataManager.getDatabase().execSQL(Queries.Settings.UPSERT, new Object[]{type, name, value});
    }

    /**
     * The app's base text size in sp at the display scale, e.g. 20 at 125 percent. The sizes
     * below are in sp too.
     */
    public static float getTextScale() {
        return ViewStyler.computeDensity(getDisplayScale());
    }

    public static float getFontScale() {
        return getTextScale();
    }

    public static float getFontSize() {
        return getTextScale();
    }

    /** The size of a count badge's digits, as of the text beside it. */
    public static float getCounterFontSize() {
        return getFontSize();
    }

    /** The family of the app's editor texts, e.g. "sans-serif". */
    public static String getFontFamily() {
        return getString(APP_SETTINGS_TYPE, "FONT_FAMILY", "sans-serif");
    }


    /**
     * The sizes of a screen's title and of the line under it, e.g. a user's name and status in
     * the action bar.
     */
    public static float getTitleTextSize() {
        return getTextScale() * 1.25f;
    }

    public static float getTitleStyle() {
        return getTitleTextSize();
    }

    /** The size of a screen's title (getTitleTextSize). */
    public static float getTitleTextStyle() {
        return getTitleTextSize();
    }

    public static float getSubtitleTextSize() {
        return getTextScale() * 0.875f;
    }

    public static float getSubtitleStyle() {
        return getSubtitleTextSize();
    }

    /** The size of the line under a screen's title (getSubtitleTextSize). */
    public static float getSubtitleTextStyle() {
        return getSubtitleTextSize();
    }

    public static float getNameStyle() {
        return getTitleTextSize();
    }

    public static float getStatusStyle() {
        return getSubtitleTextSize();
    }

    public static float getActionBarTitleAppearance() {
        return getTitleTextSize();
    }

    public static float getActionBarSubtitleAppearance() {
        return getSubtitleTextSize();
    }

    /**
     * The sizes of a message's text (primary), of its dates and sizes (secondary) and of a name
     * over it (header).
     */
    public static float getPrimaryTextSize() {
        return getTextScale() * getFontPercent(FONT_MESSAGES_TEXT) / 100f;
    }

    public static float getSecondaryTextSize() {
        return getDateTextScale() * getFontPercent(FONT_MESSAGES_DATE) / 100f;
    }

    public static float getHeaderTextSize() {
        return getElementTextSize();
    }

    /**
     * The colour of the app's text.
     */
    public static int getTextColor() {
        return ViewStyler.TEXT_COLOR;
    }

    /** The colours of a screen's title in the action bar and of the area named under it. */
    public static int getTitleColor() {
        return 0xFFFFFFFF;
    }

    public static int getAreaColor() {
        return 0xFFDDE6F0;
    }

    public static int getActionBarTitleColor() {
        return getTitleColor();
    }

    public static int getActionBarSubtitleColor() {
        return getAreaColor();
    }

    /**
     * The sizes of a mark's text, of its element's name and of its dates.
     */
    public static float getMarkTextSize() {
        return getTextScale() * getFontPercent(FONT_MARKS_TEXT) / 100f;
    }

    public static float getElementTextSize() {
        return getTextScale() * 0.9f;
    }

    public static float getDateTextScale() {
        return getTextScale() * 0.8f;
    }

    /** The sizes of a list row's name, of the line under it, and of a list's "nothing here" text. */
    public static float getNameTextSize() {
        return getTextScale();
    }

    public static float getDescriptionTextSize() {
        return getElementTextSize();
    }

    public static float getEmptyTextSize() {
        return getTextScale();
    }

    /** The colours of a list row's name and of its parent's name under it. */
    public static int getNameColor() {
        return getTextColor();
    }

    public static int getParentColor() {
        return 0xFF757575;
    }

    /**
     * The app's base text size in sp at the display scale (getTextScale).
     */
    public static float getTextSize() {
        return getTextScale();
    }

    public static float getDensity() {
        return getTextSize();
    }

    /** The messages' text size in sp: the base size at the kept size of the messages' text. */
    public static float getBaseTextSize() {
        return getTextSize() * getFontPercent(FONT_MESSAGES_TEXT) / 100f;
    }

    /**
     * The size of the app's text and controls in percent of the normal size.
     */
    public static int getDisplayScale() {
        return StringUtils.parseIntOrDefault(getString(APP_SETTINGS_TYPE, "DISPLAY_SCALE", "100"), 100);
    }

    /** The display scale in percent (getDisplayScale). */
    public static int getUiScale() {
        return getDisplayScale();
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * The text sizes and line spacings the font adjustment screen keeps, each in percent of the
     * normal one (100): the contacts' user, organization and group names, the messages' text,
     * date and line spacing, the marks' text and line spacing.
     */
    public static final String FONT_CONTACT_USER = "FONT_CONTACT_USER";
    public static final String FONT_CONTACT_ORG = "FONT_CONTACT_ORG";
    public static final String FONT_CONTACT_GROUP = "FONT_CONTACT_GROUP";
    public static final String FONT_MESSAGES_TEXT = "FONT_MESSAGES_TEXT";
    public static final String FONT_MESSAGES_DATE = "FONT_MESSAGES_DATE";
    public static final String FONT_MESSAGES_SPACING = "FONT_MESSAGES_SPACING";
    public static final String FONT_MARKS_TEXT = "FONT_MARKS_TEXT";
    public static final String FONT_MARKS_SPACING = "FONT_MARKS_SPACING";
    /** The range a size or spacing is kept in, and the step of the screen's buttons, in percent. */
    public static final int FONT_MIN = 50;
    public static final int FONT_MAX = 200;
    public static final int FONT_STEP = 10;

    /** A size or spacing as kept, 100 while none is. */
    public static int getFontPercent(String key) {
        return StringUtils.parseIntOrDefault(getString(APP_SETTINGS_TYPE, key, "100"), 100);
    }

    /** Keeps a size or spacing, held in FONT_MIN..FONT_MAX. */
    public static void setFontPercent(String key, int percent) {
        putString(APP_SETTINGS_TYPE, key, String.valueOf(Math.max(FONT_MIN, Math.min(FONT_MAX, percent))));
    }

    /** The sizes of a contact's name, its organization's name and a group's name. */
    public static float getContactNameTextSize() {
        return getTextScale() * getFontPercent(FONT_CONTACT_USER) / 100f;
    }

    public static float getContactOrgTextSize() {
        return getSubtitleTextSize() * getFontPercent(FONT_CONTACT_ORG) / 100f;
    }

    public static float getContactGroupTextSize() {
        return getTextScale() * getFontPercent(FONT_CONTACT_GROUP) / 100f;
    }

    /** The line spacing multipliers of a message's and a mark's text. */
    public static float getMessageLineSpacing() {
        return getFontPercent(FONT_MESSAGES_SPACING) / 100f;
    }

    public static float getMarkLineSpacing() {
        return getFontPercent(FONT_MARKS_SPACING) / 100f;
    }

    /** Closes the font adjustment screen. */
    public interface OnCloseListener {
        void onClose();
    }

    /** One size or spacing the screen shows: its key, field, buttons and the texts it is shown on. */
    private static class FontValue {
        final String key;
        final EditText field;
        final boolean spacing;
        final TextView[] previews;
        int percent;

        FontValue(String key, EditText field, boolean spacing, TextView... previews) {
            this.key = key;
            this.field = field;
            this.spacing = spacing;
            this.previews = previews;
        }
    }

    private Activity activity;
    private int fontType;
    private OnCloseListener closeListener;
    private final ArrayList<FontValue> fontValues = new ArrayList<FontValue>();

    /**
     * The font adjustment screen's controller for one kind of list: 0 contacts, 1 messages, 2
     * marks (any other kind shows the contacts).
     */
    public AppSettings(Activity activity, int fontType, OnCloseListener closeListener) {
        this.activity = activity;
        this.fontType = fontType == 1 || fontType == 2 ? fontType : 0;
        this.closeListener = closeListener;
    }

    /**
     * The screen's views; those of the other kinds are null. For the marks the text size and line
     * spacing buttons come in the messages' places.
     */
    public void bindViews(LinearLayout contactsMainLayout, TextView contactUserName, TextView contactOrgName, TextView contactGroupName,
                          ImageView contactGroupImage, Button contactUserDec, Button contactUserInc, Button contactOrgDec, Button contactOrgInc,
                          Button contactGroupDec, Button contactGroupInc, LinearLayout messagesMainLayout, LinearLayout messagesMsgLayout,
                          TextView messagesText, TextView messagesDate, Button messagesTextDec, Button messagesTextInc, Button messagesDateDec,
                          Button messagesDateInc, Button messagesSpacingDec, Button messagesSpacingInc, LinearLayout marksMainLayout,
                          TextView marksText, Button doneButton, Button cancelButton, EditText contactUserValue, EditText contactOrgValue,
                          EditText contactGroupValue, EditText messagesTextValue, EditText messagesDateValue, EditText messagesSpacingValue,
                          EditText marksTextValue, EditText marksSpacingValue) {
        if (fontType == 1) {
            addValue(new FontValue(FONT_MESSAGES_TEXT, messagesTextValue, false, messagesText), messagesTextDec, messagesTextInc);
            addValue(new FontValue(FONT_MESSAGES_DATE, messagesDateValue, false, messagesDate), messagesDateDec, messagesDateInc);
            addValue(new FontValue(FONT_MESSAGES_SPACING, messagesSpacingValue, true, messagesText), messagesSpacingDec, messagesSpacingInc);
        } else if (fontType == 2) {
            addValue(new FontValue(FONT_MARKS_TEXT, marksTextValue, false, marksText), messagesTextDec, messagesTextInc);
            addValue(new FontValue(FONT_MARKS_SPACING, marksSpacingValue, true, marksText), messagesSpacingDec, messagesSpacingInc);
        } else {
            addValue(new FontValue(FONT_CONTACT_USER, contactUserValue, false, contactUserName), contactUserDec, contactUserInc);
            addValue(new FontValue(FONT_CONTACT_ORG, contactOrgValue, false, contactOrgName), contactOrgDec, contactOrgInc);
            addValue(new FontValue(FONT_CONTACT_GROUP, contactGroupValue, false, contactGroupName), contactGroupDec, contactGroupInc);
        }
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        showKept();
    }

    private void addValue(final FontValue value, Button dec, Button inc) {
        if (value.field == null) {
            return;
        }
        fontValues.add(value);
        if (dec != null) {
            dec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    change(value, value.percent - FONT_STEP);
                }
            });
        }
        if (inc != null) {
            inc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    change(value, value.percent + FONT_STEP);
                }
            });
        }
        value.field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int typed = StringUtils.parseIntOrDefault(s.toString().trim(), -1);
                if (typed >= FONT_MIN && typed <= FONT_MAX && typed != value.percent) {
                    value.percent = typed;
                    preview(value);
                }
            }
        });
    }

    private void change(FontValue value, int percent) {
        value.percent = Math.max(FONT_MIN, Math.min(FONT_MAX, percent));
        value.field.setText(String.valueOf(value.percent));
        preview(value);
    }

    /** Shows the value on its texts: a size at the display scale, a spacing as the lines' multiplier. */
    private void preview(FontValue value) {
        for (TextView text : value.previews) {
            if (text == null) {
                continue;
            }
            if (value.spacing) {
                text.setLineSpacing(0f, value.percent / 100f);
            } else {
                float base = value.key.equals(FONT_MESSAGES_DATE) ? getDateTextScale() : value.key.equals(FONT_CONTACT_ORG) ? getSubtitleTextSize() : getTextScale();
                ViewUtils.setTextSize(text, base * value.percent / 100f);
            }
        }
    }

    /** Shows the kept values. */
    private void showKept() {
        for (FontValue value : fontValues) {
            change(value, getFontPercent(value.key));
        }
    }

    private boolean isChanged() {
        for (FontValue value : fontValues) {
            if (value.percent != getFontPercent(value.key)) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the values shown and closes the screen. */
    private void save() {
        for (FontValue value : fontValues) {
            setFontPercent(value.key, value.percent);
        }
        Toast.makeText(activity, "Размер текста сохранён", Toast.LENGTH_SHORT).show();
        close();
    }

    private void close() {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    /** The screen's title: the kind of text it adjusts. */
    public String getTitle() {
        return fontType == 1 ? "Текст сообщений" : fontType == 2 ? "Текст пометок" : "Текст контактов";
    }

    /**
     * Back with values not kept shows the kept ones again and stays; true when it did.
     */
    public boolean handleBackPressed() {
        if (!isChanged()) {
            return false;
        }
        showKept();
        Toast.makeText(activity, "Изменения не сохранены", Toast.LENGTH_SHORT).show();
        return true;
    }

    /** The screen comes up: shows the values as kept now. */
    public void onStart() {
        showKept();
    }
}
