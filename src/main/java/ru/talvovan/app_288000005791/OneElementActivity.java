/*
 * Shows a single element, identified by a category id and an element id, as a set of tabbed
 * fragments, and hands most of the work to an ElementTabController. onCreate passes the launch or
 * saved arguments to initFromBundle. That method parses the ids, looks up the element, builds a
 * target builder for each tab and a string map of start parameters, then creates the controller
 * with callbacks that ask which fragment is current, and launches the first fragment. Lifecycle
 * events, menu queries, messages, back presses and activity results go to the controller or to its
 * current fragment once its type is checked. The elementId and categoryId fields are set once and
 * are shared by the notification filters and the menu helpers.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.messages.BaseFragment;
import app.messages.ElementInfoFragment;
import app.messages.ForumFragment;
import app.messages.OneElementMarksFragment;
import app.messages.OneElementMessagesFragment;
import app.messages.OtherUserPublicFilesFragment;

import contacts.ContactItem;
import elements.ElementFactory;

import com.google.android.material.tabs.TabLayout;

import app.torvenor.AppSettings;
import app.torvenor.ElementTabController;

import app.adapters.FileTarget;

import common.NumberUtils;
import logging.Logger;

import app.forum.ChannelSettings;
import app.forums.ForumCounters;

import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ShareLinks;
import app.animation.BundleUtils;
import styling.ViewStyler;
import app.animation.ActivityResultHelper;

import ru.talvovan.app_288000005791.utils.VerticalViewPager;

/**
 * Nearly every override reads elementController into a local first. When the controller is null,
 * the override logs the gap and falls back to the BaseActivity behaviour or to a neutral result.
 */
