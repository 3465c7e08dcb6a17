/*
 * Shows the all_marks screen of marks. onCreate reads a reminder flag from the launching intent,
 * looks up the views, hides the search button and passes everything to a MarksPresenter. The
 * presenter reports chosen items back through a listener that calls openMark. The activity
 * forwards start, resume, pause and stop, new intents, search visibility changes, handler messages
 * and activity results to the presenter. When the presenter is null, each forwarding call except
 * the search visibility change is logged through AppMonitor.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import core.AppMonitor;
import contacts.ContactItem;
import app.torvenor.MarksPresenter;
import listeners.ObjectOpenListener;
import util.StringUtils;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener {
    public static String getPageKey() {
        // Static so other code can get this screen's key without an instance; getScreenKey returns
        // the same value.
        return "all_marks";
    }

    @Override
    public String getScreenKey() {
        return getPageKey();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which return null for ids that are not in
        // this layout.
        setContentView(R.layout.other_user_marks_fragment_layout);

        Intent intent = getIntent();
        // Stays false when there is no intent or the extra is absent, so the presenter is not
        // asked to open a reminder.
        boolean tryOpenReminder = false;

        if (intent != null) {
            tryOpenReminder = BundleUtils.getBooleanExtra(intent, "marks_try_open_reminder", false);
        }

        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.otherUserMarksListViewLayout);
        ListView listView = (ListView) findViewById(R.id.otherUserMarksListView);
        ScrollView noMarksScrollView = (ScrollView) findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksReminderLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaptionText = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionText);
        TextView noMarksCaptionTextInvisible = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout noMarksAddMarkLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        LinearLayout noMarksTotalLayout = (LinearLayout)findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksDummyBottomLayout = (LinearLayout)findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        LinearLayout filterLayout = (LinearLayout) findViewById(R.id.otherUserMarksFilterLayout);
        ImageView addMarkImg = (ImageView) findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout sendMarkPanel = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);
        LinearLayout searchLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchLayout);
        LinearLayout searchNavigationLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchNavigationLayout);
        LinearLayout searchCloseLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose = (ImageView)findViewById(R.id.otherUserMarksSearchClose);
        LinearLayout searchEditLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchText = (EditText)findViewById(R.id.otherUserMarksSearchText);
        ImageView searchBtn = (ImageView)findViewById(R.id.otherUserMarksSearchBtn);
        ImageView searchProgress = (ImageView)findViewById(R.id.otherUserMarksSearchProgress);
        ImageView searchBtnDefault = (ImageView)findViewById(R.id.otherUserMarksSearchBtnDefault);
        ImageView searchNavigationPrevBtn = (ImageView)findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView searchNavigationNextBtn = (ImageView)findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        TextView searchNavigationText = (TextView)findViewById(R.id.otherUserMarksSearchNavigationText);
        LinearLayout colorFilterLayout = (LinearLayout)findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = (Spinner)findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage = (ImageView)findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout searchBtnLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = (ImageView)findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        LinearLayout reminderFilterLayout = (LinearLayout)findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = (Spinner)findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = (ImageView)findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout preloaderLayout = (LinearLayout)findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = (ImageView)findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        // Hidden before bind, so the presenter gets the search button already gone; a null view is
        // skipped here.
        if (searchBtn != null) {
            searchBtn.setVisibility(View.GONE);
        }

        // The reminder flag is given only when the presenter is created; later intents reach it
        // through handleNewIntent instead.
        controller = new MarksPresenter(this, new ObjectOpenListener() {
            @Override
            public void onOpen(ContactItem contactItem, int pageType) {
                // openMark receives exactly the contact and page type that the presenter reports.
                openMark(contactItem, pageType);
            }
        }, tryOpenReminder);

        // The arguments are matched by position, so keep this order in step with bind's parameter
        // list. The 15th argument is null, so the presenter gets no view in that position.
        controller.bind(baseLayout, listViewLayout, listView, noMarksScrollView, noMarksReminderLayout, noMarksReminderMessage,
                noMarksReminderButtonHide, noMarksCaptionText, noMarksCaptionTextInvisible, noMarksAddMarkLayout, noMarksTotalLayout,
                noMarksDummyBottomLayout, filterLayout, addMarkImg, null, sendMarkPanel, searchLayout, searchNavigationLayout, searchCloseLayout,
                searchClose, searchEditLayout, searchText, searchBtn, searchProgress, searchBtnDefault, searchNavigationPrevBtn, searchNavigationNextBtn,
                searchNavigationText, colorFilterLayout, colorFilter, colorFilterImage, searchBtnLayout, searchBtnFromFilters,
                reminderFilterLayout, reminderFilter, reminderFilterImage, preloaderLayout, preloaderImageView);
    }

    @Override
    public void onInitView() {
        super.onInitView();
        setActionBarTitle(StringUtils.getString(this, R.string.action_attention_on_name));
        setupActionBar();
    }

    @Override
    public int getPageType() {
        // A fixed value that this screen reports to the base class.
        return 3;
    }

    @Override
    public void onSearchVisibilityChanged(boolean visible) {
        // Forwarded only when the presenter exists; a null presenter is not logged here, unlike in
        // the lifecycle methods.
        if (controller != null) {
            controller.onSearchVisibilityChanged(visible);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Lets the presenter handle a new intent when this activity receives one through
        // onNewIntent without being recreated.
        if (controller != null) controller.handleNewIntent(intent);
        else AppMonitor.logMissingController("attentionOnRepresentationController", "onNewIntent");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Calls super first, then the presenter; a null presenter is logged under the same name as
        // in the other forwarding methods.
        if  (controller != null) controller.onStart();
        else AppMonitor.logMissingController("attentionOnRepresentationController", "onStart");
    }

    @Override
    public String getScreenName() {
        return "AttentionOnActivity";
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // The presenter is refreshed on every resume, after the base class has resumed.
        if (controller != null) controller.onResume();
        else AppMonitor.logMissingController("attentionOnRepresentationController", "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();

        // The presenter stops after the base class has stopped.
        if  (controller != null) controller.onStop();
        else AppMonitor.logMissingController("attentionOnRepresentationController", "onStop");
    }

    @Override
    public void onPause() {
        // Here super.onPause runs before the presenter is paused.
        super.onPause();

        if (controller != null) {
            controller.onPause();
        }
        else {
            AppMonitor.logMissingController("attentionOnRepresentationController", "onPause");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; the presenter sees only messages the base class
        // did not handle. Without a presenter, the method returns false.
        if (super.handleMessage(msg)) return true;

        if (controller != null) return controller.handleMessage(msg);

        AppMonitor.logMissingController("attentionOnRepresentationController", "handleMessage");

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result reaches the presenter after the base class has handled it.
        if (controller != null) controller.handleActivityResult(requestCode, resultCode, data);
        else AppMonitor.logMissingController("attentionOnRepresentationController", "onActivityResult");
    }
    /**
     * Null until onCreate creates it, so every forwarding method checks it before use.
     */
    private MarksPresenter controller;

}
