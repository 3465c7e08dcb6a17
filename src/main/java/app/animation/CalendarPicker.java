/*
 * Keeps the shown month and the selected date in separate year, month and day fields, so paging
 * with the arrows never changes the selection. The constructor sets both to today. init builds the
 * views into the container, and render draws nothing until init has created the caption. A day
 * tap, an arrow or setSelectedMillis first rewrites the fields and then calls render, which
 * redraws all 42 cells from them. Each day cell carries its day number as an Integer tag, and that
 * tag is the only link from a tap back to a date.
 */
package app.animation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import ru.talvovan.app_288000005791.BaseActivity;

/**
 * A month calendar built inside a given LinearLayout: a header with the month and year and
 * buttons to the previous and next month, a row of weekday names from Monday to Sunday, and
 * six rows of seven day cells. Today's cell is outlined and the selected day filled. Tapping a
 * day selects it and tells the listener; the arrows only change the month shown.
 */
public class CalendarPicker {

    /**
     * Only a day tap calls this, and only after render has drawn the new selection. The arrows and
     * setSelectedMillis never call it.
     */
    public interface OnDateChangedListener {
        /**
         * month is 0-based, as in Calendar.
         */
        void onDateChanged(int year, int month, int dayOfMonth);
    }

    private static final String[] MONTH_NAMES = new String[] {
            "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
    };
    private static final String[] WEEKDAY_NAMES = new String[] {
            "Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"
    };
    /**
     * Six rows fit any month. A 31-day month whose 1st is a Sunday (firstColumn 6) needs 6 + 31 =
     * 37 cells, which is within 42.
     */
    private static final int ROWS = 6;
    private static final int ACCENT_COLOR = Color.parseColor("#1F5F99");
    private static final int TEXT_COLOR = Color.parseColor("#212121");
    private static final int WEEKDAY_COLOR = Color.parseColor("#757575");