public class OneElementActivity extends BaseActivity implements View.OnClickListener
{
    // region Основные переменные класса
    public ElementTabController elementController;
    //Служебные переменные
    private int elementId = -1;
    private int categoryId = -1;
    /**
     * Filled lazily by the FragmentManagerProvider given to the controller, on its first get()
     * call.
     */
    FragmentManager fragmentManager = null;
    /**
     * Set in initFromBundle; reloadPagerPages does nothing while it is null.
     */
    private ViewPager2 pager = null;
    /**
     * History tag handed to the controller, in the form one_element=<category>:<element>.
     */
    private String oneElementTag="";
    /**
     * Found through ElementFactory for the parsed ids; if it stays null, initFromBundle finishes
     * the activity before any controller exists.
     */
    private ContactItem currentElement = null;
    /**
     * Set true only at the very end of initFromBundle, so a second call does nothing, while an
     * early return leaves it false.
     */
    private boolean initialized = false;
    // endregion
    // region Переопределяемые стандартные методы
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The value returned here goes to the closing traceTime call, which pairs the two trace
        // points.
        long start = Logger.traceTime("OEA.create>", 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_element_pager);
        // setContentView must run first, because initFromBundle finds the pager, the tab layout
        // and the banner views by id.
        initFromBundle(resolveArguments(savedInstanceState));
        Logger.traceTime("OEA.create<", start);
        return;
    }
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent == null) { return; }
        // Collects string parameters for the fragment that is launched at the end, in the same
        // form that initFromBundle builds for the first launch.
        HashMap<String, String> map = new HashMap<String, String>();
        int categoryIdParam = ContactItem.parseElementId(BundleUtils.getStringExtra(intent, "bundle_param_element", "")).categoryId;
        String startFragmentTitle = BundleUtils.getStringExtra(intent, "one_element_start_fragment", "");

        String markValue = BundleUtils.getStringExtra(intent, "marks_try_open_reminder", "");
        // The reminder key is always put, even when empty, while the search string below is put
        // only when it is non-empty.
        map.put("marks_try_open_reminder", markValue);
        markValue = BundleUtils.getStringExtra(intent, "marks_search_string", "");
        if (markValue.length() > 0) { map.put("marks_search_string", markValue); }
        // The remaining keys are passed to copyExtraToMap under the same names the fragments read
        // from the first-launch map.
        BundleUtils.copyExtraToMap(intent, map, "bundle_param_element");
        BundleUtils.copyExtraToMap(intent, map, "marks_folder_id");

        BundleUtils.copyExtraToMap(intent, map, "forum_msg_ser_id");
        BundleUtils.copyExtraToMap(intent, map, "forum_msg_num_id");
        BundleUtils.copyExtraToMap(intent, map, "forum_msg_root_ser_id");
        BundleUtils.copyExtraToMap(intent, map, "forum_msg_root_num_id");
        BundleUtils.copyExtraToMap(intent, map, "forums_start_search_string");
        // On a new intent the requested start fragment is launched again with the fresh map, and
        // the element info fragment is the default. Without a controller the intent is only
        // logged.
        if (elementController!=null)
        {
            if((startFragmentTitle != null) && (startFragmentTitle.length() > 0))
                { elementController.launchFragment(startFragmentTitle, map, true); }
            else
                { elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), map, true); }
        }
        else
            { Logger.logMissing("elementRepresentationController", "element.onNewIntent"); }
        return;
    }
    @Override
    public void saveInstanceState(Bundle savedInstanceState)
    {
        // Stores just enough to rebuild the screen: the first-launch flag and the element link
        // that initFromBundle parses again, plus whatever the controller saves itself.
        if (savedInstanceState == null) { return; }
        try
        {
            // False here makes initFromBundle read isFirstLaunch as false from a saved bundle; the
            // default of true applies only to a fresh launch.
            BundleUtils.putBoolean(savedInstanceState, "one_element_first_launch", false);
            // The link is built from the current fields, so a restored instance resolves the same
            // category and element.
            BundleUtils.putString(savedInstanceState , "bundle_param_element", ContactItem.makeElementLink(categoryId, elementId));
            ElementTabController controller=elementController;
            if (controller!=null)
                { controller.saveState(savedInstanceState, false); }
        }
        catch(Exception ex) { }
        return;
    }
    @Override
    public void onClick(View v)
    {
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The controller's WidthProvider returns the current screen width, so tab widths are
        // worked out again after rotation or a resize.
        super.onConfigurationChanged(newConfig);
        ElementTabController tabControl=elementController;
        if (tabControl!=null)
            { tabControl.updateTabWidths(); }
        else
            { Logger.logMissing("elementRepresentationController", "element.onConfigurationChanged"); }
        return;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Only press and release are checked; moves and other actions always go to the normal
        // dispatch.
        if ((event.getAction()==MotionEvent.ACTION_DOWN)||
            (event.getAction()==MotionEvent.ACTION_UP))
        {
            if (elementController!=null)
            {
                if (elementController.isSearchBarVisible())
                {
                    // закрываем всплывающую строку, если касание было вне её области
                    Rect bannerRect=elementController.getBannerRect();
                    // The banner rectangle is tested with raw coordinates. A touch outside it
                    // closes the popups and is consumed by returning true, so the view under the
                    // finger never gets it. With a null rectangle the event is dispatched as
                    // usual.
                    if ((bannerRect!=null)&&(!bannerRect.contains((int) event.getRawX(), (int) event.getRawY())))
                        { closePopups(); return true; }
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onResume()
    {
        // Only adds trace points around the base resume.
        long start=Logger.traceTime("OEA.resume>", 0);
        super.onResume();
        Logger.traceTime("OEA.resume<", start);
        return;
    }
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            // User activity is passed on only to a ForumFragment. Other fragment types get
            // nothing.
            Fragment fragment=controller.getCurrentFragment();
            if ((fragment!=null)&&(fragment instanceof ForumFragment))
                { ((ForumFragment) fragment).onUserActivity("onUserInteraction"); }
        }
        return;
    }
    @Override
    public void onBackPressed()
    {
        // Если видно строку поиска - закрываем её
        if (searchBarView != null)
        {
            // A visible search bar takes priority: the first back press only closes it.
            if (searchBarView.getVisibility() == View.VISIBLE)
            {
                closePopups();
                return;
            }
        }
        ElementTabController tabControl=elementController;
        // The controller may consume back itself, for example to move between tabs. The activity
        // closes only when it declines or is missing.
        if(tabControl==null || !tabControl.handleBackPressed())
            { super.onBackPressed(); return; }
    }
    // endregion
    // region Переопределяем методы BaseActivity
    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();
        // The custom bar is built only when the action bar is enabled and the default view, the
        // custom layout and the container all exist.
        if (isActionBarDisabled()==false)
        {
            View defaultView=defaultActionBarView;
            if ((defaultView!=null)&&(customActionBarLayout!=null)&&(actionBarContainer!=null))
            {
                defaultView.setVisibility(View.GONE);
                // Clears any bar added by an earlier call, so repeated invalidations do not stack
                // copies of the bar.
                customActionBarLayout.removeAllViews();
                // The bar is inflated with no parent and attached to customActionBarLayout further
                // down.
                View barView=BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout userClickableLayout=(LinearLayout) barView.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout userLeftLayout=(LinearLayout) barView.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout userRightLayout=(LinearLayout) barView.findViewById(R.id.AppBarUserRightLayout);
                ((ImageButton) barView.findViewById(R.id.AppBarBackBtn)).setVisibility(View.GONE);
                ImageView userPhoto=(ImageView) barView.findViewById(R.id.AppBarUserPhoto);
                ImageView userStatus=(ImageView) barView.findViewById(R.id.AppBarUserStatus);
                ImageView userDraftImg=(ImageView) barView.findViewById(R.id.AppBarUserDraftImg);
                ImageView userAlarmAnimation=(ImageView) barView.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView userTypingAnimation=(ImageView) barView.findViewById(R.id.AppBarUserTypingAnimation);
                // The draft and typing indicators start hidden; the controller gets references to
                // them below.
                userDraftImg.setVisibility(View.GONE);
                userTypingAnimation.setVisibility(View.GONE);
                TextView userName=(TextView) barView.findViewById(R.id.AppBarUserName);
                ViewStyler.applyFont(userName, this);
                ViewStyler.applyTextStyle(userName, AppSettings.getTitleStyle());
                // Bold is applied on top of the typeface set by the title style, so the style's
                // font family is kept.
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                // Taps on the name and on the three layouts go to the controller as its click
                // listener.
                userName.setOnClickListener(elementController);
                TextView userExStatus=(TextView) barView.findViewById(R.id.AppBarUserExStatus);
                ViewStyler.applyFont(userExStatus, this);
                ViewStyler.applyTextStyle(userExStatus, AppSettings.getSubtitleStyle());
                // 5 dp on each side, converted to pixels for the current density; the custom
                // layout below gets only the left padding.
                int paddingLeft=ViewStyler.dpToPx(5.0f, this);
                int paddingRight=ViewStyler.dpToPx(5.0f, this);
                actionBarContainer.setPadding(paddingLeft, 0, paddingRight, 0);
                if (userClickableLayout!=null)
                    { userClickableLayout.setOnClickListener(elementController); }
                if (userLeftLayout!=null)
                {
                    userLeftLayout.setOnClickListener(elementController);
                    userLeftLayout.setVisibility(View.GONE);
                }
                if (userRightLayout!=null)
                {
                    userRightLayout.setOnClickListener(elementController);
                    userRightLayout.setVisibility(View.GONE);
                }
                customActionBarLayout.addView(barView);
                customActionBarLayout.setVisibility(View.VISIBLE);
                customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                customActionBarLayout.setPadding(paddingLeft, 0, 0, 0);
                ElementTabController controller=elementController;
                if (controller!=null)
                {
                    // The first slot is passed as null. The remaining views are handed over so the
                    // controller can fill in photo, status, name and indicators for the element.
                    controller.bindActionBarViews(null, userPhoto, userStatus, userDraftImg, userAlarmAnimation, userTypingAnimation,
                        userClickableLayout, userLeftLayout, userRightLayout, userName, userExStatus);
                    // Marked as bound before invalidating, so the controller's redraw can use the
                    // views it was just given.
                    elementController.setActionBarBound(true);
                    elementController.invalidateActionBar();
                }
                else
                    { Logger.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - init"); }
            }
            updateActionBarState(true);
        }
        // Runs whether or not the custom bar was built above, so the controller refreshes its
        // state even when the action bar is disabled.
        ElementTabController controller=elementController;
        if (controller!=null)
            { controller.invalidateActionBar(); }
        else
            { Logger.logMissing("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate"); }
        if (customActionBarLayout!=null)
        {
            // Forces a new measure and redraw after views were replaced or refreshed.
            customActionBarLayout.requestLayout();
            customActionBarLayout.invalidate();
        }
        return;
    }
    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class has the first chance; a message it consumes never reaches the controller.
        if(super.handleMessage(msg)) { return true; }
        ElementTabController controller=elementController;
        if (controller!=null)
            { return controller.handleMessage(msg); }
        else
        {
            Logger.logMissing("elementRepresentationController", "element.handleMessage");
            return false;
        }
    }
    @Override
    public void onActiveStateChanged(boolean isActive)
    {
        // Tells the controller about the active state, with no effect while no controller exists.
        ElementTabController controller=elementController;
        if (controller!=null)
            { controller.updateFragmentState(isActive); }
        return;
    }
    /**
     * True only when the current fragment is a ForumFragment whose element has a positive unread
     * count from ForumCounters. Any other fragment, or no controller, gives false. The controller
     * reads this through hasUnreadUpdatesChecker.
     */
    public boolean hasUnreadElementItems()
    {
        boolean result=false;
        ElementTabController controller=elementController;
        if(controller==null)
            { return result; }
        Fragment fragment=controller.getCurrentFragment();
        if ((fragment!=null)&&(fragment instanceof ForumFragment))
        {
            ForumFragment elementFragment=(ForumFragment) fragment;
            ContactItem contact=elementFragment.getElement();
            result=(contact!=null)&&(ForumCounters.getUnreadCount(contact, true)>0);
        }
        return result;
    }
    @Override
    public int getBadgeCount()
    {
        // The base count is reduced by one when the shown element has unread items, because those
        // items are already on screen. For example, a base of 3 with 5 unread gives 2. The
        // reduction applies only while a ForumFragment is current.
        int result=super.getBadgeCount();
        if (isElementFragment())
        {
            // The unread check uses the activity's own element, not the fragment's. A missing
            // entry in unreadCounts counts as 0, and the clamp keeps a base of 0 with unread items
            // at 0 instead of -1.
            ContactItem contact=currentElement;
            if(contact!= null)
            {
                if (ForumCounters.unreadCounts != null)
                {
                    int newMsgCount = NumberUtils.valueOrDefault(ForumCounters.unreadCounts.get(contact), 0).intValue();
                    if (newMsgCount> 0)
                        { result--; }
                    if (result < 0)
                        { result=0; }
                }
            }
        }
        return result;
    }
    @Override
    public boolean isOptionVisible(int optionId)
    {
        // An option is visible if either the controller or the base class allows it; without a
        // controller only the base decides.
        boolean result=false;
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            result=controller.canPerformAction(optionId);
            if(result == false)
                { result = super.isOptionVisible(optionId); }
        }
        else
        {
            Logger.logMissing("elementRepresentationController", "element.isOptionVisible");
            result = super.isOptionVisible(optionId);
        }
        return result;
    }

    @Override
    public boolean processOptionClick(int optionId)
    {
        // The controller handles a click first; the base class sees it only when the controller
        // returns false or is missing.
        boolean result=false;
        ElementTabController controller=elementController;
        if (controller!=null)
            { result=controller.handleMenuAction(optionId); }
        else
            { Logger.logMissing("elementRepresentationController", "element.processOptionClick"); }
        if(result == false)
            { result = super.processOptionClick(optionId); }
        return result;
    }

    @Override
    public int getGlobalSearchType()
    {
        // The starting -1 is always overwritten: 3 while the marks fragment is current, otherwise
        // whatever the base class returns.
        int result=-1;
        if (elementController!=null)
        {
            if (isMarksFragment())
                { result=3; }
            else
                { result=super.getGlobalSearchType(); }
        }
        else
        {
            Logger.logMissing("elementRepresentationController", "element.getGlobalSearchType");
            result=super.getGlobalSearchType();
        }
        return result;
    }

    @Override
    public String getCurrentObjectLink()
    {
        // An empty string is returned when there is no controller to ask.
        String result="";
        ElementTabController tabControl=elementController;
        if (tabControl!=null)
            { result=tabControl.getCurrentObjectLink(); }
        else
            { Logger.logMissing("elementRepresentationController", "element.getCurrentObjectLink"); }
        return result;
    }

    @Override
    public ContactItem getSelectedElement()
    {
        // Always null, whatever element is on screen.
        return null;
    }

    @Override
    public String getOptionCaptionById(int optionId)
    {
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            // A non-null caption from the controller wins; otherwise the base class supplies it.
            String tmp=controller.getMenuTitle(optionId);
            if (tmp!=null) { return tmp; }
        }
        else
        {
            Logger.logMissing("elementRepresentationController", "element.getOptionCaptionById");
        }
        return super.getOptionCaptionById(optionId);
    }
    @Override
    public BaseActivity.MenuOption getOptionDescriptor(int optionId)
    {
        BaseActivity.MenuOption result=null;
        // Ids 10023 to 10031 and 10033 get descriptors built here, and 10032 goes to the base
        // class along with every other id.
        switch(optionId)
        {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033:
                {
                // The local names differ from what they hold: isVisible is whether the option is
                // the first visible one in its group, isDisabled whether a visible option comes
                // before it, and isEnabled whether one comes after it.
                boolean isVisible = isOptionFirst(optionId);
                boolean isSelectable = isOptionChecked(optionId);
                boolean isDisabled = hasVisibleOptionBefore(optionId);
                boolean isEnabled = hasVisibleOptionAfter(optionId);

                // Checked options get the tick resource name; an unchecked option gets null and
                // shows no tick.
                String tick = (isSelectable == true) ? "vmg_menu_tick" : null;
                ArrayList<MenuOption> childOptions = null;
                // Only 10033 gets children. They are 10027 and 10028, then 10029 when the element
                // has public files, then 10030 and 10031, each ticked when its fragment type is
                // current.
                if(optionId == 10033)
                {
                    String tick1 = (isOptionChecked(10027) == true) ? "vmg_menu_tick" : null;
                    String tick2 = (isOptionChecked(10028) == true) ? "vmg_menu_tick" : null;
                    String tick4 = (isOptionChecked(10030) == true) ? "vmg_menu_tick" : null;
                    String tick5 = (isOptionChecked(10031) == true) ? "vmg_menu_tick" : null;

                    // The child flags are fixed by position rather than computed. subOption1 is
                    // the only child with the third argument false, and subOption5 is the only one
                    // with the fourth argument false.
                    MenuOption subOption1 = new MenuOption(10027, false, false, true, tick1, null, false, false);
                    MenuOption subOption2 = new MenuOption(10028, false, true, true, tick2, null, false, true);
                    MenuOption subOption4 = new MenuOption(10030, false, true, true, tick4, null, false, true);
                    MenuOption subOption5 = new MenuOption(10031, false, true, false, tick5, null, false, true);

                    childOptions = new ArrayList<MenuOption>();
                    childOptions.add(subOption1); childOptions.add(subOption2);
                    // Leaving 10029 out keeps the order of the others, so the menu has four
                    // children instead of five.
                    if (BaseActivity.hasPublicFiles(elementId, categoryId) == true)
                    {
                        String tick3 = (isOptionChecked(10029) == true) ? "vmg_menu_tick" : null;
                        MenuOption subOption3 = new MenuOption(10029, false, true, true, tick3, null, false, true);
                        childOptions.add(subOption3);
                    }
                    childOptions.add(subOption4); childOptions.add(subOption5);
                }
                // Only 10033 is made a node, because only it has a child list.
                boolean needNode = (childOptions != null);
                result = makeOptionDescriptor(optionId, isVisible, isDisabled, isEnabled, tick, childOptions, false, false, needNode); } break;
            default: result=super.getOptionDescriptor(optionId); break;
        }
        return result;
    }
    @Override
    public void fillActionBarOptions(ArrayList<Integer> actionIds)
    {
        if (actionIds==null) { return; }

        // The bar lists 10033 first, then 10023 to 10026, then global search. Options 10027 to
        // 10031 appear only as children of 10033.
        actionIds.add(10033);
        actionIds.add(10023);
        actionIds.add(10024);
        actionIds.add(10025);
        actionIds.add(10026);
        actionIds.add(OPTION_GLOBAL_SEARCH);
        return;
    }

    // endregion
    // region Методы, специфические именно для класса OneElementActivity
    @Override
    public String getDebugName()
    {
        ElementTabController tabControl=elementController;
        // Includes a description of the current fragment, or ??? when there is no controller.
        String result=String.format("OneElementActivity>%s", ((tabControl!=null) ? BaseFragment.describe(tabControl.getCurrentFragment()) : "???"));
        return result;
    }
    /**
     * Null unless the marks fragment is the current one.
     */
    public OneElementMarksFragment getMarksFragment()
    {
        OneElementMarksFragment result = null;
        ElementTabController controller = elementController;
        if(controller==null)
            { return result; }
        Fragment fragment = controller.getCurrentFragment();
        if((fragment != null) && (fragment instanceof OneElementMarksFragment))
        {
            result = (OneElementMarksFragment)fragment;
        }
        return result;
    }
    public void switchToForumsTab()
    {
        ElementTabController tabControl=elementController;
        // Switches by the forums string title with no parameters and false as the last argument.
        if (tabControl!=null)
            { tabControl.launchFragment(StringUtils.getString(this, R.string.action_element_forums), null, false); }
        else
            { Logger.logMissing("elementRepresentationController", "element.switchToForumsTab"); }
    }
    @Override
    public void refreshMarks()
    {
        ElementTabController controller=elementController;
        if (controller==null)
            { return; }
        Fragment fragment=controller.getCurrentFragment();
        // instanceof is false for null, so a missing fragment is skipped as well.
        if (fragment instanceof OneElementMarksFragment)
        {
            OneElementMarksFragment marksFragment=(OneElementMarksFragment) fragment;
            marksFragment.refresh();
        }
        return;
    }
	@Override
	public void reloadPagerPages()
	{
		// переключение на соседнюю страницу и обратно пересоздаёт текущую страницу пейджера
		ViewPager2 pager2=pager;
		if (pager2!=null)
		{
			// For example, from page 2 it moves to page 1 and back to 2. From page 0, nextPos
			// stays 0, so both calls land on the same page.
			int curPos=pager2.getCurrentItem();
			int nextPos=curPos-1;
			if (nextPos<0)
				{ nextPos=0; }
			pager2.setCurrentItem(nextPos, false);
			pager2.setCurrentItem(curPos, false);
			// popHistory runs twice, once for each page switch, and only when the position really
			// changed; at page 0 the history is left alone.
			if((elementController!=null)&&(nextPos!=curPos))
			{
				elementController.popHistory();
				elementController.popHistory();
			}
		}
	}
	// endregion
    // region Методы, общие с Fragment
    @Override
    public boolean performFragmentPrimaryAction()
    {
        // Only a ForumFragment has a primary action here; any other fragment, or no controller,
        // returns false.
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            Fragment fragment=controller.getCurrentFragment();
            if ((fragment!=null)&&(fragment instanceof ForumFragment))
            {
                ((ForumFragment) fragment).performPrimaryAction();
                return true;
            }
        }
        return false;
    }
    public boolean tryDefaultFragmentAction()
        { return tryFragmentAction(1); }
    /**
     * Type 1 is the only type acted on, and only for a ForumFragment. Other types, other fragments
     * and any exception give false.
     */
    public boolean tryFragmentAction(int type)
    {
        boolean result = false;
        try
        {
            ElementTabController controller=elementController;
            if (controller==null) { return false; }
            Fragment fragment = controller.getCurrentFragment();
            if ((fragment != null) && (type == 1))
            {
                if(fragment instanceof ForumFragment)
                {
                    ForumFragment elementFragment=(ForumFragment) fragment;
                    elementFragment.runDefaultAction();
                    result=true;
                }
            }
        }
        catch(Exception ex) { result = false; }
        return result;
    }
    @Override
    public void closePopups()
    {
        ElementTabController tabControl=elementController;
        // The banner is cleared through the controller before the base class closes its own
        // popups.
        if (tabControl!=null)
            { tabControl.updateBannerView(null, false, null, null); }
        super.closePopups();
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3113 is acted on only with RESULT_OK and a positive increment id, so -1 from a
        // missing extra is ignored.
        if ((requestCode == 3113) && (resultCode == RESULT_OK))
        {
            int markIncrementId = BundleUtils.getIntExtra(data, "mark_edit_increment_id_param", -1);
			Logger.debug("MARKINCRID", "onActivityResult id="+String.valueOf(markIncrementId));
            if (markIncrementId > 0)
            {
                ElementTabController controller = elementController;
                if(controller==null)
                    { return; }
                // The result reaches the marks fragment only if it is still current; otherwise it
                // is dropped.
                Fragment fragment = controller.getCurrentFragment();
                if((fragment != null) && (fragment instanceof OneElementMarksFragment))
                {
                    OneElementMarksFragment marksFragment=(OneElementMarksFragment) fragment;
                    marksFragment.onMarkEdited(markIncrementId);
                }
            }
        }
        else if(requestCode == 118)
        {
            ElementTabController controller = elementController;
            if(controller == null)
                { return; }
            Fragment fragment=controller.getCurrentFragment();
            if((fragment != null) && (fragment instanceof OtherUserPublicFilesFragment))
            {
                OtherUserPublicFilesFragment filesOtherFragment=(OtherUserPublicFilesFragment) fragment;
                ActivityResultHelper.handleResult(requestCode, resultCode, data, filesOtherFragment.presenter);
            }
        }
    }
    // endregion
    // region другие методы
    public boolean isElementFragment() {
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {return (fragment instanceof ForumFragment); }
        }
        return false;
    }
    public boolean isMessagesFragment() {
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {return (fragment instanceof OneElementMessagesFragment); }
        }
        return false;
    }
    public boolean isInfoFragment() {
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {return (fragment instanceof ElementInfoFragment); }
        }
        return false;
    }
    public boolean isPublicFilesFragment() {
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {return (fragment instanceof OtherUserPublicFilesFragment); }
        }
        return false;
    }
    public boolean isMarksFragment() {
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            Fragment fragment = controller.getCurrentFragment();
            if (fragment != null) {return (fragment instanceof OneElementMarksFragment); }
        }
        return false;
    }
    @Override
    public String getElementTitle(Logger.ElementId elementIdParam) {
        // Asks the current ForumFragment for the title; null otherwise.
        ElementTabController controller=elementController;
        if (controller!=null)
        {
            Fragment fragment = controller.getCurrentFragment();
            if ((fragment != null) && (fragment instanceof ForumFragment))
                { return ((ForumFragment) fragment).getElementTitle(elementIdParam); }
        }
        return null;
    }
    /**
     * Matches only when both the category and the element equal the ones this activity was started
     * for; isCurrentElement below does the same comparison.
     */
    public boolean isSameElement(int categoryIdParam, int elementIdParam)
    {
        boolean result = false;
        result=(categoryId == categoryIdParam) && (elementId == elementIdParam);
        return(result);
    }
    public boolean isCurrentElement(int categoryIdParam, int elementIdParam)
    {
        boolean result = false;
        result=(categoryId == categoryIdParam) && (elementId == elementIdParam);
        return(result);
    }
    @Override
    public boolean needMessageNotification(int notifiedElementId, int notifiedCategoryId)
    {
        // Suppressed only while the messages fragment is current and shows the same element. For
        // example, with element 7 in category 3 on screen, a notice for (7, 3) gives false and one
        // for (8, 3) gives true.
        boolean result = true;
        if(isMessagesFragment() == true)
        {
            result=!((notifiedElementId == elementId) && (notifiedCategoryId == categoryId));
        }
        return result;
    }
    @Override
    public boolean needUserNotification(int userId)
    {
        // Suppressed only while the info fragment is current and this activity shows the user with
        // that id in CATEGORY_USER.
        boolean result = true;
        if(isInfoFragment() == true)
        {
            result=!((elementId == userId) && (categoryId == ContactItem.CATEGORY_USER));
        }
        return result;
    }
    @Override
    public boolean needForumNotification(int notifiedElementId, int notifiedCategoryId)
    {
        // Suppressed only while a ForumFragment is current for the same element and category.
        boolean result = true;
        if(isElementFragment() == true)
        {
            result=!((notifiedElementId == elementId) && (notifiedCategoryId == categoryId));
        }
        return result;
    }
    @Override
    public boolean needMarksNotification(int notifiedElementId, int notifiedCategoryId, int folderId) {
        boolean result = true;
        // Unlike the filters above, the element is checked first. A match is then suppressed only
        // when the marks fragment is current and shows the same folder. For example, folder 4 on
        // screen with a notice for folder 4 gives false, and one for folder 5 gives true.
        if ((notifiedElementId == elementId) && (notifiedCategoryId == categoryId))
        {
            OneElementMarksFragment marksFragment=getMarksFragment();
            if (marksFragment == null)
                { return result; }
            result = (marksFragment.getFolderId() != folderId);
        }
        return result;
    }
    // первая видимая опция в своей группе меню
    public boolean isOptionFirst(int optionId)
    {
        boolean result = false;
        // A hidden option is never first, whatever its group.
        if(isOptionVisible(optionId) == false)
            { return false; }
        // There are two groups: 10023 to 10026, and then 10027 to 10031. Each case checks
        // visibility only against earlier members of its own group.
        switch(optionId)
        {
            case 10023: result = true; break;
            case 10024: result = !isOptionVisible(10023); break;
            case 10025: result = !(isOptionVisible(10023)||(isOptionVisible(10024))); break;
            case 10026: result = !(isOptionVisible(10023)||(isOptionVisible(10024))||(isOptionVisible(10025))); break;

            case 10027: result = true; break;
            case 10028: result = !isOptionVisible(10027); break;
            case 10029: result = !(isOptionVisible(10027) || (isOptionVisible(10028))); break;
            case 10030: result = !(isOptionVisible(10027) || (isOptionVisible(10028)) || (isOptionVisible(10029))); break;
            case 10031: result = !(isOptionVisible(10027) || (isOptionVisible(10028)) || (isOptionVisible(10029)) || (isOptionVisible(10030))); break;
            case 10032:
            // 10032 and 10033 count as first whenever they are visible; ids outside both groups
            // give false.
            case 10033: result = true; break;
        }
        return result;
    }
    // после опции в её группе есть видимые опции
    public boolean hasVisibleOptionAfter(int optionId)
    {
        // The last members, 10026 and 10031, and every unlisted id return false. For example, with
        // 10029 hidden and 10030 visible, 10028 still gives true.
        boolean result = false;
        switch(optionId)
        {
            case 10023: result = (isOptionVisible(10024) || isOptionVisible(10025) || (isOptionVisible(10026))); break;
            case 10024: result = (isOptionVisible(10025) || (isOptionVisible(10026))); break;
            case 10025: result = (isOptionVisible(10026)); break;
            case 10027: result = (isOptionVisible(10028)||(isOptionVisible(10029)) || (isOptionVisible(10030)) || (isOptionVisible(10031))); break;
            case 10028: result = (isOptionVisible(10029)||(isOptionVisible(10030)) || (isOptionVisible(10031))); break;
            case 10029: result = (isOptionVisible(10030)) || (isOptionVisible(10031)); break;
            case 10030: result = (isOptionVisible(10031)); break;
        }
        return result;
    }
    public boolean isOptionChecked(int optionId)
    {
        // 10024 reflects ChannelSettings for this element, and 10033 is always ticked. 10027 to
        // 10031 are ticked when the current fragment has the matching type, so the submenu marks
        // the tab on screen. Other ids are never ticked.
        boolean result = false;
        switch(optionId)
        {
            case 10024: result = ChannelSettings.isAllowed(categoryId, elementId); break;
            case 10033: result = true; break;
            case 10027: result = isMessagesFragment(); break;
            case 10028: result = isElementFragment(); break;
            case 10029: result = isPublicFilesFragment(); break;
            case 10030: result = isMarksFragment(); break;
            case 10031: result = isInfoFragment(); break;
        }
        return result;
    }
    // перед опцией в её группе есть видимые опции
    public boolean hasVisibleOptionBefore(int optionId)
    {
        // The first members, 10023 and 10027, and every unlisted id return false, mirroring
        // hasVisibleOptionAfter.
        boolean result = false;
        switch(optionId)
        {
            case 10024: result = (isOptionVisible(10023)); break;
            case 10025: result = (isOptionVisible(10024) || isOptionVisible(10023)); break;
            case 10026: result = (isOptionVisible(10025) || isOptionVisible(10024) || (isOptionVisible(10023))); break;
            case 10028: result = (isOptionVisible(10027)); break;
            case 10029: result = (isOptionVisible(10028)||(isOptionVisible(10027))); break;
            case 10030: result = (isOptionVisible(10029))||(isOptionVisible(10028)) || (isOptionVisible(10027)); break;
            case 10031: result = (isOptionVisible(10030))||(isOptionVisible(10029)) || (isOptionVisible(10028)) || isOptionVisible(10027); break;
        }
        return result;
    }
    /**
     * These helpers return the same default with a null bundle as for a missing key: false, -1 and
     * an empty string.
     */
    private boolean getBundleBoolean(Bundle bundle, String paramname)
    {
        boolean result = false;
        if(bundle != null) { result= BundleUtils.getBoolean(bundle, paramname, false); }
        return result;
    }
    private int getBundleInt(Bundle bundle, String paramname)
    {
        int result = -1;
        if(bundle != null) { result= BundleUtils.getInt(bundle, paramname, -1); }
        return result;
    }
    private String getBundleString(Bundle bundle, String paramname)
    {
        String result = "";
        if(bundle != null) { result= BundleUtils.getString(bundle, paramname, ""); }
        return result;
    }
    /**
     * Maps a start fragment title to a pager tab index. Empty, null or unmatched titles give 0.
     * For CATEGORY_USER, forum maps to 1, marks to 3 and info to 4. For other categories, marks
     * maps to 2 and info to 3, the same keys initFromBundle uses in targetsByTabId.
     */
    public int getStartTabIndex(String fragmentTag)
    {
        int result = 0;
        if ((fragmentTag == null) || (fragmentTag.length() == 0)) { return result; }
        if (categoryId == ContactItem.CATEGORY_USER)
        {
            if (fragmentTag.equals(StringUtils.getString(this, R.string.action_messages_with_user)) == true) { result=0; }
            else if (fragmentTag.equals(StringUtils.getString(this, R.string.action_forum_with_user)) == true) { result=1; }
            else if (fragmentTag.equals(StringUtils.getString(this, R.string.action_marks_with_user)) == true) { result=3; }
            else if (fragmentTag.equals(StringUtils.getString(this, R.string.action_other_user_info)) == true) { result=4; }
            else if (fragmentTag.equals(StringUtils.getString(this, R.string.action_reminders_with_user)) == true) { result=0; }
        }
        else
        {
            if (fragmentTag.equals(StringUtils.getString(this, R.string.action_element_forums)) == true) { result=0; }
            else if (fragmentTag.equals(StringUtils.getString(this, R.string.action_element_marks)) == true) { result=2; }
            else if (fragmentTag.equals(StringUtils.getString(this, R.string.action_element_info)) == true) { result=3; }
            else if (fragmentTag.equals(StringUtils.getString(this, R.string.action_element_messages)) == true) { result=0; }
        }
        return result;
    }
    private void updateCurrentElement()
    {
        // With invalid ids no lookup is made, and the element is cleared.
        if(isElementValid() == false)
        {
            currentElement = null;
        }
        else
        {
            currentElement = ElementFactory.forCategory(categoryId).findById(elementId);
        }
        return;
    }
    public boolean isElementValid()
    {
        // Zero is a valid id; only negative values, such as the -1 start value, are rejected.
        boolean result = (elementId >= 0) && (categoryId >= 0);
        return result;
    }
    private void initFromBundle(Bundle fullArg)
    {
        // Runs once per instance; later calls return straight away.
        if (initialized == true) { return; }
        // Reset first, so a null bundle leaves both ids at -1 and the checks below finish the
        // activity.
        elementId = -1;
        categoryId = -1;

        HashMap<String, String> temp = new HashMap<String, String>();
        ArrayList<String> iconKeys=null;
        HashMap<Integer, FileTarget.FileTargetBuilder> targetsByTabId=null;
        ArrayList<String> tabIds=null;
        String lastSelId="";
        boolean isFirstLaunch=true;
        boolean hasPublicFilesTab=false;
        boolean hasFeedTab=false;
        String startingFragmentTitle=null;
        if (fullArg!=null)
        {
            // Defaults to true; only a bundle from saveInstanceState carries false.
            isFirstLaunch=BundleUtils.getBoolean(fullArg, "one_element_first_launch", true);

            Logger.ElementId elementIdParam = ContactItem.parseElementId(BundleUtils.getString(fullArg, "bundle_param_element", ""));
            categoryId = elementIdParam.categoryId;
            elementId = elementIdParam.elementId;

            startingFragmentTitle=BundleUtils.getString(fullArg, "one_element_start_fragment", "");
            // The lookup is skipped for invalid ids, so currentElement stays null and the activity
            // finishes below.
            if (isElementValid()==true)
                { updateCurrentElement(); }
            // For category 2 the whole tab setup below is skipped, and the controller receives
            // null for the builders, tab ids and icon keys.
            boolean isContact=(categoryId==2);
            hasFeedTab=(currentElement!=null) ? currentElement.hasFeed() : false;
            // The public files tab needs both share links enabled and public files for this
            // element.
            hasPublicFilesTab=((ShareLinks.isEnabled()==true)&&(BaseActivity.hasPublicFiles(elementId, categoryId)==true));

            BundleUtils.copyToMap(fullArg, temp, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");

            // The link is rebuilt from the parsed ids, so the fragments get it in one normalised
            // form.
            temp.put("bundle_param_element", ContactItem.makeElementLink(categoryId, elementId));
            Logger.ElementId otherUserElementId=ContactItem.parseElementId(BundleUtils.getString(fullArg, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            if (otherUserElementId!=null)
            {
                // The second element link is passed on only when both its ids are positive.
                if ((otherUserElementId.categoryId>0)&&(otherUserElementId.elementId>0))
                    { temp.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.makeElementLink(otherUserElementId.categoryId, otherUserElementId.elementId)); }
            }
            String publicFilesElementIdsonString=ContactItem.makeElementLink(categoryId, elementId);
            if (isContact==false)
            {
                targetsByTabId=new HashMap<Integer, FileTarget.FileTargetBuilder>();
                tabIds=new ArrayList<String>();
                iconKeys=new ArrayList<String>();

                // Each forum position defaults to -1 when the key is absent.
                int  forum_msg_ser_id  =  getBundleInt(fullArg, "forum_msg_ser_id");
                int  forum_msg_num_id  =  getBundleInt(fullArg, "forum_msg_num_id");
                int  forum_msg_root_ser_id  =  getBundleInt(fullArg, "forum_msg_root_ser_id");
                int  forum_msg_root_num_id  =  getBundleInt(fullArg, "forum_msg_root_num_id");
                String  forums_start_search_string  =  getBundleString(fullArg, "forums_start_search_string");

                // The builder for key 0 is tagged feed_tab, while the tab list names its first
                // entry messages_tab.
                FileTarget.FileTargetBuilder feedTargetBuilder=new FileTarget.FileTargetBuilder(false, publicFilesElementIdsonString,startingFragmentTitle
                ,"","", -1,forum_msg_ser_id,forum_msg_num_id
                ,forum_msg_root_ser_id,forum_msg_root_num_id,forums_start_search_string);
                feedTargetBuilder.tabTag="feed_tab";
                feedTargetBuilder.scrollToMsgFromCorrespondingMark=getBundleBoolean(fullArg, "scroll_to_msg_from_corresponding_mark");

                // A position is passed on only as a pair. For example, a serial id of 5 with a
                // number id of -1 puts neither key.
                if ((feedTargetBuilder.forumMsgSerId>=0)&&(feedTargetBuilder.forumMsgNumId>=0))
                {
                    temp.put("forum_msg_ser_id", String.valueOf(feedTargetBuilder.forumMsgSerId));
                    temp.put("forum_msg_num_id", String.valueOf(feedTargetBuilder.forumMsgNumId));
                }
                if ((feedTargetBuilder.forumMsgRootSerId>=0)&&(feedTargetBuilder.forumMsgRootNumId>=0))
                {
                    temp.put("forum_msg_root_ser_id", String.valueOf(feedTargetBuilder.forumMsgRootSerId));
                    temp.put("forum_msg_root_num_id", String.valueOf(feedTargetBuilder.forumMsgRootNumId));
                }
                if (feedTargetBuilder.forumsStartSearchString!=null)
                    { temp.put("forums_start_search_string", String.valueOf(feedTargetBuilder.forumsStartSearchString)); }

                temp.put("from_default", String.valueOf(BundleUtils.getBoolean(fullArg, "from_default", false)));

                temp.put("scroll_to_msg_from_corresponding_mark", String.valueOf(feedTargetBuilder.scrollToMsgFromCorrespondingMark));

                // The builder keys are fixed at 0 to 3. The tab and icon lists grow only with the
                // tabs actually shown, starting with messages_tab and adding feed_tab only for
                // elements with a feed.
                targetsByTabId.put(0, feedTargetBuilder);
                tabIds.add("messages_tab");
                iconKeys.add("messages_tab");
                if (hasFeedTab)
                {
                    tabIds.add("feed_tab");
                    iconKeys.add("feed_tab");
                }

                // The marks values default to an empty string or -1 when missing.
                String marks_try_open_reminder  =  getBundleString(fullArg, "marks_try_open_reminder");
                String marks_search_string  =  getBundleString(fullArg, "marks_search_string");
                int  marks_folder_id  =  getBundleInt(fullArg, "marks_folder_id");

                FileTarget.FileTargetBuilder marksTargetBuilder=new FileTarget.FileTargetBuilder(false, publicFilesElementIdsonString,startingFragmentTitle
                ,marks_try_open_reminder,marks_search_string, marks_folder_id,-1,-1,-1,-1, "");
                marksTargetBuilder.startMarkIncrementId=getBundleInt(fullArg, "start_mark_increment_id");
                marksTargetBuilder.startMarkSerId=getBundleInt(fullArg, "start_mark_ser_id");
                marksTargetBuilder.startMarkNumId=getBundleInt(fullArg, "start_mark_num_id");

                // Unlike the forum keys, every marks key is always put, including empty and -1
                // values.
                temp.put("marks_try_open_reminder", marksTargetBuilder.marksTryOpenReminder);
                temp.put("marks_search_string", marksTargetBuilder.marksSearchString);
                temp.put("marks_folder_id", String.valueOf(marksTargetBuilder.marksFolderId));
                temp.put("start_mark_increment_id", String.valueOf(marksTargetBuilder.startMarkIncrementId));
                temp.put("start_mark_ser_id", String.valueOf(marksTargetBuilder.startMarkSerId));
                temp.put("start_mark_num_id", String.valueOf(marksTargetBuilder.startMarkNumId));

                // The public files builder forces category 1 and gets the three URLs separately;
                // any URL can be null and is put into the map as null.
                FileTarget.FileTargetBuilder publicFilesTargetBuilder=new FileTarget.FileTargetBuilder(
                false, publicFilesElementIdsonString,"","","", -1, -1, -1, -1, -1,"");
                publicFilesTargetBuilder.categoryId=1;
                publicFilesTargetBuilder.webdavUserPublicFilesStartUrl=
                BundleUtils.getString(fullArg, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
                publicFilesTargetBuilder.webdavUserPublicFilesCurrentUrl=
                BundleUtils.getString(fullArg, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
                publicFilesTargetBuilder.webdavUserPublicFilesTopParentUrl=
                BundleUtils.getString(fullArg, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
                temp.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFilesTargetBuilder.webdavUserPublicFilesStartUrl);
                temp.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFilesTargetBuilder.webdavUserPublicFilesCurrentUrl);
                temp.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFilesTargetBuilder.webdavUserPublicFilesTopParentUrl);

                FileTarget.FileTargetBuilder contactInfoBooleanetBuilder=new FileTarget.FileTargetBuilder(
                false, publicFilesElementIdsonString,startingFragmentTitle,"","", -1,
                                                   -1, -1, -1, -1,"");

                // The history tag of the last selected tab is read here and passed to the
                // controller.
                lastSelId=BundleUtils.getString(fullArg, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");

                publicFilesTargetBuilder.tabTag="public_files_tab";
                targetsByTabId.put(1, publicFilesTargetBuilder);
                // The builder is always registered under key 1, but the tab is listed only when
                // ECC is unavailable and the element has public files.
                if ((Logger.isECCAvailable()==false)&&(hasPublicFilesTab==true))
                {
                    tabIds.add("public_files_tab");
                    iconKeys.add("public_files_tab");
                }

                marksTargetBuilder.tabTag="marks_tab";
                targetsByTabId.put(2, marksTargetBuilder);
                // The marks tab is always listed, but its icon key only without ECC. So with ECC
                // and no feed, tabIds holds messages, marks and info, while iconKeys holds only
                // messages and info.
                tabIds.add("marks_tab");
                if (Logger.isECCAvailable()==false)
                    { iconKeys.add("marks_tab"); }

                contactInfoBooleanetBuilder.tabTag="info_tab";
                targetsByTabId.put(3, contactInfoBooleanetBuilder);
                tabIds.add("info_tab");
                iconKeys.add("info_tab");
            }
        }
        // With invalid ids currentElement was never looked up and is still null, so the next check
        // also returns.
        if (isElementValid()==false)
        {
            Logger.warn("OEA", String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity", elementId, categoryId));
            finish();
        }
        // Returning here leaves elementController null and initialized false, so every override
        // takes its no-controller branch.
        if (currentElement==null)
        {
            Logger.warn("OEA", "!!!element==null!!! bundle=" + BundleUtils.dump(fullArg));
            finish();
            return;
        }
        Logger.trackElement(currentElement);
        // For example, category 3 and element 42 give one_element=3:42.
        oneElementTag=String.format("one_element=%d:%d", categoryId, elementId);
        pager=null;

        pager=(ViewPager2) findViewById(R.id.activityOneElementPagerViewPager);
        // VerticalViewPager.configure is applied to the pager before it is handed to the
        // controller.
        VerticalViewPager.configure(pager);

        TabLayout tabLayout=(TabLayout) findViewById(R.id.activityOneElementPagerTabLayout);
        LinearLayout openInAppLayout=(LinearLayout) findViewById(R.id.activityOneElementPagerOpenAppLayout);
        TextView openInAppCaptionTextView=(TextView) findViewById(R.id.activityOneElementPagerOpenAppCaption);
        LinearLayout bannerLayout=(LinearLayout) findViewById(R.id.oneElementPopupEditTextLayout);
        EditText bannerEditText=(EditText) findViewById(R.id.oneElementPopupEditText);
        LinearLayout bannerBottomLayout=(LinearLayout) findViewById(R.id.oneElementPopupEditTextBottomLayout);

        final ContactItem elFinal=currentElement;
        final String historyTagFinal=oneElementTag;
        // Handed to the controller: the back button calls onActionBarBackClick, and the name and
        // bar layouts open the info fragment.
        final View.OnClickListener listener=new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v!=null)
                {
                    switch(v.getId())
                    {
                        case R.id.AppBarBackBtn:
                            onActionBarBackClick();
                            break;
                        case R.id.AppBarUserName:
                        case R.id.AppBarUserClickableLayout:
                        case R.id.AppBarUserLeftLayout:
                        case R.id.AppBarUserRightLayout:
                            // Tapping the user name or its layouts opens the element info
                            // fragment, unless it is current.
                            if (isInfoFragment()==false)
                            {
                                elementController.launchFragment(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), null, false);
                            }
                        break;
                    }
                }
            }
        };

        final ElementTabController.FragmentManagerProvider fragmentManagerProviderLAmbda= new ElementTabController.FragmentManagerProvider()
        {
            @Override
            public FragmentManager get()
            {
                // The support fragment manager is fetched on the first request and cached in the
                // field afterwards.
                if (fragmentManager==null)
                    { fragmentManager=getSupportFragmentManager(); }
                return fragmentManager;
            }
        };
        final ElementTabController.WidthProvider widthProvider=new ElementTabController.WidthProvider()
        {
            @Override
            public int getWidth()
            {
                // Reports the current screen width each time it is asked, which
                // onConfigurationChanged relies on.
                return getScreenSize().x;
            }
        };
        // Each check is evaluated when the controller calls it, so it reports the fragment current
        // at that moment. This one is true while a ForumFragment is current.
        final ElementTabController.AvailabilityCheck isPublicFilesAvailableChecker=new ElementTabController.AvailabilityCheck()
        {
            @Override
            public boolean check()
            {
                return (isElementFragment());
            }
        };
        final ElementTabController.TabEnabledCheck isFeedAvailable=new ElementTabController.TabEnabledCheck()
        {
            @Override
            public boolean isTabEnabled(int tabIndex)
            {
                // Tab index 0 is enabled only when the element has a feed; every other index, or
                // any index with no element, is enabled.
                if ((currentElement!=null)&&(tabIndex==0))
                    { return (currentElement.hasFeed()); }
                else
                    { return true; }
            }
        };
        final ElementTabController.AvailabilityCheck hasUnreadUpdatesChecker=new ElementTabController.AvailabilityCheck()
        {
            @Override
            public boolean check()
            {
                // Lets the controller ask whether the current ForumFragment's element has unread
                // items.
                return (hasUnreadElementItems());
            }
        };
        final ElementTabController.AvailabilityCheck isMarksTabAvailableChecker=new ElementTabController.AvailabilityCheck()
        {
            @Override
            public boolean check()
            {
                // True while the info fragment is current.
                return (isInfoFragment());
            }
        };
        final ElementTabController.AvailabilityCheck isInfoTabAvailableChecker=new ElementTabController.AvailabilityCheck()
        {
            @Override
            public boolean check()
            {
                // True while the marks fragment is current.
                return (isMarksFragment());
            }
        };
        final ElementTabController.AvailabilityCheck isMessagesTabAvailableChecker=new ElementTabController.AvailabilityCheck()
        {
            @Override
            public boolean check()
            {
                // True while the messages fragment is current.
                return (isMessagesFragment());
            }
        };

        final ViewPager2 finalPager=pager;
        // Computed after categoryId is set, because the mapping depends on the category.
        final int firstSelId=getStartTabIndex(startingFragmentTitle);

        // Receives the per-tab builders, tab and icon lists, the saved tab tag, the flags for the
        // optional tabs and the banner views, all prepared above.
        elementController=new ElementTabController(this,null,elFinal,historyTagFinal
        ,R.id.oneElementFragmentContent,null,null,openInAppLayout,openInAppCaptionTextView,listener
        ,fragmentManagerProviderLAmbda,widthProvider,isPublicFilesAvailableChecker,isFeedAvailable,hasUnreadUpdatesChecker,isMarksTabAvailableChecker
        ,isInfoTabAvailableChecker,isMessagesTabAvailableChecker,this,finalPager,tabLayout,firstSelId
        ,targetsByTabId,tabIds,iconKeys,lastSelId,hasPublicFilesTab,hasFeedTab
        ,bannerLayout,bannerEditText,bannerBottomLayout);
        // The controller is restored with no bundle, then its tabs are built, and only then is a
        // fragment launched, which needs the tabs to exist.
        elementController.restoreState(null, -1);
        elementController.initTabs();
        // The requested start fragment is launched with the parameter map, and the info fragment
        // is the default. isFirstLaunch is false only when restoring from saved state.
        if ((startingFragmentTitle!=null)&&(startingFragmentTitle.length()>0))
            { elementController.launchFragment(startingFragmentTitle, temp, isFirstLaunch); }
        else
            { elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), temp, isFirstLaunch); }
        // Called only now, so the action bar can bind its views to a controller that exists.
        invalidateActionBarForActivity();
        initialized=true;
        return;
    }
    // endregion
}
