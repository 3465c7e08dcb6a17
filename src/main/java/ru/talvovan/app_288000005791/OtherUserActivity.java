package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;

import core.CurrentUser;
import logging.Logger;
import common.NumberUtils;

import app.torvenor.AppSettings;
import app.torvenor.ElementTabController;

import app.messages.BaseFragment;
import app.messages.ForumFragment;
import app.messages.MessagesFragment;
import app.messages.OtherUserMarksFragment;
import app.messages.OtherUserPublicFilesFragment;
import app.messages.OtherUserInfoFragment;

import app.animation.ActivityResultHelper;
import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ShareLinks;
import app.animation.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import contacts.ContactItem;
import elements.ElementFactory;
import app.contacts.UserProfile;

import app.adapters.FileTarget;

import ru.talvovan.app_288000005791.utils.VerticalViewPager;

import app.forum.ChannelSettings;
import app.forums.ForumCounters;

import util.StringUtils;

/**
 * Shows one other user as tabs of messages, feed, public files, marks and info. Most work is
 * delegated to representationController, which exists only after onCreate finds the user profile.
 */
public class OtherUserActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * -1 until onCreate reads a bundle, 0 for a non-user element, positive for a user id.
     */
    public int elementId;
    public ElementTabController representationController;

    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationCallback locationCallback;

    private UserProfile currentElement = null;

    FragmentManager fragmentManager = null;

    // goBackToMessages needed when coming to this activity from messages activity
    private boolean goBackToMessages = false;
    // goBackToForums needed when coming to this activity from forums activity
    private boolean goBackToForums = false;
    /**
     * When set, the action no longer chooses a go-back flag in onCreate.
     */
    private boolean fromDefault = false;
    /**
     * Overrides both go-back flags in onBackIconClick.
     */
    private boolean goBackByDefaultOnly = false;
    private String pagerHistoryTag = "";
    private ViewPager2 viewPager = null;

    private Location lastLocation = null;
    /**
     * Cleared when the location request fails with status 8502. Read through hasRequestedLocation.
     */
    private boolean locationRequested = false;

    /**
     * Any elementId of 0 or below gives null, including -1 before the bundle is parsed.
     */
    private void refreshCurrentElement()
    {
        // category 2 is the user category
        currentElement = elementId > 0 ? (UserProfile) ElementFactory.forCategory(2).get(elementId) : null;
    }

    private boolean readBoolean(Bundle bundle, String key)
    {
        if (bundle != null)
        {
            return BundleUtils.getBoolean(bundle, key, false);
        }
        return false;
    }

    private int readInt(Bundle bundle, String key)
    {
        if (bundle != null)
        {
            return BundleUtils.getInt(bundle, key, -1);
        }
        return -1;
    }

    private String readString(Bundle bundle, String key)
    {
        if (bundle != null)
        {
            return BundleUtils.getString(bundle, key, "");
        }
        return "";
    }

    @Override
    public boolean handleFragmentAction()
    {
        // Only the messages and message list fragments take this action. False lets the caller
        // handle it.
        Fragment topFragment = getCurrentFragment();
        if (topFragment != null)
        {
            if (topFragment instanceof MessagesFragment)
            {
                ((MessagesFragment) topFragment).handleAction();
                return true;
            }
            if (topFragment instanceof ForumFragment)
            {
                ((ForumFragment) topFragment).handleAction();
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();
        if (!isSearchModeActive())
        {
            // The whole custom bar is rebuilt on each call outside search mode. Without the title
            // view, the custom view or the toolbar, nothing is rebuilt, but the bar is still
            // marked ready.
            if (this.actionBarTitleView != null && this.actionBarCustomView != null && toolbar != null)
            {
                this.actionBarTitleView.setVisibility(View.GONE);
                // Old views are removed first so that repeated calls do not stack bar layouts.
                this.actionBarCustomView.removeAllViews();

                View view = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout btnClickable = view.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout btnLeft = view.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout btnRight = view.findViewById(R.id.AppBarUserRightLayout);
                ImageButton btnBack = view.findViewById(R.id.AppBarBackBtn);
                btnBack.setVisibility(View.GONE);
                Drawable ic = ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon");
                btnBack.setImageDrawable(ic);
                ImageView photoImg = view.findViewById(R.id.AppBarUserPhoto);
                ImageView statusImg = view.findViewById(R.id.AppBarUserStatus);
                ImageView draftImg = view.findViewById(R.id.AppBarUserDraftImg);
                ImageView alarmAnimation = view.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingAnimation = view.findViewById(R.id.AppBarUserTypingAnimation);

                TextView nameTxt = view.findViewById(R.id.AppBarUserName);

                ViewUtils.applyFont(nameTxt, this);
                ViewUtils.setTextSize(nameTxt, AppSettings.getTitleTextSize());
                nameTxt.setTypeface(nameTxt.getTypeface(), Typeface.BOLD);
                nameTxt.setOnClickListener(
                        representationController);

                TextView statusTxt = view.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(statusTxt, this);
                ViewUtils.setTextSize(statusTxt, AppSettings.getSubtitleTextSize());

                int startPadding = ViewUtils.dpToPx(5.0f, this);
                int endPadding = ViewUtils.dpToPx(5.0f, this);
                toolbar.setPadding(startPadding, 0, endPadding, 0);

                if (btnClickable != null)
                {
                    btnClickable.setOnClickListener(
                            representationController);
                }
                if (btnLeft != null)
                {
                    btnLeft.setOnClickListener(
                            representationController);
                }
                if (btnRight != null)
                {
                    btnRight.setOnClickListener(
                            representationController);
                }

                this.actionBarCustomView.addView(view);
                this.actionBarCustomView.setVisibility(View.VISIBLE);
                this.actionBarCustomView.setGravity(Gravity.CENTER_VERTICAL);
                this.actionBarCustomView.setPadding(startPadding, 0, 0, 0);
                // Views are bound only when the controller exists. A call before onCreate builds
                // it leaves the bar unbound and logs a warning.
                if (representationController != null)
                {
                    representationController.bindViews(null, photoImg, statusImg, draftImg, alarmAnimation, typingAnimation,
                            btnClickable, btnLeft, btnRight, nameTxt, statusTxt);
                    representationController.setActive(true);
                    representationController.refreshAll();
                } else
                {
                    Logger.warn("userRepresentationController", "user.invalidateActionBarForActivity - init");
                }
            }
            setActionBarReady(true);
        }

        // Runs in search mode as well, where the bar is not rebuilt.
        if (representationController != null)
        {
            representationController.refreshAll();
        } else
        {
            Logger.warn("userRepresentationController", "user.invalidateActionBarForActivity - invalidate");
        }

        if (this.actionBarCustomView != null)
        {
            this.actionBarCustomView.requestLayout();
            this.actionBarCustomView.invalidate();
        }
    }

    @Override
    public String getCurrentObjectLink()
    {
        if (representationController != null)
        {
            return representationController.getCurrentObjectLink();
        } else
        {
            Logger.warn("userRepresentationController", "user.getCurrentObjectLink");
            return "";
        }
    }

    @Override
    public ContactItem getGroupSearchRootObjectForResults()
    {
        return null;
    }

    @Override
    public int getGlobalSearchType()
    {
        // Returns 3 only while the marks tab is on top. Otherwise the base type is used, and
        // always when there is no controller.
        if (representationController != null)
        {
            if (isMarksTabShown())
            {
                return 3;
            }
        } else
        {
            Logger.warn("userRepresentationController", "user.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }

    @Override
    public String getTypingAnimationRawData(Logger.ElementId elementInfo)
    {
        Fragment topFragment = getCurrentFragment();
        if (topFragment != null)
        {
            if (topFragment instanceof MessagesFragment)
            {
                return ((MessagesFragment) topFragment).getTypingAnimationRawData(elementInfo);
            }
            if (topFragment instanceof ForumFragment)
            {
                return ((ForumFragment) topFragment).getTypingAnimationRawData(elementInfo);
            }
        }
        // Null for any tab other than messages or the message list.
        return null;
    }

    public boolean hasUnreadMessages()
    {
        Fragment topFragment = getCurrentFragment();
        boolean result = false;
        if (topFragment != null && topFragment instanceof ForumFragment)
        {
            ContactItem element = ((ForumFragment) topFragment).getElement();
            if (element != null && ForumCounters.getUnreadCount(element, true) > 0)
            {
                result = true;
            }
        }
        return result;
    }

    public boolean isMessageListShown()
    {
        Fragment topFragment = getCurrentFragment();
        if (topFragment != null)
        {
            return topFragment instanceof ForumFragment;
        } else
        {
            return false;
        }
    }

    @Override
    public int getUnreadMessagesCount()
    {
        int count = super.getUnreadMessagesCount();
        if (isMessagesTabShown())
        {
            UserProfile user = currentElement;
            if (user != null)
            {
                HashMap<ContactItem, Integer> unreadCounts = UserProfile.unreadCounts;
                if (unreadCounts != null)
                {
                    // messages of the shown user are not counted
                    int userUnread = NumberUtils.valueOrDefault(unreadCounts.get(user), 0);
                    if (userUnread > 0)
                    {
                        count -= userUnread;
                    }
                    if (count < 0)
                    {
                        count = 0;
                    }
                }
            }
        }
        return count;
    }

    public boolean isInfoTabShown()
    {
        Fragment topFragment = getCurrentFragment();
        if (topFragment != null)
        {
            return topFragment instanceof OtherUserInfoFragment;
        } else
        {
            return false;
        }
    }

    @Override
    public int getUnreadChatsCount()
    {
        int count = super.getUnreadChatsCount();
        if (isMessagesTabShown())
        {
            UserProfile user = currentElement;
            if (user != null)
            {
                HashMap<ContactItem, Integer> unreadCounts = UserProfile.unreadCounts;
                if (unreadCounts != null)
                {
                    // This counts chats, not messages. If the shown user has any unread messages,
                    // one chat is removed, with a floor of 0.
                    if (NumberUtils.valueOrDefault(unreadCounts.get(user), 0).intValue() > 0)
                    {
                        count--;
                    }
                    if (count < 0)
                    {
                        count = 0;
                    }
                }
            }
        }
        return count;
    }

    public boolean isMarksTabShown()
    {
        Fragment topFragment = getCurrentFragment();
        if (topFragment != null)
        {
            return topFragment instanceof OtherUserMarksFragment;
        } else
        {
            return false;
        }
    }

    @Override
    public int getUnreadForumsCount()
    {
        int count = super.getUnreadForumsCount();
        if (isMessageListShown())
        {
            UserProfile user = currentElement;
            if (user != null)
            {
                // The forum counts come from ForumCounters, not UserProfile. One is removed only
                // while the message list is on top, with a floor of 0.
                HashMap<ContactItem, Integer> unreadCounts = ForumCounters.unreadCounts;
                if (unreadCounts != null)
                {
                    if (NumberUtils.valueOrDefault(unreadCounts.get(user), 0).intValue() > 0)
                    {
                        count--;
                    }
                    if (count < 0)
                    {
                        count = 0;
                    }
                }
            }
        }
        return count;
    }

    public boolean isMessagesTabShown()
    {
        Fragment topFragment = getCurrentFragment();
        if (topFragment != null)
        {
            return topFragment instanceof MessagesFragment;
        } else
        {
            return false;
        }
    }

    public boolean isAttachmentTabShown()
    {
        Fragment fragment = getFragment(true);
        if (fragment != null)
        {
            return fragment instanceof OtherUserPublicFilesFragment;
        } else
        {
            return false;
        }
    }

    @Override
    public boolean canUpdateForMessageList(int id, int catNum)
    {
        if (!isMessageListShown())
        {
            return true;
        }
        else
        {
            // forbid the update only for the shown user
            return (id == elementId && catNum == 2) ? false : true;
        }
    }

    @Override
    public boolean canUpdateForInfo(int id, int catNum)
    {
        if (!isInfoTabShown())
        {
            return true;
        }
        else
        {
            // forbid the update only for the shown user
            return (id == elementId && catNum == 2) ? false : true;
        }
    }

    @Override
    public String getOptionCaptionById(int optionId)
    {
        String result;
        if (representationController != null)
        {
            String option = representationController.getMenuTitle(optionId);
            if (option != null)
            {
                result = option;
            } else
            {
                result = super.getOptionCaptionById(optionId);
            }
        } else
        {
            Logger.warn("userRepresentationController", "user.getOptionCaptionById");
            result = super.getOptionCaptionById(optionId);
        }
        return result;
    }

    public Fragment getCurrentFragment()
    {
        // Without a controller this is null, so every tab check returns false.
        return representationController != null ? representationController.getCurrentFragment() : null;
    }

    @Override
    public boolean canUpdateForMarks(int id, int catNum, int folderId)
    {
        if (id != elementId || catNum != 2)
        {
            // this is not related to the current user
            return true;
        }
        else
        {
            OtherUserMarksFragment omf = getMarksFragment();

            if (omf == null)
            {
                return true;
            }
            else
            {
                // forbid the update only for the shown folder
                return omf.getCurrentFolderId() == folderId ? false : true;
            }
        }
    }

    @Override
    public void refreshPager()
    {
        // Moving the pager one page back and then to the same page again, without animation, makes
        // the current page be set anew. At position 0 both calls target the same page. In that
        // case nothing is popped.
        if (viewPager != null)
        {
            int position = viewPager.getCurrentItem();
            int newPosition = position - 1;
            if (newPosition < 0)
            {
                newPosition = 0;
            }
            viewPager.setCurrentItem(newPosition,
                    false);
            viewPager.setCurrentItem(position,
                    false);
            if (representationController != null && newPosition != position)
            {
                // One history entry is popped for each of the two page changes made above, so the
                // back history ends as it was before the refresh.
                representationController.popHistory();
                representationController.popHistory();
            }
        }
    }

    public Fragment getFragment(boolean isNotTag)
    {
        return representationController != null ? representationController.getFragment(isNotTag) : null;
    }

    @Override
    public boolean canUpdateForMessages(int userId)
    {
        if (!isMessagesTabShown())
        {
            return true;
        } else
        {
            // Only the user id is compared here, with no category check.
            return elementId == userId ? false : true;
        }
    }

    public OtherUserMarksFragment getMarksFragment()
    {
        Fragment topFragment = getCurrentFragment();
        if (topFragment != null && topFragment instanceof OtherUserMarksFragment)
        {
            return (OtherUserMarksFragment) topFragment;
        }
        return null;
    }

    @Override
    public void updateTabBarVisibility(boolean visible)
    {
        if (representationController != null)
        {
            representationController.setTabBarVisible(visible);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Only down and up events are checked. A move never closes the popup.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
        {
            if (representationController != null && representationController.isPopupShown())
            {
                // a touch outside of the popup closes it
                Rect rect = representationController.getPopupRect();
                // The popup rect is compared against raw screen coordinates, so getPopupRect must
                // give screen coordinates, not view-local ones. A touch outside it is consumed and
                // does not reach the views below.
                if (rect != null && !rect.contains((int) event.getRawX(), (int) event.getRawY()))
                {
                    closePopup();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean isElementMatch(int catNum, int id)
    {
        return catNum == 2 && elementId == id;
    }

    public boolean hasRequestedLocation()
    {
        return locationRequested;
    }

    public boolean isOptionEnabled(int optionId)
    {
        if (!isOptionVisible(optionId))
        {
            return false;
        }
        // an option is enabled when no option before it in its group is visible
        switch (optionId)
        {
            case 10007:
                return true;
            case 10010:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021);
            case 10011:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) && !isOptionVisible(10010);
            case 10012:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) && !isOptionVisible(10010)
                        && !isOptionVisible(10011);
            case 10013:
                return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) && !isOptionVisible(10010)
                        && !isOptionVisible(10011) && !isOptionVisible(10012);
            case 10014:
                return true;
            case 10015:
                return !isOptionVisible(10014);
            case 10016:
                return !isOptionVisible(10014) && !isOptionVisible(10015);
            case 10017:
                return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016);
            case 10018:
                return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) && !isOptionVisible(10017);
            case 10019:
                return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) && !isOptionVisible(10017)
                        && !isOptionVisible(10018);
            case 10020:
                return !isOptionVisible(10007);
            case 10021:
                return !isOptionVisible(10007) && !isOptionVisible(10020);
            case 10022:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean handleMessage(Message message)
    {
        // The base activity gets the message first. The controller sees only messages the base
        // activity did not handle.
        if (super.handleMessage(message))
        {
            return true;
        }
        if (representationController != null)
        {
            return representationController.handleMessage(message);
        }
        Logger.warn("userRepresentationController", "user.handleMessage");
        return false;
    }

    @Override
    public boolean isOptionVisible(int optionId)
    {
        boolean result;
        if (representationController != null)
        {
            // The controller is asked first. The base activity decides only options the controller
            // does not report.
            result = representationController.canPerformAction(optionId);
            if (!result)
            {
                result = super.isOptionVisible(optionId);
            }
        } else
        {
            Logger.warn("userRepresentationController", "user.isOptionVisible");
            result = super.isOptionVisible(optionId);
        }

        return result;
    }

    @Override
    public void onCreateFolderOption()
    {
        Fragment topFragment = getCurrentFragment();
        if (topFragment != null && topFragment instanceof OtherUserMarksFragment)
        {
            ((OtherUserMarksFragment) topFragment).showCreateFolderDialog();
        }
    }

    public boolean isOptionBlocked(int optionId)
    {
        // true when an option after this one in its group is visible
        switch (optionId)
        {
            case 10007:
                return isOptionVisible(10020) || isOptionVisible(10021) || isOptionVisible(10010) || isOptionVisible(10011)
                        || isOptionVisible(10012) || isOptionVisible(10013);
            case 10008:
                return isOptionVisible(10009);
            case 10010:
                return isOptionVisible(10011) || isOptionVisible(10012) || isOptionVisible(10013);
            case 10011:
                return isOptionVisible(10012) || isOptionVisible(10013);
            case 10012:
                return isOptionVisible(10013);
            case 10014:
                return isOptionVisible(10015) || isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018)
                        || isOptionVisible(10019);
            case 10015:
                return isOptionVisible(10016) || isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);
            case 10016:
                return isOptionVisible(10017) || isOptionVisible(10018) || isOptionVisible(10019);
            case 10017:
                return isOptionVisible(10018) || isOptionVisible(10019);
            case 10018:
                return isOptionVisible(10019);
            default:
                return false;
        }
    }

    public boolean isOptionSelected(int optionId)
    {
        switch (optionId)
        {
            case 10011:
                return ChannelSettings.contains(2, elementId);
            case 10022:
                // 10022 always shows as selected.
                return true;
            case 10014:
                return isMessagesTabShown();
            case 10015:
                return isMessageListShown();
            case 10016:
                // 10016 stands for another user's public files and 10017 for the current user's
                // own. Both need a positive elementId, so an unparsed id of -1 or a non-user 0
                // selects neither.
                return elementId > 0 && elementId != CurrentUser.getId() && isAttachmentTabShown();
            case 10017:
                return elementId > 0 && elementId == CurrentUser.getId() && isAttachmentTabShown();
            case 10018:
                return isMarksTabShown();
            case 10019:
                return isInfoTabShown();
            default:
                return false;
        }
    }

    public boolean isOptionsMenuOptionBlocked(int optionId)
    {
        // true when an option before this one in its group is visible
        switch (optionId)
        {
            case 10008:
                return isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021);
            case 10009:
                return isOptionVisible(10007) || isOptionVisible(10020) || isOptionVisible(10021) || isOptionVisible(10008);
            case 10010:
                return isOptionVisible(10007);
            case 10011:
                return isOptionVisible(10010) || isOptionVisible(10007);
            case 10012:
                return isOptionVisible(10011) || isOptionVisible(10010) || isOptionVisible(10007);
            case 10013:
                return isOptionVisible(10012) || isOptionVisible(10011) || isOptionVisible(10010) || isOptionVisible(10007);
            case 10015:
                return isOptionVisible(10014);
            case 10016:
                return isOptionVisible(10015) || isOptionVisible(10014);
            case 10017:
                return isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014);
            case 10018:
                return isOptionVisible(10017) || isOptionVisible(10016) || isOptionVisible(10015) || isOptionVisible(10014);
            case 10019:
                return isOptionVisible(10018) || isOptionVisible(10017) || isOptionVisible(10016) || isOptionVisible(10015)
                        || isOptionVisible(10014);
            case 10020:
                return isOptionVisible(10007);
            case 10021:
                return isOptionVisible(10007) || isOptionVisible(10020);
            default:
                return false;
        }
    }

    public boolean onBackInChatFragment()
    {
        return dispatchFragmentBack(1);
    }

    /**
     * Mode 1 targets the message list fragment, mode 0 the messages fragment.
     */
    public boolean dispatchFragmentBack(int mode)
    {
        try
        {
            Fragment topFragment = getCurrentFragment();
            if (topFragment != null)
            {
                if (mode == 1 && topFragment instanceof ForumFragment)
                {
                    ((ForumFragment) topFragment).onBackInFragment();
                    return true;
                }
                if (mode == 0 && topFragment instanceof MessagesFragment)
                {
                    ((MessagesFragment) topFragment).onBackInFragment();
                    return true;
                }
            }
        } catch (Exception e)
        {
            // the back action is not handled then
        }
        return false;
    }

    public boolean onBackInMessagesFragment()
    {
        return dispatchFragmentBack(0);
    }

    public void requestLocationUpdates()
    {
        settingsClient.checkLocationSettings(locationSettingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse result)
            {
                // Updates are delivered on the looper of the thread that runs this success
                // callback.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        }).addOnFailureListener(this, new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                // Status 6 is the only status that starts a resolution. Status 8502 shows a toast
                // and clears locationRequested, so a later request can be made. Any other status
                // is ignored and leaves locationRequested as it was.
                int statusCode = ((ApiException) e).getStatusCode();
                if (statusCode != 6)
                {
                    if (statusCode == 8502)
                    {
                        Toast.makeText(OtherUserActivity.this,
                                "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0433\u0435\u043e\u043b\u043e\u043a\u0430\u0446\u0438\u0438, \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u0432 \u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445",
                                Toast.LENGTH_LONG).show();
                        locationRequested = false;
                    }
                } else
                {
                    try
                    {
                        ((ResolvableApiException) e).startResolutionForResult(OtherUserActivity.this, 1);
                    } catch (IntentSender.SendIntentException sendException)
                    {
                        // the resolution dialog could not be shown
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A mark id is acted on only when it is above 0 and the marks tab is on top. Otherwise the
        // result is dropped.
        if (requestCode == 3113 && resultCode == RESULT_OK)
        {
            int incrId = BundleUtils.getIntExtra(data, "mark_edit_increment_id_param", -1);
            Logger.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(incrId));
            // If ID is at least 1 then change filters to show this mark
            if (incrId > 0)
            {
                Fragment topFragment = getCurrentFragment();
                if (topFragment != null && topFragment instanceof OtherUserMarksFragment)
                {
                    ((OtherUserMarksFragment) topFragment).changeFiltersForMarkVisibility(incrId);
                    return;
                }
            }
        } else if (requestCode == 118)
        {
            Fragment topFragment = getCurrentFragment();
            if (topFragment != null && topFragment instanceof OtherUserPublicFilesFragment)
            {
                ActivityResultHelper.dispatch(requestCode, resultCode, data, ((OtherUserPublicFilesFragment) topFragment).presenter);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // A visible popup takes the back press and nothing else runs.
        if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE)
        {
            closePopup();
            return;
        }
        // The controller returns true when it handled back. Without a controller, default back
        // handling runs.
        boolean res = representationController != null ? !representationController.onBackPressed() : true;
        if (res)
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
        if (representationController != null)
        {
            representationController.updateTabWidths();
        } else
        {
            Logger.warn("userRepresentationController", "user.onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        long createStart = Logger.trace("OUA.create>", 0L);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_pager);

        HashMap<String, String> parameters = new HashMap<>();
        elementId = -1;
        goBackToMessages = false;
        goBackToForums = false;
        fromDefault = false;
        goBackByDefaultOnly = false;
        boolean showPublicDocuments = ShareLinks.isPublicFilesEnabled();

        Bundle b = getStartBundle(savedInstanceState);
        boolean forumsAreActivated;
        ArrayList<String> tagsList;
        ArrayList<String> visibleTagsList;
        HashMap<Integer, FileTarget.FileTargetBuilder> targets;
        String action;
        boolean isFirstTimeCreation;
        if (b != null)
        {
            isFirstTimeCreation = BundleUtils.getBoolean(b, "first_launch_tag", true);

            fromDefault = BundleUtils.getBoolean(b, "from_default", false);

            goBackToMessages = BundleUtils.getBoolean(b, "go_back_to_messages_tag", false);
            goBackToForums = BundleUtils.getBoolean(b, "go_back_to_forums_tag", false);
            goBackByDefaultOnly = BundleUtils.getBoolean(b, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);
            pagerHistoryTag = BundleUtils.getString(b, "USER_PAGER_HISTORY_TAG", "");

            int showPublicDocumentsAllUsersFolder = BundleUtils.getInt(b, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);

            Logger.ElementId eId = ContactItem.parseElementId(BundleUtils.getString(b, "bundle_param_element", ""));
            int userId;
            // Only category 2 ids are taken. Any other category gives elementId 0, so
            // refreshCurrentElement yields null and the activity finishes below.
            if (eId.catNum == 2)
            {
                userId = eId.id;
            } else
            {
                userId = 0;
            }
            elementId = userId;
            if (userId > 0)
            {
                parameters.put("bundle_param_element", ContactItem.formatElementId(2, userId));
            }
            String isFromPush = BundleUtils.getString(b, "from_push", "");
            // Any value other than "true", in any letter case, is passed on as "false". A missing
            // value is passed on as "false" too.
            parameters.put("bundle_param_from_push", String.valueOf(isFromPush.toLowerCase().equals("true")));

            refreshCurrentElement();
            forumsAreActivated = currentElement != null ? currentElement.isForumActivated() : false;

            parameters.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(showPublicDocumentsAllUsersFolder));
            Logger.ElementId publicFilesCurrentElementInfo = ContactItem.parseElementId(BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            ContactItem publicFilesContactItem;
            // The public files element is used only when both its category and id are positive.
            // Otherwise it is null and the key is left out of parameters.
            if (publicFilesCurrentElementInfo != null && publicFilesCurrentElementInfo.catNum > 0 && publicFilesCurrentElementInfo.id > 0)
            {
                publicFilesContactItem = ElementFactory.create(publicFilesCurrentElementInfo.id, publicFilesCurrentElementInfo.catNum);
                parameters.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.formatElement(publicFilesContactItem));
            } else
            {
                publicFilesContactItem = null;
            }
            action = BundleUtils.getString(b, "user_activity", "");
            // The action sets a go-back flag only when neither flag came in the bundle and the
            // activity was not started with from_default.
            if (!fromDefault && !goBackToMessages && !goBackToForums && action.length() > 0)
            {
                if (action.equals(StringUtils.getString(this, R.string.action_messages_with_user)))
                {
                    goBackToMessages = true;
                } else if (action.equals(StringUtils.getString(this, R.string.action_forum_with_user)))
                {
                    goBackToForums = true;
                }
            }

            // Constructs list of fragments to show
            String userAddr = ContactItem.formatElementId(2, elementId);
            targets = new HashMap<>();
            tagsList = new ArrayList<>();
            visibleTagsList = new ArrayList<>();

            FileTarget.FileTargetBuilder messagesBuilder = new FileTarget.FileTargetBuilder(false, userAddr, action, "", "", -1, -1, -1, -1, -1, "");

            messagesBuilder.messagesStartSearchString = BundleUtils.getString(b, "messages_start_search_string", "");
            messagesBuilder.needToScrollTypeMsg = BundleUtils.getBoolean(b, "need_to_scroll_type_msg", false);

            messagesBuilder.scrollToMsgFromMark = BundleUtils.getBoolean(b, "scroll_to_msg_from_mark", false);

            // scroll to exactly this message on start, even if it is historical
            String msgToScrollToOnStart = BundleUtils.getString(b, "msg_to_scroll_to_on_start", "");
            if (msgToScrollToOnStart.length() > 0)
            {
                parameters.put("msg_to_scroll_to_on_start", msgToScrollToOnStart);
                ContactItem.UnreadRange range = ContactItem.parseMessageRange(msgToScrollToOnStart);

                int serverId = range.serverId;
                // The string is kept in parameters even when neither of its ids is positive. The
                // builder gets a scroll target only when at least one id is positive.
                if (serverId > 0 || range.localId > 0)
                {
                    messagesBuilder.scrollToMsgSerId = serverId;
                    messagesBuilder.scrollToMsgNumId = range.localId;
                }
            }

            parameters.put("scroll_to_msg_from_mark", String.valueOf(messagesBuilder.scrollToMsgFromMark));
            messagesBuilder.tag = "messages_tab";
            // The targets keys are fixed, 0 to 4, for messages, feed, public files, marks and
            // info. A builder is stored for every tab even when its tag is left out of the tag
            // lists, so only the tag lists vary with lite mode, forums and public files.
            targets.put(0, messagesBuilder);
            tagsList.add("messages_tab");
            visibleTagsList.add("messages_tab");

            parameters.put("messages_start_search_string", messagesBuilder.messagesStartSearchString);

            parameters.put("need_to_scroll_type_msg", String.valueOf(messagesBuilder.needToScrollTypeMsg));
            // Missing keys read as -1 and missing strings as empty. These defaults are put into
            // parameters as "-1" and "".
            int forum_msg_ser_id = readInt(b, "forum_msg_ser_id");
            int forum_msg_num_id = readInt(b, "forum_msg_num_id");
            int forum_msg_root_ser_id = readInt(b, "forum_msg_root_ser_id");
            int forum_msg_root_num_id = readInt(b, "forum_msg_root_num_id");
            String forumsStartSearchString = readString(b, "forums_start_search_string");

            FileTarget.FileTargetBuilder feedBuilder = new FileTarget.FileTargetBuilder(false, userAddr, action, "", "", -1, forum_msg_ser_id, forum_msg_num_id, forum_msg_root_ser_id, forum_msg_root_num_id, forumsStartSearchString);
            feedBuilder.tag = "feed_tab";
            feedBuilder.scrollToMsgFromMark = readBoolean(b, "scroll_to_msg_from_corresponding_mark");
            targets.put(1, feedBuilder);

            parameters.put("forum_msg_ser_id", String.valueOf(feedBuilder.forumMsgSerId));
            parameters.put("forum_msg_num_id", String.valueOf(feedBuilder.forumMsgNumId));
            parameters.put("forum_msg_root_ser_id", String.valueOf(feedBuilder.forumMsgRootSerId));
            parameters.put("forum_msg_root_num_id", String.valueOf(feedBuilder.forumMsgRootNumId));
            parameters.put("forums_start_search_string", feedBuilder.forumsStartSearchString);

            if (!Logger.isLiteMode() && forumsAreActivated)
            {
                tagsList.add("feed_tab");
                visibleTagsList.add("feed_tab");
            }

            FileTarget.FileTargetBuilder publicFilesBuilder = new FileTarget.FileTargetBuilder(false, userAddr, "", "", "", -1, -1, -1, -1, -1, "");
            publicFilesBuilder.publicFilesFoldersMode = showPublicDocumentsAllUsersFolder;
            publicFilesBuilder.publicFilesElement = publicFilesContactItem;
            publicFilesBuilder.publicFilesStartUrl = BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            publicFilesBuilder.publicFilesCurrentUrl = BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            publicFilesBuilder.publicFilesTopParentUrl = BundleUtils.getString(b, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);

            parameters.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFilesBuilder.publicFilesStartUrl);
            parameters.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFilesBuilder.publicFilesCurrentUrl);
            parameters.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFilesBuilder.publicFilesTopParentUrl);

            String markTryOpenReminder = readString(b, "marks_try_open_reminder");
            String markStartSearchString = readString(b, "marks_search_string");
            int markFolderId = readInt(b, "marks_folder_id");
            FileTarget.FileTargetBuilder marksBuilder = new FileTarget.FileTargetBuilder(false, userAddr, action, markTryOpenReminder, markStartSearchString, markFolderId, -1, -1, -1, -1, "");

            marksBuilder.startMarkIncrementId = readInt(b, "start_mark_increment_id");
            marksBuilder.startMarkSerId = readInt(b, "start_mark_ser_id");
            marksBuilder.startMarkNumId = readInt(b, "start_mark_num_id");
            parameters.put("marks_try_open_reminder", marksBuilder.marksTryOpenReminder);
            parameters.put("marks_search_string", marksBuilder.marksSearchString);
            parameters.put("marks_folder_id", String.valueOf(marksBuilder.markFolderId));
            parameters.put("start_mark_increment_id", String.valueOf(marksBuilder.startMarkIncrementId));
            parameters.put("start_mark_ser_id", String.valueOf(marksBuilder.startMarkSerId));
            parameters.put("start_mark_num_id", String.valueOf(marksBuilder.startMarkNumId));

            FileTarget.FileTargetBuilder infoBuilder = new FileTarget.FileTargetBuilder(false, userAddr, action, "", "", -1, -1, -1, -1, -1, "");

            publicFilesBuilder.tag = "public_files_tab";
            targets.put(2, publicFilesBuilder);

            if (!Logger.isLiteMode() && showPublicDocuments)
            {
                tagsList.add("public_files_tab");
                visibleTagsList.add("public_files_tab");
            }

            marksBuilder.tag = "marks_tab";
            targets.put(3, marksBuilder);
            tagsList.add("marks_tab");
            // Marks goes into tagsList in every mode but into visibleTagsList only outside lite
            // mode. In lite mode tagsList is messages, marks, info and visibleTagsList is
            // messages, info.
            if (!Logger.isLiteMode())
            {
                visibleTagsList.add("marks_tab");
            }

            infoBuilder.tag = "info_tab";
            targets.put(4, infoBuilder);
            tagsList.add("info_tab");
            visibleTagsList.add("info_tab");
        } else
        {
            action = "";
            isFirstTimeCreation = true;
            targets = null;
            tagsList = null;
            visibleTagsList = null;
            forumsAreActivated = false;
        }

        // currentElement stays null when the start bundle is null, because refreshCurrentElement
        // is not called on that path. It is also null for a non-user or unknown id. Either way the
        // activity logs the bundle and finishes without a controller.
        UserProfile profile = currentElement;
        if (profile != null)
        {
            Logger.registerElement(profile);
            // A profile with category 2 and id 57 gives " e->2:57", with a leading space.
            String pageTitle = String.format(" e->%d:%d", Integer.valueOf(currentElement.getCategoryId()),
                    Integer.valueOf(currentElement.getId()));
            viewPager = (ViewPager2) findViewById(R.id.activityOtherUserPagerViewPager);

            VerticalViewPager.attach(viewPager);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.activityOtherUserPagerTabLayout);

            // the tab to open depends on which of the forum and public files tabs are shown
            int currentItem;
            // Tab positions follow the order in which tags were added to the tag lists: messages,
            // then feed only when forums are activated, then public files when shown, then marks,
            // then info. With forums activated and public files shown, marks is 3 and info is 4.
            // With neither, marks is 1 and info is 2. An unknown action passes -1, and so does the
            // forum action when forums are not activated.
            if (action.equals(StringUtils.getString(this, R.string.action_messages_with_user)))
            {
                currentItem = 0;
            } else if (action.equals(StringUtils.getString(this, R.string.action_forum_with_user)))
            {
                currentItem = forumsAreActivated ? 1 : -1;
            } else if (action.equals(StringUtils.getString(this, R.string.action_public_files_with_user)))
            {
                currentItem = forumsAreActivated ? 2 : 1;
            } else if (action.equals(StringUtils.getString(this, R.string.action_marks_with_user)))
            {
                currentItem = forumsAreActivated ? (showPublicDocuments ? 3 : 2) : (showPublicDocuments ? 2 : 1);
            } else if (action.equals(StringUtils.getString(this, R.string.action_other_user_info)))
            {
                currentItem = forumsAreActivated ? (showPublicDocuments ? 4 : 3) : (showPublicDocuments ? 3 : 2);
            } else
            {
                currentItem = -1;
            }

            final LinearLayout messageInputBarLayout = findViewById(R.id.oneUserMessagePopupEditTextLayout);
            final EditText messageInputTextBox = findViewById(R.id.oneUserMessagePopupEditText);
            final LinearLayout messageInputBarLayoutBottom = findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);
            final UserProfile elementForTabs = currentElement;
            final View.OnClickListener overridenActionBarBtnClickFunc = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A null view is ignored. Taps on the user name or on the user area open the
                    // info tab, and do nothing when it is already open.
                    if (v == null)
                    {
                        return;
                    }
                    switch (v.getId())
                    {
                        case R.id.AppBarBackBtn:
                            onBackIconClick();
                            break;
                        case R.id.AppBarUserClickableLayout:
                        case R.id.AppBarUserLeftLayout:
                        case R.id.AppBarUserName:
                        case R.id.AppBarUserRightLayout:
                            // Switch to Info tab when it is not shown
                            if (!isInfoTabShown())
                            {
                                representationController.launchFragment(StringUtils.getString(OtherUserActivity.this, R.string.action_other_user_info), null, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            ElementTabController.FragmentManagerProvider fragmentManagerProvider = new ElementTabController.FragmentManagerProvider()
            {
                @Override
                public FragmentManager getFragmentManager()
                {
                    // The manager is fetched on the first request and then reused for the life of
                    // the activity.
                    if (fragmentManager == null)
                    {
                        fragmentManager = getSupportFragmentManager();
                    }
                    return fragmentManager;
                }
            };
            ElementTabController.WidthProvider widthProvider = new ElementTabController.WidthProvider()
            {
                @Override
                public int getWidth()
                {
                    return getDisplaySize().x;
                }
            };
            ElementTabController.AvailabilityCheck appBarMessagesButtonStatus = new ElementTabController.AvailabilityCheck()
            {
                @Override
                public boolean isAvailable()
                {
                    return isMessageListShown();
                }
            };
            ElementTabController.TabEnabledCheck inactiveTabColorStatus = new ElementTabController.TabEnabledCheck()
            {
                @Override
                public boolean isTabEnabled(int tabId)
                {
                    // Tab 1 is reported as disabled only while the shown user has forums off.
                    // currentElement is read on every call, so a refresh in onStart or onResume
                    // changes the result.
                    if (currentElement != null && tabId == 1)
                    {
                        return currentElement.isForumActivated();
                    } else
                    {
                        return true;
                    }
                }
            };
            ElementTabController.AvailabilityCheck appBarMessagesCounterStatus = new ElementTabController.AvailabilityCheck()
            {
                @Override
                public boolean isAvailable()
                {
                    return hasUnreadMessages();
                }
            };
            ElementTabController.AvailabilityCheck appBarMessagesCounterColorStatus = new ElementTabController.AvailabilityCheck()
            {
                @Override
                public boolean isAvailable()
                {
                    return isMessagesTabShown();
                }
            };
            ElementTabController.AvailabilityCheck appBarMarksCounterColorStatus = new ElementTabController.AvailabilityCheck()
            {
                @Override
                public boolean isAvailable()
                {
                    return isMarksTabShown();
                }
            };
            ElementTabController.AvailabilityCheck appBarInfoCounterColorStatus = new ElementTabController.AvailabilityCheck()
            {
                @Override
                public boolean isAvailable()
                {
                    return isInfoTabShown();
                }
            };
            final ViewPager2 localViewPager = viewPager;
            final String localPagerHistoryTag = pagerHistoryTag;

            // Built only when the user profile exists. Every method that checks for a null
            // controller depends on this.
            this.representationController = new ElementTabController(this, null, elementForTabs, pageTitle, R.id.otherUserFragmentContent,
                    null, null, null, null,
                    overridenActionBarBtnClickFunc,
                    fragmentManagerProvider,
                    widthProvider,
                    appBarMessagesButtonStatus,
                    inactiveTabColorStatus,
                    appBarMessagesCounterStatus,
                    appBarMessagesCounterColorStatus,
                    appBarMarksCounterColorStatus, appBarInfoCounterColorStatus,
                    this, localViewPager, tabLayout, currentItem,
                    targets, tagsList, visibleTagsList, localPagerHistoryTag,
                    showPublicDocuments, forumsAreActivated, messageInputBarLayout,
                    messageInputTextBox, messageInputBarLayoutBottom);
            representationController.setupPager(null, -1);

            // An empty action opens the messages tab.
            String tabName = action.length() > 0 ? action : StringUtils.getString(this, R.string.action_messages_with_user);
            // isFirstTimeCreation is false after a restore, because saveState writes
            // first_launch_tag as false.
            representationController.launchFragment(tabName, parameters, isFirstTimeCreation);
            Logger.trace("OUA.create<", createStart);
        } else
        {
            Logger.warn("OUA", "!!!user==null!!! intent=" + BundleUtils.dump(b));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent != null)
        {
            HashMap<String, String> extrasMap = new HashMap<>();

            BundleUtils.getBooleanExtra(intent, "from_default", false);

            int elementType = ContactItem.parseElementId(BundleUtils.getStringExtra(intent, "bundle_param_element", "")).catNum;

            String userActivity = BundleUtils.getStringExtra(intent, "user_activity", "");

            String markTryOpenReminder = BundleUtils.getStringExtra(intent, "marks_try_open_reminder", "");
            boolean needToScrollToFirstUnread = BundleUtils.getBooleanExtra(intent, "need_to_scroll_to_first_unread", false);
            boolean scrollToType = BundleUtils.getBooleanExtra(intent, "need_to_scroll_type_msg", false);

            // The reminder key is always put, even as an empty string. The search strings and the
            // scroll target are put only when they are not empty.
            extrasMap.put("marks_try_open_reminder", markTryOpenReminder);

            String messagesStartSearchString = BundleUtils.getStringExtra(intent, "messages_start_search_string", "");
            if (messagesStartSearchString.length() > 0)
            {
                extrasMap.put("messages_start_search_string", messagesStartSearchString);
            }
            if (scrollToType)
            {
                extrasMap.put("need_to_scroll_type_msg", String.valueOf(true));
            }

            String mStartSearchString = BundleUtils.getStringExtra(intent, "marks_search_string", "");
            if (mStartSearchString.length() > 0)
            {
                extrasMap.put("marks_search_string", mStartSearchString);
            }

            // scroll to exactly this message on start, even if it is historical
            String msgToScrollToOnStart = BundleUtils.getStringExtra(intent, "msg_to_scroll_to_on_start", "");
            if (msgToScrollToOnStart.length() > 0)
            {
                extrasMap.put("msg_to_scroll_to_on_start", msgToScrollToOnStart);
            }

            BundleUtils.copyExtra(intent, extrasMap, "bundle_param_element");
            BundleUtils.copyExtra(intent, extrasMap, "marks_folder_id");
            BundleUtils.copyExtra(intent, extrasMap, "forum_msg_ser_id");
            BundleUtils.copyExtra(intent, extrasMap, "forum_msg_num_id");
            BundleUtils.copyExtra(intent, extrasMap, "forum_msg_root_ser_id");
            BundleUtils.copyExtra(intent, extrasMap, "forum_msg_root_num_id");
            BundleUtils.copyExtra(intent, extrasMap, "forums_start_search_string");
            Fragment topFragment;
            boolean res = false;
            // an open messages tab only scrolls to the first unread message
            if (needToScrollToFirstUnread && userActivity != null && userActivity.length() > 0
                    && userActivity.equals(StringUtils.getString(this, R.string.action_messages_with_user))
                    && (topFragment = getCurrentFragment()) != null && topFragment instanceof MessagesFragment)
            {
                ((MessagesFragment) topFragment).scrollToFirstUnread();
            } else
            {
                res = true;
            }
            if (res)
            {
                if (representationController != null)
                {
                    // An empty or missing action falls back to the messages action, as in
                    // onCreate.
                    if (userActivity != null && userActivity.length() > 0)
                    {
                        representationController.launchFragment(userActivity, extrasMap, true);
                    } else
                    {
                        representationController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), extrasMap, true);
                    }
                } else
                {
                    Logger.warn("userRepresentationController", "user.onNewIntent");
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (representationController != null)
        {
            representationController.reset();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
    }

    @Override
    public void onResume()
    {
        long startTime = Logger.trace("OUA.resume>", 0L);
        // refresh the element because the user may come back from another tab
        refreshCurrentElement();
        super.onResume();
        if (representationController != null)
        {
            representationController.onResume();
        }
        Logger.trace("OUA.end<", startTime);
    }

    @Override
    public void onStart()
    {
        long startTime = Logger.trace("OUA.start>", 0L);
        // refresh the element because the user may come back from another tab
        refreshCurrentElement();
        super.onStart();
        if (representationController != null)
        {
            representationController.onStart();
        }
        Logger.trace("OUA.start<", startTime);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (representationController != null)
        {
            representationController.clear();
        }
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        Fragment topFragment = getCurrentFragment();
        if (topFragment != null)
        {
            if (topFragment instanceof MessagesFragment)
            {
                ((MessagesFragment) topFragment).onUserInteraction("onUserInteraction");
            } else if (topFragment instanceof ForumFragment)
            {
                ((ForumFragment) topFragment).onUserInteraction("onUserInteraction");
            }
        }
    }

    public void switchToForumsTab()
    {
        if (representationController != null)
        {
            representationController.launchFragment(StringUtils.getString(this, R.string.action_forum_with_user), null, false);
        } else
        {
            Logger.warn("userRepresentationController", "user.switchToForumsTab");
        }
    }

    public void switchToMessagesTab()
    {
        if (representationController != null)
        {
            representationController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), null, false);
        } else
        {
            Logger.warn("userRepresentationController", "user.switchToMessagesTab");
        }
    }

    @Override
    public void saveState(Bundle bundle)
    {
        if (bundle == null)
        {
            return;
        }
        try
        {
            // Written as false so that a re-created activity launches its fragment as not first
            // time.
            BundleUtils.putBoolean(bundle, "first_launch_tag", false);
            BundleUtils.putBoolean(bundle, "from_default", fromDefault);
            BundleUtils.putString(bundle, "bundle_param_element", ContactItem.formatElementId(2, elementId));
            BundleUtils.putBoolean(bundle, "go_back_to_messages_tag", goBackToMessages);
            BundleUtils.putBoolean(bundle, "go_back_to_forums_tag", goBackToForums);
            if (representationController != null)
            {
                representationController.saveState(bundle, true);
            }
        } catch (Exception e)
        {
            // saving the state is best effort
        }
    }

    @Override
    public void onBackIconClick()
    {
        // When goBackByDefaultOnly is set, the go-back flags are ignored and the back icon only
        // finishes this activity. Forums take precedence over messages when both flags are set.
        if (!goBackByDefaultOnly && (goBackToMessages || goBackToForums))
        {
            // start messages activity
            Intent intentM = new Intent(this, ContactsMainMenuActivity.class);
            // tell on which tab the messages activity should start
            if (goBackToForums)
            {
                BundleUtils.putExtra(intentM, "start_tab_activity", ContactsMainMenuActivity.getTabForFragment("forums_last_fragment"));
            } else if (goBackToMessages)
            {
                BundleUtils.putExtra(intentM, "start_tab_activity", ContactsMainMenuActivity.getTabForFragment("messages_last_fragment"));
            }
            // The new task flag starts the activity even when this activity was not started from
            // it.
            intentM.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseActivity.startActivitySafely(this, intentM, "oua:onBackIconClick");
            overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        } else
        {
            finish();
        }
    }

    @Override
    public void closePopup()
    {
        if (representationController != null)
        {
            representationController.updatePopup(null, false, null, null);
        }
        super.closePopup();
    }

    @Override
    public BaseActivity.MenuOption getMenuOption(int optionId)
    {
        // Hidden options give null before any other check.
        if (!isOptionVisible(optionId))
        {
            return null;
        }

        switch (optionId)
        {
            case 10007:
            case 10010:
            case 10011:
            case 10012:
            case 10013:
            case 10014:
            case 10015:
            case 10016:
            case 10017:
            case 10018:
            case 10019:
            case 10020:
            case 10021:
            case 10022:
                break;
            default:
                // Ids not listed above are built by the base activity.
                return super.getMenuOption(optionId);
        }

        boolean isEnabled = isOptionEnabled(optionId);
        boolean optionStatus = isOptionSelected(optionId);
        boolean isMenuBlocked = isOptionsMenuOptionBlocked(optionId);
        boolean isBlocked = isOptionBlocked(optionId);
        String itemImage = optionStatus ? "vmg_menu_tick" : null;
        // 10007 shows one of two icons depending on whether the shown user is a friend. With no
        // profile it keeps the tick logic.
        if (optionId == 10007)
        {
            UserProfile user = currentElement;
            if (user != null)
            {
                itemImage = user.isFriend() ? "vmg_context_menu_delete" : "vmg_plus_white";
            }
        } else if (optionId == 10020)
        {
            itemImage = "vmg_context_menu_complaint";
        } else if (optionId == 10021)
        {
            itemImage = "vmg_context_menu_black_list";
        }

        ArrayList<MenuOption> submenuUIOptions;
        boolean hasSubmenu;
        if (optionId == 10022)
        {
            // submenu with the tabs to switch to
            String messagesImage = isOptionSelected(10014) ? "vmg_menu_tick" : null;
            String forumImage = isOptionSelected(10015) ? "vmg_menu_tick" : null;
            String marksImage = isOptionSelected(10018) ? "vmg_menu_tick" : null;
            String infoImage = isOptionSelected(10019) ? "vmg_menu_tick" : null;
            MenuOption messagesItem = new MenuOption(10014, false, false, true, messagesImage, null, false, true);
            MenuOption forumItem = new MenuOption(10015, false, true, true, forumImage, null, false, true);
            MenuOption marksItem = new MenuOption(10018, false, true, true, marksImage, null, false, true);
            MenuOption infoItem = new MenuOption(10019, false, true, false, infoImage, null, false, true);
            submenuUIOptions = new ArrayList<>();
            submenuUIOptions.add(messagesItem);
            submenuUIOptions.add(forumItem);
            if (isOptionVisible(10016))
            {
                String publicFilesImage = isOptionSelected(10016) ? "vmg_menu_tick" : null;
                submenuUIOptions.add(new MenuOption(10016, false, true, true, publicFilesImage, null, false, true));
            }
            if (isOptionVisible(10017))
            {
                String ownPublicFilesImage = isOptionSelected(10017) ? "vmg_menu_tick" : null;
                submenuUIOptions.add(new MenuOption(10017, false, true, true, ownPublicFilesImage, null, false, true));
            }
            submenuUIOptions.add(marksItem);
            submenuUIOptions.add(infoItem);
            hasSubmenu = true;
        } else
        {
            submenuUIOptions = null;
            hasSubmenu = false;
        }
        return createMenuOption(optionId, isEnabled, isMenuBlocked, isBlocked, itemImage, submenuUIOptions, false, false, hasSubmenu);
    }

    @Override
    public void fillOptionIds(ArrayList<Integer> optionIDs)
    {
        // Ids are appended to the caller's list. A null list is ignored.
        if (optionIDs == null)
        {
            return;
        }
        // The order here is the order the chains in isOptionEnabled and isOptionsMenuOptionBlocked
        // assume: 10007, 10020, 10021, then 10010 to 10013. Reordering one without the others
        // changes which option counts as first.
        optionIDs.add(Integer.valueOf(10022));
        optionIDs.add(Integer.valueOf(10007));
        optionIDs.add(Integer.valueOf(10020));
        optionIDs.add(Integer.valueOf(10021));
        optionIDs.add(Integer.valueOf(10010));
        optionIDs.add(Integer.valueOf(10011));
        optionIDs.add(Integer.valueOf(10012));
        optionIDs.add(Integer.valueOf(10013));
        optionIDs.add(Integer.valueOf(OPTION_GLOBAL_SEARCH));
    }

    @Override
    public ContactItem getSelectedElement()
    {
        return null;
    }

    @Override
    public String getDebugName()
    {
        return String.format("OtherUserActivity>%s", BaseFragment.describe(getCurrentFragment()));
    }

    @Override
    public boolean processOptionClick(int optionId)
    {
        boolean result;
        if (representationController != null)
        {
            result = representationController.handleMenuAction(optionId);
        } else
        {
            Logger.warn("userRepresentationController", "user.processOptionClick");
            result = false;
        }

        if (!result)
        {
            result = super.processOptionClick(optionId);
        }
        return result;
    }
}
