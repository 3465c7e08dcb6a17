/*
 * Hosts a web page in an OwnWebView and hands almost all behaviour to an AppUrlController built in
 * onCreate. onCreate starts from built-in defaults and overrides them from the extras bundle. The
 * extras use the same keys that saveState writes, so a recreated activity gets the same settings
 * back. It may resolve a contact element from a "type:id" string, then builds the controller with
 * auth, icon and title callbacks, binds the views and starts it. Lifecycle, permission,
 * activity-result, message, back-press and option callbacks go to the controller when it exists,
 * with BaseActivity as fallback. Each call that finds the controller null is logged.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.torvenor.AppSettings;
import app.torvenor.AppUrlController;
import app.torvenor.ElementTabController;

import core.CurrentUser;
import logging.Logger;

import contacts.ContactItem;
import elements.ElementFactory;
import app.contacts.UserProfile;

import app.animation.AppSession;
import app.contacts.AvatarLoader;
import app.animation.BundleUtils;
import app.animation.DescriptionBuilder;
import app.animation.JsonUtils;
import app.animation.MainThreadRunner;
import app.animation.ViewUtils;

import util.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000005791.utils.OwnWebView;

public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener
{

	/**
	 * Settings filled in onCreate from defaults and extras, and written back by saveState under
	 * the same bundle keys.
	 */
	private String title;
	private String startUrl;
	private String logTag;
	private String ownUrls;
	private boolean needToken;
	private boolean showErrorAsDialog;
	private String elementName;
	private String elementAvatarUrl;
	private boolean backIsArrow;
	private boolean registerUser;
	private boolean captionsLikeInActivity;
	private boolean statusLikeInActivity;
	private boolean openInApp = false;

	/**
	 * Null until onCreate builds it, so every delegating method checks it first and logs under the
	 * "appUrlController" tag when it is missing.
	 */
	private AppUrlController controller;

	/**
	 * A null element gives -1 for both parts, e.g. "app_url_activity:elem=-1:-1"; type 2 and id 15
	 * give "app_url_activity:elem=2:15".
	 */
	public static String elementTagFor(ContactItem element)
	{
		int elementType = -1, elementId = -1;
		if (element != null)
		{
			elementType = element.getType();
			elementId = element.getId();
		}
		return formatElementTag(elementType, elementId);
	}

	public static String formatElementTag(int elementType, int elementId)
	{
		return String.format("app_url_activity:elem=%d:%d", elementType, elementId);
	}

	/**
	 * Contact resolved by parseElement from the extras, or null when none was given or the ids
	 * were invalid; the title, icon and option callbacks read it.
	 */
	private ContactItem element;

	@Override
	public String getElementTag()
	{
		// Recomputed from the current element on each call, not cached.
		return elementTagFor(element);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The base class handles the result first; the controller then gets the same arguments.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (controller != null)
			controller.handlePermissionsResult(requestCode, permissions, grantResults);
		else
			Logger.log("appUrlController", "webAct.onRequestPermissionsResult");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (controller != null)
			controller.handleActivityResult(requestCode, resultCode, data);
		else
			Logger.log("appUrlController", "webAct.onActivityResult");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(BaseActivity.getInflater(this).inflate(ru.talvovan.app_288000005791.R.layout.activity_web_app_url, null));
		title = "Яндекс";
		startUrl = "https://www.yandex.ru";
		logTag = "WebApp";
		ownUrls = "";
		needToken = false;
		showErrorAsDialog = false;
		elementName = null;
		elementAvatarUrl = null;
		element = null;
		backIsArrow = false;
		registerUser = false;
		captionsLikeInActivity = false;
		statusLikeInActivity = false;
		openInApp = false;
		// When there are no extras the defaults above stand, including needToken false, whereas
		// with extras a missing key makes needToken true.
		Bundle extras = resolveExtras(savedInstanceState);
		if (extras != null)
		{
			title = BundleUtils.getString(extras, "web_app_title_param", title);
			startUrl = BundleUtils.getString(extras, "web_app_start_url_param", startUrl);
			logTag = BundleUtils.getString(extras, "web_app_tag_for_log_param", logTag);
			// Falls back to "" rather than to the current field value, unlike the three keys
			// above.
			ownUrls = BundleUtils.getString(extras, "web_app_own_urls_param", "");
			needToken = BundleUtils.getBoolean(extras, "web_app_need_token_param", true);
			showErrorAsDialog = BundleUtils.getBoolean(extras, "web_app_show_error_as_dialog_param", false);
			elementName = BundleUtils.getString(extras, "web_app_element_name_param", null);
			elementAvatarUrl = BundleUtils.getString(extras, "web_app_element_avatar_url_param", null);
			String elementIds = BundleUtils.getString(extras, "web_app_element_ids_param", null);
			backIsArrow = BundleUtils.getBoolean(extras, "web_app_back_is_arrow_param", false);
			captionsLikeInActivity = BundleUtils.getBoolean(extras, "web_app_element_captions_like_in_activity", false);
			statusLikeInActivity = BundleUtils.getBoolean(extras, "web_app_element_status_like_in_activity", false);
			openInApp = BundleUtils.getBoolean(extras, "web_app_open_in_app", false);
			// The name and avatar URL from the extras overwrite the parsed element's own values,
			// even when they are null.
			element = parseElement(elementIds);
			if (element != null)
			{
				element.setName(elementName);
				element.setAvatarUrl(elementAvatarUrl);
			}
			registerUser = BundleUtils.getBoolean(extras, "web_app_register_user_param", false);
		}
		// Copied into registerUserFlag, which is inherited rather than declared here.
		registerUserFlag = registerUser;
		ProgressBar receivingInformationProgressBar = (ProgressBar)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlLoadingProgressBar);
		if (receivingInformationProgressBar != null)
			receivingInformationProgressBar.setVisibility(View.GONE);
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlSwipeRefreshLayout);
		ImageView progressImageView = (ImageView)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlProgressImageView);
		progressImageView.setVisibility(View.GONE);
		Button reloadActionButton = (Button)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlBtnReload);
		OwnWebView webView = (OwnWebView)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlWebView);
		ScrollView webErrorLayout = (ScrollView)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlWebErrorLayout);
		ImageView errorImg = (ImageView)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlWebErrorImg);
		TextView errorCaptionTextView = (TextView)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlWebErrorCaptionText);
		TextView errorTextTextView = (TextView)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlWebErrorText);
		Button btnWebRetry = (Button)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlWebBtnRetry);
		Button btnWebNetSettings = (Button)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlWebBtnNetSettings);
		Button btnWebSendLog = (Button)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlWebBtnSendLog);
		LinearLayout goToDownloadsLayout = (LinearLayout)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlGoToDownloadsLayout);
		TextView goToDownloadsTextView = (TextView)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlGoToDownloadsText);
		ImageView goToDownloadsImageView = (ImageView)findViewById(ru.talvovan.app_288000005791.R.id.webAppUrlGoToDownloadsClose);
		// The error layout starts hidden; the controller receives it in init below.
		webErrorLayout.setVisibility(View.GONE);
		// The callbacks read the element and elementAvatarUrl fields when they are invoked, not
		// when they are created, so they always see the current values.
		AppUrlController.ResponseCallback authHandler = createAuthHandler();
		AppUrlController.IconProvider iconProvider = createIconProvider();
		AppUrlController.TitleProvider titleProvider = createTitleProvider(captionsLikeInActivity);
		controller = new AppUrlController(startUrl, ownUrls, logTag, needToken, showErrorAsDialog, title, elementName, elementAvatarUrl, element, authHandler, iconProvider, titleProvider, statusLikeInActivity, openInApp);
		controller.init(this, webView, webErrorLayout, errorImg, errorCaptionTextView, errorTextTextView, btnWebRetry, btnWebNetSettings, btnWebSendLog, progressImageView, swipeRefreshLayout, goToDownloadsLayout, goToDownloadsTextView, goToDownloadsImageView, false, this, reloadActionButton);
		// Called only after init, once every view and this activity have been handed to the
		// controller.
		controller.start();
	}

	private boolean isLegacyElementMode()
	{
		return false;
	}

	// Expects "type:id"; returns null when either part is missing or not positive
	public ContactItem parseElement(String id)
	{
		// A null or empty string means no element, without touching the tokenizer.
		if ((id == null) || (id.length() == 0))
			return null;
		int elementType;
		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(id);
		// The 0 fallback makes a missing or non-numeric type fail the check below; for "3:42" the
		// type is 3 and the rest is 42.
		elementType = tokenizer.nextInt(":", 0);
		if (elementType <= 0)
			return null;
		// A type with no repository gives no element, even when the id is valid.
		ElementFactory.Repository source = ElementFactory.sourceFor(elementType);
		if (source == null)
			return null;
		// The rest after the type must parse to a positive id; "3:" or "3:abc" yields 0 and
		// returns null.
		int elementId = StringUtils.parseInt(tokenizer.rest(), 0);
		if (elementId <= 0)
			return null;
		return source.getElement(elementId);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (controller != null)
			controller.onResume();
	}

	@Override
	public String getBackIconId()
	{
		// The arrow icon is used only when the extras asked for it; otherwise the close icon is
		// used.
		if (backIsArrow)
			return "@drawable;vmg_ic_arrow_back";
		else
			return "@drawable;vmg_app_close";
	}

	@Override
	public void updateActionBar()
	{
		// Custom views are built only when an element is available and the inherited defaultBar,
		// barContainer and barLayout all exist. Otherwise every view argument to bindActionBar
		// stays null. photoImg, alarmAnimationImg and typingAnimationImg are null on every path.
		super.updateActionBar();
		if (!isActionBarHidden())
		{
			ImageView photoDefaultImg = null;
			ImageView pointView = null;
			ImageView draftImg = null;
			ImageView alarmImg = null;
			ImageView typingImg = null;
			ImageView photoImg = null;
			ImageView alarmAnimationImg = null;
			ImageView typingAnimationImg = null;
			TextView nameText = null;
			TextView statusText = null;
			if ((isElementAvailable()) && (defaultBar != null) && (barContainer != null) && (barLayout != null))
			{
				defaultBar.setVisibility(View.GONE);
				// Clearing first keeps repeated calls from stacking several bar layouts inside the
				// container.
				barContainer.removeAllViews();
				View actionBarLayout = BaseActivity.getInflater(this).inflate(ru.talvovan.app_288000005791.R.layout.msg_form_action_bar_layout, null);
				LinearLayout appBarUserClickableLayout = (LinearLayout)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserClickableLayout);
				LinearLayout appBarOnlyContactInfoLayout = (LinearLayout)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserLeftLayout);
				LinearLayout appBarOnlyInviteMenuLayout = (LinearLayout)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserRightLayout);
				ImageButton awbBackBtnImg = (ImageButton)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarBackBtn);
				awbBackBtnImg.setVisibility(View.GONE);
				photoDefaultImg = (ImageView)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserPhoto);
				pointView = (ImageView)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserStatus);
				draftImg = (ImageView)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserDraftImg);
				alarmImg = (ImageView)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserAlarmAnimation);
				typingImg = (ImageView)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserTypingAnimation);
				typingImg.setVisibility(View.GONE);
				nameText = (TextView)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserName);
				ViewUtils.applyFont(nameText, this);
				ViewUtils.setTextStyle(nameText, AppSettings.getNameStyle());
				nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
				// The name and both side layouts send their clicks to the controller, which acts
				// as their listener.
				nameText.setOnClickListener(controller);
				statusText = (TextView)actionBarLayout.findViewById(ru.talvovan.app_288000005791.R.id.AppBarUserExStatus);
				ViewUtils.applyFont(statusText, this);
				ViewUtils.setTextStyle(statusText, AppSettings.getStatusStyle());
				int padding = 0;
				// 5 dp converted to pixels pads barLayout on both sides, but barContainer only on
				// the left.
				padding = ViewUtils.dpToPx(5, this);
				barLayout.setPadding(padding, 0, padding, 0);
				if (appBarOnlyContactInfoLayout != null)
				{
					appBarOnlyContactInfoLayout.setOnClickListener(controller);
					appBarOnlyContactInfoLayout.setVisibility(View.GONE);
				}
				if (appBarOnlyInviteMenuLayout != null)
				{
					appBarOnlyInviteMenuLayout.setOnClickListener(controller);
					appBarOnlyInviteMenuLayout.setVisibility(View.GONE);
				}
				barContainer.addView(actionBarLayout);
				barContainer.setVisibility(View.VISIBLE);
				barContainer.setGravity(Gravity.CENTER_VERTICAL);
				barContainer.setPadding(padding, 0, 0, 0);
			}
			if (controller != null)
				controller.bindActionBar(defaultBar, photoDefaultImg, pointView, draftImg, alarmImg, typingImg, photoImg, alarmAnimationImg, typingAnimationImg, nameText, statusText);
			else
				Logger.log("appUrlController", "webAct.invalidateActionBarForActivity - init");
			setActionBarVisible(true);
		}
		// Runs even when the action bar is hidden, so the controller can refresh its state either
		// way.
		if (controller != null)
			controller.refreshActionBar();
		else
			Logger.log("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
		if (barContainer != null)
		{
			// Forces a new measure and redraw after views were swapped in the container.
			barContainer.requestLayout();
			barContainer.invalidate();
		}
	}

	public boolean isElementAvailable()
	{
		// Availability comes from the controller, not from the element field, and is false while
		// the controller is missing.
		if (controller != null)
			return controller.hasElement();
		Logger.log("appUrlController", "webAct.elementAvailable");
		return false;
	}

	// Answers "auth" requests sent by the page as JSON with the current token, if any
	public AppUrlController.ResponseCallback createAuthHandler()
	{
		// The URL is decoded and parsed as JSON, e.g. {"action":"Auth","origin":"..."}. The action
		// is compared case-insensitively. If the user is authorized the logger's token is used,
		// otherwise the session token. The encoded origin is posted to the main thread as
		// MSG_AUTH_NO_TOKEN, or as MSG_AUTH_TOKEN with an auth_token parameter. It returns true
		// once an origin is handled, even without a token. An empty URL, invalid JSON, another
		// action or a missing origin returns false.
		return new AppUrlController.ResponseCallback()
		{
			@Override
			public boolean handleUrl(String url)
			{
				if (StringUtils.isEmpty(url))
					return false;
				String url_json = StringUtils.decode(url);
				try
				{
					JSONObject json = new JSONObject(url_json);
					String action = JsonUtils.optString(json, "action", null);
					if ((action != null) && (action.toLowerCase().equals("auth")))
					{
						String origin = JsonUtils.optString(json, "origin", null);
						if (origin != null)
						{
							// The origin is encoded before auth_token is appended, so only the
							// origin passes through encode.
							origin = StringUtils.encode(origin);
							String token = (CurrentUser.isAuthorized()) ? Logger.getToken() : AppSession.getSessionToken();
							if (token == null)
							{
								MainThreadRunner.sendMessage(AppUrlController.MSG_AUTH_NO_TOKEN, 0, 0, origin);
							}
							else
							{
								origin = StringUtils.appendParam(origin, "auth_token", token);
								MainThreadRunner.sendMessage(AppUrlController.MSG_AUTH_TOKEN, 0, 0, origin);
							}
							return true;
						}
					}
				}
				catch (Exception e)
				{
				}
				return false;
			}
		};
	}

	@Override
	public String getDebugInfo()
	{
		// All settings go on one line; null strings appear as "(null)" and a missing element as
		// "no_element".
		String elemInfo = element != null ? String.format("element=%d:%d", element.getType(), element.getId()) : "no_element";
		return String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;", StringUtils.orDefault(title, "(null)"), StringUtils.orDefault(startUrl, "(null)"), String.valueOf(needToken), String.valueOf(showErrorAsDialog), StringUtils.orDefault(elementName, "(null)"), StringUtils.orDefault(elementAvatarUrl, "(null)"), elemInfo, String.valueOf(backIsArrow), String.valueOf(registerUser), String.valueOf(captionsLikeInActivity), String.valueOf(statusLikeInActivity));
	}

	@Override
	public void saveState(Bundle bundle)
	{
		// Null strings are stored as "". The element ids are written only when an element exists,
		// as "type:id", the form parseElement reads back. An exception ends the writes silently,
		// so the keys already put stay in the bundle.
		if (bundle == null)
			return;
		try
		{
			BundleUtils.putString(bundle, "web_app_title_param", StringUtils.orDefault(title, ""));
			BundleUtils.putString(bundle, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
			BundleUtils.putString(bundle, "web_app_tag_for_log_param", StringUtils.orDefault(logTag, ""));
			BundleUtils.putString(bundle, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
			BundleUtils.putBoolean(bundle, "web_app_need_token_param", needToken);
			BundleUtils.putBoolean(bundle, "web_app_show_error_as_dialog_param", showErrorAsDialog);
			BundleUtils.putString(bundle, "web_app_element_name_param", StringUtils.orDefault(elementName, ""));
			BundleUtils.putString(bundle, "web_app_element_avatar_url_param", StringUtils.orDefault(elementAvatarUrl, ""));
			if (element != null)
			{
				BundleUtils.putString(bundle, "web_app_element_ids_param", String.format("%d:%d", element.getType(), element.getId()));
			}
			BundleUtils.putBoolean(bundle, "web_app_back_is_arrow_param", backIsArrow);
			BundleUtils.putBoolean(bundle, "web_app_register_user_param", registerUser);
			BundleUtils.putBoolean(bundle, "web_app_element_captions_like_in_activity", captionsLikeInActivity);
			BundleUtils.putBoolean(bundle, "web_app_element_status_like_in_activity", statusLikeInActivity);
			BundleUtils.putBoolean(bundle, "web_app_open_in_app", openInApp);
		}
		catch (Exception e)
		{
		}
	}

	public AppUrlController.TitleProvider createTitleProvider(boolean captionLikeInActivity)
	{
		// The variant is fixed when the provider is created in onCreate; later changes to
		// captionsLikeInActivity do not switch it.
		if(captionLikeInActivity)
		{
			return new AppUrlController.TitleProvider()
			{
				@Override
				public String getTitle()
				{
					return ElementTabController.getElementTitle(element);
				}

				@Override
				public String getSubtitle()
				{
					return ElementTabController.getElementInfo(element).info;
				}
			};
		}
		else
		{
			return new AppUrlController.TitleProvider()
			{
				@Override
				public String getTitle()
				{
					// Without an element the title is the elementName from the extras; with one it
					// is the text DescriptionBuilder builds from the element.
					String title = elementName;
					if (element != null)
					{
						if ((isLegacyElementMode()) && (element != null))
						{
							title = element.getName();
						}
						else if (element != null)
						{
							title = DescriptionBuilder.build(element);
						}
					}
					return title;
				}

				@Override
				public String getSubtitle()
				{
					return null;
				}
			};
		}
	}

	public ContactItem getElement()
	{
		return element;
	}

	public AppUrlController.IconProvider createIconProvider()
	{
		return new AppUrlController.IconProvider()
		{
			@Override
			public Drawable getIcon()
			{
				// The element's own avatar comes first; only when it is null is the image loaded
				// from elementAvatarUrl, and the result may still be null.
				Drawable avatar = null;
				if (element != null)
				{
					avatar = ContactItem.getAvatar(element);
				}
				if (avatar == null)
				{
					avatar = AvatarLoader.loadAvatar(elementAvatarUrl);
				}
				return avatar;
			}
		};
	}

	@Override
	public String getOptionCaptionById(int optionId)
	{
		// A non-null caption from the controller wins; a null caption, or a missing controller,
		// falls back to the base class.
		if (controller != null)
		{
			String caption = controller.getOptionCaption(optionId);
			if (caption != null)
				return caption;
		}
		else
			Logger.log("appUrlController", "webappurlactivity.getOptionCaptionById");
		return super.getOptionCaptionById(optionId);
	}

	public boolean isOptionEnabled(int optionId)
	{
		// Only the messages option is restricted, and only when the element is a UserProfile;
		// every other id stays enabled.
		boolean enabled = true;
		switch (optionId)
		{
		case AppUrlController.OPTION_ELEMENT_MESSAGES:
			enabled = (element != null) && (element instanceof UserProfile);
			break;
		}
		return enabled;
	}

	public boolean isCurrentElement(int elementType, int elementId)
	{
		// Without an element no type and id pair matches, even -1:-1.
		if (element == null)
			return false;
		else
			return (element.getType() == elementType) && (element.getId() == elementId);
	}

	// Only the first visible option of 10026..10029 is allowed
	public boolean isOptionAllowed(int optionId)
	{
		if (!isOptionVisible(optionId))
		{
			return false;
		}
		// Priority runs messages, card, reload, browser. For example, with messages not visible
		// but card visible, card is allowed, and reload and browser are not.
		switch (optionId)
		{
		case AppUrlController.OPTION_ELEMENT_MESSAGES:
			return true;
		case AppUrlController.OPTION_ELEMENT_CARD:
			return !isOptionVisible(AppUrlController.OPTION_ELEMENT_MESSAGES);
		case AppUrlController.OPTION_RELOAD:
			return !isOptionVisible(AppUrlController.OPTION_ELEMENT_MESSAGES) && !isOptionVisible(AppUrlController.OPTION_ELEMENT_CARD);
		case AppUrlController.OPTION_OPEN_IN_BROWSER:
			return !isOptionVisible(AppUrlController.OPTION_ELEMENT_MESSAGES) && !isOptionVisible(AppUrlController.OPTION_ELEMENT_CARD) && !isOptionVisible(AppUrlController.OPTION_RELOAD);
		}
		return false;
	}

	public boolean isOptionNeeded(int optionId)
	{
		// True when some option later in the order messages, card, reload, browser is visible.
		// With only messages and browser visible, messages is needed, card and reload are not, and
		// browser never is.
		switch (optionId)
		{
		case AppUrlController.OPTION_ELEMENT_MESSAGES:
			return isOptionVisible(AppUrlController.OPTION_ELEMENT_CARD) || isOptionVisible(AppUrlController.OPTION_RELOAD) || isOptionVisible(AppUrlController.OPTION_OPEN_IN_BROWSER);
		case AppUrlController.OPTION_ELEMENT_CARD:
			return isOptionVisible(AppUrlController.OPTION_RELOAD) || isOptionVisible(AppUrlController.OPTION_OPEN_IN_BROWSER);
		case AppUrlController.OPTION_RELOAD:
			return isOptionVisible(AppUrlController.OPTION_OPEN_IN_BROWSER);
		case AppUrlController.OPTION_OPEN_IN_BROWSER:
			return false;
		}
		return false;
	}

	public boolean isOptionHidden(int optionId)
	{
		// An option is hidden when any option earlier in that order is visible, so messages is
		// never hidden here. Ids outside the four also return false.
		switch (optionId)
		{
		case AppUrlController.OPTION_ELEMENT_CARD:
			return isOptionVisible(AppUrlController.OPTION_ELEMENT_MESSAGES);
		case AppUrlController.OPTION_RELOAD:
			return isOptionVisible(AppUrlController.OPTION_ELEMENT_MESSAGES) || isOptionVisible(AppUrlController.OPTION_ELEMENT_CARD);
		case AppUrlController.OPTION_OPEN_IN_BROWSER:
			return isOptionVisible(AppUrlController.OPTION_ELEMENT_MESSAGES) || isOptionVisible(AppUrlController.OPTION_ELEMENT_CARD) || isOptionVisible(AppUrlController.OPTION_RELOAD);
		}
		return false;
	}

	@Override
	public OptionItem createOptionItem(int optionId)
	{
		// The four controller options take their flags from the allowed, enabled, hidden and
		// needed rules above; any other id is built by the base class.
		switch (optionId)
		{
		case AppUrlController.OPTION_ELEMENT_MESSAGES:
		case AppUrlController.OPTION_ELEMENT_CARD:
		case AppUrlController.OPTION_RELOAD:
		case AppUrlController.OPTION_OPEN_IN_BROWSER:
		{
			boolean isAllowed = isOptionAllowed(optionId);
			boolean isEnabled = isOptionEnabled(optionId);
			return createOption(optionId, isAllowed, isOptionHidden(optionId), isOptionNeeded(optionId), null, null, false, false, false, isEnabled);
		}
		default:
			return super.createOptionItem(optionId);
		}
	}


	@Override
	public void addOptionIds(ArrayList<Integer> optionIds)
	{
		// The ids are added in the same order the priority methods use.
		if (optionIds == null)
			return;
		optionIds.add(AppUrlController.OPTION_ELEMENT_MESSAGES);
		optionIds.add(AppUrlController.OPTION_ELEMENT_CARD);
		optionIds.add(AppUrlController.OPTION_RELOAD);
		optionIds.add(AppUrlController.OPTION_OPEN_IN_BROWSER);
	}

	@Override
	public boolean isOptionVisible(int optionId)
	{
		// An option counts as visible when either the controller or the base class says so;
		// without a controller only the base class decides.
		if (controller != null)
		{
			boolean visible = controller.isOptionVisible(optionId);
			if (!visible)
				visible = super.isOptionVisible(optionId);
			return visible;
		}
		Logger.log("appUrlController", "webappurlactivity.isOptionVisible");
		return super.isOptionVisible(optionId);
	}

	@Override
	public boolean processOptionClick(int optionId)
	{
		boolean processed = false;
		// The controller gets the click first; the base class handles it only when the controller
		// returns false or is missing.
		if (controller != null)
			processed = controller.processOptionClick(optionId);
		else
			Logger.log("appUrlController", "webappurlactivity.processOptionClick");
		if (!processed)
			processed = super.processOptionClick(optionId);
		return processed;
	}

	@Override
	public boolean sendLog()
	{
		// Without a controller nothing is sent and false is returned.
		if (controller != null)
			return controller.sendLog();
		Logger.log("appUrlController", "webAct.ownSendLog");
		return false;
	}

	@Override
	public void onClick(View view)
	{
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// The base class sees each message first; only messages it leaves unhandled reach the
		// controller.
		if (super.handleMessage(msg))
			return true;
		if (controller != null)
			return controller.handleMessage(msg);
		Logger.log("appUrlController", "webAct.handleMessage");
		return false;
	}

	@Override
	public void onBackPressed()
	{
		boolean handled = false;
		// The default back action runs only when the controller does not consume the press or is
		// missing.
		if (controller != null)
			handled = controller.handleBackPressed();
		else
			Logger.log("appUrlController", "webAct.onBackPressed");
		if (!handled)
			super.onBackPressed();
	}
}
