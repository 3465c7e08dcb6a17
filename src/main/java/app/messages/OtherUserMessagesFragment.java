/*
 * Shows one other user's profile: its current attention mark, its reminder, and a combined history
 * of both, and opens the editor activities for each. onCreateView inflates the layout when no
 * cached view exists and hands it to initViews. initViews looks up the views, reads the object id
 * from the arguments or saved state, builds the two controllers, and then fills the mark, the
 * reminder and the history. onResume repeats those three refreshes, and handleMessage repeats two
 * of them. currentObjectId and the two settings stores are keyed by the same id and shared by
 * every refresh, so initViews must run before any refresh.
 */
package app.messages;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import contacts.ContactItem;
import elements.ElementFactory;
import app.contacts.UserProfile;

import data.AppDataManager;
import data.Queries;

import app.adapters.ReminderHistoryAdapter;
import app.adapters.ReminderHistoryItem;

import app.core.Attachments;
import logging.Logger;

import app.settings.AttachmentSettings;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.animation.AttachmentController;
import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import app.animation.ListViewHelper;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.OneAttOnActivity;
import ru.talvovan.app_288000005791.OneReminderActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The fragment is its own click listener: initViews registers it on both caption layouts, and
 * onClick dispatches on the view id.
 */
public class OtherUserMessagesFragment extends BaseFragment implements View.OnClickListener  {
    /**
     * Guards initViews so view lookup and controller setup run once per inflated layout;
     * onCreateView clears it before each fresh inflation.
     */
    private boolean initialized = false;
    private LinearLayout marksLayout;
    private LinearLayout attentionOnCaptionLayout;
    private LinearLayout reminderCaptionLayout;
    private LinearLayout historyLayout;
    private ImageView attentionOnDropdown;
    private ImageView reminderDropdown;
    private ImageView cancelButton;
    private ListView historyListView;
    private AttachmentController attentionOnController;
    private ReminderController reminderController;
    private AttachmentSettings.AttachmentSettingsStore attentionMarksStore;
    private AttachmentSettings.AttachmentSettingsStore reminderMarksStore;
    private ImageView attentionOnImage;
    private TextView attentionOnText;
    private ImageView reminderImage;
    private TextView reminderTimeText;
    private TextView reminderRealText;
    private TextView reminderDefText;
    private LinearLayout reminderRealLayout;
    /**
     * Id of the shown profile, or -1 when the arguments held no element id of type 2. It keys both
     * settings stores, the history query, the reminder controller target and the saved state.
     */
    private int currentObjectId = -1;
    /**
     * Profile found for currentObjectId; it may stay null, and refreshReminderState then treats
     * the alarm as inactive.
     */
    private UserProfile objectMeta = null;
    /**
     * Backing list handed to historyAdapter; loadHistory replaces its contents in place on the UI
     * thread, so the adapter keeps the same list object.
     */
    private List<ReminderHistoryItem> historyItems;
    private ReminderHistoryAdapter historyAdapter;

    @Override
    public String getLogName() { return String.format( "OtherUserMessagesFragment>%s", ContactItem.elementIdOf(2, currentObjectId) ); }

    /**
     * Creates the controller only on the first call and reuses it afterwards; all seven view
     * arguments are passed as null.
     */
    private void ensureAttentionController() {
        if ( attentionOnController == null ) {
            attentionOnController = new AttachmentController((BaseActivity)getActivity());
            attentionOnController.setupViews( null, null, null, null, null, null, null);
        }
    }

    /**
     * Like ensureAttentionController, but it also targets the controller at (currentObjectId, 2).
     * Because this runs only on creation, the target stays the id that was current on the first
     * call.
     */
    private void ensureReminderController() {
        if ( reminderController == null ) {
            reminderController = new ReminderController((BaseActivity)getActivity());
            reminderController.setupControls(null, null, null, null, null, null, null, null);
            reminderController.setTarget(currentObjectId, 2);
        }
    }

