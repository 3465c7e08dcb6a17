/*
 * One presenter serves two scopes that share its fields: the account-wide lists from the first and
 * third constructors, and the element scope from the second. Each binding method stores its views
 * and calls bindCommon, which wires search, filters and the list adapter and then makes the first
 * reloadMarks call; before that, reloadMarks does nothing because adapter is null. reloadMarks
 * hands off to reloadElementMarks in the element scope, rebuilds rows and lastMarks from the
 * database, refreshes the empty-state, filter, favourites and due-reminder views, and ends with
 * findHits. Later refreshes come from handleMessage, activity results, tab activation and
 * AddFolderTask. New marks go from the send panel to AlarmHandler.createMark and Sync.start.
 */
package app.torvenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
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
import android.widget.ImageButton;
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

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.adapters.ListSpinnerAdapter;
import app.adapters.MarkListAdapter;
import app.adapters.ReminderFormat;
import animation.ConnectionHelper;
import app.alarms.AlarmHandler;
import app.animation.BaseAsyncTask;
import app.animation.JsonUtils;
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
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.MarkEditActivity;
import ru.talvovan.app_288000005791.R;
import tools.UrlSettings;
import util.StringUtils;

/**
 * The account's marks, as the main screen's marks tab and the attention list show them: all of
 * them under their folders, or the last ones of each folder; narrowed by colour, by reminder and
 * to the favourites; searched with a way to the next and previous hit; the due reminders in a
 * strip above; and on the attention list a new mark added with its text, colour and reminder.
 * In the element scope (the marks tab of a user or an element) the same for the marks on one
 * element, its folders opened one at a time, and a new mark set on that element.
 */
public class MarksPresenter {
    /** All marks under their folders; the last marks of each folder. */
    public static final int VIEW_ALL = 1;
    public static final int VIEW_LAST = 2;
    /** The reminder filter: any, with a reminder, with a due one, without one. */
    public static final int REMINDERS_ANY = 0;
    /**
     * These values double as positions in REMINDER_FILTERS and in the reminder spinner, because
     * the spinner position is assigned straight to reminderFilter.
     */
    public static final int REMINDERS_SET = 1;
    public static final int REMINDERS_DUE = 2;
    public static final int REMINDERS_NONE = 3;
    /**
     * The order must match the REMINDERS_ constants above.
     */
    private static final String[] REMINDER_FILTERS = {"Все напоминания", "С напоминанием", "Сработавшие", "Без напоминания"};
    /**
     * The last view shows at most this many marks per folder, plus an "Ещё" row when the folder
     * has more.
     */
    private static final int LAST_MARKS = 3;
    /**
     * This preferences file keeps the flag that hides the no-marks hint.
     */
    private static final String PREFS = "Marks_Prefs";

    private final BaseActivity activity;
    private final Fragment fragment;
    private ObjectOpenListener openListener;
    /**
     * open switches this between VIEW_ALL and VIEW_LAST.
     */
    private int viewMode;
    /**
     * 0 disables the colour filter; any other value must equal a mark's flagType. It is also the
     * position in the colour spinner.
     */
    private int colorFilter;
    private int reminderFilter;
    private boolean favoritesOnly = false;
    /**
     * Kept trimmed and lower-cased with Locale.ROOT, the same way findHits lower-cases the row
     * texts.
     */
    private String search = "";
    /**
     * The index in hits of the hit shown, or -1 when there is none.
     */
    private int hit = -1;
    /**
     * Positions in rows or, in the last view, positions in the flattened children of lastMarks.
     */
    private final ArrayList<Integer> hits = new ArrayList<Integer>();
    /**
     * The flat list adapter's backing list; it is changed in place and the adapter is notified.
     */
    private final ArrayList<ReminderFormat> rows = new ArrayList<ReminderFormat>();
    /**
     * Each folder's group row mapped to the rows shown under it. The expandable adapter finds
     * groups by their position in this LinkedHashMap's insertion order.
     */
    private final LinkedHashMap<ReminderFormat, ArrayList<ReminderFormat>> lastMarks = new LinkedHashMap<ReminderFormat, ArrayList<ReminderFormat>>();
    private MarkListAdapter adapter;
    private BaseExpandableListAdapter lastAdapter;
    /**
     * The colour and the reminder in seconds for the mark being composed; 0 means none.
     */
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
    /**
     * Either the whole no-marks layout or its scroll view, depending on which bind method was
     * used.
     */
    private View noMarksLayout;
    private LinearLayout noMarksReminderLayout;
    private TextView noMarksCaptionText;
    private LinearLayout preloaderLayout;
    private ImageView favoriteImage;
    private LinearLayout sendMarkPanel;

    /** The element whose marks the element scope shows: its category and id (-1: not that scope). */
    public int elementSer = -1;
    public int elementNum = -1;
    /** The element's folder shown; 0 or below: the element's marks outside its folders. */
    public int folderId = -1;
    private boolean elementScope = false;
    /**
     * Used only once, in the element-scope bindViews, to bring one mark into view.
     */
    private Logger.ElementId startMark = null;
    private int startIncrementId = -1;
    /**
     * onRequestPermissionsResult compares against this code.
     */
    private int permissionRequestCode;
    private StringCallback changeCallback;
    private MarkClickListener markClickListener;
    /**
     * Set only by the element-scope bindViews; reloadElementMarks relies on it.
     */
    private LinearLayout upFolderLayout;

