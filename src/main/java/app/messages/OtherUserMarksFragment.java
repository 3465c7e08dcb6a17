/*
 * Shows the marks attached to one element of another user, where the element is identified by a
 * user id and an element id. newInstance packs a builder's values into the fragment arguments.
 * onCreateView inflates and caches the layout once, and initAllViews reads the arguments, builds a
 * MarksPresenter with callbacks and hands it every view. After that, lifecycle, message,
 * permission, activity-result and back-press calls are forwarded to the presenter; before it
 * exists, most of them log a warning instead. saveState stores the element key and current folder,
 * and applyPendingState reads such values back into both the fields and the presenter.
 */
package app.messages;

import static logging.Logger.DEBUG;
import static logging.Logger.WARN;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapters.FileTarget;
import app.animation.BundleUtils;
import contacts.ContactItem;
import app.torvenor.MarksPresenter;
import listeners.ObjectOpenListener;
import logging.Logger.ElementId;
import util.StringUtils;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.OtherUserActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000005791.utils.FlowLayout;

/**
 * Shows the marks of another user's element. Almost every call is forwarded to a MarksPresenter
 * controller created in initAllViews. Before that, calls either log a warning and do nothing or
 * return a default value.
 */
public class OtherUserMarksFragment extends BaseFragment  implements View.OnClickListener {
    /**
     * Guards initAllViews so the presenter is created and bound to the views once per inflated
     * view; onCreateView resets it to false only when it inflates a new view.
     */
    private boolean viewsInitialized = false;
    /**
     * A value of -1 in this and the following id fields means not set; initAllViews resets all of
     * them to -1 before reading the arguments.
     */
    private int elementId = -1;
    private int userId = -1;
    private int folderId = -1;
    private int startMarkNumId = -1;
    /**
     * Used together with startMarkNumId: a starting mark is passed to the presenter only when both
     * are zero or greater.
     */
    private int startMarkSerId = -1;
    private int startMarkIncrementId = -1;
    /**
     * Stays null until initAllViews runs, which is why every forwarding method checks it first.
     */
    private MarksPresenter representationController = null;

    /**
     * Builds the tab key from the two ids, so userId 7 and elementId 42 give "7:42=marks";
     * getTabName calls it with the presenter's elementSer and elementNum.
     */
    public static String formatMarksKey(final int userId, final int elementId) {
        return String.format("%d:%d=marks", userId, elementId);
    }

