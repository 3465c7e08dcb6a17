package app.torvenor;

/**
 * Names and icons (drawable descriptors) of the flags and reminders the account puts on notes
 * and marks.
 */
public class FormatUtils {
    private static final String[] FLAG_NAMES = {"Красный", "Жёлтый", "Зелёный", "Синий", "Серый"};
    private static final String[] FLAG_ICONS = {"vmg_flag_red", "vmg_flag_yellow", "vmg_flag_green", "vmg_flag_blue", "vmg_flag_gray"};
    /** The marks' colours 1..5; 0 is none. */
    public static final String[] MARK_COLOR_NAMES = {"Без цвета", "Синий", "Чёрный", "Жёлтый", "Красный", "Зелёный"};
    private static final String[] MARK_COLOR_ICONS = {"vmg_atton_gray", "vmg_atton_blue", "vmg_atton_black", "vmg_atton_yellow", "vmg_atton_red", "vmg_atton_green"};

    /**
     * The icon of a mark's colour, as a drawable name; in a list (inList) on a sizing layer.
     */
    public static String formatFlagName(int color, boolean inList) {
        String icon = MARK_COLOR_ICONS[color > 0 && color < MARK_COLOR_ICONS.length ? color : 0];
        return inList ? "vmg_empty;" + icon : icon;
    }

    public static String getColorName(int color, boolean inList) {
        return formatFlagName(color, inList);
    }

    public static String getFlagName(int color, boolean inList) {
        return formatFlagName(color, inList);
    }

    /**
     * A mark colour's icon as a descriptor, and its name ("Без цвета" for 0).
     */
    public static String flagIcon(int color, boolean inList) {
        return "@drawable;" + formatFlagName(color, inList);
    }

    public static String flagName(int color) {
        return MARK_COLOR_NAMES[color > 0 && color < MARK_COLOR_NAMES.length ? color : 0];
    }

    public static String reminderIcon(boolean set, boolean coloured) {
        return getReminderIcon(set, coloured);
    }

    /**
     * The flag's name, e.g. "Красный" for 0; "Без флажка" outside 0..4.
     */
    public static String getFlagName(int flag) {
        return flag >= 0 && flag < FLAG_NAMES.length ? FLAG_NAMES[flag] : "Без флажка";
    }

    /**
     * The flag's icon; in a list (inList) on a sizing layer like the other list icons.
     */
    public static String getFlagIcon(int flag, boolean inList) {
        String icon = FLAG_ICONS[flag >= 0 && flag < FLAG_ICONS.length ? flag : FLAG_ICONS.length - 1];
        return inList ? "@drawable;vmg_empty;" + icon : "@drawable;" + icon;
    }

    /**
     * A set reminder's clock in colour, an unset one empty; coloured shows the unset one in
     * colour too, as an invitation to set one.
     */
    public static String getReminderIcon(boolean set, boolean coloured) {
        return set || coloured ? "@drawable;vmg_clock_color" : "@drawable;vmg_clock_empty";
    }
}
