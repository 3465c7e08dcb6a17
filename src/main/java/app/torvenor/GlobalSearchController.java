/*
 * Coordinates a four-section global search screen (elements, messages, forums, marks). It shows
 * the sections as ViewPager2 pages with a Material TabLayout, as a custom TabBar, or as TabHost
 * tabs whose fragments are swapped in a container. The constructor only stores the initial type,
 * query, checkbox state, default element and saved page history. bindViews must run once the views
 * exist: it builds the tabs and selects the initial section. Page changes update currentTitle and
 * call the ChangeListener, and every page the pager leaves is pushed onto a stack that goBack
 * pops. saveState writes the current type, query, checkbox state, default element and that stack
 * to a Bundle.
 */
package app.torvenor;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.adapters.SearchPagerAdapter;
import logging.Logger;
import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import contacts.ContactItem;
import app.messages.BaseFragment;
import app.messages.SearchResultsFragment;
import app.settings.AccountSettings;
import app.tabs.TabIndicatorFactory;
import util.StringUtils;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * onClick is required by View.OnClickListener but its body is empty, so registering this
 * controller as a click listener has no effect.
 */
public class GlobalSearchController implements View.OnClickListener {

    // Интерфейс для получения ширины экрана
    public interface WidthProvider {
        int getWidth();
    }

    // Интерфейс обратного вызова об изменении
    public interface ChangeListener {
        void onChanged();
    }

    // Интерфейс для получения FragmentManager
    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    /**
     * Being static final, the value is fixed when the class initializes, so a later change of
     * corporate mode does not change this title.
     */
    public static final String ELEMENTS_TITLE = (AccountSettings.isCorporateMode() ? "Сотрудника, отдела, группы, филиала" : "Пользователя, организации, сообщества");

    private final BaseActivity activity;
    private final WidthProvider widthProvider;
    private final ChangeListener changeListener;
    private final FragmentManagerProvider fragmentManagerProvider;

    private final int containerId;
    /**
     * Index of the section opened first. It picks the page in pager mode, or the label through
     * getTabLabel otherwise, and it decides which tab receives initialQuery.
     */
    private final int initialType;               // 0..3
    private final String initialQuery;           // строка поиска
    private final String initialCheckbox;        // состояние чекбокса
    /**
     * Passed to fragments as "groupId:itemId"; for example group 5, item 12 gives "5:12".
     */
    public ContactItem defaultElement;
    /**
     * Text that StringUtils.parseStack turns into pageHistory; saveState writes the matching
     * string with stackToString.
     */
    public String savedHistory;

    private TabHost tabHost;             // виджет табов
    private TabBar tabsController;       // TabBar для кастомной панели вкладок
    private boolean useCustomTabs = true;
    private LinearLayout tabContainer = null;
    private HorizontalScrollView tabScroll = null;
    private TabLayout tabLayout = null;   // таббар из material-библиотеки
    private ViewPager2 viewPager = null;  // пейджер страниц поиска
    /**
     * Set just before a programmatic setCurrentTabByTag so the TabHost listener skips one
     * launchFragment call and then clears the flag.
     */
    private boolean suppressTabChange = false;

    private SearchPagerAdapter pagerAdapter;

    private String currentTitle = ELEMENTS_TITLE;
    /**
     * Tab labels in the order they were added; findTabKey searches this list.
     */
    private ArrayList<String> tabKeys = new ArrayList<>();

    FragmentManager fragmentManager = null;

    private boolean usePager = true;

    /**
     * Indices of pages the pager has left, with the most recently left page on top.
     */
    private Stack<Integer> pageHistory;
    /**
     * When false, the next onPageSelected records nothing and only re-arms; goBack clears it so
     * that returning to a page does not push the page being left.
     */
    private boolean historyArmed;

    /**
     * Page the history logic treats as current; it stays -1 until applyInitialSelection or a page
     * callback sets it.
     */
    private int currentPage = -1;

    public GlobalSearchController(
            BaseActivity activity,
            WidthProvider widthProvider,
            ChangeListener changeListener,
            FragmentManagerProvider fragmentManagerProvider,
            int containerId,
            int initialType,
            String initialQuery,
            String initialCheckbox,
            ContactItem defaultElement,
            String savedHistory) {

        this.activity = activity;
        this.widthProvider = widthProvider;
        this.changeListener = changeListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.containerId = containerId;
        this.initialType = initialType;
        this.initialQuery = initialQuery;
        this.initialCheckbox = initialCheckbox;
        this.defaultElement = defaultElement;
        this.savedHistory = savedHistory;
    }

