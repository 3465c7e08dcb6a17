package app.animation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Periodic reminder rules: the parameter map that ReminderDialog fills, the text it is stored
 * as, and the moment a rule first fires.
 *
 * <p>The stored expression is the rule's keys as "key=value" pairs joined by '&amp;', always in
 * the same order: "type" first, then the keys of that type, then "date_begin", "date_end"
 * (only with an end), "hours_start" and "minutes_start". '&amp;' separates the pairs because
 * the weekly "days" value is itself a ';'-terminated list. For example:
 * <pre>
 * type=0&amp;day=2&amp;date_begin=1767214800000&amp;hours_start=9&amp;minutes_start=0
 * type=1&amp;week_index=1&amp;days=m;w;&amp;date_begin=...&amp;hours_start=9&amp;minutes_start=0
 * type=2&amp;month_day_index=31&amp;month_index=1&amp;date_begin=...&amp;hours_start=9&amp;minutes_start=0
 * type=2&amp;month_index=1&amp;weekday_index=0&amp;weekday=m&amp;date_begin=...&amp;...
 * type=3&amp;month_index=2&amp;month_day=8&amp;date_begin=...&amp;date_end=...&amp;...
 * type=3&amp;month_index=2&amp;weekday_index=4&amp;weekday=f&amp;date_begin=...&amp;...
 * </pre>
 * Types: 0 daily ("day": every N days, or "workday" for Monday to Friday), 1 weekly
 * ("week_index": every N weeks, "days": the weekday codes, or "all;"), 2 monthly
 * ("month_index": every N months, and either "month_day_index" 1..31 or "weekday_index" with
 * "weekday"), 3 yearly ("month_index": the month 0..11, and either "month_day" or
 * "weekday_index" with "weekday"). "weekday_index" 0..3 is the 1st to 4th, 4 the last;
 * "weekday" is one of the codes of {@link #getWeekdayIndex(String)}. Dates are epoch millis of
 * which only the local date counts; the time of day is "hours_start":"minutes_start".
 */
public class ReminderFormatter {

    /**
     * The most days a month (0 = January) can have, February counted as in a leap year.
     */
    public static int[] maxDaysPerMonth = new int[] {
            31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };

    /**
     * The "weekday" codes in the order of ReminderDialog.weekdayNames: any day, a working day
     * (Monday to Friday), a weekend day, then Monday to Sunday.
     */
    private static final String[] WEEKDAY_CODES = new String[] {
            "everyday", "workday", "weekend", "m", "tu", "w", "th", "f", "sa", "su"
    };
    /**
     * The weekly "days" codes, Monday (0) to Sunday (6).
     */
    private static final String[] DAY_CODES = new String[] {
            "m", "tu", "w", "th", "f", "sa", "su"
    };
    private static final String ALL_DAYS = "all;";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Rules whose next firing would fall after this year are treated as never firing.
     */
    private static final int LAST_YEAR = 9999;

    public static boolean isValidType(int type) {
        return type >= 0 && type <= 3;
    }

    /**
     * The position of a "weekday" code in ReminderDialog.weekdayNames ("everyday" 0, "workday"
     * 1, "weekend" 2, "m" 3 ... "su" 9), or -1 for null or an unknown code.
     */
    public static int getWeekdayIndex(String weekday) {
        if (weekday == null) {
            return -1;
        }
        String code = weekday.trim();
        for (int i = 0; i < WEEKDAY_CODES.length; ++i) {
            if (WEEKDAY_CODES[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The stored expression of a rule of the given type, or null when a key the type needs is
     * missing or out of range, or the end date is before the begin date. Keys of other types and
     * a "type" key in params are ignored; numbers are written without leading zeros and the
     * weekly days in Monday-to-Sunday order ("all;" for all seven).
     */
    public static String buildExpression(int type, HashMap<String, String> params) {
        LinkedHashMap<String, String> rule = normalize(type, params);
        if (rule == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : rule.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * The keys of an expression, "type" included, as written by buildExpression. Null or empty
     * text gives an empty map; pieces without '=' or without a key are skipped. The values are
     * not checked here (see {@link #hasReminder(HashMap)}).
     */
    public static HashMap<String, String> parseExpression(String expression) {
        HashMap<String, String> params = new HashMap<>();
        if (expression == null) {
            return params;
        }
        for (String piece : expression.split("&")) {
            int eq = piece.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = piece.substring(0, eq).trim();
            if (key.length() > 0) {
                params.put(key, piece.substring(eq + 1).trim());
            }
        }
        return params;
    }

    /**
     * Whether params (a parsed expression) hold a complete, valid rule of the type in its
     * "type" key. Null gives false.
     */
    public static boolean hasReminder(HashMap<String, String> params) {
        if (params == null) {
            return false;
        }
        return normalize(parseInt(params.get("type"), -1), params) != null;
    }

    /**
     * The first moment at or after fromMillis, and not before the rule's begin date at its
     * time of day, at which the rule fires; -1 for an invalid expression. The end date is not
     * applied: a caller compares the result with it (ReminderDialog rejects a rule whose end
     * comes before its first reminder).
     *
     * <p>Daily every N days counts from the begin date; weekly every N weeks counts
     * Monday-based weeks from the week of the begin date; monthly every N months counts from
     * the begin date's month. A day of the month past the month's end (31 in April, 30 in
     * February) fires on that month's last day, so the rule still fires every month; a yearly
     * 29 February fires on 28 February in other years. The "weekend" days are Saturday and
     * Sunday, the working days Monday to Friday (no public holidays).
     */
    public static long getFirstReminderMillis(String expression, long fromMillis) {
        HashMap<String, String> params = parseExpression(expression);
        int type = parseInt(params.get("type"), -1);
        LinkedHashMap<String, String> rule = normalize(type, params);
        if (rule == null) {
            return -1;
        }
        int hour = parseInt(rule.get("hours_start"), 0);
        int minute = parseInt(rule.get("minutes_start"), 0);
        long beginDay = localEpochDay(parseLong(rule.get("date_begin"), 0));
        long fromDay = localEpochDay(fromMillis);
        long lower = Math.max(fromMillis, localMillis(beginDay, hour, minute));
        long startDay = Math.max(beginDay, fromDay);
        switch (type) {
            case 0:
                return firstDaily(rule.get("day"), beginDay, startDay, lower, hour, minute);
            case 1:
                return firstWeekly(parseInt(rule.get("week_index"), 1), rule.get("days"),
                        beginDay, startDay, lower, hour, minute);
            case 2:
                return firstMonthly(rule, beginDay, startDay, lower, hour, minute);
            default:
                return firstYearly(rule, beginDay, startDay, lower, hour, minute);
        }
    }

    /**
     * The checked rule in stored order with normalised values, or null (see buildExpression).
     */
    private static LinkedHashMap<String, String> normalize(int type,
                                                           HashMap<String, String> params) {
        if (!isValidType(type) || params == null) {
            return null;
        }
        LinkedHashMap<String, String> rule = new LinkedHashMap<>();
        rule.put("type", String.valueOf(type));
        switch (type) {
            case 0:
            {
                String day = trim(params.get("day"));
                if ("workday".equals(day)) {
                    rule.put("day", day);
                } else {
                    int n = parseInt(day, -1);
                    if (n <= 0) {
                        return null;
                    }
                    rule.put("day", String.valueOf(n));
                }
            }
            break;
            case 1:
            {
                int n = parseInt(params.get("week_index"), -1);
                String days = normalizeDays(params.get("days"));
                if (n <= 0 || days == null) {
                    return null;
                }
                rule.put("week_index", String.valueOf(n));
                rule.put("days", days);
            }
            break;
            case 2:
            {
                int n = parseInt(params.get("month_index"), -1);
                if (n <= 0) {
                    return null;
                }
                if (params.containsKey("month_day_index")) {
                    int day = parseInt(params.get("month_day_index"), -1);
                    if (day < 1 || day > 31) {
                        return null;
                    }
                    rule.put("month_day_index", String.valueOf(day));
                    rule.put("month_index", String.valueOf(n));
                } else {
                    rule.put("month_index", String.valueOf(n));
                    if (!putWeekday(params, rule)) {
                        return null;
                    }
                }
            }
            break;
            case 3:
            {
                int month = parseInt(params.get("month_index"), -1);
                if (month < 0 || month > 11) {
                    return null;
                }
                rule.put("month_index", String.valueOf(month));
                if (params.containsKey("month_day")) {
                    int day = parseInt(params.get("month_day"), -1);
                    if (day < 1 || day > maxDaysPerMonth[month]) {
                        return null;
                    }
                    rule.put("month_day", String.valueOf(day));
                } else if (!putWeekday(params, rule)) {
                    return null;
                }
            }
            break;
        }
        long begin = parseLong(params.get("date_begin"), -1);
        if (begin <= 0) {
            return null;
        }
        rule.put("date_begin", String.valueOf(begin));
        if (params.containsKey("date_end")) {
            long end = parseLong(params.get("date_end"), -1);
            // Only the dates count, so an end picked at 00:00 on the begin date is not "before"
            // a begin stored at 12:00 of that date.
            if (end <= 0 || localEpochDay(end) < localEpochDay(begin)) {
                return null;
            }
            rule.put("date_end", String.valueOf(end));
        }
        int hours = parseInt(params.get("hours_start"), -1);
        int minutes = parseInt(params.get("minutes_start"), -1);
        if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
            return null;
        }
        rule.put("hours_start", String.valueOf(hours));
        rule.put("minutes_start", String.valueOf(minutes));
        return rule;
    }

    /**
     * Copies a valid "weekday_index" (0..4) and "weekday" code into rule; false when either is
     * missing or invalid.
     */
    private static boolean putWeekday(HashMap<String, String> params,
                                      LinkedHashMap<String, String> rule) {
        int index = parseInt(params.get("weekday_index"), -1);
        int weekday = getWeekdayIndex(params.get("weekday"));
        if (index < 0 || index > 4 || weekday < 0) {
            return false;
        }
        rule.put("weekday_index", String.valueOf(index));
        rule.put("weekday", WEEKDAY_CODES[weekday]);
        return true;
    }

    /**
     * "all;" or at least one known day code, each followed by ';', rewritten in Monday-to-Sunday
     * order ("all;" when all seven are there); null for an empty list or an unknown code.
     */
    private static String normalizeDays(String days) {
        if (days == null) {
            return null;
        }
        String s = days.trim();
        if (s.equals(ALL_DAYS)) {
            return ALL_DAYS;
        }
        boolean[] chosen = new boolean[DAY_CODES.length];
        int count = 0;
        for (String code : s.split(";")) {
            String c = code.trim();
            if (c.length() == 0) {
                continue;
            }
            int i = dayCodeIndex(c);
            if (i < 0) {
                return null;
            }
            if (!chosen[i]) {
                chosen[i] = true;
                ++count;
            }
        }
        if (count == 0) {
            return null;
        }
        if (count == DAY_CODES.length) {
            return ALL_DAYS;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DAY_CODES.length; ++i) {
            if (chosen[i]) {
                sb.append(DAY_CODES[i]).append(';');
            }
        }
        return sb.toString();
    }

    private static int dayCodeIndex(String code) {
        for (int i = 0; i < DAY_CODES.length; ++i) {
            if (DAY_CODES[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    private static long firstDaily(String day, long beginDay, long startDay, long lower,
                                   int hour, int minute) {
        if ("workday".equals(day)) {
            for (long d = startDay; d < startDay + 14; ++d) {
                if (weekday(d) < 5 && localMillis(d, hour, minute) >= lower) {
                    return localMillis(d, hour, minute);
                }
            }
            return -1;
        }
        long n = parseInt(day, 1);
        // The first day of the series on or after startDay; the next one when that day's time
        // has already passed.
        long d = beginDay + ceilDiv(startDay - beginDay, n) * n;
        while (inRange(d) && localMillis(d, hour, minute) < lower) {
            d += n;
        }
        return inRange(d) ? localMillis(d, hour, minute) : -1;
    }

    private static long firstWeekly(long n, String days, long beginDay, long startDay,
                                    long lower, int hour, int minute) {
        boolean all = ALL_DAYS.equals(days);
        boolean[] chosen = new boolean[DAY_CODES.length];
        for (String code : days.split(";")) {
            int i = dayCodeIndex(code);
            if (i >= 0) {
                chosen[i] = true;
            }
        }
        long firstMonday = beginDay - weekday(beginDay);
        long d = startDay;
        // Each pass either checks one day of an active week or jumps to the Monday of the next
        // active week, so two active weeks are reached within 14 days' checks.
        for (int guard = 0; guard < 64 && inRange(d); ++guard) {
            long week = Math.floorDiv(d - firstMonday, 7);
            long activeWeek = ceilDiv(week, n) * n;
            if (activeWeek != week) {
                d = firstMonday + activeWeek * 7;
                continue;
            }
            if ((all || chosen[weekday(d)]) && localMillis(d, hour, minute) >= lower) {
                return localMillis(d, hour, minute);
            }
            ++d;
        }
        return -1;
    }

    /**
     * Every active month has exactly one firing day (see dayInMonth), so at most the month of
     * startDay and the next active one are looked at.
     */
    private static long firstMonthly(LinkedHashMap<String, String> rule, long beginDay,
                                     long startDay, long lower, int hour, int minute) {
        long n = parseInt(rule.get("month_index"), 1);
        long beginMonth = monthNumber(beginDay);
        long k = ceilDiv(Math.max(0, monthNumber(startDay) - beginMonth), n);
        for (int guard = 0; guard < 4; ++guard, ++k) {
            long month = beginMonth + k * n;
            int year = (int)Math.min(month / 12, LAST_YEAR + 1);
            if (year > LAST_YEAR) {
                return -1;
            }
            long d = dayInMonth(rule, year, (int)(month % 12));
            if (localMillis(d, hour, minute) >= lower) {
                return localMillis(d, hour, minute);
            }
        }
        return -1;
    }

    private static long firstYearly(LinkedHashMap<String, String> rule, long beginDay,
                                    long startDay, long lower, int hour, int minute) {
        int month = parseInt(rule.get("month_index"), 0);
        int year = Math.max(civil(beginDay)[0], civil(startDay)[0]);
        for (; year <= LAST_YEAR; ++year) {
            long d = dayInMonth(rule, year, month);
            if (localMillis(d, hour, minute) >= lower) {
                return localMillis(d, hour, minute);
            }
        }
        return -1;
    }

    /**
     * The epoch day on which a monthly or yearly rule fires in the given month: its day number
     * ("month_day_index" or "month_day") capped at the month's length, or the weekday_index-th
     * (4 = last) day of its weekday kind. Every month has at least four of each kind (four of
     * each weekday, twenty working days, eight weekend days), so this always finds a day.
     */
    private static long dayInMonth(LinkedHashMap<String, String> rule, int year, int month) {
        int length = monthLength(year, month);
        String dayKey = rule.containsKey("month_day_index") ? "month_day_index" : "month_day";
        if (rule.containsKey(dayKey)) {
            int day = Math.min(parseInt(rule.get(dayKey), 1), length);
            return epochDay(year, month, day);
        }
        int index = parseInt(rule.get("weekday_index"), 0);
        int kind = getWeekdayIndex(rule.get("weekday"));
        ArrayList<Long> matching = new ArrayList<>();
        long first = epochDay(year, month, 1);
        for (long d = first; d < first + length; ++d) {
            int wd = weekday(d);
            boolean matches = kind == 0
                    || (kind == 1 && wd < 5)
                    || (kind == 2 && wd >= 5)
                    || (kind >= 3 && wd == kind - 3);
            if (matches) {
                matching.add(d);
            }
        }
        return index == 4 ? matching.get(matching.size() - 1) : matching.get(index);
    }

    private static int monthLength(int year, int month) {
        boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        return month == 1 && !leap ? 28 : maxDaysPerMonth[month];
    }

    /**
     * Months since year 0 of the epoch day's date: year * 12 + month.
     */
    private static long monthNumber(long epochDay) {
        int[] ymd = civil(epochDay);
        return ymd[0] * 12L + ymd[1];
    }

    /**
     * Monday 0 to Sunday 6; 1 January 1970 (epoch day 0) was a Thursday.
     */
    private static int weekday(long epochDay) {
        return (int)Math.floorMod(epochDay + 3, 7L);
    }

    private static boolean inRange(long epochDay) {
        return civil(epochDay)[0] <= LAST_YEAR;
    }

    /**
     * Days since 1 January 1970 of a calendar date (month 0-based), independent of time zones.
     */
    private static long epochDay(int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, day);
        return Math.floorDiv(calendar.getTimeInMillis(), DAY_MILLIS);
    }

    /**
     * {year, month (0-based), day} of an epoch day.
     */
    private static int[] civil(long epochDay) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(epochDay * DAY_MILLIS);
        return new int[] {
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        };
    }

    /**
     * The epoch day of the local date of a moment.
     */
    private static long localEpochDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return epochDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The moment of a local date at hour:minute.
     */
    private static long localMillis(long epochDay, int hour, int minute) {
        int[] ymd = civil(epochDay);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(ymd[0], ymd[1], ymd[2], hour, minute, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * a / b rounded up, for b > 0.
     */
    private static long ceilDiv(long a, long b) {
        return -Math.floorDiv(-a, b);
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static long parseLong(String s, long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
