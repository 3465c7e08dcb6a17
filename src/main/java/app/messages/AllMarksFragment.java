/*
 * Hosts the all-marks screen by inflating one layout, looking up its alarm, search, filter, list,
 * empty-state, preloader and favorite views, and handing every one of them to a MarksPresenter
 * that does the real work. Creation arguments come from newInstance, and saveState writes the
 * presenter's view mode and filter values under the same keys that initViews reads, so a restored
 * instance starts with the same settings. Pause, resume and handler messages reach the presenter
 * only after initViews has created it. Start, resume and creation are also reported to the host
 * activity, which the unchecked casts require to be a ContactsMainMenuActivity.
 */
package app.messages;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.torvenor.MarksPresenter;

import ru.talvovan.app_288000005791.ContactsMainMenuActivity;
import ru.talvovan.app_288000005791.R;

public class AllMarksFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Fixed key that getTabName returns for every instance, whatever tab_name argument the
     * instance was created with.
     */
    public static String getAllMarksTabKey()
    {
        return "main:all_marks";
    }


    public static AllMarksFragment newInstance(String tabName, boolean needToShowActiveRemindersOnOpen) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        // The flag is stored as the text "true" or "false". initViews enables it only when the
        // stored text equals String.valueOf(true), so a missing key (read as "") means false.
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(needToShowActiveRemindersOnOpen));

        AllMarksFragment result = new AllMarksFragment();
        result.setArguments(args);
        return result;
    }


    /**
     * Read from the arguments or the saved state in initViews and used only as the source passed
     * to onFragmentEvent. It stays null until initViews has run.
     */
    private String tabName;
    /**
     * Created once per inflated view in initViews. It is null before that, which is why every
     * delegating method checks it first.
     */
    private MarksPresenter marksPresenter;

    /**
     * Keeps initViews from binding the same view twice. onCreateView resets it to false whenever
     * it inflates a fresh view.
     */
    private boolean viewInitialized = false;

    public AllMarksFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // super.onPause runs first, so the base class has already unregistered the subscriptions
        // and removed pending runnables before the presenter pauses.
        if (marksPresenter != null) {
            marksPresenter.onPause();
        }
    }

    @Override
    public void onResume() {
        // The base onResume re-registers the subscriptions, including the one initViews adds with
        // addTask. The activity is notified next, and only then is the presenter resumed.
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).onFragmentEvent(tabName, "allMarksFragment_resume");
        if (marksPresenter != null) {
            marksPresenter.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).onFragmentEvent(tabName, "allMarksFragment_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        // Any exception is swallowed, so a failure part-way leaves only the keys written before
        // it.
        try {
            BundleUtils.putString(outState, "tab_name", tabName);
            // Without a presenter only tab_name is saved, and a restore then falls back to view
            // mode 1 and filters 0. The reminders flag is never saved, so a restored instance
            // always starts with it false.
            if (marksPresenter != null) {
                BundleUtils.putInt(outState, "MARKS_VIEW_MODE", marksPresenter.getMarksViewMode());
                BundleUtils.putInt(outState, "COLOR_FILTER_VALUE", marksPresenter.getColorFilterValue());
                BundleUtils.putInt(outState, "REMINDER_FILTER_VALUE", marksPresenter.getReminderFilterValue());
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public String getTabName() {
        return getAllMarksTabKey();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance and consumes active-tab-changed messages addressed
        // to this fragment. All other messages go to the presenter, or are reported unhandled if
        // it does not exist yet.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (marksPresenter != null) {
            return marksPresenter.handleMessage(msg);
        }

        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is held only through a weak reference, and onDestroyView clears it. The else
        // branch is therefore reached only while the old view is still cached: it is detached from
        // its previous parent and returned, and initViews is not run again, so the existing
        // presenter keeps its bindings.
        if (getCachedView() == null) {
            View result = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
            // Cleared so that initViews binds the newly inflated view instead of returning at its
            // guard.
            this.viewInitialized = false;
            setCachedView(result);
            initViews(result, savedInstanceState);
        } else {
            detachCachedView();
        }
        return getCachedView();
    }

    public void initViews(View v, Bundle savedInstanceState) {
        if (viewInitialized) {
            return;
        }

        if (v == null) {
            return;
        }

        boolean needToShowActiveReminders = false;

        // These defaults match the fallbacks passed to getInt below, so a missing bundle and
        // missing keys give the same result.
        int marksViewMode = 1;
        int colorFilterValue = 0;
        int reminderFilterValue = 0;

        // A non-null saved state wins over the creation arguments. For example, the first creation
        // has a null saved state and reads the newInstance bundle, which holds no mode keys, so it
        // gets mode 1 and filters 0. A restore reads the saved bundle with its stored mode and
        // filters.
        Bundle bundle = resolveArguments(savedInstanceState);
        if (bundle != null) {
            tabName = BundleUtils.getString(bundle, "tab_name", "");

            needToShowActiveReminders = BundleUtils.getString(bundle, "NEED_TO_SHOW_ACTIVE_REMINDERS", "").equals(String.valueOf(true));

            marksViewMode = BundleUtils.getInt(bundle, "MARKS_VIEW_MODE", 1);
            colorFilterValue = BundleUtils.getInt(bundle, "COLOR_FILTER_VALUE", 0);
            reminderFilterValue = BundleUtils.getInt(bundle, "REMINDER_FILTER_VALUE", 0);
        }

        // This subscription with a null owner is registered by BaseFragment in onResume and
        // unregistered in onPause.
        addTask(null, 3);

        /**
         * Инициализируем все объекты которые нужно будет показывать
         */
        LinearLayout allMarksAlarmsLayout = v.findViewById(R.id.allMarksAlarmsLayout);
        ImageView allMarksAlarmImage = v.findViewById(R.id.allMarksAlarmImage);
        TextView allMarksAlarmCaption = v.findViewById(R.id.allMarksAlarmCaption);
        RelativeLayout allMarksAlarmAnimationLayout = v.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView allMarksAlarmAnimationCountText = v.findViewById(R.id.allMarksAlarmAnimationCountText);

        LinearLayout allMarksFragmentSearchLayout = v.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView allMarksFragmentSearchBtn = v.findViewById(R.id.allMarksFragmentSearchBtn);
        LinearLayout allMarksFragmentSearchEditLayout = v.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText allMarksFragmentSearchText = v.findViewById(R.id.allMarksFragmentSearchText);
        LinearLayout allMarksFragmentSearchBtnDefaultLayout = v.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView allMarksFragmentSearchBtnDefault = v.findViewById(R.id.allMarksFragmentSearchBtnDefault);
        ImageView allMarksFragmentSearchProgress = v.findViewById(R.id.allMarksFragmentSearchProgress);
        LinearLayout allMarksFragmentSearchNavigationLayout = v.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView allMarksFragmentSearchNavigationText = v.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView allMarksFragmentSearchNavigationNextBtn = v.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView allMarksFragmentSearchNavigationPrevBtn = v.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);
        LinearLayout allMarksFragmentSearchCloseLayout = v.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView allMarksFragmentSearchClose = v.findViewById(R.id.allMarksFragmentSearchClose);

        LinearLayout allMarksFragmentDropFiltersImgLayout = v.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView allMarksFragmentDropFiltersImg = v.findViewById(R.id.allMarksFragmentDropFiltersImg);


        LinearLayout allMarksFragmentFilterLayout = v.findViewById(R.id.allMarksFragmentFilterLayout);

        LinearLayout allMarksFragmentColorFilterLayout = v.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner allMarksFragmentColorFilter = v.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView allMarksFragmentColorFilterImage = v.findViewById(R.id.allMarksFragmentColorFilterImage);

        LinearLayout allMarksFragmentReminderFilterLayout = v.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner allMarksFragmentReminderFilter = v.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView allMarksFragmentReminderFilterImage = v.findViewById(R.id.allMarksFragmentReminderFilterImage);

        LinearLayout allMarksFragmentSearchBtnLayout = v.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView allMarksFragmentSearchBtnFromFilters = v.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

        LinearLayout allMarksFragmentTotalMarksListViewLayout = v.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView allMarksFragmentTotalMarksListView = v.findViewById(R.id.allMarksFragmentTotalMarksListView);

        LinearLayout allMarksFragmentLastMarksListViewLayout = v.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView allMarksFragmentLastMarksExpandableListView = v.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);

        LinearLayout noMarksTotalLayout = v.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);

        LinearLayout allMarksFragmentNoMarksReminderLayout = v.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView allMarksFragmentNoMarksReminderMessage = v.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView allMarksFragmentNoMarksReminderButtonHide = v.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);

        TextView allMarksFragmentNoMarksCaptionText = v.findViewById(R.id.allMarksFragmentNoMarksCaptionText);
        LinearLayout allMarksFragmentPreloaderLayout = v.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView allMarksFragmentPreloaderImageView = v.findViewById(R.id.allMarksFragmentPreloaderImageView);

        LinearLayout allMarksFragmentFavoriteLayout = v.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView allMarksFragmentFavoriteImg = v.findViewById(R.id.allMarksFragmentFavoriteImg);

        // The presenter is built from the resolved values before bindViews runs. bindViews takes
        // every view by position, and many of them share a type (LinearLayout, ImageView,
        // TextView), so swapping two arguments still compiles but binds the wrong views.
        marksPresenter = new MarksPresenter(getHostActivity(), this, marksViewMode, needToShowActiveReminders, colorFilterValue, reminderFilterValue);
        marksPresenter.bindViews(
                allMarksAlarmsLayout,
                allMarksAlarmImage,
                allMarksAlarmCaption,
                allMarksAlarmAnimationLayout,
                allMarksAlarmAnimationCountText,

                allMarksFragmentSearchLayout,
                allMarksFragmentSearchBtn,
                allMarksFragmentSearchEditLayout,
                allMarksFragmentSearchText,
                allMarksFragmentSearchBtnDefaultLayout,
                allMarksFragmentSearchBtnDefault,
                allMarksFragmentSearchProgress,
                allMarksFragmentSearchNavigationLayout,
                allMarksFragmentSearchNavigationText,
                allMarksFragmentSearchNavigationNextBtn,
                allMarksFragmentSearchNavigationPrevBtn,
                allMarksFragmentSearchCloseLayout,
                allMarksFragmentSearchClose,
                allMarksFragmentDropFiltersImgLayout,
                allMarksFragmentDropFiltersImg,

                allMarksFragmentFilterLayout,
                allMarksFragmentColorFilterLayout,
                allMarksFragmentColorFilter,
                allMarksFragmentColorFilterImage,
                allMarksFragmentReminderFilterLayout,
                allMarksFragmentReminderFilter,
                allMarksFragmentReminderFilterImage,

                allMarksFragmentSearchBtnLayout,
                allMarksFragmentSearchBtnFromFilters,

                allMarksFragmentTotalMarksListViewLayout,
                allMarksFragmentTotalMarksListView,

                allMarksFragmentLastMarksListViewLayout,
                allMarksFragmentLastMarksExpandableListView,

                noMarksTotalLayout,
                allMarksFragmentNoMarksReminderLayout,
                allMarksFragmentNoMarksReminderMessage,
                allMarksFragmentNoMarksReminderButtonHide,
                allMarksFragmentNoMarksCaptionText,

                allMarksFragmentPreloaderLayout,
                allMarksFragmentPreloaderImageView,

                allMarksFragmentFavoriteLayout,
                allMarksFragmentFavoriteImg
        );

        ((ContactsMainMenuActivity) getActivity()).onFragmentEvent(tabName, "allMarksFragment_create");

        // Set only after all steps succeed. If a lookup or the presenter throws, the flag stays
        // false and the next call to initViews tries again.
        viewInitialized = true;
    }

    /**
     * Does nothing before initViews has created the presenter.
     */
    public void reloadMarks() {
        if (marksPresenter != null) {
            marksPresenter.reloadMarks();
        }
    }
}