    /**
     * Builds the tab UI for the active mode: pager, then custom TabBar, then TabHost, with each
     * branch returning early. In pager mode nothing is built, and pagerAdapter stays null, unless
     * both viewPager and tabLayout are bound.
     */
    private void initTabs() {

        if(usePager) {
            if(viewPager!=null && tabLayout!=null) {
                SearchPagerAdapter.SearchTabSpec elements, messages, forums, http;
                // Stays empty when there is no default element, so each tab spec then gets "" as
                // its default element.
                String fcs = "";
                if (defaultElement != null) {
                    fcs = String.format("%d%s%d", defaultElement.getGroupId(), Character.valueOf(':'), defaultElement.getItemId());
                }
                // queryForIndex gives the initial query only to the tab at initialType, and only
                // the elements tab receives the initial checkbox state.
                elements = new SearchPagerAdapter.SearchTabSpec(queryForIndex(0, initialQuery), initialCheckbox, fcs, "elements_search");
                messages = new SearchPagerAdapter.SearchTabSpec(queryForIndex(1, initialQuery), "", fcs, "messages_search");
                forums = new SearchPagerAdapter.SearchTabSpec(queryForIndex(2, initialQuery), "", fcs, "forums_search");
                http = new SearchPagerAdapter.SearchTabSpec(queryForIndex(3, initialQuery), "", fcs, "marks_search");
                ArrayList<SearchPagerAdapter.SearchTabSpec> tabs = new ArrayList<>();
                tabs.add(elements);
                tabs.add(messages);
                tabs.add(forums);
                tabs.add(http);
                ArrayList<String> tabNames = new ArrayList<>();
                tabNames.add("elements_search");
                tabNames.add("messages_search");
                tabNames.add("forums_search");
                tabNames.add("marks_search");

                pagerAdapter = new SearchPagerAdapter(
                        activity.getSupportFragmentManager(),
                        activity.getLifecycle(),
                        activity,
                        tabNames,
                        tabs);
                viewPager.setAdapter(pagerAdapter);
                // With four tabs the limit is 3, so every page other than the visible one stays
                // inside the pager's offscreen window.
                if(tabs.size()>1)
                    viewPager.setOffscreenPageLimit(tabs.size()-1);

                // The configuration strategy is empty. attach creates one tab per adapter item, so
                // the titles can only be set by the loop below, which has to run after attach.
                TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {

                    }
                });
                mediator.attach();

                // Restores history saved by saveState. The page shown is not in it: the pager
                // records each page it leaves.
                pageHistory = StringUtils.parseStack(savedHistory);

                // Trace: currentPage is 2 and the user moves to page 0, so 2 is pushed and
                // currentPage becomes 0. When the callback is unarmed, or the position equals
                // currentPage, nothing is pushed and the flag is re-armed.
                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        if(historyArmed && currentPage != position)
                            pageHistory.push(currentPage);
                        else
                            historyArmed = true;
                        currentPage = position;
                        GlobalSearchController.this.onPageSelected(position);
                    }
                });

                // Armed only once the callback is registered, so that every later page change is
                // recorded.
                historyArmed = true;

                // The cast requires the TabLayout's parent to be a LinearLayout. Reassigning the
                // same params object requests a new layout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                tabLayout.setLayoutParams(layoutParams);

                for(int k=0;k<tabLayout.getTabCount();k++)
                    tabLayout.getTabAt(k).setText(pagerAdapter.getTabTitle(k));
            }
            // The pager branch returns whether or not the views were present; in pager mode the
            // other tab modes are never set up.
            return;
        }

        if(useCustomTabs) {
            if(tabContainer!=null) tabContainer.setVisibility(View.VISIBLE);
            if(tabScroll!=null) tabScroll.setVisibility(View.VISIBLE);
            tabsController = new TabBar();
            int bgc = ResourceUtils.getColor(activity, R.color.colorSearchPanel);
            int mc = ResourceUtils.getColor(activity, R.color.colorPrimary);
            // Background uses colorSearchPanel and the marker uses colorPrimary.
            tabsController.init("search_tabs", activity, 
                    tabContainer,
                    tabScroll,
                    1, 
                    bgc, mc);
            // Each tab view carries its label as a String tag. A null view or tag is ignored, and
            // the label is handed to launchFragment unchanged.
            View.OnClickListener tabClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v==null)
                        return;
                    String key = (String) v.getTag();
                    if(key==null)
                        return;

                    launchFragment(key, 0, null, false);
                }
            };
            // Builds an icon-only indicator by matching the tab label against the four localized
            // labels. An unmatched label gets an empty name suffix.
            TabIndicatorFactory indicatorFactory = new TabIndicatorFactory() {
                @Override
                public LinearLayout create(String tab, boolean isSelected) {
                    if(tab==null)
                        return null;
                    if(!BaseActivity.isAlive(activity))
                        return null;

                    String n = null;
                    if(tab.equals(StringUtils.resolveString(activity, R.string.action_global_search_elements)))
                        n = "vmg_search_contacts";
                    else if(tab.equals(StringUtils.resolveString(activity, R.string.action_global_search_messages)))
                        n = "vmg_search_messages";
                    else if(tab.equals(StringUtils.resolveString(activity, R.string.action_global_search_forums)))
                        n = "vmg_search_forums";
                    else if(tab.equals(StringUtils.resolveString(activity, R.string.action_global_search_marks)))
                        n = "vmg_search_marks";
                    String r = StringUtils.nullToDefault(n, "");
                    Drawable drawable = ResourceUtils.getDrawable("@drawable;vmg_empty;" + r);
                    // Copying through the constant state and calling mutate gives each indicator
                    // its own drawable state, so styling one icon does not restyle others that
                    // were loaded from the same resource.
                    drawable = drawable.getConstantState().newDrawable().mutate();

                    View ind = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);
                    TextView text = (TextView) ind.findViewById(R.id.tabIndicatorText);
                    text.setVisibility(View.GONE);
                    ImageView icon = (ImageView) ind.findViewById(R.id.tabIndicatorImg);
                    ViewUtils.applyStyle(icon, ResourceUtils.getColors().normal, ResourceUtils.getColors().selected);
                    icon.setScaleType(ImageView.ScaleType.FIT_XY);
                    icon.setImageDrawable(drawable);

                    LinearLayout l = new LinearLayout(activity);
                    l.addView(ind);
                    return l;
                }
            };
            // Stops before any tab is added when the activity is no longer alive, leaving the bar
            // empty.
            if(!BaseActivity.isAlive(activity))
                return;

            // Tabs are added in type order 0..3, and tabKeys records the same labels in the same
            // order.
            String tabTitle;
            tabTitle = StringUtils.resolveString(activity, R.string.action_global_search_elements);
            tabsController.addTab(tabTitle, tabClickListener, indicatorFactory);
            tabKeys.add(tabTitle);
            tabTitle = StringUtils.resolveString(activity, R.string.action_global_search_messages);
            tabsController.addTab(tabTitle, tabClickListener, indicatorFactory);
            tabKeys.add(tabTitle);
            tabTitle = StringUtils.resolveString(activity, R.string.action_global_search_forums);
            tabsController.addTab(tabTitle, tabClickListener, indicatorFactory);
            tabKeys.add(tabTitle);
            tabTitle = StringUtils.resolveString(activity, R.string.action_global_search_marks);
            tabsController.addTab(tabTitle, tabClickListener, indicatorFactory);
            tabKeys.add(tabTitle);
            tabsController.layoutTabs();
            // Index 0 is selected here regardless of initialType; applyInitialSelection then
            // launches the initial section itself.
            tabsController.setSelectedIndex(0);
            return;
        }
        // TabHost mode hides the custom bar's container and scroll view.
        if(tabContainer!=null) tabContainer.setVisibility(View.GONE);
        if(tabScroll!=null) tabScroll.setVisibility(View.GONE);
        if (tabHost == null) {
            Logger.w("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
            return;
        }
        // setup must run before any addTab call on a TabHost that is not hosted by a TabActivity.
        tabHost.setup();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);

        addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
        addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
        addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
        addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");
        // Widths are computed only after all four tabs exist, because the screen width is shared
        // between them.
        invalidateTabsWidth();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                // A click or a user tab change launches the fragment for that tag; a change made
                // by syncTitle only resets the flag.
                if (!suppressTabChange) {
                    launchFragment(tag, 0, null, false);
                } else {
                    suppressTabChange = false;
                }
            }
        });
    }
    /**
     * In custom mode it only relayouts the TabBar. In TabHost mode it turns the measured tab
     * widths into layout weights that fill the screen width.
     */
    private void invalidateTabsWidth() {
        Logger.d("GSRC", ">tabs:gsearch");
        if(useCustomTabs) {
            if(tabsController!=null) tabsController.layoutTabs();
            else Logger.w("GSRC", "globalsearch invalidateTabsWidth !!! no tabsController !!!");
            return;
        }
        if (tabHost == null) {
            Logger.w("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
            return;
        }

        int maxWidth = 0;
        int maxHeight = 0;
        int totalWidth = 0;

        int c = tabHost.getTabWidget().getTabCount();
        ArrayList<Integer> tabWidthsMap = new ArrayList<>();
        for (int k = 0; k < c; k++) {
            View preView = tabHost.getTabWidget().getChildAt(k);
            int preWidth = 0;
            if (preView != null) {
                LinearLayout.LayoutParams preParams = (LinearLayout.LayoutParams) preView.getLayoutParams();
                // Each tab is measured at its natural size; the widest and tallest values drive
                // the scaling and the common height.
                preView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                preWidth = preView.getMeasuredWidth();
                int preHeight = preView.getMeasuredHeight();
                if (preWidth > maxWidth) maxWidth = preWidth;
                if (preHeight > maxHeight) maxHeight = preHeight;
                totalWidth += preWidth;
            }
            Logger.d("GSRC", String.format(">tabs:gsearch %d need %d", k, preWidth));
            tabWidthsMap.add(preWidth);
        }
        // Every tab gets the height of the tallest tab plus 10dp.
        int thh = maxHeight + ViewUtils.dpToPx(10.0F, activity);
        int screenWidth = getScreenWidth();
        Logger.d("GSRC", String.format(">tabs:gsearch max -> %d", maxWidth));
        Logger.d("GSRC", String.format(">tabs:gsearch screen - %d", screenWidth));
        Logger.d("GSRC", String.format(">tabs:gsearch total - %d", totalWidth));
        // Redistribution is skipped when the natural widths already equal the screen width or when
        // nothing measured wider than 0. In that case the weights are the natural widths.
        if (screenWidth != totalWidth && totalWidth > 0) {
            float avWidth = ((float) screenWidth) / ((float) c);
            Logger.d("GSRC", String.format(">tabs:gsearch avwidth -> %d", (int) avWidth));
            // When the equal share is narrower than the widest tab, widths are scaled
            // proportionally. Example: screen 1080, widths 200/300/250/230 (total 980, max 300 >
            // 270) become 220/330/275/253, which sum to 1078.
            boolean preventSameWidths = avWidth < (float) maxWidth;
            int thisTotal = 0;
            for (int k = 0; k < c; k++) {
                float origPreWidth = (float) tabWidthsMap.get(k);
                int newPreWidth = (int) (preventSameWidths ? (origPreWidth * screenWidth) / (float) totalWidth : avWidth);
                thisTotal += newPreWidth;
                tabWidthsMap.set(k, newPreWidth);
            }
            // Continuing the example, left = 1080 - 1078 + 3 = 5. That gives singlePlus = 1 and rn
            // = 1, so the first tab gets +2 and the others +1, giving 222/331/276/254.
            int left = screenWidth - thisTotal + (c - 1);
            if (left > 0) {
                int singlePlus = (int) (left / (float) c);
                int rn = left - singlePlus * c;
                Logger.d("GSRC",
                        String.format(">tabs:gsearch left sp=%d one=%d l=%d",
                        left, singlePlus, rn));
                for (int k = 0; k < c; k++) {
                    int pw = tabWidthsMap.get(k);
                    if (rn > 0) {
                        rn--;
                        pw += singlePlus + 1;
                    } else
                        pw += singlePlus;
                    
                    Logger.d("GSRC", String.format(">tabs:gsearch %d w -> %d", k, pw));
                    tabWidthsMap.set(k, pw);
                }
            }
        }
        // Each tab's weight equals its computed width, and weightSum is their total, so the
        // TabWidget divides space in those proportions.
        int weightSum = 0;
        for (int k = 0; k < c; k++) {
            View preView = tabHost.getTabWidget().getChildAt(k);
            if (preView != null) {
                LinearLayout.LayoutParams preParams = (LinearLayout.LayoutParams) preView.getLayoutParams();
                int nw = tabWidthsMap.get(k);
                preParams.weight = nw;
                weightSum += nw;
                Logger.d("GSRC", String.format(">tabs:gsearch %d w f -> %d", k, nw));
                preParams.height = thh;
                preView.setLayoutParams(preParams);
            }
        }
        tabHost.getTabWidget().setWeightSum(weightSum);
    }
    /**
     * Adds one TabHost tab whose tag is the localized title and whose indicator shows only the
     * icon from tabResource. It does nothing when the activity is gone or no TabHost is bound.
     */
    private void addTab(int titleResId, String tabResource) {
        if (!BaseActivity.isAlive(activity)) {
            return;
        }
        if (tabHost != null) {
            String title = activity.getString(titleResId);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(title);
            Drawable drawable = ResourceUtils.getDrawable(tabResource);
            // The mutated copy keeps style changes to this icon from reaching other users of the
            // same drawable.
            drawable = drawable.getConstantState().newDrawable().mutate();
            View ind = BaseActivity.getInflater(activity).inflate(
                    R.layout.custom_tab_indicator,
                    tabHost.getTabWidget(),
                    false);
            TextView text = (TextView) ind.findViewById(R.id.tabIndicatorText);
            text.setVisibility(View.GONE);
            ImageView icon = (ImageView) ind.findViewById(R.id.tabIndicatorImg);
            ViewUtils.applyStyle(icon, ResourceUtils.getColors().normal, ResourceUtils.getColors().selected);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setImageDrawable(drawable);

            // Используем кастомный индикатор вместо стандартного текста и иконки
            tabSpec.setIndicator(ind);
            // Контент оставляем пустым, так как управляем им через фрагменты
            tabSpec.setContent(android.R.id.tabcontent);
            tabHost.addTab(tabSpec);
            // The tag is recorded so that findTabKey can match it when syncTitle selects tabs.
            tabKeys.add(title);
            int c = tabHost.getTabWidget().getTabCount();
            // The tab just added is the last child of the TabWidget, so index c - 1 gets the
            // background.
            tabHost.getTabWidget().getChildAt(c - 1).setBackgroundResource(R.drawable.search_tab_background);
        } else {
            Logger.w("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
        }
    }

    /**
     * In pager mode the fragment comes from the adapter at the current item, and any exception,
     * including a failed cast, yields null. It uses the container's fragment when the pager is not
     * in use, or when usePager is set but viewPager or pagerAdapter is not bound.
     */
    private Fragment currentFragment() {
        Fragment ff = null;

        if(usePager) {
            if(viewPager!=null && pagerAdapter!=null) {
                try {
                    ff = (SearchResultsFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
                } catch (Exception e) {
                    
                }
                return ff;
            }
        }
        
        ensureFragmentManager();
        if (fragmentManager != null) {
            ff = fragmentManager.findFragmentById(containerId);
        }
        return ff;
    }

    /**
     * Any type outside 1..3 falls back to "elements_search"; for example, both 0 and 7 give that
     * tag.
     */
    public static String typeToTag(int type) {
        String tag = "elements_search";
        switch (type) {
            case 1:
                tag = "messages_search";
                break;
            case 2:
                tag = "forums_search";
                break;
            case 3:
                tag = "marks_search";
                break;
        }
        return tag;
    }
    /**
     * Inverse of typeToTag, except that "services_search" maps to -10. A null or unknown tag gives
     * -1.
     */
    public static int tagToType(String tag) {
        int type = -1;
        if (tag != null) {
            switch (tag) {
                case "elements_search":
                    type = 0;
                    break;
                case "messages_search":
                    type = 1;
                    break;
                case "forums_search":
                    type = 2;
                    break;
                case "marks_search":
                    type = 3;
                    break;
                case "services_search":
                    type = -10;
                    break;
            }
        }
        return type;
    }

    /**
     * With initialType 1 and query "abc", index 1 gets "abc" and indices 0, 2 and 3 get "".
     */
    private String queryForIndex(int index, String query) {
        return index==initialType ? query : "";
    }

    /**
     * Returns the stored key equal to tag, or "" when tag is null, empty or not one of the added
     * labels.
     */
    private String findTabKey(String tag) {
        if ((tag != null) && (tag.length() > 0)) {
            for (int k = 0; k < tabKeys.size(); k++) {
                String key = tabKeys.get(k);
                if (tag.equals(key)) {
                    return key;
                }
            }
        }
        return "";
    }
    /**
     * The section map reaches fragments only in TabHost or custom mode. In pager mode the initial
     * query and checkbox state travel through the SearchTabSpec objects built in initTabs.
     * initialQuery and initialCheckbox must be non-null because their lengths are read.
     */
    private void applyInitialSelection() {
        initTabs();
        HashMap<String, String> section = new HashMap<>();
        if (initialQuery.length() > 0) {
            section.put("search_fragment_search_string", initialQuery);
        }
        if (initialCheckbox.length() > 0) {
            section.put("search_fragment_checkbox_string", initialCheckbox);
        }
        
        if(usePager) {
            // currentPage is set before the page changes, so the first selection callback records
            // no page left.
            currentPage = initialType;
            // viewPager must be bound at this point in pager mode.
            viewPager.setCurrentItem(currentPage, true);
        }
        else
            launchFragment(getTabLabel(initialType), 0, section, true);
    }

    /**
     * Must be called after the views exist, since it immediately builds the tabs and opens the
     * initial section. Views that the active mode does not use may be null.
     */
    public void bindViews(TabHost tabHost, 
                          LinearLayout tabContainer,
                          HorizontalScrollView tabScroll,
                          TabLayout tabLayout,
                          ViewPager2 viewPager) {
        this.tabHost = tabHost;
        this.tabContainer = tabContainer;
        this.tabScroll = tabScroll;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;

        applyInitialSelection();
    }

    /**
     * Positions outside 0..3 keep the previous title, but the listener is still notified.
     */
    public void onPageSelected(int pos) {
        switch (pos) {
            case 0:
                currentTitle = ELEMENTS_TITLE; 
                break;
            case 1:
                currentTitle = "В переписках";
                break;
            case 2:
                currentTitle = "В каналах";
                break;
            case 3:
                currentTitle = "В пометках";
                break;
        }
        notifyListener();
    }
    /**
     * Maps a tab label to the screen title. In pager mode only the title changes and no listener
     * is called. In the other modes the matching tab is selected first, when it is not already the
     * current one.
     */
    public void syncTitle(String tag) {
        if(usePager) {
            if(tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_elements)))
                currentTitle = ELEMENTS_TITLE;
            else if(tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_messages)))
                currentTitle = "В переписках";
            else if(tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_forums)))
                currentTitle = "В каналах";
            else if(tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_marks)))
                currentTitle = "В пометках";
            return;
        }
        // In both non-pager modes the tab selection and title update happen only when a TabHost is
        // bound; otherwise a warning is logged.
        if (tabHost != null) {
            String currentTab = StringUtils.nullToDefault(useCustomTabs ? tabsController.getSelectedTag() : tabHost.getCurrentTabTag(), "");
            if (tag != null) {
                // When no tab is selected, currentTab is "", and every tag starts with "", so no
                // tab is selected here.
                if (!tag.startsWith(currentTab)) {
                    String findKey = findTabKey(tag);
                    if (findKey.length() > 0) {
                        if(useCustomTabs) {
                            if(tabsController!=null) tabsController.selectTab(findKey);
                        } else {
                            // Prevents the TabHost listener from calling launchFragment again for
                            // this programmatic change.
                            suppressTabChange = true;
                            tabHost.setCurrentTabByTag(findKey);
                        }
                    }
                }
            }

            if(tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_elements)))
                currentTitle = ELEMENTS_TITLE;
            else if(tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_messages)))
                currentTitle = "В переписках";
            else if(tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_forums)))
                currentTitle = "В каналах";
            else if(tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_marks)))
                currentTitle = "В пометках";
        } else {
            Logger.w("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringUtils.nullToDefault(tag, "(null)")));
        }
    }
    /**
     * Resolves the localized label to a type 0..3, or -1 when there is no match, then either
     * switches the pager page or swaps fragments in the container.
     */
    public synchronized void launchFragment(String tag, int dir, HashMap<String, String> args, boolean instant) {
        int type = -1;
        if (tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_elements))) {
            type = 0;
        } else if (tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_messages))) {
            type = 1;
        } else if (tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_forums))) {
            type = 2;
        } else if (tag.equals(StringUtils.resolveString(activity, R.string.action_global_search_marks))) {
            type = 3;
        }

        if(usePager) {
            // In pager mode an unknown label, or a missing pager or adapter, does nothing.
            if(viewPager==null || pagerAdapter==null || type<0)
                return;
            // Собираем fbargs из всех параметров
            Bundle fbargs = new Bundle();
            BundleUtils.putInt(fbargs, 
                    "search_fragment_type", 
                    type);
            if (defaultElement != null) {
                BundleUtils.putString(fbargs,
                        "SEARCH_FRAGMENT_DEFAULT_ELEMENT",
                        String.format("%d%s%d", 
                            defaultElement.getGroupId(),
                            Character.valueOf(':'),
                            defaultElement.getItemId()));
            }
            if (args != null) {
                for (Map.Entry<String, String> e : args.entrySet()) {
                    BundleUtils.putString(fbargs, e.getKey(), e.getValue());
                }
            }
            // если фрагмент уже в кэше - передаём fbargs ему напрямую,
            // иначе берём фрагмент у адаптера
            BaseFragment cachedFragment = (BaseFragment)pagerAdapter.findCachedFragment(type);
            if (cachedFragment == null) {
                cachedFragment = (BaseFragment)pagerAdapter.getItem(type);
            }
            if (cachedFragment != null) {
                cachedFragment.setPendingArgs(fbargs);
            }
            
            viewPager.setCurrentItem(type, false);
            syncTitle(tag);
            return;
        }

        try {
            ensureFragmentManager();
            boolean doReplace = false;
            // Any exception in this block, including one from a missing fragment manager, is
            // caught below and logged.
            Fragment currentFragment = fragmentManager.findFragmentById(containerId);
            if(currentFragment!=null)
                doReplace = true;
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            boolean wasAdded = fragment != null;
            // A new fragment is created only for types 0..3 that are not already added. An unknown
            // label with no existing fragment leaves fragment null, and no transaction runs.
            if ((!wasAdded) && (type >= 0) && (type <= 3)) {
                fragment = new SearchResultsFragment();
            }
            if ((fragment != null) && (fragment instanceof BaseFragment)) {
                ((BaseFragment) fragment).setStringCallback(new BaseFragment.StringCallback() {
                    @Override
                    public void onResult(String title) {
                        if (BaseActivity.isAlive(activity)) {
                            syncTitle(title);
                        }
                    }
                });
                ((BaseFragment) fragment).setVoidCallback(new BaseFragment.VoidCallback() {
                    @Override
                    public void run() {
                        if (BaseActivity.isAlive(activity)) {
                            notifyListener();
                        }
                    }
                });
            }
            if (fragment != null) {
                Bundle fragmentArgs = new Bundle();
                BundleUtils.putInt(fragmentArgs,
                        "search_fragment_type",
                        type);
                if (defaultElement != null) {
                    BundleUtils.putString(fragmentArgs,
                            "SEARCH_FRAGMENT_DEFAULT_ELEMENT",
                            String.format("%d%s%d", defaultElement.getGroupId(), Character.valueOf(':'), defaultElement.getItemId()));
                }
                if (args != null) {
                    for (Map.Entry<String, String> e : args.entrySet()) {
                        BundleUtils.putString(fragmentArgs, e.getKey(), e.getValue());
                    }
                }
                fragment.setArguments(fragmentArgs);
            }
            if (fragment != null) {
                FragmentTransaction trans = fragmentManager.beginTransaction();

                // The fragment shown in the container is detached rather than removed, so
                // switching back later reattaches it through findFragmentByTag.
                if(doReplace)
                    trans.detach(currentFragment);
                if (!wasAdded) {
                    trans.add(containerId, fragment, tag);
                    // анимация открытия фрагмента
                    trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else {
                    trans.attach(fragment);
                }
                // executePendingTransactions runs the commit at once, so findFragmentById reflects
                // the new fragment for calls that follow, such as getSearchType.
                trans.addToBackStack(BaseActivity.getBackStackName(tag, instant));
                trans.commit();
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            Logger.printException(e);
            Logger.w("GSA", "launchFragment exception " + e.getMessage());
        }
    }

    public void notifyListener() {
        if(changeListener!=null)
            changeListener.onChanged();
    }
    /**
     * Drops the most recently left page without navigating. The stack must not be empty, because
     * Stack.pop throws EmptyStackException.
     */
    public void popHistory() {
        if(pageHistory!=null)
            pageHistory.pop();
    }

    /**
     * Returns true only when it scrolled the pager to a page from the history. Example: history
     * [2, 0] with page 1 shown pops 0 and shows page 0, leaving [2], and the unarmed callback
     * records nothing.
     */
    public boolean goBack() {
        if(!usePager)
            return false;
        if(pageHistory!=null && pageHistory.size()!=0 && viewPager!=null) {
            historyArmed = false;
            try {
                Integer prevIndex = pageHistory.pop();
                if(prevIndex!=null) {
                    viewPager.setCurrentItem(prevIndex, true);
                    return true;
                }
                // Reached only when a null entry was popped; re-arms the history so it is not left
                // disabled.
                historyArmed = true;
            } catch(Exception ignored) {

            }
        }
        return false;
    }

    /**
     * Tab widths depend on the screen width, which can change with the configuration.
     */
    public void onConfigurationChanged(Configuration config) {
        invalidateTabsWidth();
    }
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        BundleUtils.putInt(outState, 
                "global_search_type", 
                getSearchType());
        // getSearchString and getCheckboxString read from the fragment currently shown, so the
        // saved values reflect edits made after launch.
        BundleUtils.putString(outState, 
                "global_search_string", 
                getSearchString());
        BundleUtils.putString(outState, 
                "global_checkbox_string", 
                getCheckboxString(initialCheckbox));
        if (defaultElement != null) {
            BundleUtils.putString(outState,
                    "GLOBAL_SEARCH_DEFAULT_ELEMENT",
                    ContactItem.serialize(defaultElement));
        }
        // Written in the format parseStack reads back, so the text can be passed as savedHistory
        // when the controller is recreated.
        BundleUtils.putString(outState, "GLOBAL_SEARCH_PAGE_HISTORY", StringUtils.stackToString(pageHistory));
    }
    public String getCurrentTitle() {
        return currentTitle;
    }
    /**
     * Prefers the provider's width and otherwise uses the activity's display width.
     */
    public int getScreenWidth() {
        if (widthProvider != null) {
            return widthProvider.getWidth();
        }
        return activity.getDisplaySize().x;
    }
    @Override
    public void onClick(View v) { }

    public String getFragmentName() {
        return BaseFragment.describeFragment(currentFragment());
    }

    
    /**
     * Returns currentState unchanged unless the current fragment is a SearchResultsFragment, which
     * then formats it.
     */
    public String getCheckboxString(String currentState) {
        Fragment preFragment = currentFragment();
        if ((preFragment != null) && (preFragment instanceof SearchResultsFragment)) {
            currentState = ((SearchResultsFragment) preFragment).formatCheckboxString(currentState);
        }
        return currentState;
    }
    public String getSearchString() {
        String text = "";
        Fragment fragment = currentFragment();
        if ((fragment != null) && (fragment instanceof SearchResultsFragment)) {
            text = ((SearchResultsFragment) fragment).getSearchString();
        }
        return text;
    }
    /**
     * Pager mode gives the visible page index, or 0 without a pager. The other modes give the
     * container fragment's searchType, or -1 when there is none.
     */
    public int getSearchType() {
        
        if(usePager) {
            if(viewPager!=null)
                return viewPager.getCurrentItem();
            return 0;
        }

        int type = -1;
        ensureFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentById(containerId);
            if ((fragment != null) &&
                    (fragment instanceof SearchResultsFragment)) {
                type = ((SearchResultsFragment) fragment).searchType;
            }
        }
        return type;
    }
    /**
     * Any type outside 1..3 gives the elements label. launchFragment matches these same labels
     * when resolving a type.
     */
    public String getTabLabel(int type) {
        int resId = R.string.action_global_search_elements;
        switch (type) {
            case 1:
                resId = R.string.action_global_search_messages;
                break;
            case 2:
                resId = R.string.action_global_search_forums;
                break;
            case 3:
                resId = R.string.action_global_search_marks;
                break;
        }
        return activity.getString(resId);
    }

    /**
     * Stays null while the provider is absent or returns null, and the provider is then asked
     * again on the next call.
     */
    public FragmentManager ensureFragmentManager() {
        if (fragmentManager == null) {
            if (fragmentManagerProvider != null) {
                fragmentManager = fragmentManagerProvider.getFragmentManager();
            }
        }
        return fragmentManager;
    }
}