    private BaseActivity activity = null;
    private OnDateChangedListener listener = null;
    private TextView monthCaption = null;
    /**
     * Indexed as row * 7 + column, with Monday in column 0. render maps index i to day i -
     * firstColumn + 1.
     */
    private final TextView[] dayCells = new TextView[ROWS * 7];
    /**
     * The cells' typeface after the app's font is applied; today and the selected day get its
     * bold style, the other days the plain one.
     */
    private Typeface cellTypeface = null;
    /**
     * The shown month is 0-based, as MONTH_NAMES indexes it, and only the arrows and
     * setSelectedMillis change it. The selected fields change only on a tap or setSelectedMillis.
     */
    private int shownYear;
    private int shownMonth;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    public CalendarPicker() {
        Calendar today = Calendar.getInstance();
        selectedYear = shownYear = today.get(Calendar.YEAR);
        selectedMonth = shownMonth = today.get(Calendar.MONTH);
        selectedDay = today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Replaces the container's views with the calendar, showing the selected day's month
     * (today until setSelectedMillis is called).
     */
    public void init(BaseActivity activity, LinearLayout container,
                     OnDateChangedListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Clearing first lets the same container be filled again. The header, the weekday row and
        // the six week rows are then added in that order from top to bottom.
        container.removeAllViews();
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(buildHeader(), rowParams());
        LinearLayout weekdays = new LinearLayout(activity);
        weekdays.setOrientation(LinearLayout.HORIZONTAL);
        for (String name : WEEKDAY_NAMES) {
            TextView cell = newCell();
            cell.setText(name);
            cell.setTextColor(WEEKDAY_COLOR);
            weekdays.addView(cell, cellParams());
        }
        container.addView(weekdays, rowParams());
        // One listener serves all 42 cells and reads the day from the tag that render sets. A
        // blank cell has a null tag, so a tap that reaches it is ignored.
        View.OnClickListener dayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                if (!(tag instanceof Integer)) {
                    return;
                }
                // The selection takes the shown month and year, so tapping the cell 15 selects the
                // 15th of whatever month is on screen.
                selectedYear = shownYear;
                selectedMonth = shownMonth;
                selectedDay = (Integer)tag;
                // render runs before the listener, so the new selection is already drawn when the
                // callback runs.
                render();
                if (CalendarPicker.this.listener != null) {
                    CalendarPicker.this.listener.onDateChanged(selectedYear, selectedMonth,
                            selectedDay);
                }
            }
        };
        for (int row = 0; row < ROWS; ++row) {
            LinearLayout week = new LinearLayout(activity);
            week.setOrientation(LinearLayout.HORIZONTAL);
            for (int column = 0; column < 7; ++column) {
                TextView cell = newCell();
                cell.setOnClickListener(dayClickListener);
                dayCells[row * 7 + column] = cell;
                week.addView(cell, cellParams());
            }
            container.addView(week, rowParams());
        }
        // Draws the first month now that monthCaption and every cell exist.
        render();
    }

    /**
     * The selected day at 00:00 local time.
     */
    public long getSelectedMillis() {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the milliseconds that getInstance took from the current time, which set()
        // does not reset, so the result is exactly midnight.
        calendar.clear();
        calendar.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Selects the day of millis (its time of day is ignored) and shows its month. The listener
     * is not called: it hears only the user's taps.
     */
    public void setSelectedMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Both the shown and the selected month move to the new date, so a view paged away from
        // the old selection jumps to the new one.
        selectedYear = shownYear = calendar.get(Calendar.YEAR);
        selectedMonth = shownMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Before init, render returns at once, and init later draws from these fields.
        render();
    }

    private LinearLayout buildHeader() {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = newArrow("‹", "Предыдущий месяц", -1);
        header.addView(previous);
        monthCaption = new TextView(activity);
        ViewUtils.applyFont(monthCaption, activity);
        // Keeps the typeface that applyFont set and adds the bold style.
        monthCaption.setTypeface(monthCaption.getTypeface(), Typeface.BOLD);
        monthCaption.setTextColor(TEXT_COLOR);
        monthCaption.setGravity(Gravity.CENTER);
        header.addView(monthCaption, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView next = newArrow("›", "Следующий месяц", 1);
        header.addView(next);
        return header;
    }

    /**
     * monthStep is -1 for the back arrow and +1 for the forward arrow.
     */
    private TextView newArrow(String text, String description, final int monthStep) {
        TextView arrow = new TextView(activity);
        arrow.setText(text);
        arrow.setContentDescription(description);
        arrow.setTextSize(24);
        arrow.setTextColor(ACCENT_COLOR);
        arrow.setGravity(Gravity.CENTER);
        int pad = ViewUtils.dpToPx(12.0f, activity);
        arrow.setPadding(pad, 0, pad, 0);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stepping from the 1st lets Calendar.add roll over the year. December (11) plus 1
                // gives January (0) of the next year, and a day past the end of a shorter month
                // can never arise.
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(shownYear, shownMonth, 1);
                calendar.add(Calendar.MONTH, monthStep);
                shownYear = calendar.get(Calendar.YEAR);
                shownMonth = calendar.get(Calendar.MONTH);
                // Only the shown month changes. The selection stays and is marked again when its
                // month comes back into view.
                render();
            }
        });
        return arrow;
    }

    private TextView newCell() {
        TextView cell = new TextView(activity);
        ViewUtils.applyFont(cell, activity);
        // Each new cell overwrites this field, so render uses the typeface of the last cell built.
        cellTypeface = cell.getTypeface();
        cell.setGravity(Gravity.CENTER);
        cell.setMinHeight(ViewUtils.dpToPx(34.0f, activity));
        return cell;
    }

    /**
     * Fills the cells for the shown month: the first row starts on the Monday of the week that
     * holds the 1st, and cells outside the month stay empty and untappable.
     */
    private void render() {
        // monthCaption stays null until init builds the header, so render does nothing before
        // then.
        if (monthCaption == null) {
            return;
        }
        monthCaption.setText(MONTH_NAMES[shownMonth] + " " + shownYear);
        Calendar calendar = Calendar.getInstance();
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH);
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.clear();
        calendar.set(shownYear, shownMonth, 1);
        // Calendar counts Sunday as 1; this makes Monday 0 and Sunday 6.
        int firstColumn = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // For a month whose 1st is a Wednesday, DAY_OF_WEEK is 4 and (4 + 5) % 7 = 2, so day 1
        // lands in cell 2. length is the month's number of days, from 28 to 31.
        int length = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A day is marked only when the shown month matches, so a selected day number in another
        // month is left unmarked.
        boolean shownIsSelected = shownYear == selectedYear && shownMonth == selectedMonth;
        boolean shownIsToday = shownYear == todayYear && shownMonth == todayMonth;
        int radius = ViewUtils.dpToPx(4.0f, activity);
        for (int i = 0; i < dayCells.length; ++i) {
            TextView cell = dayCells[i];
            // Cells before firstColumn give day 0 or less, and cells after the month's end give
            // more than length. Both kinds are blanked.
            int day = i - firstColumn + 1;
            if (day < 1 || day > length) {
                cell.setText("");
                cell.setTag(null);
                cell.setClickable(false);
                // Clearing the tag and clickability keeps the shared listener from acting on a
                // blank cell. Clearing the background removes a mark left by the month drawn
                // before.
                cell.setBackground(null);
                continue;
            }
            cell.setText(String.valueOf(day));
            cell.setTag(day);
            cell.setClickable(true);
            boolean selected = shownIsSelected && day == selectedDay;
            boolean today = shownIsToday && day == todayDay;
            // The selected state wins over today: white text on a filled accent box. Today alone
            // gets accent text with an outline on a transparent fill.
            cell.setTextColor(selected ? Color.WHITE : today ? ACCENT_COLOR : TEXT_COLOR);
            cell.setTypeface(cellTypeface, selected || today ? Typeface.BOLD
                    : Typeface.NORMAL);
            if (selected || today) {
                GradientDrawable mark = new GradientDrawable();
                mark.setCornerRadius(radius);
                mark.setColor(selected ? ACCENT_COLOR : Color.TRANSPARENT);
                mark.setStroke(ViewUtils.dpToPx(1.5f, activity), ACCENT_COLOR);
                cell.setBackground(mark);
            } else {
                cell.setBackground(null);
            }
        }
    }

    /**
     * Each row spans the container's full width and is as tall as its tallest cell.
     */
    private static LinearLayout.LayoutParams rowParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Zero width with weight 1 splits a row into seven equal columns. The 1 dp margin on every
     * side leaves a 2 dp gap between neighbouring cells.
     */
    private LinearLayout.LayoutParams cellParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        int margin = ViewUtils.dpToPx(1.0f, activity);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }
}
