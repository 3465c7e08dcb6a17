package app.torvenor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.adapters.ListSpinnerAdapter;
import app.adapters.MarkListAdapter;
import app.adapters.ReminderFormat;
import app.alarms.AlarmHandler;
import app.animation.PreferencesUtils;
import app.animation.ReminderDialog;
import app.animation.ResourceUtils;
import app.settings.Sync;
import contacts.ContactItem;
import core.CurrentUser;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import listeners.ObjectOpenListener;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The account's marks, as the main screen's marks tab and the attention list show them: all of
 * them under their folders, or the last ones of each folder; narrowed by colour, by reminder and
 * to the favourites; searched with a way to the next and previous hit; the due reminders in a
 * strip above; and on the attention list a new mark added with its text, colour and reminder.
 */
public class MarksPresenter {
    /** All marks under their folders; the last marks of each folder. */
    public static final int VIEW_ALL = 1;
    public static final int VIEW_LAST = 2;
    /** The reminder filter: any, with a reminder, with a due one, without one. */
    public static final int REMINDERS_ANY = 0;
    public static final int REMINDERS_SET = 1;
    public static final int REMINDERS_DUE = 2;
    public static final int REMINDERS_NONE = 3;
    private static final String[] REMINDER_FILTERS = {"Все напоминания", "С напоминанием", "Сработавшие", "Без напоминания"};
    private static final int LAST_MARKS = 3;
    private static final String PREFS = "Marks_Prefs";

    private final BaseActivity activity;
    private final Fragment fragment;
    private ObjectOpenListener openListener;
    private int viewMode;
    private int colorFilter;
    private int reminderFilter;
    private boolean favoritesOnly = false;
    private String search = "";
    private int hit = -1;
    private final ArrayList<Integer> hits = new ArrayList<Integer>();
    private final ArrayList<ReminderFormat> rows = new ArrayList<ReminderFormat>();
    private final LinkedHashMap<ReminderFormat, ArrayList<ReminderFormat>> lastMarks = new LinkedHashMap<ReminderFormat, ArrayList<ReminderFormat>>();
    private MarkListAdapter adapter;
    private BaseExpandableListAdapter lastAdapter;
    private int newFlag = 0;
    private int newReminder = 0;

    private LinearLayout alarmsLayout;
    private TextView alarmCountText;
    private LinearLayout searchLayout;
    private EditText searchText;
    private LinearLayout searchNavigationLayout;
    private TextView searchNavigationText;
    private LinearLayout dropFiltersLayout;
    private Spinner colorSpinner;
    private Spinner reminderSpinner;
    private View listLayout;
    private ListView list;
    private LinearLayout lastListLayout;
    private ExpandableListView lastList;
    private View noMarksLayout;
    private LinearLayout noMarksReminderLayout;
    private TextView noMarksCaptionText;
    private LinearLayout preloaderLayout;
    private ImageView favoriteImage;
    private LinearLayout sendMarkPanel;

    public MarksPresenter(BaseActivity activity, Fragment fragment, int viewMode, boolean showActiveReminders, int colorFilter, int reminderFilter) {
        this.activity = activity;
        this.fragment = fragment;
        this.viewMode = viewMode;
        this.colorFilter = colorFilter;
        this.reminderFilter = showActiveReminders ? REMINDERS_DUE : reminderFilter;
    }

    /**
     * The attention list: all marks; tryOpenReminder shows the due reminders first.
     */
    public MarksPresenter(Activity activity, ObjectOpenListener openListener, boolean tryOpenReminder) {
        this((BaseActivity) activity, null, VIEW_ALL, tryOpenReminder, 0, 0);
        this.openListener = openListener;
    }

