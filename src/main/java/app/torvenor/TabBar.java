/*
 * Manages a horizontal row of tab views inside a LinearLayout wrapped in a HorizontalScrollView,
 * and tracks and colours the selected tab. init must run first to bind the container, scroll view,
 * layout mode and colours. addTab builds each view through an indicator factory, tags it with its
 * title and appends it to tabViews, whose order is the index space for all selection methods.
 * layoutTabs measures the visible tabs and assigns their widths and a shared height, and
 * setTabVisible reruns it when visibility changes. A tab click first updates the selection, then
 * forwards to the caller's listener only if that tab was not already selected.
 */
package app.torvenor;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.tabs.TabIndicatorFactory;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import store.ScreenSizeProvider;
import util.StringUtils;

public class TabBar {
    private HorizontalScrollView scrollView;
    private LinearLayout container;
    /**
     * Holds the tab views in the order they were added to the container; it stays null until the
     * first tab is added, so every reader checks for null.
     */
    private ArrayList<LinearLayout> tabViews;
    private BaseActivity activity;
    private ScreenSizeProvider sizeProvider;
    private String info = null;
    /**
     * Layout mode read by layoutTabs; only the values 0 and 1 change how widths are computed.
     */
    private int gravity = 0;
    /**
     * Index into tabViews of the selected tab; -1 means none, which is the starting state and the
     * state after clearTabs.
     */
    private int selectedIndex = -1;
    private int selectedColor;
    private int normalColor;
    /**
     * Uses the provider's size when a provider is present, otherwise the activity window size;
     * layoutTabs reads only the x component, as the width to fill.
     */
    private Point getAvailableSize()
    {
        if(sizeProvider != null)
        {
            return sizeProvider.getSize();
        }
        return activity.getWindowSize();
    }
    /**
     * Builds the prefix for log lines, printing "(null)" when no component info was given to init.
     */
    private String describe()
    {
        return String.format("info=%s", StringUtils.orDefault(info, "(null)" ));
    }
    /**
     * Returns -1 for a null view, before any tab exists, or for a view not in the list; the click
     * handler compares this with selectedIndex.
     */
    private int indexOfTab(View tab)
    {
        int res = -1;
        if(tab != null && tabViews != null)
        {
            res = tabViews.indexOf(tab);
        }
        return res;
    }
    /**
     * Repaints every tab, giving the selected colour only to the view at selectedIndex; with
     * selectedIndex at -1 every tab gets the normal colour.
     */
    private void updateTabColors()
    {
        if(tabViews == null) return;
        final int count = tabViews.size();
        for(int i = 0; i < count; i++)
        {
            final LinearLayout v = tabViews.get(i);
            if(v != null)
            {
                v.setBackgroundColor((i == selectedIndex)?selectedColor:normalColor);
            }
        }
    }
    /**
     * A view not in the list gives -1, which setSelectedIndex ignores, so the selection stays
     * unchanged.
     */
    private void selectTabView(View tab)
    {
        if(tabViews == null) return;
        int idx = tabViews.indexOf(tab);
        setSelectedIndex(idx);
    }
    public void addTab(String title, View.OnClickListener listener, TabIndicatorFactory indicatorFactory)
    {
        addTabInternal(title, listener, indicatorFactory, true, true);
    }
    /**
     * Widths and heights are assigned only by layoutTabs, so it must be called after tabs are
     * added for them to be sized.
     */
    public void addTabInternal(String title, final View.OnClickListener listener, TabIndicatorFactory indicatorFactory, boolean visible, boolean enabled)
    {
        // The tab is silently dropped if init has not bound a container or no factory is given.
        if(container == null) return;
        if(indicatorFactory == null) return;
        View v = indicatorFactory.create(title, enabled);
        if(v != null)
        {
            // The title becomes the tag that selectTab, setTabVisible and getSelectedTag match
            // against.
            v.setTag(title);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Computed before selectTabView runs, so it reflects the selection before this
                    // click; tapping the already selected tab therefore does not call the caller's
                    // listener.
                    boolean sel = indexOfTab(view) == selectedIndex;
                    if(view != null)
                    {
                        selectTabView(view);
                    }
                    if(!sel)
                    {
                        listener.onClick(view);
                    }
                }
            });
            // The view is added to the container before the list, keeping container children and
            // tabViews in the same order.
            container.addView(v);
            if(tabViews == null) tabViews = new ArrayList<LinearLayout>();
            v.setEnabled(enabled);
            // Hidden tabs use GONE so they take no space, and layoutTabs skips them.
            v.setVisibility(visible?View.VISIBLE: View.GONE);
            ((ArrayList) tabViews).add(v);
        }
    }
    /**
     * Returns null when nothing is selected, the index is past the end, or the slot holds null;
     * otherwise returns the tab's title tag.
     */
    public String getSelectedTag()
    {
        String res = null;
        if(selectedIndex < 0) return res;
        if(tabViews == null || selectedIndex > tabViews.size() - 1) return res;
        LinearLayout ll = tabViews.get(selectedIndex);
        if(ll == null) return res;
        res = (String)ll.getTag();
        return res;
    }
    public int getTabCount()
    {
        int res = 0;
        if(tabViews != null)
        {
            res = tabViews.size();
        }
        return res;
    }
    /**
     * Measures the container with no constraint in either direction, so the result is the row's
     * natural height, not the height set by layoutTabs.
     */
    public int measureHeight()
    {
        int res = 0;
        if(container == null) return res;
        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        res = container.getMeasuredHeight();
        return res;
    }
    public View getTabView(int index)
    {
        View res = null;
        if(tabViews == null) return res;
        if(index < 0 || index > tabViews.size() - 1) return res;
        res = tabViews.get(index);
        return res;
    }
    /**
     * tabContainer must not be null, because its gravity and orientation are set here; the other
     * arguments are only stored.
     */
    public void init(String componentInfo, BaseActivity parentActivity, LinearLayout tabContainer, HorizontalScrollView tabScrollView, int tabGravity, int selColor, int normColor)
    {
        info = componentInfo;
        activity = parentActivity;
        container = tabContainer;
        scrollView = tabScrollView;
        gravity = tabGravity;
        selectedColor = selColor;
        normalColor = normColor;
        container.setGravity(Gravity.BOTTOM);
        container.setOrientation(LinearLayout.HORIZONTAL);
    }
    /**
     * Sizes all visible tabs to one height and computes their widths from the mode in gravity,
     * then sizes the container to match.
     */
    public void layoutTabs()
    {
        boolean showScollbars = false;
        int containerScrollWidth = 0;
        int totalHeight = 0;
        if(tabViews != null && tabViews.size() > 0)
        {
            int vcount = tabViews.size();
            ArrayList<Integer> tabWidth = new ArrayList<Integer>();
            int visibleCount = 0;
            int idx = 0;
            int maxTabWidth = 0;
            // First pass: tabWidth collects widths in visible order, so its positions count
            // visible tabs only and do not match tabViews indices once a tab is hidden; the loop
            // also tracks the tallest tab and the sum of widths.
            for(; idx < vcount; idx++)
            {
                View v = tabViews.get(idx);
                if(v != null && v.getVisibility() == View.VISIBLE)
                {
                    v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int w = v.getMeasuredWidth();
                    tabWidth.add(w);

                    if(w > maxTabWidth)
                    {
                        maxTabWidth = w;
                    }
                    int h = v.getMeasuredHeight();
                    if(h > totalHeight)
                    {
                        totalHeight = h;
                    }
                    containerScrollWidth += w;
                    visibleCount++;
                }
            }
            // With no visible tabs nothing is resized, and the container height below ends up as
            // 0.
            if(visibleCount > 0)
            {
                Point tabsDisplayAreaSize = getAvailableSize();
                int availableWidth = tabsDisplayAreaSize.x;
                // gravity 0: tabs keep their measured width and scroll when they do not fit,
                // gravity 1: the available width is split evenly between the visible tabs
                if(gravity == 0 && availableWidth < containerScrollWidth)
                {
                    showScollbars = true;
                }
                else
                {
                    if(gravity == 1)
                    {
                        // Splits the width evenly and hands the remainder out one pixel at a time
                        // from the left; for example, 1000 across 3 tabs gives w=333, extra=1, and
                        // widths 334, 333, 333, which sum exactly to 1000.
                        int w = availableWidth / visibleCount;
                        int extra = availableWidth - (w * visibleCount);
                        for(int i = 0; i < visibleCount; i++)
                        {
                            int ww = w;
                            if(extra > 0)
                            {
                                ww++;
                                extra--;
                            }
                            tabWidth.set(i, ww);
                        }
                    }
                    else if(gravity == 1)
                    {
                        // unreachable: the condition repeats the branch above
                        int inc = 0;
                        for(int i = 0; i < visibleCount; i++)
                        {
                            int w = tabWidth.get(i);
                            int newW = (w * availableWidth) / containerScrollWidth;
                            inc += newW;
                            tabWidth.set(i, newW);
                        }
                        int diff = (availableWidth - inc);
                        if(diff > 0)
                        {
                            for(int i = 0; i < vcount; i++)
                            {
                                int w = tabWidth.get(i);
                                if(diff > 0)
                                {
                                    diff--;
                                    tabWidth.set(i, w+1);
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                    }
                    else if(gravity == 0)
                    {
                        // In mode 0 when the tabs fit, the spare width is spread over the tabs;
                        // for example, 1000 available with widths 200, 300 and 400 (sum 900) gives
                        // extra=100, incW=33, remainder 1, and new widths 234, 333, 433, which sum
                        // to 1000. An exact fit leaves the widths unchanged.
                        int extra = availableWidth - containerScrollWidth;
                        int incW = 0;
                        if(extra > 0)
                        {
                            incW = extra / visibleCount;
                            extra = extra - (incW * visibleCount);
                        }
                        if(extra > 0 || incW > 0)
                        {
                            for(int i = 0; i < visibleCount; i++)
                            {
                                int w = tabWidth.get(i);
                                int newW = w + incW;
                                if(extra > 0)
                                {
                                    newW++;
                                    extra--;
                                }
                                tabWidth.set(i, newW);
                            }
                        }
                    }
                }
                // Second pass: iCount walks tabWidth in the same visible order as the first pass,
                // so visibility must not change between the two passes. Weight 0 makes the
                // explicit width take effect, and every tab gets the tallest tab's height.
                int iCount = 0;
                for(int i = 0; i < vcount; i++) {
                    View v = tabViews.get(i);
                    if (v != null && v.getVisibility() == View.VISIBLE) {
                        LinearLayout.LayoutParams pr = (LinearLayout.LayoutParams) v.getLayoutParams();
                        if (pr == null) {
                            pr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        pr.height = totalHeight;
                        pr.weight = 0;
                        pr.width = tabWidth.get(iCount);
                        v.setLayoutParams(pr);
                        Logger.info("TABS", String.format("%s > tab_%d : %d x %d", describe(), iCount, totalHeight, pr.width));
                        ((LinearLayout)v).setGravity(Gravity.CENTER);
                        iCount++;
                    }
                }
            }
            if(scrollView != null)
            {
                // Scrollbars are kept from fading only when mode 0 overflows the available width.
                scrollView.setScrollbarFadingEnabled(!showScollbars);
            }
        }
        else
        {
            Logger.warn("TABS", String.format("%s -> no tabs", describe()));
        }
        // The container's height is set to the tallest visible tab. Its width is set to the summed
        // measured widths only when scrolling, and is otherwise left as it was.
        if(container != null)
        {
            ViewGroup.LayoutParams pr = container.getLayoutParams();
            if(pr == null)
            {
                pr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            pr.height = totalHeight;
            if(gravity == 0 && showScollbars)
            {
                pr.width = containerScrollWidth;
            }
            container.setLayoutParams(pr);
            Logger.info("TABS", String.format("%s : totalHeight -> %d", describe(),totalHeight));
        }
    }
    /**
     * Empties both the container and the list and resets the selection; no recolouring is needed
     * because no views remain.
     */
    public void clearTabs()
    {
        if(container != null)
        {
            container.removeAllViews();
        }
        if (tabViews != null)
        {
            if(tabViews.size() > 0)
            {
                tabViews.clear();
            }
        }
        selectedIndex = -1;
    }
    /**
     * Selects the first tab whose tag equals the given title; a null or unknown title leaves the
     * selection as it is.
     */
    public void selectTab(String tag)
    {
        if(tabViews == null) return;
        int count = tabViews.size();
        for(int i = 0; i < count; i++) {
            final LinearLayout v = tabViews.get(i);
            if(v != null) {
                String tabTag = (String)v.getTag();
                if(tabTag != null && tabTag.equals(tag)) {
                    setSelectedIndex(i);
                    break;
                }
            }
        }
    }
    /**
     * Ignores out-of-range indices and the current index, so colours are repainted only on a real
     * change.
     */
    public void setSelectedIndex(int value)
    {
        if(tabViews == null) return;
        if(value < 0 || value > tabViews.size() - 1) return;
        if(selectedIndex == value) return;
        selectedIndex = value;
        updateTabColors();
    }
    public void selectIndex(int value)
    {
        setSelectedIndex(value);
    }
    /**
     * Acts only on the first tab with a matching title and lays out again only if its visibility
     * actually changes; hiding the selected tab does not change selectedIndex.
     */
    public void setTabVisible(String tag, boolean visible)
    {
        if(tabViews == null) return;
        int count = tabViews.size();
        for(int i = 0; i < count; i++) {
            final LinearLayout v = tabViews.get(i);
            if(v != null) {
                String tabTag = (String)v.getTag();
                if(tabTag != null && tabTag.equals(tag)) {
                    View vv = getTabView(i);
                    if(vv != null)
                    {
                        boolean tabVisible = vv.getVisibility()==View.VISIBLE;
                        if(tabVisible != visible)
                        {
                            vv.setVisibility(visible?View.VISIBLE:View.GONE);
                            layoutTabs();
                        }
                    }
                    break;
                }
            }
        }
    }
}
