package app.adapters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * How a reminder's time is shown.
 */
public class ReminderFormat {

    /**
     * "05.03.2024 14:30" for Unix seconds; with withCaption "Напомнить 05.03.2024 14:30".
     */
    public static String format(int unixSeconds, boolean withCaption) {
        String time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(unixSeconds * 1000L));
        return withCaption ? "Напомнить " + time : time;
    }
}