    /**
     * The marks tab's views (all_marks_fragment_layout).
     */
    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption, RelativeLayout alarmAnimationLayout,
                          TextView alarmAnimationCountText, LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout,
                          EditText searchText, LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault, ImageView searchProgress,
                          LinearLayout searchNavigationLayout, TextView searchNavigationText, ImageView searchNavigationNextBtn,
                          ImageView searchNavigationPrevBtn, LinearLayout searchCloseLayout, ImageView searchClose,
                          LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg, LinearLayout filterLayout, LinearLayout colorFilterLayout,
                          Spinner colorFilter, ImageView colorFilterImage, LinearLayout reminderFilterLayout, Spinner reminderFilter,
                          ImageView reminderFilterImage, LinearLayout searchBtnLayout, ImageView searchBtnFromFilters,
                          LinearLayout totalMarksListViewLayout, ListView totalMarksListView, LinearLayout lastMarksListViewLayout,
                          ExpandableListView lastMarksExpandableListView, LinearLayout noMarksTotalLayout, LinearLayout noMarksReminderLayout,
                          TextView noMarksReminderMessage, TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
                          LinearLayout preloaderLayout, ImageView preloaderImageView, LinearLayout favoriteLayout, ImageView favoriteImg) {
        this.alarmsLayout = alarmsLayout;
        this.alarmCountText = alarmAnimationCountText;
        alarmsLayout.setOnClickListener(view -> setReminderFilter(REMINDERS_DUE));
        this.lastListLayout = lastMarksListViewLayout;
        this.lastList = lastMarksExpandableListView;
        this.favoriteImage = favoriteImg;
        favoriteLayout.setOnClickListener(view -> {
            favoritesOnly = !favoritesOnly;
            reloadMarks();
        });
        bindCommon(searchLayout, searchText, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn,
                searchClose, searchBtnFromFilters, dropFiltersImgLayout, colorFilter, reminderFilter, totalMarksListViewLayout, totalMarksListView,
                noMarksTotalLayout, noMarksReminderLayout, noMarksReminderButtonHide, noMarksCaptionText, preloaderLayout);
        lastAdapter = new BaseExpandableListAdapter() {
            private ArrayList<ReminderFormat> children(int group) {
                return new ArrayList<ArrayList<ReminderFormat>>(lastMarks.values()).get(group);
            }

            @Override
            public int getGroupCount() {
                return lastMarks.size();
            }

            @Override
            public int getChildrenCount(int group) {
                return children(group).size();
            }

            @Override
            public Object getGroup(int group) {
                return new ArrayList<ReminderFormat>(lastMarks.keySet()).get(group);
            }

            @Override
            public Object getChild(int group, int child) {
                return children(group).get(child);
            }

            @Override
            public long getGroupId(int group) {
                return group;
            }

            @Override
            public long getChildId(int group, int child) {
                return child;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getGroupView(int group, boolean expanded, View row, ViewGroup parent) {
                return rowView((ReminderFormat) getGroup(group), parent);
            }

            @Override
            public View getChildView(int group, int child, boolean last, View row, ViewGroup parent) {
                return rowView(children(group).get(child), parent);
            }

            @Override
            public boolean isChildSelectable(int group, int child) {
                return true;
            }
        };
        lastList.setAdapter(lastAdapter);
    }

    /**
     * The attention list's views (other_user_marks_fragment_layout); the new mark's fields are
     * in its send panel.
     */
    public void bind(LinearLayout baseLayout, LinearLayout listViewLayout, ListView listView, ScrollView noMarksScrollView,
                     LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage, TextView noMarksReminderButtonHide,
                     TextView noMarksCaptionText, TextView noMarksCaptionTextInvisible, LinearLayout noMarksAddMarkLayout,
                     LinearLayout noMarksTotalLayout, LinearLayout noMarksDummyBottomLayout, LinearLayout filterLayout, ImageView addMarkImg,
                     View unused, LinearLayout sendMarkPanel, LinearLayout searchLayout, LinearLayout searchNavigationLayout,
                     LinearLayout searchCloseLayout, ImageView searchClose, LinearLayout searchEditLayout, EditText searchText,
                     ImageView searchBtn, ImageView searchProgress, ImageView searchBtnDefault, ImageView searchNavigationPrevBtn,
                     ImageView searchNavigationNextBtn, TextView searchNavigationText, LinearLayout colorFilterLayout, Spinner colorFilter,
                     ImageView colorFilterImage, LinearLayout searchBtnLayout, ImageView searchBtnFromFilters, LinearLayout reminderFilterLayout,
                     Spinner reminderFilter, ImageView reminderFilterImage, LinearLayout preloaderLayout, ImageView preloaderImageView) {
        this.sendMarkPanel = sendMarkPanel;
        bindCommon(searchLayout, searchText, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn,
                searchClose, searchBtnFromFilters, null, colorFilter, reminderFilter, listViewLayout, listView,
                noMarksScrollView, noMarksReminderLayout, noMarksReminderButtonHide, noMarksCaptionText, preloaderLayout);
        View.OnClickListener add = view -> sendMarkPanel.setVisibility(View.VISIBLE);
        addMarkImg.setOnClickListener(add);
        noMarksAddMarkLayout.setOnClickListener(add);
        sendMarkPanel.findViewById(R.id.otherUserMarksBtnFlag).setOnClickListener(this::pickColor);
        sendMarkPanel.findViewById(R.id.otherUserMarksBtnReminder).setOnClickListener(view ->
                ReminderDialog.showDefaultReminderDialog(activity, newReminder, null, false, (operation, seconds, rule) -> {
                    if (operation == 0 || operation == 1) {
                        setNewReminder(operation == 0 ? seconds : 0);
                    }
                }));
        sendMarkPanel.findViewById(R.id.otherUserMarksBtnSend).setOnClickListener(view -> addMark());
    }

    private void bindCommon(LinearLayout searchLayout, EditText searchText, LinearLayout searchNavigationLayout, TextView searchNavigationText,
                            ImageView nextBtn, ImageView prevBtn, ImageView searchClose, ImageView searchBtnFromFilters, LinearLayout dropFiltersLayout,
                            Spinner colorSpinner, Spinner reminderSpinner, View listLayout, ListView list, View noMarksLayout,
                            LinearLayout noMarksReminderLayout, TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
                            LinearLayout preloaderLayout) {
        this.searchLayout = searchLayout;
        this.searchText = searchText;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.dropFiltersLayout = dropFiltersLayout;
        this.colorSpinner = colorSpinner;
        this.reminderSpinner = reminderSpinner;
        this.listLayout = listLayout;
        this.list = list;
        this.noMarksLayout = noMarksLayout;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksCaptionText = noMarksCaptionText;
        this.preloaderLayout = preloaderLayout;
        searchBtnFromFilters.setOnClickListener(view -> onSearchVisibilityChanged(true));
        searchClose.setOnClickListener(view -> onSearchVisibilityChanged(false));
        nextBtn.setOnClickListener(view -> showHit(hit + 1));
        prevBtn.setOnClickListener(view -> showHit(hit - 1));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                search = text.toString().trim().toLowerCase(Locale.ROOT);
                findHits();
            }
        });
        if (dropFiltersLayout != null) {
            dropFiltersLayout.setOnClickListener(view -> {
                favoritesOnly = false;
                colorSpinner.setSelection(0);
                reminderSpinner.setSelection(0);
                colorFilter = 0;
                reminderFilter = REMINDERS_ANY;
                reloadMarks();
            });
        }
        colorSpinner.setAdapter(new ListSpinnerAdapter(activity, new ArrayList<String>(Arrays.asList(FormatUtils.MARK_COLOR_NAMES))));
        colorSpinner.setSelection(colorFilter);
        reminderSpinner.setAdapter(new ListSpinnerAdapter(activity, new ArrayList<String>(Arrays.asList(REMINDER_FILTERS))));
        reminderSpinner.setSelection(reminderFilter);
        AdapterView.OnItemSelectedListener filters = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (colorSpinner.getSelectedItemPosition() != colorFilter || reminderSpinner.getSelectedItemPosition() != reminderFilter) {
                    colorFilter = colorSpinner.getSelectedItemPosition();
                    reminderFilter = reminderSpinner.getSelectedItemPosition();
                    reloadMarks();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        colorSpinner.setOnItemSelectedListener(filters);
        reminderSpinner.setOnItemSelectedListener(filters);
        noMarksReminderButtonHide.setOnClickListener(view -> {
            PreferencesUtils.setBoolean(PREFS, "no_marks_hint_hidden", true, true);
            noMarksReminderLayout.setVisibility(View.GONE);
        });
        adapter = new MarkListAdapter(activity, rows, view -> showMarkMenu(view), this::open, this::open, null, null, null, activity, false);
        list.setAdapter(adapter);
        reloadMarks();
    }

    private View rowView(ReminderFormat row, ViewGroup parent) {
        ArrayList<ReminderFormat> one = new ArrayList<ReminderFormat>();
        one.add(row);
        return new MarkListAdapter(activity, one, view -> showMarkMenu(view), this::open, this::open, null, null, null, activity, false)
                .getView(0, null, parent);
    }

    public int getMarksViewMode() {
        return viewMode;
    }

    public int getColorFilterValue() {
        return colorFilter;
    }

    public int getReminderFilterValue() {
        return reminderFilter;
    }

    private void setReminderFilter(int filter) {
        reminderFilter = filter;
        if (reminderSpinner != null) {
            reminderSpinner.setSelection(filter);
        }
        reloadMarks();
    }

    /**
     * Whether the mark passes the colour, reminder and favourites filters.
     */
    private boolean passes(ReminderFormat mark) {
        if (colorFilter > 0 && mark.flagType != colorFilter) {
            return false;
        }
        if (favoritesOnly && !mark.favorite) {
            return false;
        }
        switch (reminderFilter) {
            case REMINDERS_SET:
                return mark.reminder > 0;
            case REMINDERS_DUE:
                return mark.isDue();
            case REMINDERS_NONE:
                return mark.reminder <= 0;
            default:
                return true;
        }
    }

    /**
     * Reads the marks from the app's database and shows those the filters let through, each under
     * its folder (the marks without one first).
     */
    public void reloadMarks() {
        if (adapter == null) {
            return;
        }
        Map<Integer, ContactItem.Entry> folders = AlarmHandler.getAlarms();
        LinkedHashMap<Integer, ArrayList<ReminderFormat>> byFolder = new LinkedHashMap<Integer, ArrayList<ReminderFormat>>();
        byFolder.put(0, new ArrayList<ReminderFormat>());
        for (Integer id : folders.keySet()) {
            byFolder.put(id, new ArrayList<ReminderFormat>());
        }
        int all = 0;
        int due = 0;
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Marks.SELECT_ALL, null);
        try {
            while (cursor.moveToNext()) {
                ReminderFormat mark = ReminderFormat.mark(cursor);
                all++;
                due += mark.isDue() ? 1 : 0;
                if (passes(mark)) {
                    ArrayList<ReminderFormat> folder = byFolder.get(mark.folderId);
                    (folder != null ? folder : byFolder.get(0)).add(mark);
                }
            }
        } finally {
            cursor.close();
        }
        rows.clear();
        lastMarks.clear();
        for (Map.Entry<Integer, ArrayList<ReminderFormat>> folder : byFolder.entrySet()) {
            ArrayList<ReminderFormat> marks = folder.getValue();
            if (marks.isEmpty()) {
                continue;
            }
            if (folder.getKey() != 0) {
                ReminderFormat header = ReminderFormat.folder(folder.getKey(), folders.get(folder.getKey()).getName(), false);
                for (ReminderFormat mark : marks) {
                    header.dueCount += mark.isDue() ? 1 : 0;
                }
                rows.add(header);
            }
            rows.addAll(marks);
            ReminderFormat group = ReminderFormat.folder(folder.getKey(), folder.getKey() != 0 ? folders.get(folder.getKey()).getName() : "Без папки", true);
            ArrayList<ReminderFormat> last = new ArrayList<ReminderFormat>(marks.subList(0, Math.min(LAST_MARKS, marks.size())));
            if (marks.size() > LAST_MARKS) {
                last.add(ReminderFormat.more(folder.getKey()));
            }
            lastMarks.put(group, last);
        }
        adapter.notifyDataSetChanged();
        if (lastAdapter != null) {
            lastAdapter.notifyDataSetChanged();
        }
        boolean lastView = viewMode == VIEW_LAST && lastList != null;
        listLayout.setVisibility(!lastView && !rows.isEmpty() ? View.VISIBLE : View.GONE);
        if (lastListLayout != null) {
            lastListLayout.setVisibility(lastView && !rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
        noMarksLayout.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        noMarksCaptionText.setText(all == 0 ? "Отметок нет" : "Нет отметок, подходящих под фильтры");
        noMarksReminderLayout.setVisibility(all == 0 && !PreferencesUtils.getBoolean(PREFS, "no_marks_hint_hidden", false, false) ? View.VISIBLE : View.GONE);
        if (dropFiltersLayout != null) {
            dropFiltersLayout.setVisibility(colorFilter > 0 || reminderFilter != REMINDERS_ANY || favoritesOnly ? View.VISIBLE : View.GONE);
        }
        if (favoriteImage != null) {
            favoriteImage.setImageDrawable(ResourceUtils.getDrawable(favoritesOnly ? "@drawable;vmg_favorites_star" : "@drawable;vmg_favorites_star_standard"));
        }
        if (alarmsLayout != null) {
            alarmsLayout.setVisibility(due > 0 ? View.VISIBLE : View.GONE);
            alarmCountText.setText(String.valueOf(due));
        }
        findHits();
    }

    /**
     * The rows whose mark text or element holds the searched text; the first is shown.
     */
    private void findHits() {
        hits.clear();
        for (int i = 0; search.length() > 0 && i < rows.size(); i++) {
            ReminderFormat row = rows.get(i);
            if (!row.isFolder && (row.text.toLowerCase(Locale.ROOT).contains(search) || row.getElementText().toLowerCase(Locale.ROOT).contains(search))) {
                hits.add(i);
            }
        }
        searchNavigationLayout.setVisibility(search.length() > 0 ? View.VISIBLE : View.GONE);
        showHit(0);
    }

    private void showHit(int index) {
        if (hits.isEmpty()) {
            hit = -1;
            searchNavigationText.setText(search.length() > 0 ? "Не найдено" : "");
            return;
        }
        hit = (index + hits.size()) % hits.size();
        searchNavigationText.setText(String.format(Locale.ROOT, "%d из %d", hit + 1, hits.size()));
        list.setSelection(hits.get(hit));
    }

    public void onSearchVisibilityChanged(boolean visible) {
        searchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            searchText.setText("");
        }
    }

    /**
     * A mark opens its element; a folder shows the last marks of each folder, its "Ещё" row all
     * the marks.
     */
    private void open(ReminderFormat row) {
        if (row.isFolder) {
            viewMode = VIEW_LAST;
            reloadMarks();
        } else if (row.isMoreRow) {
            viewMode = VIEW_ALL;
            reloadMarks();
        } else if (openListener != null) {
            openListener.onOpen(row.contact, getPageType());
        } else {
            activity.openMark(row.contact, getPageType());
        }
    }

    private int getPageType() {
        return activity.getPageType();
    }

    private void showMarkMenu(View view) {
        final ReminderFormat mark = (ReminderFormat) view.getTag();
        PopupMenu menu = new PopupMenu(activity, view);
        menu.getMenu().add(Menu.NONE, 1, 1, "Открыть");
        menu.setOnMenuItemClickListener(item -> {
            open(mark);
            return true;
        });
        menu.show();
    }

    private void pickColor(View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        for (int i = 0; i < FormatUtils.MARK_COLOR_NAMES.length; i++) {
            menu.getMenu().add(Menu.NONE, i, i, FormatUtils.MARK_COLOR_NAMES[i]);
        }
        menu.setOnMenuItemClickListener(item -> {
            newFlag = item.getItemId();
            ((ImageView) anchor).setImageDrawable(ResourceUtils.getDrawable("@drawable;" + FormatUtils.formatFlagName(newFlag, false)));
            return true;
        });
        menu.show();
    }

    private void setNewReminder(int seconds) {
        newReminder = seconds;
        TextView text = sendMarkPanel.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        text.setText(seconds > 0 ? ReminderFormat.format(seconds, true) : "");
        text.setVisibility(seconds > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the new mark on the account's own element and sends it; a mark with no text, colour
     * or reminder is refused.
     */
    private void addMark() {
        EditText text = sendMarkPanel.findViewById(R.id.otherUserMarksMarkText);
        String value = text.getText().toString().trim();
        if (value.length() == 0 && newFlag == 0 && newReminder == 0) {
            Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
            return;
        }
        AlarmHandler.createMark(ElementFactory.createContactItem(CurrentUser.getId(), ContactItem.CATEGORY_USER), value, newFlag, newReminder, 0);
        text.setText("");
        newFlag = 0;
        setNewReminder(0);
        ((ImageView) sendMarkPanel.findViewById(R.id.otherUserMarksBtnFlag)).setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_flag_gray"));
        Sync.start();
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == AlarmHandler.MSG_MARKS_CHANGED) {
            reloadMarks();
        } else if (msg.what == Sync.MSG_RESULT && preloaderLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Brings the marks from the server, the preloader showing meanwhile.
     */
    public void onResume() {
        reloadMarks();
        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(View.VISIBLE);
        }
        Sync.start();
    }

    public void onPause() {
        BaseActivity.hideKeyboard(activity, searchText);
    }

    public void onStart() {
        reloadMarks();
    }

    public void onStop() {
        onPause();
    }

    /**
     * Opened anew from a reminder: the due ones show.
     */
    public void handleNewIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("marks_try_open_reminder", false)) {
            setReminderFilter(REMINDERS_DUE);
        }
    }

    /**
     * A mark changed on another screen shows as it is now.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        reloadMarks();
    }
}