    /**
     * The stored value has the form markId;escapedText. For example, "5;Call back" yields mark 5
     * with the text "Call back". An empty value parses to the default 0, which bindAttentionOn
     * treats as no mark.
     */
    private void refreshAttentionState() {
        String value = attentionMarksStore.getValue(String.valueOf(currentObjectId), "" );
        StringUtils.Tokenizer st = new StringUtils.Tokenizer( value );
        String markId = st.nextToken(';');
        String markDesc = st.remainder();
        markDesc = StringUtils.unescape(markDesc);
        int nMarkId = StringUtils.parseInt(markId, 0);
        bindAttentionOn( nMarkId, markDesc );

        // The caption is invalidated and laid out again after rebinding, then given the msg_bg_in
        // background. The cast requires that resource to be a nine-patch drawable.
        if ( attentionOnCaptionLayout != null ) {
            attentionOnCaptionLayout.invalidate();
            attentionOnCaptionLayout.forceLayout();
            Drawable d = ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
            NinePatchDrawable npd = (NinePatchDrawable)d;
            BackgroundUtils.applyBackground(attentionOnCaptionLayout, npd);
        }
    }

    private void refreshReminderState() {
        // Each object has two entries: the plain id holds the alarm time as a number, and "xmsg"
        // plus the id holds the escaped caption. For id 42 the keys are "42" and "xmsg42".
        String alarm = reminderMarksStore.getValue(String.valueOf(currentObjectId), "");
        String marker = reminderMarksStore.getValue( "xmsg" + String.valueOf(currentObjectId), "" );
        marker = StringUtils.unescape(marker);

        // The alarm animation runs only while the profile has marks counted under 3.
        boolean hasActiveAlarm = objectMeta != null && objectMeta.markCount(3) > 0;
        if ( hasActiveAlarm ) {
            // Registers reminderImage as an active target under animation id 111, and the alarm
            // animation starts only when the returned id is not negative.
            int animationId = ViewAnimators.updateTarget(
                111,
                reminderImage,
                true,
                "userReminderAlarm",
                this
            );
            if ( animationId >= 0 ) {
                BaseActivity.animateAlarm(reminderImage);
            }
        } else {
            // Otherwise the animation target is switched off. The pivot and rotation are reset
            // only when updateTarget returns 0, so the icon is not left turned.
            if ( ViewAnimators.updateTarget(111,
                    reminderImage, false, "userReminderAlarm", this) == 0 ) {
                reminderImage.setPivotX(0);
                reminderImage.setPivotY(0);
                reminderImage.setRotation(0F);
            }
        }

        // An empty or unparsable alarm value parses to 0 before conversion by
        // Logger.toReminderTime; bindReminder shows any result that is not above 0 as no reminder.
        long remindOnDate = Logger.toReminderTime(StringUtils.parseLong(alarm, 0));
        bindReminder( remindOnDate, marker );
        if ( reminderCaptionLayout != null ) {
            reminderCaptionLayout.invalidate();
            reminderCaptionLayout.forceLayout();
            Drawable d = ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in);
            NinePatchDrawable npd = (NinePatchDrawable)d;
            BackgroundUtils.applyBackground(reminderCaptionLayout, npd);
        }
    }

    /**
     * A markId above 0 binds the controller to that mark, shows that mark's icon with 0.75 passed
     * to showIcon, and shows the description. Otherwise the controller is bound with mark 0 and
     * empty text, the icon is hidden, and a placeholder caption is shown instead.
     */
    private void bindAttentionOn(int markId, String mark) {
        // Reads the field into a local variable; it must already be set, so
        // ensureAttentionController has to run before the first refresh.
        AttachmentController attentionOnController = this.attentionOnController;
        String desc = mark;
        int objectId = currentObjectId;
        if ( markId > 0 ) {
            attentionOnController.bindMark(37, objectId, markId, desc, false);
            showView(attentionOnImage);
            int imgRes = AttachmentController.iconForMark(markId);
            attentionOnController.showIcon(attentionOnImage, imgRes, 0.75f);
            attentionOnText.setText( desc );
        } else {
            attentionOnController.bindMark(37, objectId, 0, "", false);
            attentionOnText.setText("Создать пометку");
            attentionOnImage.setVisibility(View.GONE);
        }
    }

    /**
     * The controller always gets the date and caption first. A date above 0 shows the time,
     * caption, icon and layout and hides the default text. A zero or negative date hides those
     * views and the cancel button and shows the default text.
     */
    private void bindReminder(long reminderOnDate, String caption) {
        reminderController.showReminder(reminderOnDate, caption);

        if ( reminderOnDate > 0 ) {
            reminderDefText.setVisibility(View.GONE);
            showView(reminderRealLayout);
            showView(reminderImage);
            reminderTimeText.setText( StringUtils.formatDateTime(reminderOnDate) );
            showView(reminderRealText);
            reminderRealText.setText( caption );
        } else {
            reminderImage.setVisibility(View.GONE);
            reminderRealText.setVisibility(View.GONE);
            reminderRealLayout.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            reminderDefText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing for a null view, and sets VISIBLE only when the view is not already visible.
     */
    private void showView(View theView) {
        if ( theView == null)
            return;
        int visibility = theView.getVisibility();
        if ( visibility != View.VISIBLE ) {
            theView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends subtype 37 and the current id as extras; the tag string goes to
     * BaseActivity.startFromFragment together with the intent.
     */
    private void openAttentionOnActivity() {
        Intent showAttOnActivityIntent = new Intent(getActivity(), OneAttOnActivity.class);
        int subType = 37;
        BundleUtils.putIntExtra(showAttOnActivityIntent, "oosubtype", subType);
        BundleUtils.putIntExtra(showAttOnActivityIntent, "objectID", currentObjectId);
        BaseActivity.startFromFragment(this, showAttOnActivityIntent, "ouraf:showAttOnActivity");
    }

    /**
     * Sends category 2 and the current id, the same pair the reminder controller is targeted at.
     */
    private void openReminderActivity() {
        Intent showReminderActivityIntent = new Intent(getActivity(), OneReminderActivity.class);
        BundleUtils.putIntExtra(showReminderActivityIntent, "objectCatID", 2);
        BundleUtils.putIntExtra(showReminderActivityIntent, "objectID", currentObjectId);
        BaseActivity.startFromFragment(this, showReminderActivityIntent, "ouraf:showReminderActivity");
    }

    /**
     * Queries the history rows of the current id for both subtypes and builds one item per row.
     * Column 1 is the subtype, 2 the timestamp, 3 the per-object settings text, and 4 the links
     * string. The finished list is then swapped into the adapter on the UI thread.
     */
    private void loadHistory() {
        final List<ReminderHistoryItem> items = new ArrayList<>();
        int reminderSubType = Attachments.subtypeId(3, 36);
        int attentionOnSubType = Attachments.subtypeId(3, 37);
        // The cursor starts as null so the finally block can close it only if the query returned
        // one, even when parsing a row throws.
        Cursor cursor = null;
        try {
            Queries.Query query = Queries.ReminderQuery.historyQuery(currentObjectId, reminderSubType, attentionOnSubType);
            cursor = AppDataManager.query(query);
            if ( cursor != null ) {
                if ( cursor.getCount() > 0 ) {
                    if ( cursor.moveToFirst() ) {
                        do {
                            int subtype = cursor.getInt(1);
                            // Any subtype other than the reminder subtype is handled as an
                            // attention mark.
                            boolean isReminder = subtype == reminderSubType;
                            long timestamp = cursor.getLong(2);
                            long remindOn = Logger.toRecordTime(timestamp);
                            String timeLabel = StringUtils.formatDateTime(remindOn);
                            String remindMark = cursor.getString(3);
                            // Column 3 is loaded into a temporary store so the value for each
                            // linked object can be looked up by its id string.
                            AttachmentSettings.AttachmentSettingsStore jsonData = new AttachmentSettings.AttachmentSettingsStore(0, 0);
                            jsonData.load( remindMark, null );
                            String linksStr = cursor.getString(4);
                            StringUtils.Tokenizer stat = new StringUtils.Tokenizer(linksStr);
                            String desc = "";
                            // Defaults: markId -1 means no mark, and if no link matches the
                            // current id, cancel stays false and desc stays empty.
                            int markId = -1;
                            boolean cancel = false;
                            // links have the form "...<objectId>"; only links to the current object count
                            while (!stat.isEnd()) {
                                // Each token is the text before a '>', and the id is whatever
                                // follows its last '<'. A token "x<42" yields "42", and a token
                                // with no '<' is skipped.
                                String statStr = stat.nextTokenBefore(">");
                                int statStrLen = statStr.length();
                                if ( statStrLen > 0 ) {
                                    int linkIdOpeningIndex = statStr.lastIndexOf("<");
                                    if ( linkIdOpeningIndex >= 0 ) {
                                        String linkId = statStr.substring(linkIdOpeningIndex + 1);
                                        int linkIdLen = linkId.length();
                                        if (linkIdLen > 0) {
                                            int linkIdInt = StringUtils.parseInt(linkId, -1);
                                            if ( linkIdInt == currentObjectId ) {
                                                String linkData = jsonData.getValue( linkId, "" );
                                                // An empty stored value for the matching id counts
                                                // as a removal.
                                                cancel = linkData.length() == 0;
                                                if ( !cancel ) {
                                                    if ( isReminder ) {
                                                        // For reminders the value is a time: 0 or an
                                                        // unparsable value counts as a removal, and
                                                        // otherwise the converted, formatted time goes into
                                                        // the description.
                                                        long reminderOnDt = StringUtils.parseLong(linkData, 0);
                                                        cancel = reminderOnDt == 0;
                                                        if ( !cancel ) {
                                                            desc = "Установлено напоминание на " + StringUtils.formatDateTime( Logger.toReminderTime(Long.valueOf(linkData)) );
                                                        }
                                                    } else {
                                                        StringUtils.Tokenizer lt = new StringUtils.Tokenizer(linkData);
                                                        // For marks the value starts with the mark id before
                                                        // ';'. Mark 0 counts as a removal, and markId is set
                                                        // back to -1, the no-mark value.
                                                        markId = lt.nextInt(";", 0);
                                                        cancel = markId == 0;
                                                        if ( !cancel ) {
                                                            desc = "Установлен флаг";
                                                        } else {
                                                            markId = -1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } // while

                            // A removal replaces any description with the text for a removed
                            // reminder or a removed flag.
                            if ( cancel ) {
                                desc = isReminder ? "Снято напоминание" : "Снят флаг";
                            }

                            // The item kind is 0 for reminder rows and 1 for mark rows, and cancel
                            // is passed through.
                            ReminderHistoryItem item = new ReminderHistoryItem(
                                isReminder ? 0 : 1, timeLabel, desc, markId, cancel );
                            items.add(item);
                        } while ( cursor.moveToNext() );
                    }
                }
            }
        } finally {
            if ( cursor != null )
                cursor.close();
        }
        // The list is built locally and swapped in only inside this runnable, so the adapter never
        // sees a partly filled list.
        Runnable switchData = new Runnable() {
            @Override
            public void run() {
                historyItems.clear();
                historyItems.addAll(items);
                if ( historyAdapter != null )
                    historyAdapter.notifyDataSetChanged();
            }
        };
        BaseActivity.runOnUi(this, switchData);
        // An empty result hides the whole history section, and any result shows it.
        if ( items.size() == 0 ) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    private String contactGroupIcon(boolean isExpanded) {
        String iconFile = "@drawable;vmg_contact_group";
        String iconLayout = isExpanded ? "_right" : "_down";
        return String.format("%s%s", iconFile, iconLayout);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 66 carries a subtype in arg1. 37 reloads the history and the mark, 36 the
        // history and the reminder, and other values are ignored. Every message then goes to the
        // base class.
        switch ( msg.what ) {
            case 66:
            {
                int subtype = msg.arg1;
                if ( subtype == 37 ) {
                    // In both branches the history is reloaded before the matching state is
                    // refreshed.
                    loadHistory();
                    refreshAttentionState();
                } else if ( subtype == 36 ) {
                    loadHistory();
                    refreshReminderState();
                }
            } break;
        } // switch (msg.what)
        return super.handleMessage(msg);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only records two timing entries; the second receives the stamp returned by the first.
        long stamp = Logger.logTiming("OURAF.onActivityCreated>", 0L);
        stamp =Logger.logTiming("OURAF.onActivityCreated<", stamp);
    }

    /**
     * Returns at once if already initialized or given no view. Order matters: the stores are set
     * up first because the refreshes read them, and the id is resolved before the controllers
     * because the reminder controller captures it. initialized is set only after every step has
     * completed.
     */
    public void initViews(View theView, Bundle savedInstanceState) {
        if (initialized == true)
            return;
        if (theView == null)
            return;

        historyItems = new ArrayList<>();

        // Both stores are chosen by subtype id: (3, 37) for marks and (3, 36) for reminders, the
        // same pairs loadHistory queries.
        int attentionSubType = Attachments.subtypeId(3, 37);
        attentionMarksStore = AttachmentSettings.forSubtype( attentionSubType );
        int reminderSubType = Attachments.subtypeId(3, 36);
        reminderMarksStore = AttachmentSettings.forSubtype( reminderSubType );

        // theView is known to be non-null past the guard above, so each of these conditionals
        // picks the real resource id.
        int sourceResId = theView != null ? R.id.otherUserMarksLayout : 0;
        marksLayout = (LinearLayout) theView.findViewById(sourceResId);

        sourceResId = theView != null ? R.id.otherUserAttentionOnLayoutCaption : 0;
        attentionOnCaptionLayout = (LinearLayout) theView.findViewById(sourceResId);

        sourceResId = theView != null ? R.id.otherUserReminderLayoutCaption : 0;
        reminderCaptionLayout = (LinearLayout) theView.findViewById(sourceResId);

        sourceResId = theView != null ? R.id.otherUserRemindersAttentionOnDropdown : 0;
        attentionOnDropdown = (ImageView) theView.findViewById(sourceResId);

        sourceResId = theView != null ? R.id.otherUserRemindersReminderDropdown : 0;
        reminderDropdown = (ImageView) theView.findViewById(sourceResId);
        sourceResId = theView != null ? R.id.otherUserRemindersCancelBtn : 0;
        cancelButton = (ImageView) theView.findViewById(sourceResId);

        sourceResId = theView != null ? R.id.otherUserRemindersAttentionOnImg : 0;
        attentionOnImage = (ImageView) theView.findViewById(sourceResId);
        sourceResId = theView != null ? R.id.otherUserRemindersAttentionOnText : 0;
        attentionOnText = (TextView) theView.findViewById(sourceResId);
        ViewUtils.applyTextStyle(attentionOnText);

        sourceResId = theView != null ? R.id.otherUserRemindersReminderImg : 0;
        reminderImage = (ImageView) theView.findViewById(sourceResId);
        sourceResId = theView != null ? R.id.otherUserRemindersReminderTimeText : 0;
        reminderTimeText = (TextView) theView.findViewById(sourceResId);
        ViewUtils.applyTextStyle(reminderTimeText);
        sourceResId = theView != null ? R.id.otherUserReminderLayoutRealReminderText : 0;
        reminderRealText = (TextView) theView.findViewById(sourceResId);
        ViewUtils.applyTextStyle(reminderRealText);
        sourceResId = theView != null ? R.id.otherUserReminderLayoutCaptionDefText : 0;
        reminderDefText = (TextView) theView.findViewById(sourceResId);
        ViewUtils.applyTextStyle(reminderDefText);

        sourceResId = theView != null ? R.id.otherUserReminderLayoutCaptionRealReminderLayout : 0;
        reminderRealLayout = (LinearLayout) theView.findViewById(sourceResId);

        // Both captions send taps to onClick, which opens the matching editor activity.
        attentionOnCaptionLayout.setOnClickListener(this);
        reminderCaptionLayout.setOnClickListener(this);


        sourceResId = theView != null ? R.id.otherUserRemindersHistoryLayout : 0;
        historyLayout = (LinearLayout) theView.findViewById(sourceResId);
        sourceResId = theView != null ? R.id.otherUserRemindersHistoryListView : 0;
        historyListView = (ListView) theView.findViewById(sourceResId);
        // The list gets no divider, and its adapter wraps historyItems directly, so the later
        // in-place updates show after notifyDataSetChanged.
        historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        historyAdapter = new ReminderHistoryAdapter(getActivity(), historyItems);
        historyListView.setAdapter( historyAdapter );
        historyListView.setDivider(null);
        ListViewHelper.configure( historyListView, getActivity(), true );

        currentObjectId = -1;
        objectMeta = null;
        // The element id string is read from the resolved arguments and kept only when its type is
        // 2; otherwise the id stays -1. saveState writes the same key in the same form, so a
        // restored fragment shows the same profile.
        Bundle containerParams = resolveArguments(savedInstanceState);
        if ( containerParams != null ) {
            String elementId = BundleUtils.readString(containerParams, "bundle_param_element", "");
            Logger.ElementId id = ContactItem.parseElementId(elementId);
            currentObjectId = id.type == 2 ? id.id : -1;
        }
        // The lookup runs even when the id is -1, and its result may be null.
        objectMeta = (UserProfile) ElementFactory.findElement(currentObjectId, 2);

        String imageName = "vmg_alarm";
        String fullAlarmImageName = String.format("@drawable;%s", imageName);
        // The alarm icon is loaded by the name "@drawable;vmg_alarm".
        reminderImage.setImageDrawable( ResourceUtils.drawableByName(fullAlarmImageName) );

        // Both dropdowns start collapsed, so each gets the "_down" group icon.
        boolean isAttentionOnGroupLayoutExpanded = false;
        fullAlarmImageName = contactGroupIcon(isAttentionOnGroupLayoutExpanded);
        Drawable attentionGroupIcon = ResourceUtils.drawableByName(fullAlarmImageName);
        attentionOnDropdown.setImageDrawable(attentionGroupIcon);

        boolean isReminderGroupLayoutExpanded = false;
        fullAlarmImageName = contactGroupIcon(isReminderGroupLayoutExpanded);
        Drawable reminderGroupIcon = ResourceUtils.drawableByName(fullAlarmImageName);
        reminderDropdown.setImageDrawable(reminderGroupIcon);

        // The controllers must exist before the refreshes below, which call into them.
        ensureAttentionController();
        ensureReminderController();

        refreshAttentionState();
        refreshReminderState();
        loadHistory();

        initialized = true;
    }

    @Override
    public void onClick(View view) {
        // The two caption ids open the editor activities, and the set, remove, save and delete ids
        // forward to the matching controller. Any other id is ignored.
        switch ( view.getId() ) {
            case R.id.otherUserAttentionOnLayoutCaption: openAttentionOnActivity(); break;
            case R.id.otherUserReminderLayoutCaption: openReminderActivity(); break;
            case R.id.attentionOnBtnSet: attentionOnController.setMark(); break;
            case R.id.attentionOnBtnRemove: attentionOnController.removeMark(); break;
            case R.id.oneReminderBtnSave: reminderController.saveReminder(); break;
            case R.id.oneReminderBtnDelete: reminderController.deleteReminder(); break;
            default: break;
        } // switch
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads both stores and the history each time the fragment resumes, then passes the
        // fragment tag to notifyStringCallback.
        refreshAttentionState();
        refreshReminderState();
        loadHistory();
        String pageTitle = getTag();
        notifyStringCallback(pageTitle);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passes the fragment tag to notifyStringCallback on every start, as onResume also does.
        String pageTitle = getTag();
        notifyStringCallback(pageTitle);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle outState) {
        // A null bundle is skipped, and any exception while writing the element id is swallowed,
        // so saving state never throws from here.
        if ( outState == null )
            return;
        try {
            String objectElement = ContactItem.elementIdOf(2, currentObjectId);
            BundleUtils.writeString(outState, "bundle_param_element", objectElement);
        } catch ( Exception ignored ) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int sourceResId = R.layout.other_user_reminder_fragment_layout;
        // A fresh inflation resets initialized and runs initViews. An existing cached view is
        // passed through detachCachedView instead. Either way the result is whatever getCachedView
        // returns.
        View view = getCachedView();
        if ( view == null ) {
            view = inflater.inflate(sourceResId, container, false);
            initialized = false;
            setCachedView( view );
            initViews( view, savedInstanceState );
        } else {
            detachCachedView();
        }
        return getCachedView();
    }

} // class OtherUserMessagesFragment
