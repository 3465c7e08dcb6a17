/*
 * Activity for a search screen that shows its pages in a vertically configured ViewPager2 with a
 * TabLayout, while a GlobalSearchController drives the content. onCreate reads the search type,
 * query, checkbox string, an optional default element range and a page history from the launch
 * intent, merged with any saved state, and passes them to the controller with callbacks for screen
 * width, change notification and the fragment manager. Each controller change rebuilds the custom
 * action bar, which shows the controller's current title as the area name. Back presses,
 * configuration changes and pager refreshes are forwarded to the controller when it exists.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.animation.BundleUtils;
import animation.PageNames;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import contacts.ContactItem;
import elements.ElementFactory;
import app.torvenor.AppSettings;
import app.torvenor.GlobalSearchController;
import logging.Logger;

import java.util.HashMap;

import ru.talvovan.app_288000005791.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Stays null until the fragment manager provider is first asked, then caches the support
	 * fragment manager.
	 */
	FragmentManager fragmentManager = null;

	/**
	 * Null until onCreate builds it, so each method that uses it checks for null first.
	 */
	private GlobalSearchController representationController;
	
	/**
	 * Set only when the custom action bar is inflated; until then the title update below is
	 * skipped.
	 */
	private TextView areaNameView = null;

	private String checkboxString = "";

	private String pageHistory = "";
	
	private ViewPager2 viewPager = null;

	/**
	 * Also returned as the analytics name, so both share one value.
	 */
	public static String getSearchScreenTag()
	{
		return "main:globalsearch";
	}

	@Override
	public String getAnalyticsName()
	{
		return GlobalSearchActivity.getSearchScreenTag();
	}

	@Override
	public void updateActionBar()
	{

		super.updateActionBar();

		// The container is cleared before the new layout is added, so repeated calls from the
		// controller's change listener replace the custom view instead of stacking copies.
		if(! isActionBarCustomizationDisabled() && (titleView != null) && (customViewContainer != null) && (actionBarView != null))
		{
			titleView.setVisibility(View.GONE);
			customViewContainer.removeAllViews();
			View vw = getInflater(this).inflate(R.layout.global_search_action_bar_layout, null);
			ImageButton iBtn = vw.findViewById(R.id.globalSearchAppBarBackBtn);
			iBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
			iBtn.setVisibility(View.GONE);

			final TextView tvAppName = vw.findViewById(R.id.AppBarGlobalSearchName);
			ViewUtils.applyTheme(tvAppName, this);
			ViewUtils.applyColor(tvAppName, AppSettings.getTitleColor());
			tvAppName.setTypeface(tvAppName.getTypeface(), Typeface.BOLD);
			tvAppName.setText("\u041f\u043e\u0438\u0441\u043a");

			areaNameView = vw.findViewById(R.id.AppBarGlobalSearchAreaName);

			ViewUtils.applyTheme(areaNameView, this);
			ViewUtils.applyColor(areaNameView, AppSettings.getAreaColor());

			int leftPaddingValue = ViewUtils.toPx(5, this);
			int rightPaddingValue = ViewUtils.toPx(5, this);
			actionBarView.setPadding(leftPaddingValue, 0, rightPaddingValue, 0);

			customViewContainer.addView(vw);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.setGravity(Gravity.CENTER_VERTICAL);
			customViewContainer.setPadding(leftPaddingValue, 0, 0, 0);

			setCustomViewEnabled(true);
		}
		
		// Runs even when customization is skipped, updating a view inflated by an earlier call.
		if(areaNameView != null)
		{
			String currentTitle = "";
			
			if(representationController != null)
			{
				currentTitle = representationController.getCurrentTitle();
			}
			else
			{
				Logger.warn("globalSearchRepresentationController", "invalidateActionBarForActivity");
			}
			
			areaNameView.setText(currentTitle);
		}
		
		applyActionBarChanges();
	}

	@Override
	public String getPageName()
	{
		return PageNames.getName();
	}

	@Override
	public void refreshPagerPage()
	{
		if(viewPager != null)
		{
			// For example, current item 3 gives reset item 2, while current item 0 gives -1, which
			// is clamped to 0 below.
			int currentItem = viewPager.getCurrentItem(), itemForReset = currentItem - 1;
			
			if(itemForReset < 0)
			{
				itemForReset = 0;
			}
			
			viewPager.setCurrentItem(itemForReset, false); // Перелистываем на предыдущий
			viewPager.setCurrentItem(currentItem, false); // Возвращаемся
			
			// History is popped twice only when the pager really moved away and back; at item 0
			// both calls target the same page and history is left untouched.
			if((representationController != null) && (itemForReset != currentItem))
			{
				representationController.popHistory();
				representationController.popHistory();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// With no controller, or when goBack returns false, the default back handling runs
		// instead.
		if((representationController == null) || (! representationController.goBack()))
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if(representationController != null)
		{
			representationController.onConfigurationChanged(newConfig);
		}
		else
		{
			Logger.warn("globalSearchRepresentationController", "onConfigurationChanged");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_global_search_pager);

		// The copied intent gets the saved extras, which replace launch extras under the same
		// keys; the activity's own intent stays unchanged.
		Intent myIntent = savedInstanceState != null ? new Intent(getIntent()).putExtras(savedInstanceState) : getIntent();

		int searchFromIntent = -1;
		String searchQuery = "";
		ContactItem defaultElement = null;
		ContactItem.UnreadRange defaultRange;

		checkboxString = "";

		pageHistory = "";
		
		HashMap<String, String> environment = new HashMap<>();
		
		if(myIntent != null)
		{
			searchFromIntent = BundleUtils.getInt(myIntent, "global_search_type", -1);
			searchQuery = BundleUtils.getString(myIntent, "global_search_string", "");
			
			checkboxString = BundleUtils.getString(myIntent, "global_checkbox_string", "");

			String rangeText = BundleUtils.getString(myIntent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", "");
			defaultRange = ContactItem.parse(rangeText);

			// A default element is built only from a valid range, and the range's end is passed
			// before its start.
			if(ContactItem.isValid(defaultRange))
			{
				defaultElement = ElementFactory.create(defaultRange.end, defaultRange.start);
			}

			pageHistory = BundleUtils.getString(myIntent, "GLOBAL_SEARCH_PAGE_HISTORY", "");
		}
		
		viewPager = null;
		TabLayout tabLayout = findViewById(R.id.globalSearchTabLayout);



		viewPager = findViewById(R.id.globalSearchViewPager);
		// The pager is configured before the controller receives it in bindViews.
		VerticalViewPager.configure(viewPager);



		representationController = new GlobalSearchController(this, new GlobalSearchController.WidthProvider()
		{
			@Override
			public int getWidth()
			{
				// Read on each call, so the width follows the current screen size after a
				// rotation.
				return getScreenSize().x;
			}
		}, new GlobalSearchController.ChangeListener()
		{
			@Override
			public void onChanged()
			{
				updateActionBar();
			}
		}, new GlobalSearchController.FragmentManagerProvider()
		{
			@Override
			public FragmentManager getFragmentManager()
			{
				if(fragmentManager == null)
				{
					fragmentManager = getSupportFragmentManager();
				}
				
				return fragmentManager;
			}
		}, R.id.globalSearchContent, searchFromIntent, searchQuery, checkboxString, defaultElement, pageHistory);

		// Only the tab layout and pager are supplied; the first three view slots are passed as
		// null.
		representationController.bindViews(null, null, null, tabLayout, viewPager);
		
	}

	@Override
	public void restoreState(Bundle savedInstanceState)
	{

		// Returns early without a bundle or a controller, and any exception from the controller's
		// saveState is caught and dropped.
		if(savedInstanceState == null)
		{
			return;
		}

		if(representationController == null)
		{
			return;
		}

		try
		{
			representationController.saveState(savedInstanceState);
		}
		catch(Exception e)
		{

		}
	}

	@Override
	public String getLogTag()
	{
		String logPreffix = "GlobalSearchActivity";
		
		// Before the controller exists this yields "GlobalSearchActivity>no_info"; afterwards the
		// controller's fragment name follows the ">".
		logPreffix += String.format(">%s", representationController != null ? representationController.getFragmentName() : "no_info");

		return logPreffix;
	}
}