    /** Asks for the permission reading the files to attach takes. */
    public interface PermissionRequester {
        void requestPermission();
    }

    /**
     * An implementer writes only onRequestPermission, and requestPermission forwards to it.
     */
    public interface RequestPermissionCallback extends PermissionRequester {
        void onRequestPermission();

        @Override
        default void requestPermission() {
            onRequestPermission();
        }
    }

    /** Told when the tab's marks were read again, for its host to show their state. */
    public interface StringCallback {
        void onCallback();
    }

    /**
     * An implementer writes only onTextRequest, and onCallback forwards to it.
     */
    public interface TextCallback extends StringCallback {
        void onTextRequest();

        @Override
        default void onCallback() {
            onTextRequest();
        }
    }

    /** The size of the screen the tab is on; a provider gives it under one of the two names. */
    public interface ScreenSizeProvider extends store.ScreenSizeProvider {
        /**
         * getScreenSize forwards to provideScreenSize, which returns null unless overridden, so an
         * implementer that overrides neither yields null.
         */
        @Override
        default Point getScreenSize() {
            return provideScreenSize();
        }

        default Point provideScreenSize() {
            return null;
        }
    }

    /** Told of a tap on a mark of an element (its category and id). */
    public interface MarkClickListener {
        void onMarkClick(int categoryId, int elementId);
    }

    /**
     * An implementer writes only onElementClick, and onMarkClick forwards to it.
     */
    public interface ElementClickListener extends MarkClickListener {
        void onElementClick(int categoryId, int elementId);

        @Override
        default void onMarkClick(int categoryId, int elementId) {
            onElementClick(categoryId, elementId);
        }
    }

    /**
     * showActiveReminders overrides the reminderFilter argument with REMINDERS_DUE.
     */
    public MarksPresenter(BaseActivity activity, Fragment fragment, int viewMode, boolean showActiveReminders, int colorFilter, int reminderFilter) {
        this.activity = activity;
        this.fragment = fragment;
        this.viewMode = viewMode;
        this.colorFilter = colorFilter;
        this.reminderFilter = showActiveReminders ? REMINDERS_DUE : reminderFilter;
    }

    /**
     * The marks tab of a user or an element: the element's marks, in the folder given (-1: none),
     * the start mark (ser, num) or the one with the local id shown; tryOpenReminder shows the due
     * reminders, search the marks holding the text. The open listener is told of the element the
     * tab shows, the callback of each reading of its marks, the click listener of a tap on a mark.
     * No file is attached to a mark here, so the permission requester and the screen size go
     * unused.
     */
    public MarksPresenter(BaseActivity activity, Fragment fragment, int elementId, int categoryId, int folderId, Logger.ElementId startMark,
                          int startIncrementId, boolean tryOpenReminder, String search, int permissionRequestCode, ObjectOpenListener openListener,
                          PermissionRequester permissionRequester, StringCallback changeCallback, ScreenSizeProvider screenSize,
                          MarkClickListener markClickListener) {
        // The element scope starts with all marks, no colour filter and any reminder, or with due
        // reminders when tryOpenReminder is set.
        this(activity, fragment, VIEW_ALL, tryOpenReminder, 0, REMINDERS_ANY);
        this.elementScope = true;
        this.elementSer = categoryId;
        this.elementNum = elementId;
        this.folderId = folderId;
        this.startMark = startMark;
        this.startIncrementId = startIncrementId;
        // Normalised the same way as the text watcher; the element-scope bindViews later puts it
        // into the search field.
        this.search = search != null ? search.trim().toLowerCase(Locale.ROOT) : "";
        this.permissionRequestCode = permissionRequestCode;
        this.openListener = openListener;
        this.changeCallback = changeCallback;
        this.markClickListener = markClickListener;
    }

    /**
     * The attention list: all marks; tryOpenReminder shows the due reminders first.
     */
    public MarksPresenter(Activity activity, ObjectOpenListener openListener, boolean tryOpenReminder) {
        // The activity must be a BaseActivity, or this cast fails. The attention list has no
        // fragment and starts with any reminder unless tryOpenReminder is set.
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
        // A tap on the due-reminder strip switches the reminder filter to due reminders.
        alarmsLayout.setOnClickListener(view -> setReminderFilter(REMINDERS_DUE));
        this.lastListLayout = lastMarksListViewLayout;
        this.lastList = lastMarksExpandableListView;
        this.favoriteImage = favoriteImg;
        // Favourites toggle on each tap and the list is read again.
        favoriteLayout.setOnClickListener(view -> {
            favoritesOnly = !favoritesOnly;
            reloadMarks();
        });
        // lastList is stored before bindCommon, so its first reloadMarks already picks the last
        // view when asked to. lastAdapter does not exist yet at that point, and is attached
        // further down over the lastMarks that reload filled.
        bindCommon(searchLayout, searchText, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn,
                searchClose, searchBtnFromFilters, dropFiltersImgLayout, colorFilter, reminderFilter, totalMarksListViewLayout, totalMarksListView,
                noMarksTotalLayout, noMarksReminderLayout, noMarksReminderButtonHide, noMarksCaptionText, preloaderLayout);
        lastAdapter = new BaseExpandableListAdapter() {
            private ArrayList<ReminderFormat> children(int group) {
                // The map's values are copied into a list on every call, so a group's position
                // follows the insertion order of lastMarks.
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
                // The group object is the folder row used as the key in lastMarks.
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
                // Ids are plain positions, so they are not stable across reloads.
                return false;
            }

            @Override
            public View getGroupView(int group, boolean expanded, View row, ViewGroup parent) {
                // The recycled row is ignored; rowView builds every group and child view fresh.
                return rowView((ReminderFormat) getGroup(group), parent);
            }

            @Override
            public View getChildView(int group, int child, boolean last, View row, ViewGroup parent) {
                return rowView(children(group).get(child), parent);
            }

            @Override
            public boolean isChildSelectable(int group, int child) {
                // Children are selectable, and selectLastChild moves the selection onto them.
                return true;
            }
        };
        lastList.setAdapter(lastAdapter);
    }