    /**
     * When lastContact is null the arguments bundle is still attached but empty, so every read in
     * initAllViews falls back to its default value.
     */
    public static OtherUserMarksFragment newInstance(final FileTarget.FileTargetBuilder lastContact) {
        final Bundle args = new Bundle();
        if (lastContact != null) {
            args.putString("bundle_param_element", lastContact.elementKey);
            args.putString("marks_try_open_reminder", lastContact.tryOpenReminder);
            args.putString("marks_search_string", lastContact.searchString);
            args.putInt("marks_folder_id", lastContact.folderId);
            args.putInt("start_mark_increment_id", lastContact.startMarkIncrementId);
            args.putInt("start_mark_ser_id", lastContact.startMarkSerId);
            args.putInt("start_mark_num_id", lastContact.startMarkNumId);
        }

        final OtherUserMarksFragment fragment = new OtherUserMarksFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns -1 until the presenter exists, so a saveState call made before initAllViews stores
     * -1 as the folder id.
     */
    public int getCurrentFolderId() {
        if (representationController != null) {
            return representationController.getCurrentFolderId();
        } else {
            return -1;
        }
    }


    /**
     * The superclass handles the result first, and the presenter then receives the same request
     * code, result code and data unchanged.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (representationController != null) {
            representationController.onActivityResult(requestCode, resultCode, data);
        } else {
            WARN("elementMarksRepresentationController", "user.onActivityResult");
        }
    }

    /**
     * The superclass gets the first chance at the message; if it returns true, the presenter never
     * sees the message. Without a presenter the result is false.
     */
    @Override
    public boolean handleMessage(final Message message) {
        if (super.handleMessage(message)) return true;
        if (representationController != null) {
            return representationController.handleMessage(message);
        } else {
            WARN("elementMarksRepresentationController", "user.handleMessage");
        }
        return false;
    }

    /**
     * If the presenter's handleBackPressed returns true, this returns true without asking the
     * superclass; otherwise, or when there is no presenter, the superclass result is used.
     */
    @Override
    public boolean shouldRetainState() {
        if (representationController != null) {
            if (representationController.handleBackPressed()) return true;
        } else {
            WARN("elementMarksRepresentationController", "user.handleBackPressed");
        }
        return super.shouldRetainState();
    }

    /**
     * Does nothing and logs nothing when the presenter does not exist yet, unlike most forwarding
     * methods here, which log a warning.
     */
    public void reloadMarks() {
        if (representationController != null) {
            representationController.reloadMarks();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showCreateFolderDialog() {
        if (representationController != null) {
            representationController.showCreateFolderDialog();
        } else {
            WARN("elementMarksRepresentationController", "user.showCreateFolderDialog");
        }
    }

    /**
     * In onPause, onResume, onStart and onStop the superclass method runs before the presenter's
     * method of the same name.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (representationController != null) {
            representationController.onPause();
        } else {
            WARN("elementMarksRepresentationController", "user.onPause");
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {

        if (representationController != null) {
            representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            WARN("elementMarksRepresentationController", "user.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (representationController != null) {
            representationController.onResume();
        } else {
            WARN("elementMarksRepresentationController", "user.onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (representationController != null) {
            representationController.onStart();
        } else {
            WARN("elementMarksRepresentationController", "user.onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (representationController != null) {
            representationController.onStop();
        } else {
            WARN("elementMarksRepresentationController", "user.onStop");
        }
    }

    /**
     * Like reloadMarks, this skips the call silently when there is no presenter.
     */
    @Override
    public void onTabActiveChanged(final boolean tabActive) {
        if (representationController != null) {
            representationController.onTabActiveChanged(tabActive);
        }
    }

    @Override
    public void onKeyboardHidden(final int lastKnownKeyboardHeight) {
        super.onKeyboardHidden(lastKnownKeyboardHeight);
    }

    /**
     * The inflated view is cached across calls. Only the first call inflates the view and runs
     * initAllViews. Later calls call detachCachedView and return the same view, so the presenter
     * keeps the views it was given.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (getCachedView() == null) {
            View view = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);

            // Cleared before initAllViews runs so that the guard at its start lets the binding go
            // ahead for this newly inflated view.
            viewsInitialized = false;

            setCachedView(view);

            initAllViews(view, savedInstanceState);
        } else {
            detachCachedView();
        }
        return getCachedView();
    }

    /**
     * Returns early when the views are already bound or the view is null. A successful call
     * replaces representationController, so the viewsInitialized guard is what keeps an existing
     * presenter from being replaced.
     */
    public void initAllViews(final View view, final Bundle savedInstanceState) {
        DEBUG("MARKSTEST", "initAllViews ->");

        if (viewsInitialized) return;
        if (view == null) return;

        // Resetting the fields here means that keys missing from the arguments leave -1 and not
        // values from an earlier call.
        elementId = -1;
        userId = -1;
        folderId = -1;
        startMarkSerId = -1;
        startMarkNumId = -1;
        startMarkIncrementId = -1;

        final Bundle args = resolveArguments(savedInstanceState);

        ElementId startMarkId = null;
        boolean tryOpenReminder = false;
        String searchString = "";

        if (args != null) {
            final String contactKey = BundleUtils.getString(args, "bundle_param_element", "");
            // The user id and element id come from the parsed element key, which is the value
            // newInstance stored from the builder's elementKey.
            ElementId elId = ContactItem.parseElementId(contactKey);
            userId = elId.userId;
            elementId = elId.elementId;

            tryOpenReminder = BundleUtils.getBoolean(args, "marks_try_open_reminder", false);
            searchString = BundleUtils.getString(args, "marks_search_string", "");
            folderId = BundleUtils.getInt(args, "marks_folder_id", -1);

            startMarkSerId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
            startMarkNumId = BundleUtils.getInt(args, "start_mark_num_id", -1);
            // Both parts must be non-negative: ser 5 and num 12 give ElementId(5, 12), but ser 5
            // with num -1 gives null, and the presenter then starts with no particular mark.
            startMarkId = (startMarkSerId >= 0 && startMarkNumId >= 0) ? new ElementId(startMarkSerId, startMarkNumId) : null;

            startMarkIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
        }

        // The presenter receives the ids and start values read above, together with one listener
        // or callback object per interaction it may need from the fragment.
        representationController = new MarksPresenter(getHostActivity(), this, elementId, userId, folderId, startMarkId, startMarkIncrementId,
                tryOpenReminder, searchString, 18, new ObjectOpenListener() {
            @Override
            public void onItemOpen(final ContactItem item, final int itemIndex) {
                // A null item is ignored; any other item is passed to addTask together with the
                // value 3.
                if (item != null) {
                    addTask(item, 3);
                }
            }
        }, new MarksPresenter.RequestPermissionCallback() {
            @Override
            public void onRequestPermission() {
                // Request code 18 ties this request to the result that comes back through
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 18);
            }
        }, new MarksPresenter.TextCallback() {
            @Override
            public void onTextRequest() {
                // Answers the presenter's request by sending the currently selected text back
                // through notifyStringCallback.
                notifyStringCallback(getSelectedText());
            }
        }, new MarksPresenter.ScreenSizeProvider() {
            @Override
            public Point getScreenSize() {
                // The qualified call reaches the fragment's getScreenSize. An unqualified call
                // here would resolve to this anonymous class's own method and call itself.
                return OtherUserMarksFragment.this.getScreenSize();
            }
        }, new MarksPresenter.ElementClickListener() {
            @Override
            public void onElementClick(int userId, int elementId) {
                // Clicking the shown element switches to the user info; any other element opens its marks
                if (OtherUserMarksFragment.this.userId == userId && OtherUserMarksFragment.this.elementId == elementId) {
                    // The parameters userId and elementId hide the fields, so the fields are
                    // reached through the qualified this. The tab switch happens only when the
                    // host is an OtherUserActivity whose controller is non-null; otherwise the
                    // click does nothing.
                    BaseActivity activity = OtherUserMarksFragment.this.getHostActivity();
                    if (activity != null && activity instanceof OtherUserActivity && ((OtherUserActivity) OtherUserMarksFragment.this.getHostActivity()).representationController != null)
                        ((OtherUserActivity) OtherUserMarksFragment.this.getHostActivity()).representationController.showTab(StringUtils.getString(activity, R.string.action_other_user_info), null, false);
                } else
                    BaseActivity.openElementMarks(OtherUserMarksFragment.this.getHostActivity(), elementId, userId);
            }
        });

        DEBUG("MARKSTEST", "initAllViews findViewById>");
        // findViewById returns null for an id the layout lacks, and that null is passed on to
        // setViews. A view of a different type makes the cast throw ClassCastException.
        LinearLayout alarmsLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView alarmImage = (ImageView) view.findViewById(R.id.otherUserMarksAlarmImage);
        TextView alarmCaption = (TextView) view.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout alarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = (TextView) view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        LinearLayout baseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout filterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout dropFiltersImgLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView dropFiltersImg = (ImageView) view.findViewById(R.id.otherUserMarksDropFiltersImg);
        LinearLayout colorFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = (Spinner) view.findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout reminderFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = (Spinner) view.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout searchBtnLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView searchBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout searchEditLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchText = (EditText) view.findViewById(R.id.otherUserMarksSearchText);
        ImageView searchProgress = (ImageView) view.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout searchBtnDefaultLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView searchBtnDefault = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout searchNavigationLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView searchNavigationText = (TextView) view.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView searchNavigationNextBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout searchCloseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose = (ImageView) view.findViewById(R.id.otherUserMarksSearchClose);
        ScrollView noMarksScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksTotalLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksCaptionTopLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout noMarksReminderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaptionText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout noMarksAddMarkLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView noMarksAddMarkAddText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout noMarksDummyBottomLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView noMarksCaptionTextInvisible = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout listViewLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout listViewUpFolderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout listViewCopyCutLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        ListView listView = (ListView) view.findViewById(R.id.otherUserMarksListView);
        LinearLayout sendMarkPanel = (LinearLayout) view.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner dummySpinner = (Spinner) view.findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton flagButton = (ImageButton) view.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton reminderButton = (ImageButton) view.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout markTextLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener markText = (EditTextWithKeyPrelistener) view.findViewById(R.id.otherUserMarksMarkText);
        ImageView menuImg = (ImageView) view.findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout sendBtnLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView sendBtn = (ImageView) view.findViewById(R.id.otherUserMarksBtnSend);
        TextView sendMarkPanelReminderText = (TextView) view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView sendAttachmentsScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout sendAttachmentsPanel = (FlowLayout) view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        ImageView addMarkImg = (ImageView) view.findViewById(R.id.otherUserMarksAddMarkImg);
        // These two ids carry a different prefix from the rest but are looked up in the same
        // inflated view.
        LinearLayout preloaderLayout = (LinearLayout) view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImage = (ImageView) view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
        LinearLayout favoriteLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView favoriteImg = (ImageView) view.findViewById(R.id.otherUserMarksFavoriteImg);

        // setViews takes every view by position, so the argument order must match its parameter
        // list exactly; a null is passed in the slot between sendAttachmentsPanel and addMarkImg.
        representationController.setViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText,
                baseLayout, filterLayout, dropFiltersImgLayout, dropFiltersImg, colorFilterLayout, colorFilter, colorFilterImage, reminderFilterLayout,
                reminderFilter, reminderFilterImage, searchBtnLayout, searchBtnFromFilters, searchLayout, searchBtn, searchEditLayout, searchText,
                searchProgress, searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn,
                searchCloseLayout, searchClose, noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide,
                noMarksCaptionText, noMarksAddMarkLayout, noMarksAddMarkAddText, noMarksDummyBottomLayout, noMarksCaptionTextInvisible,
                listViewLayout, listViewUpFolderLayout, listViewCopyCutLayout, listView, sendMarkPanel, dummySpinner, flagButton, reminderButton, markTextLayout, markText,
                menuImg, sendBtnLayout, sendBtn, sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel, null, addMarkImg,
                preloaderLayout, preloaderImage, favoriteLayout, favoriteImg);

        DEBUG("MARKSTEST", "initAllViews setViews<");

        // Set only after setViews returns, so a failure during the lookups or the binding leaves
        // the flag false.
        viewsInitialized = true;

        DEBUG("MARKSTEST", "initAllViews <");
    }

    /**
     * Saves only the element key and the current folder id; the reminder flag, the search string
     * and the start mark ids are not saved here. A null bundle is ignored, and any exception is
     * swallowed, which can leave only the first value written.
     */
    @Override
    public void saveState(final Bundle outState) {
        if (outState == null) return;
        try {
            // For userId 7 and elementId 42 this stores formatElementKey(7, 42) under the same key
            // that newInstance and initAllViews use.
            BundleUtils.putString(outState, "bundle_param_element", ContactItem.formatElementKey(userId, elementId));

            // Taken from the presenter through getCurrentFolderId, so a folder the user moved to
            // is saved, not the folder given at creation.
            BundleUtils.putInt(outState, "marks_folder_id", getCurrentFolderId());
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void applyPendingState(final Bundle pendingState) {
        super.applyPendingState(pendingState);
        if (pendingState == null) return;

        // The default key is built only when both ids are zero or greater, and otherwise it is an
        // empty string.
        final String defContactKey1 = elementId >= 0 && userId >= 0
                ? ContactItem.makeElementKey(userId, elementId)
                : "";
        BundleUtils.BundleValue savedContactKey = BundleUtils.getStringValue(pendingState, "bundle_param_element", defContactKey1);
        if (savedContactKey != null && savedContactKey.present) {
            ElementId elId = ContactItem.parseElementId(savedContactKey.stringValue);
            userId = elId.userId;
            elementId = elId.elementId;

            if (representationController != null) {
                // The presenter keeps the user id in elementSer and the element id in elementNum;
                // getTabName reads them back in that order.
                representationController.elementSer = userId;
                representationController.elementNum = elementId;
            }
        }

        // This reminder flag goes to the presenter only; no field of the fragment keeps it.
        BundleUtils.BundleValue tryOpenReminderValue = BundleUtils.getBooleanValue(pendingState, "marks_try_open_reminder", false);
        if (tryOpenReminderValue != null && tryOpenReminderValue.present) {
            final boolean tryOpenReminder = tryOpenReminderValue.booleanValue;

            if (representationController != null) {
                representationController.setTryOpenReminder(tryOpenReminder);
            }
        }

        BundleUtils.BundleValue searchStringValue = BundleUtils.getStringValue(pendingState, "marks_search_string", "");
        if (searchStringValue != null && searchStringValue.present) {
            final String searchString = searchStringValue.stringValue;

            if (representationController != null) {
                representationController.setSearchString(searchString);
            }
        }

        // Defaults to the current folderId. For example, a pending folder id of 3 sets both the
        // field and the presenter's folderId to 3, while a missing key leaves both as they were.
        BundleUtils.BundleValue currentFolderIdValue = BundleUtils.getIntValue(pendingState, "marks_folder_id", folderId);
        if (currentFolderIdValue != null && currentFolderIdValue.present) {
            final int cfolderId = currentFolderIdValue.intValue;
            folderId = cfolderId;

            if (representationController != null) {
                representationController.folderId = cfolderId;
            }
        }
    }

    /**
     * Asks the presenter to change its filters so that the mark with the given id becomes visible;
     * without a presenter only a warning is logged.
     */
    public void changeFiltersForMarkVisibility(int markId) {
        if (representationController != null) {
            representationController.changeFiltersForMarkToBeVisible(markId);
        } else {
            WARN("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
        }
    }

    /**
     * The name comes from the presenter's ids, so it follows any ids applied by applyPendingState.
     * Before initAllViews it is an empty string.
     */
    @Override
    public String getTabName() {
        if (representationController != null) {
            return formatMarksKey(representationController.elementSer, representationController.elementNum);
        } else {
            WARN("elementMarksRepresentationController", "user.getActivityInfoForLast");
        }
        return "";
    }

    /**
     * Uses the fragment's own fields; userId 7 and elementId 42 give
     * "OtherUserMarksFragment>7:42", and "-1:-1" appears before any ids are read.
     */
    @Override
    public String getLogName() {
        return String.format("OtherUserMarksFragment>%s", String.format("%d:%d", userId, elementId));
    }

    /**
     * Both getters return -1 until initAllViews or applyPendingState sets the ids.
     */
    public int getElementId() {
        return elementId;
    }

    public int getUserId() {
        return userId;
    }

}
