/*
 * Hosts the editor for one mark. onCreate reads the mark's fields from a start bundle and builds a
 * MarkEditPanel with those values, a set of listeners and every view in the layout. The panel then
 * takes over: resume, start, keyboard, focus, back, permission, activity-result, configuration,
 * message and menu callbacks are all forwarded to it after a null check, with an error logged if
 * it is missing. Panel events come back through the listeners. Text submit opens global search,
 * scheduling calls scheduleReminder, close finishes, change runs the base back handling, and
 * modify sets the activity result. The menu offers four fixed option ids, and visibility and
 * grouping rules link 10022 and 10023.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import app.torvenor.AppSettings;
import app.torvenor.MarkEditPanel;

import contacts.ContactItem;

import store.ScreenSizeProvider;

import logging.Logger;

import util.StringUtils;

import java.util.ArrayList;

import ru.talvovan.app_288000005791.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000005791.utils.FlowLayout;

public class MarkEditActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Formats the id in decimal after "mark=", so 42 gives "mark=42" and the unset default -1
     * gives "mark=-1".
     */
    public static String buildScreenKey(int i) {
        return String.format("mark=%d", i);
    }

    /**
     * Stays null until onCreate builds it. Every method that forwards to the panel copies this
     * field to a local and logs an error instead of calling it when it is null.
     */
    private MarkEditPanel markController = null;

    /**
     * -1 marks an unset id. onCreate resets these fields and then overwrites them from the bundle.
     * Nothing in this class changes them afterwards, so saveStateToBundle writes back the values
     * the activity was started with.
     */
    private int markIncrementId = -1;
    private int markSerId = -1;
    private int markNumId = -1;
    private int markElementId = -1;
    private int markElementType = -1;
    private int markFolderId = -1;
    private int markFlag = 0;
    private int markReminder = 0;
    /**
     * Null only when no bundle was found. With a bundle, onCreate reads it with an empty-string
     * fallback, and saveStateToBundle maps null to "" before storing.
     */
    private String markPeriodicReminder = null;
    private int markDateModify = 0;
    private String markText = "";

    /**
     * The key depends only on the increment id, so two editors opened for the same increment id
     * report the same key. Before onCreate has run, the key is built from -1.
     */
    @Override
    public String getScreenKey() {
        return buildScreenKey((markIncrementId));
    }

    /**
     * Empty body: any click delivered to this listener is ignored.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Order matters here. The layout is set first so findViewById can find the views. The fields
     * are then loaded from the bundle, the panel is constructed and scheduled, the views are
     * bound, and finally the panel is opened with the search text.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Inflated with a null parent, so setContentView supplies the root's layout parameters.
        View contentView = BaseActivity.getInflater(this).inflate(R.layout.activity_mark_edit_layout, null);
        setContentView(contentView);

        final LinearLayout markFlagLayout = (LinearLayout)this.findViewById(R.id.activityMarkEditMarkFlagLayout);
        final ImageView markFlagColor = (ImageView)this.findViewById(R.id.activityMarkEditMarkFlagColor);
        final TextView markFlagText = (TextView)this.findViewById(R.id.activityMarkEditMarkFlagText);
        final ImageView markFlagDropdown = (ImageView)this.findViewById(R.id.activityMarkEditMarkFlagDropdownImg);

        final LinearLayout markReminderLayout = (LinearLayout)this.findViewById(R.id.activityMarkEditMarkReminderLayout);
        final ImageView markReminderImage = (ImageView)this.findViewById(R.id.activityMarkEditMarkReminder);
        final TextView markReminderText = (TextView)this.findViewById(R.id.activityMarkEditMarkReminderText);
        final ImageView markReminderDropdown = (ImageView)this.findViewById(R.id.activityMarkEditMarkReminderDropdownImg);

        final EditTextWithKeyPrelistener markTextEdit = (EditTextWithKeyPrelistener)this.findViewById(R.id.activityMarkEditMarkText);

        final LinearLayout markSearchLayout = (LinearLayout)this.findViewById(R.id.activityMarkEditMarkSearchLayout);
        final ImageView markSearchImage = (ImageView)this.findViewById(R.id.activityMarkEditMarkSearchImg);

        final LinearLayout searchLayout = (LinearLayout)this.findViewById(R.id.markEditSearchLayout);
        final ImageView searchDefaultButton = (ImageView)this.findViewById(R.id.markEditSearchBtnDefault);

        final LinearLayout searchNavLayout = (LinearLayout)this.findViewById(R.id.markEditSearchNavigationLayout);
        final ImageView searchPrevButton = (ImageView)this.findViewById(R.id.markEditSearchNavigationPrevBtn);
        final ImageView searchNextButton = (ImageView)this.findViewById(R.id.markEditSearchNavigationNextBtn);
        final TextView searchNavText = (TextView)this.findViewById(R.id.markEditSearchNavigationText);
        final LinearLayout searchCloseLayout = (LinearLayout)this.findViewById(R.id.markEditSearchCloseLay);
        final ImageView searchCloseImage = (ImageView)this.findViewById(R.id.markEditSearchClose);
        final EditText searchText = (EditText)this.findViewById(R.id.markEditSearchText);
        final ImageView searchButton = (ImageView)this.findViewById(R.id.markEditSearchBtn);


        final ScrollView scrollView = (ScrollView)this.findViewById(R.id.activityMarkEditScrollView);

        final LinearLayout alarmCancelLayout = (LinearLayout)this.findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
        final ImageView alarmImage = (ImageView)this.findViewById(R.id.activityMarkEditMarkAlarmImg);
        final TextView alarmProlongButton = (TextView)this.findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
        final TextView alarmCancelButton = (TextView)this.findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);

        final ScrollView attachScrollView = (ScrollView)this.findViewById(R.id.activityMarkEditAttachmentsScrollView);
        final FlowLayout attachmentsLayout = (FlowLayout)this.findViewById(R.id.activityMarkEditAttachmentsLayout);

        final LinearLayout addImgLayout = (LinearLayout)findViewById(R.id.activityMarkEditAddImgLayout);

        final TextView addImgButton = (TextView)this.findViewById(R.id.activityMarkEditAddImgBtn);

        final TextView alarmCaptionText = (TextView)this.findViewById(R.id.activityMarkEditMarkAlarmCaption);

        final Button saveButton = (Button)this.findViewById(R.id.activityMarkEditBtnSave);
        final Button deleteButton = (Button)this.findViewById(R.id.activityMarkEditBtnDelete);
        final Button cancelButton = (Button)this.findViewById(R.id.activityMarkEditBtnCancel);
        final LinearLayout buttonsLayout  = (LinearLayout)findViewById(R.id.activityMarkEditBtnLayout);

        // contentView is the tree just passed to setContentView, so searching it finds the same
        // views as this.findViewById.
        final RelativeLayout textLayout  = (RelativeLayout)contentView.findViewById(R.id.activityMarkEditTextLayout);

        final Spinner flagSpinner = (Spinner)contentView.findViewById(R.id.activityMarkEditFlagSpinner);
        final Spinner alarmSpinner = (Spinner)contentView.findViewById(R.id.activityMarkEditAlarmSpinner);

        final LinearLayout favoriteMarkLayout = (LinearLayout)contentView.findViewById(R.id.activityMarkEditFavoriteLayout);
        final ImageView favoriteMarkImage = (ImageView)contentView.findViewById(R.id.activityMarkEditFavoriteImg);

        final LinearLayout goToMessageLayout = (LinearLayout)contentView.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
        final TextView goToMessageButton = (TextView)contentView.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);

        // Each bundle read below uses the current field value as its fallback, so these
        // assignments define what a missing key yields, such as -1 for ids and "" for text.
        markIncrementId = -1;
        markSerId = -1;
        markNumId = -1;
        markElementId = -1;
        markElementType = -1;
        markFolderId = -1;
        markFlag = 0;
        markReminder = 0;
        markPeriodicReminder = null;
        markDateModify = 0;
        markText = "";
        // Kept as a local and never stored in a field, so saveStateToBundle does not write
        // "mark_search_text".
        String realMarkSearchText = "";

        // When this returns null, every field keeps the default set just above.
        Bundle bundle = getStartBundle(icicle);

        if (bundle != null) {
            markIncrementId = BundleUtils.getInt(bundle, "mark_increment_id", markIncrementId);
            markSerId = BundleUtils.getInt(bundle, "mark_ser_id", markSerId);
            markNumId = BundleUtils.getInt(bundle, "mark_num_id", markNumId);
            // The element's type and id travel together as one string under this key.
            // saveStateToBundle writes the same key with formatElementId, so the pair survives a
            // save and restore.
            String sMarkEl = BundleUtils.getString(bundle, "bundle_param_element", "");
            Logger.ElementId elementId = ContactItem.parseElementId(sMarkEl);
            markElementType = elementId.type;
            markElementId = elementId.id;
            markFlag = BundleUtils.getInt(bundle, "mark_flag", markFlag);
            markReminder = BundleUtils.getInt(bundle, "mark_reminder", markReminder);
            markDateModify = BundleUtils.getInt(bundle, "mark_date_modify", markDateModify);
            markText = BundleUtils.getString(bundle, "mark_text", markText);
            markFolderId = BundleUtils.getInt(bundle, "mark_folder_id", markFolderId);
            realMarkSearchText = BundleUtils.getString(bundle, "mark_search_text", realMarkSearchText);
            // The fallback here is "", unlike the field's null default, which only survives when
            // there is no bundle at all.
            markPeriodicReminder = BundleUtils.getString(bundle, "mark_periodic_reminder", "");
        }

        // These final snapshots are the values handed to the panel constructor. Because they are
        // primitives and strings passed by value, reassigning the fields later would not affect
        // the panel.
        final int realMarkIncrementId = markIncrementId;
        final int realMarkSerId = markSerId;
        final int realMarkNumId = markNumId;
        final int realMarkElementId = markElementId;
        final int realMarkElementType = markElementType;
        final int realMarkFlag = markFlag;
        final int realMarkReminder = markReminder;
        final String realMarkPeriodicReminder = markPeriodicReminder;
        final int realMarkDateModify = markDateModify;
        final String realMarkText = markText;
        final int realMarkFolderId = markFolderId;

        // Turns a submitted search text into a global search. A null text becomes "", and the
        // search type extra is set to 3. The start is logged with the search string appended to
        // the message.
        MarkEditPanel.OnTextSubmitListener onTextSubmitListener = new MarkEditPanel.OnTextSubmitListener() {
            @Override
            public void onSubmit(String text) {
                Intent intent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
                String searchString = StringUtils.defaultIfNull(text, "");
                BundleUtils.putIntExtra(intent, "global_search_type", 3);
                BundleUtils.putStringExtra(intent, "global_search_string", searchString);
                BaseActivity.startActivityLogged(MarkEditActivity.this, intent, "mea:goto global_search from mark_edit t=" + searchString);
            }
        };

        // Passes the four schedule values straight to scheduleReminder, which this class inherits
        // rather than declares.
        MarkEditPanel.OnScheduleListener onScheduleListener = new MarkEditPanel.OnScheduleListener() {
            @Override
            public void onScheduled(int repeat, int delay, int alarm, long out_date) {
                MarkEditActivity.this.scheduleReminder(repeat, delay, alarm, out_date);
            }
        };
        // Ends the activity with finish, so this path skips the onBackPressed override and its
        // forwarding to the panel.
        MarkEditPanel.OnCloseListener onCloseListener = new MarkEditPanel.OnCloseListener() {
            @Override
            public void onClosed() {
                MarkEditActivity.this.finish();
            }
        };
        // Calls callSuperBackPressed rather than onBackPressed, because this class's onBackPressed
        // hands control back to the panel instead of running the base back handling.
        MarkEditPanel.OnChangeListener onChangeListener = new MarkEditPanel.OnChangeListener() {
            @Override
            public void onChanged() {
                MarkEditActivity.this.callSuperBackPressed();
            }
        };
        // Only a positive id sets a result. For example, 57 sets RESULT_OK with 57 under
        // "mark_edit_increment_id_param", while 0 or a negative id leaves any earlier result
        // unchanged.
        MarkEditPanel.OnModifyListener onModifyListener = new MarkEditPanel.OnModifyListener() {
            @Override
            public void onModified(int markIncrementId) {
                if (markIncrementId > 0) {
                    Logger.logDebug("MARKINCRID", "setModifyResult");
                    Intent intent = new Intent();
                    BundleUtils.putIntExtra(intent, "mark_edit_increment_id_param", markIncrementId);
                    MarkEditActivity.this.setResult(RESULT_OK, intent);
                }
            }
        };
        // Reads getDisplaySize at each call rather than once, so the panel sees the current size
        // after the display changes.
        ScreenSizeProvider screenSizeProvider = new ScreenSizeProvider(){
            @Override
            public Point getScreenSize() {
                return MarkEditActivity.this.getDisplaySize();
            }
        };
        markController = new MarkEditPanel(
                this,
                realMarkIncrementId,
                realMarkSerId,
                realMarkNumId,
                realMarkElementId,
                realMarkElementType,
                realMarkFlag,
                realMarkReminder,
                realMarkPeriodicReminder,
                realMarkDateModify,
                realMarkText,
                realMarkFolderId,
                onTextSubmitListener,
                onScheduleListener,
                onCloseListener,
                onChangeListener,
                onModifyListener,
                screenSizeProvider

        );
        // Runs before bindViews, so at this point the panel holds only its data and listeners, not
        // the views.
        markController.onSchedule();

        // The arguments are positional, and many share a type (LinearLayout, ImageView, TextView).
        // Reordering them still compiles but binds the wrong views.
        markController.bindViews(
                markFlagLayout, markFlagColor, markFlagText, markFlagDropdown,
                markReminderLayout, markReminderImage, markReminderText, markReminderDropdown,
                markTextEdit,
                scrollView,
                cancelButton, deleteButton, saveButton,
                alarmCancelLayout, alarmImage, alarmCaptionText, alarmProlongButton, alarmCancelButton,
                attachScrollView, attachmentsLayout, addImgLayout,
                alarmSpinner, flagSpinner,
                textLayout,
                searchText,
                searchLayout, searchDefaultButton,
                searchNavLayout, searchPrevButton, searchNextButton, searchNavText,
                searchCloseLayout, searchCloseImage,
                markSearchLayout, markSearchImage,
                searchButton,
                addImgButton, buttonsLayout,
                favoriteMarkLayout, favoriteMarkImage,
                goToMessageLayout, goToMessageButton
        );

        // Opens the panel last, after the views are bound, passing the search text from the bundle
        // or "" when none was given.
        markController.openWithText(realMarkSearchText);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The base class resumes first; the panel is resumed only if onCreate created it.
     */
    @Override
    public void onResume() {
        super.onResume();
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.onResume();
        } else {
            Logger.logError("markRepresentationController", "onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Scrolls the panel to the top on every start, including when the user returns from another
     * activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.scrollToTop();
        } else {
            Logger.logError("markRepresentationController", "onStart");
        }
    }

    /**
     * A null bundle is a no-op. Any exception is swallowed, so keys written before the failure
     * stay in the bundle and later keys are missing. The keys match the ones onCreate reads.
     */
    @Override
    public void saveStateToBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            BundleUtils.putInt(bundle, "mark_increment_id", markIncrementId);
            BundleUtils.putInt(bundle, "mark_ser_id", markSerId);
            BundleUtils.putInt(bundle, "mark_num_id", markNumId);
            // The inverse of parseElementId in onCreate: it folds the type and id back into the
            // single string stored under "bundle_param_element".
            String sMarkEl = ContactItem.formatElementId(markElementType, markElementId);
            BundleUtils.putString(bundle, "bundle_param_element", sMarkEl);
            BundleUtils.putInt(bundle, "mark_flag", markFlag);
            BundleUtils.putInt(bundle, "mark_reminder", markReminder);
            BundleUtils.putString(bundle, "mark_periodic_reminder", StringUtils.defaultIfNull(markPeriodicReminder, ""));
            BundleUtils.putInt(bundle, "mark_date_modify", markDateModify);
            BundleUtils.putString(bundle, "mark_text", StringUtils.defaultIfNull(markText, ""));
            BundleUtils.putInt(bundle, "mark_folder_id", markFolderId);
        } catch (Exception e) {
        }
    }

    /**
     * When the panel exists, saveThen decides how the runnable is run and what is returned.
     * Without a panel, the base class handles the interception.
     */
    @Override
    public boolean interceptAction(Runnable runnable) {
        if (markController != null) {
            return markController.saveThen(runnable);
        } else {
            return super.interceptAction(runnable);
        }
    }

    /**
     * A non-null caption from the panel wins. A null caption, or a missing panel, falls through to
     * the base class caption.
     */
    @Override
    public String getOptionCaptionById(int optionId) {
        MarkEditPanel panel = markController;
        if (panel != null) {
            String caption = panel.getActionTitle(optionId);
            if (caption != null) {
                return caption;
            }
        } else {
            Logger.logError("markRepresentationController", "getOptionCaptionById");
        }
        return super.getOptionCaptionById(optionId);
    }

    /**
     * A custom header is built only when the default action bar is not in use and the title,
     * custom layout and toolbar views all exist. The custom layout is emptied first, so repeated
     * calls replace the header rather than stacking copies.
     */
    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        if (!isDefaultActionBar()) {
            if (actionBarTitleView != null && actionBarCustomLayout != null && toolbarView != null) {
                actionBarTitleView.setVisibility(View.GONE);
                actionBarCustomLayout.removeAllViews();

                // Reuses a shared action bar layout and hides the parts not wanted here: the back
                // button, the typing animation and the left and right areas.
                View actionBarLayout = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout AppBarUserClickableLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout AppBarUserLeftLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout AppBarUserRightLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserRightLayout);

                ImageButton appBarBackBtn = (ImageButton) actionBarLayout.findViewById(R.id.AppBarBackBtn);
                appBarBackBtn.setVisibility(View.GONE);

                ImageView AppBarUserPhoto = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserPhoto);
                ImageView AppBarUserStatus = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserStatus);
                ImageView AppBarUserAlarmAnimation = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView AppBarUserTypingAnimation = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserTypingAnimation);
                AppBarUserTypingAnimation.setVisibility(View.GONE);

                TextView AppBarUserName = (TextView) actionBarLayout.findViewById(R.id.AppBarUserName);
                ViewUtils.applyTextStyle(AppBarUserName, this);
                ViewUtils.setTextColor(AppBarUserName, AppSettings.getActionBarTitleColor());
                // Keeps the current typeface family and only adds bold weight.
                AppBarUserName.setTypeface(AppBarUserName.getTypeface(), Typeface.BOLD);
                // Clearing the listeners here and on the clickable layout below leaves taps on the
                // header inert.
                AppBarUserName.setOnClickListener(null);

                TextView AppBarUserExStatus = (TextView) actionBarLayout.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTextStyle(AppBarUserExStatus, this);
                ViewUtils.setTextColor(AppBarUserExStatus, AppSettings.getActionBarSubtitleColor());

                // The same 5dp value is applied to the toolbar's left and right sides and to the
                // custom layout's left side.
                int toolbarPadding = ViewUtils.dpToPx(5.0F, this);
                int toolbarRightPadding = ViewUtils.dpToPx(5.0F, this);

                toolbarView.setPadding(toolbarPadding, 0, toolbarRightPadding, 0);

                if (AppBarUserClickableLayout != null) {
                    AppBarUserClickableLayout.setOnClickListener(null);
                }

                if (AppBarUserLeftLayout != null) {
                    AppBarUserLeftLayout.setVisibility(View.GONE);
                }

                if (AppBarUserRightLayout != null) {
                    AppBarUserRightLayout.setVisibility(View.GONE);
                }

                actionBarCustomLayout.addView(actionBarLayout);

                actionBarCustomLayout.setVisibility(View.VISIBLE);
                actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarCustomLayout.setPadding(toolbarPadding, 0, 0, 0);
                MarkEditPanel panel = markController;
                if (panel != null) {

                    // The panel fills the name and subtitle views with the mark's own header text.
                    panel.setHeaderViews(AppBarUserName, AppBarUserExStatus);


                    panel.setShowMarkLink(true);
                    panel.updateMarkInfo();
                } else {
                    Logger.logError("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }
            // Runs whenever the default bar is not in use, even when the views were missing and no
            // header was built.
            setActionBarCustomized(true);
        }
        // Runs on every invalidation, including with the default bar. When the custom header was
        // just built, updateMarkInfo is therefore called twice in one pass.
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.updateMarkInfo();
        } else {
            Logger.logError("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }

        // Forces the new or updated header to be measured and redrawn.
        if (actionBarCustomLayout != null) {
            actionBarCustomLayout.requestLayout();
            actionBarCustomLayout.invalidate();
        }
    }

    /**
     * The base class sees each message first. The panel only receives messages the base did not
     * consume, and without a panel an unconsumed message returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        } else if (markController != null) {
            return markController.handleMessage(msg);
        } else {
            Logger.logError("markRepresentationController", "handleMessage");
            return false;
        }
    }

    /**
     * The base class reacts before the panel, and both receive the same keyboard height.
     */
    @Override
    public void beforeKeyboardHide(int keyboardHeight) {
        super.beforeKeyboardHide(keyboardHeight);
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.beforeKeyboardHide(keyboardHeight);
        } else {
            Logger.logError("markRepresentationController", "beforeKeyboardHide");
        }
    }

    @Override
    public void beforeKeyboardShow(int keyboardHeight) {
        super.beforeKeyboardShow(keyboardHeight);
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.beforeKeyboardShow(keyboardHeight);
        } else {
            Logger.logError("markRepresentationController", "beforeKeyboardShow");
        }
    }

    /**
     * Without a panel, the error is logged and an empty string is returned as the preview.
     */
    @Override
    public String getInfoForRvsid(Logger.ElementId goalEI) {
        MarkEditPanel panel = markController;
        if (panel != null) {
            return panel.getPreviewText(goalEI);
        } else {
            Logger.logError("markRepresentationController", "getInfoForRVSID");
        }
        return "";
    }

    /**
     * Permission results go only to the panel; the base implementation is not called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.logError("markRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.onFocusChanged(hasFocus);
        } else {
            Logger.logError("markRepresentationController", "onWindowFocusChanged");
        }
    }

    /**
     * Back handling is delegated entirely. The base back behaviour runs only when the panel
     * reports a change, which calls callSuperBackPressed. Without a panel, pressing back only logs
     * an error.
     */
    @Override
    public void onBackPressed() {
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.onBackPressed();
        } else {
            Logger.logError("markRepresentationController", "onBackPressed");
        }
    }

    /**
     * The toolbar back icon takes the same path as the hardware back key.
     */
    @Override
    public void onBackIconClick() {
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.onBackPressed();
        } else {
            Logger.logError("markRepresentationController", "onBackIconClick");
        }
    }

    /**
     * Results are passed to the base class first, then to the panel with the same request code,
     * result code and data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logError("markRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MarkEditPanel panel = markController;
        if (panel != null) {
            panel.onConfigurationChanged(newConfig);
        } else {
            Logger.logError("markRepresentationController", "onConfigurationChanged");
        }
    }

    /**
     * The panel gets the first chance at the click. If it returns false, or there is no panel, the
     * base class handles the id. A true from the panel is returned as is.
     */
    @Override
    public boolean processOptionClick(int id) {
        boolean done = true;
        MarkEditPanel panel = markController;
        if (panel != null) {
            done = panel.onMenuAction(id);
        } else {
            done = false;
            Logger.logError("markRepresentationController", "processOptionClick");
        }

        if (!done) {
            return super.processOptionClick(id);
        } else {
            return done;
        }
    }

    /**
     * The element appears as type:id. With no bundle, for example, every value prints as -1,
     * giving markEl=-1:-1.
     */
    @Override
    public String getDebugDescription() {
        return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", markIncrementId, markSerId, markNumId, markElementType, markElementId, markFolderId);
    }

    /**
     * Appends the four option ids in a fixed order. A null list is ignored, and a list that
     * already holds these ids receives duplicates.
     */
    @Override
    public void fillOptionIds(ArrayList<Integer> options) {
        if (options == null)
            return;

        options.add(10022);
        options.add(10023);
        options.add(10024);
        options.add(10025);
    }

    /**
     * A true from the panel's isActionEnabled makes the option visible. Otherwise the base class
     * decides, so an option the panel does not enable can still be shown if the base reports it
     * visible.
     */
    @Override
    public boolean isOptionVisible(int optionId) {
        MarkEditPanel panel = markController;

        boolean done = false;
        if (panel != null) {
            done = panel.isActionEnabled(optionId);
        } else {
            Logger.logError("markRepresentationController", "isOptionVisible");
        }

        if (!done) {
            return super.isOptionVisible(optionId);
        } else {
            return done;
        }
    }

    /**
     * Only the four mark options are built here; every other id goes to the base class. Each
     * option gets its own drawable spec, and a selected option would show the tick icon instead.
     */
    @Override
    public BaseActivity.OptionItem createOptionItem(int optionId) {
        switch (optionId) {
            case 10022:
            case 10023:
            case 10024:
            case 10025: {
                // Uses isMenuOptionVisible rather than isOptionVisible, so the pairing rule
                // between 10022 and 10023 is applied before the item is built.
                boolean isVisibleOption = isMenuOptionVisible(optionId);
                boolean isSelected = isMenuOptionSelected(optionId);
                String s = null;
                switch (optionId) {
                    case 10022:
                        s = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
                        break;
                    case 10023:
                        s = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
                        break;
                    case 10024:
                        s = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
                        break;
                    case 10025:
                        s = "@drawable;vmg_empty_scale=2f;vmg_app_close";
                        break;
                }
                return buildOptionItem(optionId, isVisibleOption, hasGroupedPrevious(optionId),
                        hasGroupedNext(optionId), isSelected ? "vmg_menu_tick" : s);
            }
        }
        return super.createOptionItem(optionId);
    }

    /**
     * Each option must first pass isOptionVisible. After that, 10022, 10024 and 10025 show, but
     * 10023 shows only when 10022 is not visible. For example, if both are enabled, 10022 shows
     * and 10023 is hidden. Any other id returns false.
     */
    public boolean isMenuOptionVisible(int optionId) {
        if (!isOptionVisible(optionId)) {
            return false;
        }
        switch (optionId) {
            case 10022:
                return true;
            case 10023:
                return !isOptionVisible(10022);
            case 10024:
            case 10025:
                return true;
        }
        return false;
    }

    // Options 10022 and 10023 form a pair shown next to each other.
    public boolean hasGroupedNext(int optionId) {
        // For example, if isOptionVisible(10022) is true, isMenuOptionVisible(10023) returns
        // false, so hasGroupedNext(10022) is false in that case.
        switch (optionId) {
            case 10022:
                return isMenuOptionVisible(10023);
        }
        return false;
    }

    /**
     * For 10024 and any id not listed, there is no grouped option before it. 10023 counts as
     * grouped with 10022 whenever 10022 is shown (isMenuOptionVisible).
     */
    public boolean hasGroupedPrevious(int optionId) {
        switch (optionId) {
            case 10024:
                return false;
            case 10023:
                return isMenuOptionVisible(10022);
        }
        return false;
    }

    /**
     * Returns false for every id, so createOptionItem never picks the tick icon through this
     * method.
     */
    public boolean isMenuOptionSelected(int optionId) {
        return false;
    }

    /**
     * Public entry to the base class back handling. It lets the change listener close the screen
     * without passing through this class's onBackPressed, which would forward to the panel again.
     */
    public void callSuperBackPressed() {
        super.onBackPressed();
    }
}