    /**
     * The marks tab's views in the element scope (other_user_marks_fragment_layout): the due
     * reminders strip, the filters and search, the list with the way up from a folder, and the
     * send panel of a new mark. The slot after the attachments panel takes no view.
     */
    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption, RelativeLayout alarmAnimationLayout,
                          TextView alarmAnimationCountText, LinearLayout baseLayout, LinearLayout filterLayout, LinearLayout dropFiltersImgLayout,
                          ImageView dropFiltersImg, LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage, LinearLayout searchBtnLayout,
                          ImageView searchBtnFromFilters, LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout,
                          EditText searchText, ImageView searchProgress, LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
                          LinearLayout searchNavigationLayout, TextView searchNavigationText, ImageView searchNavigationNextBtn,
                          ImageView searchNavigationPrevBtn, LinearLayout searchCloseLayout, ImageView searchClose, ScrollView noMarksScrollView,
                          LinearLayout noMarksTotalLayout, LinearLayout noMarksCaptionTopLayout, LinearLayout noMarksReminderLayout,
                          TextView noMarksReminderMessage, TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
                          LinearLayout noMarksAddMarkLayout, TextView noMarksAddMarkAddText, LinearLayout noMarksDummyBottomLayout,
                          TextView noMarksCaptionTextInvisible, LinearLayout listViewLayout, LinearLayout listViewUpFolderLayout,
                          LinearLayout listViewCopyCutLayout, ListView listView, LinearLayout sendMarkPanel, Spinner dummySpinner,
                          ImageButton btnFlag, ImageButton btnReminder, LinearLayout markTextLayout, EditText markText, ImageView menuImg,
                          LinearLayout btnSendLayout, ImageView btnSend, TextView sendMarkPanelReminderText, ScrollView sendAttachmentsScrollView,
                          ViewGroup sendAttachmentsPanel, View unused, ImageView addMarkImg, LinearLayout preloaderLayout,
                          ImageView preloaderImageView, LinearLayout favoriteLayout, ImageView favoriteImg) {
        this.alarmsLayout = alarmsLayout;
        this.alarmCountText = alarmAnimationCountText;
        alarmsLayout.setOnClickListener(view -> setReminderFilter(REMINDERS_DUE));
        this.favoriteImage = favoriteImg;
        favoriteLayout.setOnClickListener(view -> {
            favoritesOnly = !favoritesOnly;
            reloadMarks();
        });
        // The row for going up returns to the element's top level, folder 0.
        this.upFolderLayout = listViewUpFolderLayout;
        listViewUpFolderLayout.setOnClickListener(view -> openFolder(0));
        // The send panel and upFolderLayout must be bound before bindCommon, because its first
        // reload runs reloadElementMarks, which uses them without null checks.
        bindSendPanel(sendMarkPanel, addMarkImg, noMarksAddMarkLayout);
        bindCommon(searchLayout, searchText, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn,
                searchClose, searchBtnFromFilters, dropFiltersImgLayout, colorFilter, reminderFilter, listViewLayout, listView,
                noMarksScrollView, noMarksReminderLayout, noMarksReminderButtonHide, noMarksCaptionText, preloaderLayout);
        // A search passed to the constructor is applied only now that the search field exists;
        // setting the text fires the watcher and findHits.
        if (search.length() > 0) {
            setSearchString(search);
        }
        if (openListener != null) {
            // The open listener is told which element the tab shows.
            openListener.onOpen(ElementFactory.createContactItem(elementNum, elementSer), getPageType());
        }
        // A local id takes precedence over the server pair. findIncrement returns -1 for an
        // unknown pair, and changeFiltersForMarkToBeVisible ignores -1.
        if (startIncrementId >= 0) {
            changeFiltersForMarkToBeVisible(startIncrementId);
        } else if (startMark != null) {
            changeFiltersForMarkToBeVisible(findIncrement(startMark.ser, startMark.num));
        }
    }

    public void setViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption, RelativeLayout alarmAnimationLayout,
                         TextView alarmAnimationCountText, LinearLayout baseLayout, LinearLayout filterLayout, LinearLayout dropFiltersImgLayout,
                         ImageView dropFiltersImg, LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
                         LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage, LinearLayout searchBtnLayout,
                         ImageView searchBtnFromFilters, LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout,
                         EditText searchText, ImageView searchProgress, LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault,
                         LinearLayout searchNavigationLayout, TextView searchNavigationText, ImageView searchNavigationNextBtn,
                         ImageView searchNavigationPrevBtn, LinearLayout searchCloseLayout, ImageView searchClose, ScrollView noMarksScrollView,
                         LinearLayout noMarksTotalLayout, LinearLayout noMarksCaptionTopLayout, LinearLayout noMarksReminderLayout,
                         TextView noMarksReminderMessage, TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
                         LinearLayout noMarksAddMarkLayout, TextView noMarksAddMarkAddText, LinearLayout noMarksDummyBottomLayout,
                         TextView noMarksCaptionTextInvisible, LinearLayout listViewLayout, LinearLayout listViewUpFolderLayout,
                         LinearLayout listViewCopyCutLayout, ListView listView, LinearLayout sendMarkPanel, Spinner dummySpinner,
                         ImageButton btnFlag, ImageButton btnReminder, LinearLayout markTextLayout, EditText markText, ImageView menuImg,
                         LinearLayout btnSendLayout, ImageView btnSend, TextView sendMarkPanelReminderText, ScrollView sendAttachmentsScrollView,
                         ViewGroup sendAttachmentsPanel, View unused, ImageView addMarkImg, LinearLayout preloaderLayout,
                         ImageView preloaderImageView, LinearLayout favoriteLayout, ImageView favoriteImg) {
        // Takes the same arguments as the element-scope bindViews and forwards them unchanged.
        bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, baseLayout, filterLayout,
                dropFiltersImgLayout, dropFiltersImg, colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout, reminderFilter,
                reminderFilterImage, searchBtnLayout, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText, searchProgress,
                searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn,
                searchNavigationPrevBtn, searchCloseLayout, searchClose, noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout,
                noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText, noMarksAddMarkLayout,
                noMarksAddMarkAddText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible, listViewLayout, listViewUpFolderLayout,
                listViewCopyCutLayout, listView, sendMarkPanel, dummySpinner, btnFlag, btnReminder, markTextLayout, markText, menuImg,
                btnSendLayout, btnSend, sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel, unused, addMarkImg,
                preloaderLayout, preloaderImageView, favoriteLayout, favoriteImg);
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
        // A null drop-filters layout means there is no reset button. The attention list also
        // leaves favourites, the due-reminder strip and the last view unbound, and reloadMarks
        // skips each of them when null.
        bindCommon(searchLayout, searchText, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn,
                searchClose, searchBtnFromFilters, null, colorFilter, reminderFilter, listViewLayout, listView,
                noMarksScrollView, noMarksReminderLayout, noMarksReminderButtonHide, noMarksCaptionText, preloaderLayout);
        bindSendPanel(sendMarkPanel, addMarkImg, noMarksAddMarkLayout);
    }

    /**
     * The send panel of a new mark: shown by the add buttons, with its colour, reminder and send.
     */
    private void bindSendPanel(final LinearLayout sendMarkPanel, ImageView addMarkImg, LinearLayout noMarksAddMarkLayout) {
        this.sendMarkPanel = sendMarkPanel;
        // The add buttons only reveal the panel; sending happens from its own button.
        View.OnClickListener add = view -> sendMarkPanel.setVisibility(View.VISIBLE);
        addMarkImg.setOnClickListener(add);
        noMarksAddMarkLayout.setOnClickListener(add);
        sendMarkPanel.findViewById(R.id.otherUserMarksBtnFlag).setOnClickListener(this::pickColor);
        // Operation 0 keeps the chosen seconds and operation 1 clears the reminder to 0; any other
        // operation leaves newReminder unchanged.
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
        // Next and previous call showHit with hit ± 1, and showHit wraps the index at both ends.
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
                // Every edit, including the clearing done when search closes, recomputes the hits.
                search = text.toString().trim().toLowerCase(Locale.ROOT);
                findHits();
            }
        });
        if (dropFiltersLayout != null) {
            // The fields are set before reloadMarks, so a later spinner selection callback finds
            // positions equal to the fields and does not reload a second time.
            dropFiltersLayout.setOnClickListener(view -> {
                favoritesOnly = false;
                colorSpinner.setSelection(0);
                reminderSpinner.setSelection(0);
                colorFilter = 0;
                reminderFilter = REMINDERS_ANY;
                reloadMarks();
            });
        }
        // Spinner positions follow MARK_COLOR_NAMES, so the position equals the colour number, and
        // position 0 turns the colour filter off.
        colorSpinner.setAdapter(new ListSpinnerAdapter(activity, new ArrayList<String>(Arrays.asList(FormatUtils.MARK_COLOR_NAMES))));
        colorSpinner.setSelection(colorFilter);
        reminderSpinner.setAdapter(new ListSpinnerAdapter(activity, new ArrayList<String>(Arrays.asList(REMINDER_FILTERS))));
        reminderSpinner.setSelection(reminderFilter);
        AdapterView.OnItemSelectedListener filters = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The callback also fires for the initial selection and for selections made in
                // code; only a real difference from the fields triggers a reload.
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
            // The choice is persisted, and reloadMarks checks it before showing the hint again.
            PreferencesUtils.setBoolean(PREFS, "no_marks_hint_hidden", true, true);
            noMarksReminderLayout.setVisibility(View.GONE);
        });
        adapter = new MarkListAdapter(activity, rows, view -> showMarkMenu(view), this::edit, this::open, null, null, null, activity, false);
        list.setAdapter(adapter);
        // The first real read of the marks; earlier calls returned at once because adapter was
        // still null.
        reloadMarks();
    }

    /**
     * Each group or child gets a one-row adapter of its own, so the expandable list draws the same
     * rows as the flat list.
     */
    private View rowView(ReminderFormat row, ViewGroup parent) {
        ArrayList<ReminderFormat> one = new ArrayList<ReminderFormat>();
        one.add(row);
        return new MarkListAdapter(activity, one, view -> showMarkMenu(view), this::edit, this::open, null, null, null, activity, false)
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

    /**
     * Before binding there is no spinner and reloadMarks returns early; the field still holds the
     * filter for the first reload.
     */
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
        // Colour is checked first, then favourites, then reminders. For example, with colorFilter
        // 4 and REMINDERS_SET, a mark with flagType 4 and reminder 0 fails at the reminder check.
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
     * its folder (the marks without one first); in the element scope, the element's marks.
     */
    public void reloadMarks() {
        // Nothing is read until bindCommon has created the adapter.
        if (adapter == null) {
            return;
        }
        if (elementScope) {
            reloadElementMarks();
            return;
        }
        Map<Integer, ContactItem.Entry> folders = AlarmHandler.getAlarms();
        LinkedHashMap<Integer, ArrayList<ReminderFormat>> byFolder = new LinkedHashMap<Integer, ArrayList<ReminderFormat>>();
        // Folder 0 goes in first, so marks without a folder come first; every known folder then
        // gets a list, keeping the folders' order.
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
            // A folder with no marks passing the filters gets no header and no group in the last
            // view.
            if (marks.isEmpty()) {
                continue;
            }
            if (folder.getKey() != 0) {
                // The header's dueCount counts only the due marks that passed the filters.
                ReminderFormat header = ReminderFormat.folder(folder.getKey(), folders.get(folder.getKey()).getName(), false);
                for (ReminderFormat mark : marks) {
                    header.dueCount += mark.isDue() ? 1 : 0;
                }
                rows.add(header);
            }
            rows.addAll(marks);
            ReminderFormat group = ReminderFormat.folder(folder.getKey(), folder.getKey() != 0 ? folders.get(folder.getKey()).getName() : "Без папки", true);
            // For example, 5 marks show the first 3 plus an "Ещё" row, while 3 marks show all 3
            // and no extra row.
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
        // The last view is used only in VIEW_LAST and only when the expandable list is bound;
        // otherwise the flat list is shown.
        boolean lastView = viewMode == VIEW_LAST && lastList != null;
        listLayout.setVisibility(!lastView && !rows.isEmpty() ? View.VISIBLE : View.GONE);
        if (lastListLayout != null) {
            lastListLayout.setVisibility(lastView && !rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
        noMarksLayout.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        // all counts every mark read, before filtering, which tells "no marks at all" apart from
        // "all filtered out".
        noMarksCaptionText.setText(all == 0 ? "Отметок нет" : "Нет отметок, подходящих под фильтры");
        noMarksReminderLayout.setVisibility(all == 0 && !PreferencesUtils.getBoolean(PREFS, "no_marks_hint_hidden", false, false) ? View.VISIBLE : View.GONE);
        if (dropFiltersLayout != null) {
            dropFiltersLayout.setVisibility(colorFilter > 0 || reminderFilter != REMINDERS_ANY || favoritesOnly ? View.VISIBLE : View.GONE);
        }
        if (favoriteImage != null) {
            favoriteImage.setImageDrawable(ResourceUtils.getDrawable(favoritesOnly ? "@drawable;vmg_favorites_star" : "@drawable;vmg_favorites_star_standard"));
        }
        if (alarmsLayout != null) {
            // The strip counts every due mark read, including those the filters hide.
            alarmsLayout.setVisibility(due > 0 ? View.VISIBLE : View.GONE);
            alarmCountText.setText(String.valueOf(due));
        }
        // Hit positions index the rows just rebuilt, so the search is recomputed after every
        // reload.
        findHits();
    }

    /**
     * The element's marks the filters let through: in a folder of the element its marks, else the
     * element's folders first and then its marks outside them.
     */
    private void reloadElementMarks() {
        Map<Integer, ContactItem.Entry> folders = elementFolders();
        // Falls back to the top level when the folder shown no longer exists, and turns the
        // initial -1 into 0.
        if (!folders.containsKey(folderId)) {
            folderId = 0;
        }
        ArrayList<ReminderFormat> marks = new ArrayList<ReminderFormat>();
        // A row for each of the element's folders, empty ones included, collecting dueCount.
        LinkedHashMap<Integer, ReminderFormat> folderRows = new LinkedHashMap<Integer, ReminderFormat>();
        for (Map.Entry<Integer, ContactItem.Entry> folder : folders.entrySet()) {
            folderRows.put(folder.getKey(), ReminderFormat.folder(folder.getKey(), folder.getValue().getName(), false));
        }
        int all = 0;
        int due = 0;
        Cursor cursor = AppDataManager.rawQuery(Queries.MarksQueries.buildElementMarksQuery(elementSer, elementNum));
        try {
            while (cursor.moveToNext()) {
                ReminderFormat mark = ReminderFormat.mark(cursor);
                all++;
                due += mark.isDue() ? 1 : 0;
                // A mark in a folder unknown for this element counts as outside the folders.
                int markFolder = folders.containsKey(mark.folderId) ? mark.folderId : 0;
                if (markFolder != 0) {
                    // Unlike the account-wide headers, this counts every due mark in the folder,
                    // whether or not it passes the filters.
                    folderRows.get(markFolder).dueCount += mark.isDue() ? 1 : 0;
                }
                // Only marks of the folder shown that pass the filters are listed.
                if (markFolder == folderId && passes(mark)) {
                    marks.add(mark);
                }
            }
        } finally {
            cursor.close();
        }
        rows.clear();
        // At the top level the folder rows come before the loose marks; inside a folder only its
        // marks are listed.
        if (folderId == 0) {
            rows.addAll(folderRows.values());
        }
        rows.addAll(marks);
        adapter.notifyDataSetChanged();
        upFolderLayout.setVisibility(folderId != 0 ? View.VISIBLE : View.GONE);
        // The list stays visible inside an empty folder so the row for going up can still be
        // reached.
        listLayout.setVisibility(!rows.isEmpty() || folderId != 0 ? View.VISIBLE : View.GONE);
        noMarksLayout.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        noMarksCaptionText.setText(all == 0 ? "Отметок нет" : folderId != 0 && marks.isEmpty() ? "В папке нет отметок" : "Нет отметок, подходящих под фильтры");
        noMarksReminderLayout.setVisibility(all == 0 && !PreferencesUtils.getBoolean(PREFS, "no_marks_hint_hidden", false, false) ? View.VISIBLE : View.GONE);
        // These views come from the element-scope bindViews and are used here without null checks.
        dropFiltersLayout.setVisibility(colorFilter > 0 || reminderFilter != REMINDERS_ANY || favoritesOnly ? View.VISIBLE : View.GONE);
        favoriteImage.setImageDrawable(ResourceUtils.getDrawable(favoritesOnly ? "@drawable;vmg_favorites_star" : "@drawable;vmg_favorites_star_standard"));
        alarmsLayout.setVisibility(due > 0 ? View.VISIBLE : View.GONE);
        alarmCountText.setText(String.valueOf(due));
        findHits();
        // The host is told after every element reload.
        if (changeCallback != null) {
            changeCallback.onCallback();
        }
    }

    /**
     * The account's folders on the element, by id in their order.
     */
    private Map<Integer, ContactItem.Entry> elementFolders() {
        String key = ContactItem.formatElementId(elementSer, elementNum);
        LinkedHashMap<Integer, ContactItem.Entry> folders = new LinkedHashMap<Integer, ContactItem.Entry>();
        for (Map.Entry<Integer, ContactItem.Entry> folder : AlarmHandler.getAlarms().entrySet()) {
            // A folder belongs to the element when its element string equals this element's key;
            // the insertion order follows getAlarms' iteration order.
            if (key.equals(folder.getValue().element)) {
                folders.put(folder.getKey(), folder.getValue());
            }
        }
        return folders;
    }

    /**
     * Shows the element's folder (0: the marks outside its folders).
     */
    private void openFolder(int id) {
        folderId = id;
        reloadMarks();
    }

    /**
     * The local id of the element's mark with the server's pair; -1 when there is none.
     */
    private int findIncrement(int markSer, int markNum) {
        // In this query's rows, columns 0 and 1 hold the server's pair and column 2 holds the
        // local id. The rows are scanned in order and the first match wins.
        Cursor cursor = AppDataManager.rawQuery(Queries.MarksQueries.buildElementMarksQuery(elementSer, elementNum));
        try {
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == markSer && cursor.getInt(1) == markNum) {
                    return cursor.getInt(2);
                }
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * Shows the element's mark with the local id: its folder opened, the filters that would hide
     * it dropped, its row chosen.
     */
    public void changeFiltersForMarkToBeVisible(int increment) {
        // Works only in the element scope, after bindCommon, and for a non-negative id.
        if (!elementScope || adapter == null || increment < 0) {
            return;
        }
        Cursor cursor = AppDataManager.rawQuery(Queries.MarksQueries.buildElementMarksQuery(elementSer, elementNum));
        ReminderFormat found = null;
        try {
            while (found == null && cursor.moveToNext()) {
                if (cursor.getInt(2) == increment) {
                    found = ReminderFormat.mark(cursor);
                }
            }
        } finally {
            cursor.close();
        }
        if (found == null) {
            return;
        }
        // Filters are reset only when they would hide this mark; the spinner callbacks then find
        // equal values and do not reload again.
        if (!passes(found)) {
            favoritesOnly = false;
            colorFilter = 0;
            reminderFilter = REMINDERS_ANY;
            colorSpinner.setSelection(0);
            reminderSpinner.setSelection(0);
        }
        // Opens the mark's folder, or the top level when that folder is not one of the element's.
        folderId = elementFolders().containsKey(found.folderId) ? found.folderId : 0;
        reloadMarks();
        for (int i = 0; i < rows.size(); i++) {
            // Folder rows are skipped; every mark row with that local id has the selection set on
            // it.
            if (!rows.get(i).isFolder && rows.get(i).increment == increment) {
                list.setSelection(i);
            }
        }
    }

    /**
     * The rows whose mark text or element holds the searched text; the first is shown.
     */
    private void findHits() {
        hits.clear();
        ArrayList<ReminderFormat> searched = rows;
        // In the last view the search covers the flattened children only; group rows are not in
        // these positions.
        if (viewMode == VIEW_LAST && lastList != null) {
            searched = new ArrayList<ReminderFormat>();
            for (ArrayList<ReminderFormat> group : lastMarks.values()) {
                searched.addAll(group);
            }
        }
        // An empty search finds nothing; the loop condition ends the loop at once.
        for (int i = 0; search.length() > 0 && i < searched.size(); i++) {
            ReminderFormat row = searched.get(i);
            // Folder and "Ещё" rows never match. A mark matches when its text or its element text
            // holds the search, compared in lower case.
            if (!row.isFolder && !row.isMoreRow && (row.text.toLowerCase(Locale.ROOT).contains(search) || row.getElementText().toLowerCase(Locale.ROOT).contains(search))) {
                hits.add(i);
            }
        }
        searchNavigationLayout.setVisibility(search.length() > 0 ? View.VISIBLE : View.GONE);
        // After every recompute the first hit is shown, or "Не найдено".
        showHit(0);
    }

    private void showHit(int index) {
        if (hits.isEmpty()) {
            hit = -1;
            searchNavigationText.setText(search.length() > 0 ? "Не найдено" : "");
            return;
        }
        // Wraps around in both directions: with 4 hits, index -1 gives 3 and index 4 gives 0.
        hit = (index + hits.size()) % hits.size();
        searchNavigationText.setText(String.format(Locale.ROOT, "%d из %d", hit + 1, hits.size()));
        if (viewMode == VIEW_LAST && lastList != null) {
            // In the last view the flattened position is mapped back to a group and a child.
            selectLastChild(hits.get(hit));
        } else {
            list.setSelection(hits.get(hit));
        }
    }

    private void selectLastChild(int index) {
        int group = 0;
        for (ArrayList<ReminderFormat> children : lastMarks.values()) {
            // Group sizes are subtracted in turn: with groups of 3 and 2 rows, index 4 becomes
            // group 1, child 1. The group is expanded before its child is selected.
            if (index < children.size()) {
                lastList.expandGroup(group);
                lastList.setSelectedChild(group, index, true);
                return;
            }
            index -= children.size();
            group++;
        }
    }

    public void onSearchVisibilityChanged(boolean visible) {
        searchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            // Clearing the text fires the watcher, which empties search and hides the navigation.
            searchText.setText("");
        }
    }

    /**
     * Shows the search with the text, the marks holding it found.
     */
    public void setSearchString(String text) {
        if (searchText == null) {
            // Before binding, only the normalised text is kept; a later binding applies it.
            search = text != null ? text.trim().toLowerCase(Locale.ROOT) : "";
            return;
        }
        // Search opens only for non-empty text; setting the text fires the watcher.
        onSearchVisibilityChanged(text != null && text.length() > 0);
        searchText.setText(text != null ? text : "");
    }

    /**
     * Shows the due reminders, when asked to.
     */
    public void setTryOpenReminder(boolean tryOpenReminder) {
        if (tryOpenReminder) {
            setReminderFilter(REMINDERS_DUE);
        }
    }

    /**
     * Back leaves the folder shown, else closes the search; false when there was neither.
     */
    public boolean handleBackPressed() {
        // Back first returns from a folder to the top level, then closes the search; it returns
        // true when it did either.
        if (elementScope && folderId > 0) {
            openFolder(0);
            return true;
        }
        if (searchLayout != null && searchLayout.getVisibility() == View.VISIBLE) {
            onSearchVisibilityChanged(false);
            return true;
        }
        return false;
    }

    public int getFolderId() {
        return folderId;
    }

    public int getCurrentFolderId() {
        return getFolderId();
    }

    /**
     * The tab shown reads its marks again; a tab left hides the keyboard.
     */
    public void setTabActive(boolean active) {
        // A tab that becomes active reads its marks again; a tab left only hides the keyboard.
        if (active) {
            reloadMarks();
        } else {
            onPause();
        }
    }

    public void onTabActiveChanged(boolean active) {
        setTabActive(active);
    }

    /**
     * A mark opens its element (in the element scope the click listener is told); a folder shows
     * the last marks of each folder, its "Ещё" row all the marks, and in the element scope a
     * folder opens.
     */
    private void open(ReminderFormat row) {
        // Rows are checked in this order. In the account-wide lists any folder row switches to the
        // last view, whichever folder was tapped.
        if (row.isFolder && elementScope) {
            openFolder(row.folderId);
        } else if (row.isFolder) {
            viewMode = VIEW_LAST;
            reloadMarks();
        } else if (row.isMoreRow) {
            viewMode = VIEW_ALL;
            reloadMarks();
        } else if (markClickListener != null) {
            markClickListener.onMarkClick(row.contact.getCategoryId(), row.contact.getId());
        } else if (openListener != null) {
            openListener.onOpen(row.contact, getPageType());
        } else {
            activity.openMark(row.contact, getPageType());
        }
    }

    /**
     * A tap on a mark's text opens the mark in the mark editor with what the list knows of it (and
     * the search text, to find it there); a folder or the "Ещё" row opens as open does.
     */
    private void edit(ReminderFormat row) {
        if (row.isFolder || row.isMoreRow) {
            open(row);
            return;
        }
        // The modification time is narrowed to int for the extra. The result for request 3113
        // comes back through handleActivityResult, which reloads.
        Intent intent = new Intent(activity, MarkEditActivity.class)
                .putExtra("mark_increment_id", row.increment)
                .putExtra("mark_ser_id", row.alarmOwnerId)
                .putExtra("mark_num_id", row.alarmIndex)
                .putExtra("bundle_param_element", ContactItem.formatElementId(row.contact.getCategoryId(), row.contact.getId()))
                .putExtra("mark_flag", row.flagType)
                .putExtra("mark_reminder", row.reminder)
                .putExtra("mark_periodic_reminder", row.rule)
                .putExtra("mark_date_modify", (int) row.modified)
                .putExtra("mark_text", row.text)
                .putExtra("mark_folder_id", row.folderId)
                .putExtra("mark_search_text", search);
        BaseActivity.startActivityForResultFromActivity(activity, intent, 3113, "marks:edit");
    }

    private int getPageType() {
        return activity.getPageType();
    }

    private void showMarkMenu(View view) {
        // The row view's tag is read as its mark; the menu offers only "Открыть", which goes
        // through open.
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
        // Each item's id is its index in MARK_COLOR_NAMES, so the id picked becomes newFlag
        // directly.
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
        // A reminder of 0 hides the text instead of showing an empty time.
        text.setText(seconds > 0 ? ReminderFormat.format(seconds, true) : "");
        text.setVisibility(seconds > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the new mark on the account's own element (in the element scope on the element, in
     * the folder shown) and sends it; a mark with no text, colour or reminder is refused.
     */
    private void addMark() {
        EditText text = sendMarkPanel.findViewById(R.id.otherUserMarksMarkText);
        String value = text.getText().toString().trim();
        // A mark is refused only when the text, the colour and the reminder are all empty.
        if (value.length() == 0 && newFlag == 0 && newReminder == 0) {
            Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
            return;
        }
        if (elementScope) {
            // Math.max turns the top level's 0 or -1 into folder 0; inside a folder the new mark
            // goes into that folder.
            AlarmHandler.createMark(ElementFactory.createContactItem(elementNum, elementSer), value, newFlag, newReminder, Math.max(folderId, 0));
        } else {
            // Outside the element scope the mark is attached to the current user's own user
            // element.
            AlarmHandler.createMark(ElementFactory.createContactItem(CurrentUser.getId(), ContactItem.CATEGORY_USER), value, newFlag, newReminder, 0);
        }
        // The panel is reset for the next mark, and the flag button goes back to the gray flag
        // icon.
        text.setText("");
        newFlag = 0;
        setNewReminder(0);
        ((ImageView) sendMarkPanel.findViewById(R.id.otherUserMarksBtnFlag)).setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_flag_gray"));
        // Sync.start sends the stored mark on to the server.
        Sync.start();
    }

    public boolean handleMessage(Message msg) {
        // A change to the marks reloads the list, and a sync result hides the preloader that
        // onResume showed. The method always returns false.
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
        // Local data is shown at once; the preloader stays up until a Sync.MSG_RESULT arrives.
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
        // Any request code and any result lead to a reload.
        reloadMarks();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The answer to the tab's request for reading files: a refusal is told.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as for a cancelled request, counts as a refusal.
        if (requestCode == permissionRequestCode && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(activity, "Нет доступа к файлам", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for the name of a new folder of marks on the element (the account's own on the marks
     * tab) and has the server make it; it shows as soon as the server answers.
     */
    public void showCreateFolderDialog() {
        final EditText name = new EditText(activity);
        name.setHint("Название папки");
        new AlertDialog.Builder(activity)
                .setTitle("Новая папка пометок")
                .setView(name)
                .setPositiveButton("Создать", (dialog, which) -> {
                    String text = name.getText().toString().trim();
                    if (text.length() == 0) {
                        Toast.makeText(activity, "Не задано название папки", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder goes to the element in the element scope, and to the current
                    // user's own element otherwise.
                    new AddFolderTask(elementScope ? ContactItem.formatElementId(elementSer, elementNum)
                            : ContactItem.formatElementId(ContactItem.CATEGORY_USER, CurrentUser.getId()), text).execute();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Sends the new folder to the server and keeps the folder it answers with.
     */
    private class AddFolderTask extends BaseAsyncTask {
        private final String element;
        private final String name;
        private String error = null;

        AddFolderTask(String element, String name) {
            this.element = element;
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                // A form POST; any response other than 200 is turned into an exception with the
                // code.
                connection = (HttpURLConnection) new URL(UrlSettings.withBase("/marks/folders/add")).openConnection();
                ConnectionHelper.configure(connection);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(("element=" + StringUtils.urlEncode(element) + "&name=" + StringUtils.urlEncode(name)).getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("код ответа " + connection.getResponseCode());
                }
                JSONObject answer = new JSONObject(StringUtils.readStream(connection.getInputStream()));
                JSONObject folder = JsonUtils.getObject(answer, "folder", null);
                // An answer without a "folder" object fails with the server's "error" text, or a
                // default text.
                if (folder == null) {
                    throw new IllegalStateException(JsonUtils.getString(answer, "error", "нет ответа"));
                }
                // The folder is stored locally with its id, element, name and position, so the
                // reload that follows shows it without a full sync.
                AppDataManager.getDatabase().execSQL(Queries.Marks.INSERT_FOLDER, new Object[]{folder.optInt("id"),
                        JsonUtils.getString(folder, "element", ""), JsonUtils.getString(folder, "name", ""), folder.optInt("position")});
            } catch (Exception e) {
                Logger.recordException(e);
                // String.valueOf turns a null message into "null", so error stays non-null and
                // onPostExecute still reports the failure.
                error = String.valueOf(e.getMessage());
            } finally {
                // The connection is closed in both outcomes, success or failure.
                Logger.closeConnection(connection);
            }
            return null;
        }

        @Override
        public boolean isActivityValid() {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing is shown once the activity is gone.
            if (!isActivityValid()) {
                return;
            }
            if (error != null) {
                Toast.makeText(activity, "Папка не создана: " + error, Toast.LENGTH_LONG).show();
            } else {
                // On success the new local folder appears through a reload.
                reloadMarks();
            }
        }
    }
}
