/*
 * Keeps one shared, endlessly repeating ValueAnimator per animation id, and on every frame applies
 * its current value to each object registered under that id. Callers register and unregister
 * targets through updateTarget or its two pass-through wrappers. updateTarget builds the animator
 * on first use through ensureAnimator, adds or removes the target in the id's set in targetViews,
 * starts the animator when the set has entries and ends it when the set empties, and then tells an
 * owning fragment or activity. The rotate and shake animators move plain Views, while the blink
 * animator recomputes badge counts, icons, colors and visibility for holder objects on every
 * frame, alternating between two phases. The listeners and both registration methods lock the id's
 * target set while touching it.
 */
package app.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapters.IconBadgeHolder;
import app.adapters.TextBadgeHolder;
import app.elements.Element;
import app.forums.ForumCounters;
import app.messages.BaseFragment;
import app.ui.BadgeDrawables;
import app.ui.Dimensions;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.utils.AppUtils;
import styling.ViewStyler;
import util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Shared looping animators; each one updates every target object registered for its id.
 */
public class ViewAnimators {
    /**
     * Keys for animators and targetViews; each value selects one case in ensureAnimator, and any
     * other id builds nothing, so updateTarget returns -1 for it.
     */
    public static final int ROTATE_LEFT_RIGHT = 111;
    public static final int SHAKE_VERY_SLOW = 222;
    public static final int BLINK_VERY_SLOW = 333;
    public static final int ROTATE_SLOW = 444;
    public static final int ROTATE_DIGITS_SLOW = 555;

    /**
     * Read by the blink animator: when true, badges with a secondary count are sized from measured
     * text and forum badges swap their two counts between phases; when false, forum badges show
     * one steady count.
     */
    public static boolean layoutEnabled = true;

    /**
     * One animator per id, created lazily by ensureAnimator; nothing in this class ever removes an
     * entry.
     */
    public static HashMap<Integer, Object> animators = new HashMap<Integer, Object>();
    /**
     * Target sets keyed by the boxed animation id. Listeners, updateTarget and removeTargets
     * synchronize on the set object itself, not on the map, so a set must stay the same object
     * while it is in use.
     */
    public static HashMap<Object, HashSet<Object>> targetViews = new HashMap<Object, HashSet<Object>>();
    private static Runnable pendingTask = null;

    /**
     * Creates the animator for animId if none exists yet and stores it without starting it;
     * repeated calls return early. Each listener fetches its own id's target set on every frame,
     * so targets added later are picked up without rebuilding the animator.
     */
    public static void ensureAnimator(int animId) {
        Object animObject = animators.get(animId);

        if (animObject != null) {
            return;
        }

        switch (animId) {
            case ROTATE_LEFT_RIGHT: {
                // Swings between -10 and 10 degrees; with REVERSE and 120 ms per pass, a full
                // left-right-left swing takes 240 ms and repeats forever.
                ValueAnimator rotateAnimator = ValueAnimator.ofFloat(-10.0f, 10.0f);

                rotateAnimator.setDuration(120);
                rotateAnimator.setRepeatMode(ValueAnimator.REVERSE);
                rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);

                rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The set is fetched on every frame because updateTarget may create it
                        // after the animator exists; a missing set simply skips the frame.
                        HashSet<Object> targetSet = targetViews.get(ROTATE_LEFT_RIGHT);
                        if (targetSet != null) {
                            // Holding the set's lock keeps updateTarget and removeTargets from
                            // changing the set mid-iteration, which would otherwise throw
                            // ConcurrentModificationException.
                            synchronized (targetSet) {
                                for (Iterator<Object> iter = targetSet.iterator(); iter.hasNext();) {
                                    Object targetObject = iter.next();
                                    if (targetObject == null) {
                                        // Null entries are dropped through the iterator, the only
                                        // removal allowed during iteration.
                                        iter.remove();
                                    } else {
                                        if (targetObject instanceof View) {
                                            View targetView = (View) targetObject;
                                            // Pivot at the horizontal center and 70% down, so a
                                            // 40x40 view turns around (20, 28) and its top moves
                                            // more than its bottom.
                                            targetView.setPivotX(targetView.getWidth() * 0.5f);
                                            targetView.setPivotY(targetView.getHeight() * 0.7f);
                                            targetView.setRotation((float) animation.getAnimatedValue());
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                animObject = (Object) rotateAnimator;
                break;
            }

            case SHAKE_VERY_SLOW: {
                // Moves targets 0 to 3 pixels right over 620 ms; the default RESTART repeat mode
                // snaps back to 0 at each cycle start, giving a periodic jolt rather than a smooth
                // back-and-forth.
                ValueAnimator shakeAnimator = ValueAnimator.ofFloat(0f, 3f);

                shakeAnimator.setDuration(620);
                shakeAnimator.setRepeatCount(ValueAnimator.INFINITE);
                shakeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        HashSet<Object> targetSet = targetViews.get(SHAKE_VERY_SLOW);
                        if (targetSet != null) {
                            synchronized (targetSet) {
                                for (Iterator<Object> iter = targetSet.iterator(); iter.hasNext();) {
                                    Object targetObject = iter.next();
                                    if (targetObject == null) {
                                        iter.remove();
                                    } else {
                                        if (targetObject instanceof View) {
                                            View targetView = (View) targetObject;
                                            targetView.setTranslationX((float) animation.getAnimatedValue());
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                animObject = (Object) shakeAnimator;
                break;
            }

            case BLINK_VERY_SLOW: {
                // Runs -1 to 1 every 1400 ms with RESTART; only the sign of the value is used,
                // giving a non-blue phase (value <= 0) and a blue phase (value > 0) that drive the
                // blinking of badges and icons.
                ValueAnimator blinkAnimator = ValueAnimator.ofFloat(-1f, 1f);

                blinkAnimator.setDuration(1400);
                blinkAnimator.setRepeatMode(ValueAnimator.RESTART);
                blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
                blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        HashSet<Object> targetSet = targetViews.get(BLINK_VERY_SLOW);
                        if (targetSet != null) {
                            synchronized (targetSet) {
                                for (Iterator<Object> iter = targetSet.iterator(); iter.hasNext();) {
                                    Object targetObject = iter.next();
                                    if (targetObject == null) {
                                        iter.remove();
                                    } else {
                                        String newNotificationsIconTag;

                                        // Second half of each cycle shows the "blue" phase.
                                        boolean isBlue = ((float) animation.getAnimatedValue() > 0f);

                                        // Menu item icons: the tag selects which count to read
                                        // from the owning activity and which drawable to show; a
                                        // zero count or no chosen drawable hides the icon, and
                                        // unrecognized tags set the count to 0 so they are hidden.
                                        if (targetObject instanceof MenuItemHolder) {
                                            MenuItemHolder menuItem = (MenuItemHolder) targetObject;
                                            View iconView = menuItem.iconView;
                                            if (iconView == null || !(iconView instanceof ImageView)) {
                                                continue;
                                            }
                                            ImageView iconImageView = (ImageView) iconView;
                                            newNotificationsIconTag = menuItem.tag;
                                            if (newNotificationsIconTag != null) {
                                                int mainMenuValue = 1;
                                                String iconId = null;

                                                if (newNotificationsIconTag.equals("BA.ACTION_BAR_NEW_MESSAGES_ICON_TAG")) {
                                                    BaseActivity activity = menuItem.activity;
                                                    // A null activity reads as a zero count, which hides
                                                    // the icon further down.
                                                    mainMenuValue = activity != null ? activity.getNewMessagesCount() : 0;
                                                    iconId = isBlue ? "@drawable;vmg_menu_message_blue" : "@drawable;vmg_menu_message_yellow";
                                                } else if (newNotificationsIconTag.equals("BA.ACTION_BAR_NEW_FORUM_MESSAGES_ICON_TAG")) {
                                                    BaseActivity activity = menuItem.activity;
                                                    mainMenuValue = activity != null ? activity.getNewForumMessagesCount() : 0;
                                                    iconId = isBlue ? "@drawable;vmg_forums_blue" : "@drawable;vmg_forums_yellow";
                                                } else if (newNotificationsIconTag.equals("BA.ACTION_BAR_TALVOVAN_NOTIFICATIONS_ICON_TAG")) {
                                                    BaseActivity activity = menuItem.activity;
                                                    mainMenuValue = activity != null ? activity.getNotificationsCount() : 0;
                                                    // The icon alternates between the alert and warning
                                                    // drawables only when there are notifications and at
                                                    // least one important one; otherwise the warning
                                                    // drawable stays steady in both phases. Example: 3
                                                    // notifications with 1 important shows the alert
                                                    // drawable in the blue phase and the warning
                                                    // drawable in the other.
                                                    boolean alert = mainMenuValue > 0 && BaseActivity.getImportantNotificationsCount() > 0;
                                                    iconId = alert && isBlue ?
                                                            "@drawable;vmg_main_menu_item_alert_scale=2f" : "@drawable;vmg_menu_warning_yellow_scale=2f";
                                                } else if (newNotificationsIconTag.equals("BA.CONTEXT_MENU_TALVOVAN_NOTIFICATIONS_ICON_TAG") ||
                                                        newNotificationsIconTag.equals("talvovan_notifications")) {
                                                    BaseActivity activity = menuItem.activity;

                                                    mainMenuValue = activity != null ? activity.getNotificationsCount() : 0;
                                                    // Three states: no notifications gives the white
                                                    // warning, notifications without important ones give
                                                    // a steady yellow warning, and with important ones
                                                    // the icon alternates white in the blue phase and
                                                    // yellow otherwise.
                                                    boolean mainMenuNotificationsFlag = (mainMenuValue > 0 && BaseActivity.getImportantNotificationsCount() > 0) ? true : false;

                                                    if (mainMenuValue == 0) {
                                                        iconId = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white";
                                                        // The context menu icon stays visible without notifications.
                                                        mainMenuValue = 1;
                                                    } else {
                                                        if (!mainMenuNotificationsFlag) {
                                                            iconId = "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
                                                        } else {
                                                            iconId = isBlue ?
                                                                    "@drawable;vmg_empty_scale=2f;vmg_menu_warning_white" : "@drawable;vmg_empty_scale=2f;vmg_menu_warning_yellow";
                                                        }
                                                    }
                                                } else {
                                                    mainMenuValue = 0;
                                                }
                                                boolean visibleIcon;
                                                visibleIcon = (mainMenuValue == 0 || iconId == null) ? false : true;

                                                if (!visibleIcon) {
                                                    iconImageView.setVisibility(View.GONE);
                                                    continue;
                                                }
                                                // iconId is a resource reference string looked up
                                                // through ResourceUtils; the drawable is set again
                                                // on every frame, even when it has not changed.
                                                Drawable iconDrawable = ResourceUtils.getDrawable(iconId);

                                                iconImageView.setImageDrawable(iconDrawable);
                                                iconImageView.setVisibility(View.VISIBLE);
                                            } else {
                                                // A menu item without a tag keeps its icon hidden.
                                                iconImageView.setVisibility(View.GONE);
                                            }
                                        } else if (targetObject instanceof TextBadgeHolder) {
                                            // Text badges: the tag chooses the count or counts and
                                            // the flags below, then one shared block sets
                                            // visibility, text, colors, background and size.
                                            // textView, badgeView and tag must all be present,
                                            // otherwise the holder is skipped untouched.
                                            TextBadgeHolder holder = (TextBadgeHolder) targetObject;
                                            String tag = holder.tag;

                                            if (holder.textView == null || holder.badgeView == null || tag == null) {
                                                continue;
                                            }

                                            int unreadCount = 0;
                                            // Count shown alternately with unreadCount; negative when absent.
                                            int secondaryCount = -1;
                                            String iconId = null;
                                            Integer newVersionColor = null;

                                            // forumLayout is passed to the badge layout calls.
                                            // hideWhenBlue hides the badge in the blue phase,
                                            // making it blink. displayRegularDrawable picks the
                                            // phase-dependent background instead of a solid fill.
                                            // forceVisible shows an empty badge even at zero
                                            // count. staticColors keeps the regular colors in both
                                            // phases. updateText controls whether the text view is
                                            // touched, updateParent mirrors visibility onto the
                                            // badge's parent, and updateIcon refreshes
                                            // holder.iconView.
                                            boolean forumLayout = false;
                                            boolean hideWhenBlue = false;
                                            boolean displayRegularDrawable = true;
                                            boolean forceVisible = false;
                                            boolean displayLargeText = false;
                                            boolean staticColors = false;
                                            boolean updateText = true;
                                            boolean updateParent = false;
                                            boolean displayMediumSizeText = false;
                                            boolean updateIcon = false;

                                            // The main menu badge gets no text and, with
                                            // hideWhenBlue, blinks on and off while its count is
                                            // above 0.
                                            if (tag.equals("BA.ACTION_BAR_MAIN_MENU_ICON_TAG")) {
                                                unreadCount = BaseActivity.getImportantNotificationsCount();
                                                hideWhenBlue = true;
                                                updateText = false;
                                            } else if (tag.equals("CMMA.NEW_VERSION_ICON_TAG")) {
                                                boolean updateAvailable = AppUtils.hasNewVersion();
                                                // Same as: pending update state above 0, or a new
                                                // version available; either way the badge is shown
                                                // with empty text.
                                                forceVisible = !(DisplayUtils.getUpdateState() <= 0 && !updateAvailable);

                                                // Important versions get the phase-dependent
                                                // background and disappear in the blue phase. Other
                                                // available versions stay visible in both phases
                                                // with a solid fill in newVersionColor: the regular
                                                // color for optional versions, the alert color
                                                // otherwise. Without an available version, the
                                                // forced badge blinks.
                                                if (updateAvailable) {
                                                    displayRegularDrawable = AppUtils.isNewVersionImportant();
                                                    staticColors = !displayRegularDrawable;
                                                    if (staticColors) {
                                                        newVersionColor = AppUtils.isNewVersionOptional() ? BaseActivity.BADGE_COLOR :
                                                                BaseActivity.BADGE_ALERT_COLOR;
                                                    }
                                                    hideWhenBlue = displayRegularDrawable;
                                                } else {
                                                    hideWhenBlue = true;
                                                }
                                                displayMediumSizeText = true;
                                                updateIcon = true;
                                                iconId = "@drawable;vmg_upgrade_white";
                                            } else if (tag.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM")) {
                                                // Only forces visibility: the badge shows empty text
                                                // in both phases, bordered in the non-blue phase and
                                                // a solid alert fill in the blue phase; otherwise
                                                // the zero count hides it.
                                                forceVisible = !(DisplayUtils.getUpdateState() <= 0 && !AppUtils.hasNewVersion());
                                            } else if (tag.equals("talvovan_notifications")) {
                                                if (holder.owner instanceof BaseActivity) {
                                                    unreadCount = BaseActivity.getImportantNotificationsCount();
                                                    int notificationsCount = ((BaseActivity) holder.owner).getNotificationsCount();
                                                    // With important notifications the two counts swap
                                                    // each phase: the non-blue phase shows the important
                                                    // count with the total as secondary, and the blue
                                                    // phase the reverse. Example: 2 important out of 7
                                                    // shows 2, then 7. Without important ones the total
                                                    // is shown steadily on a solid alert fill.
                                                    displayRegularDrawable = unreadCount > 0;
                                                    if (displayRegularDrawable) {
                                                        if (!isBlue) {
                                                            secondaryCount = notificationsCount;
                                                        } else {
                                                            secondaryCount = unreadCount;
                                                            unreadCount = notificationsCount;
                                                        }
                                                    } else {
                                                        unreadCount = notificationsCount;
                                                    }
                                                }
                                            } else if (tag.equals("my_attention_on")) {
                                                unreadCount = Element.getMyAttentionCount();
                                            } else if (tag.equals("attention_on")) {
                                                unreadCount = Element.getAttentionCount();
                                            } else if (tag.equals("CMMA.TAB_CONTACTS_TAG")) {
                                                unreadCount = BaseActivity.getContactsBadgeCount();
                                            } else if (tag.equals("CMMA.TAB_MESSAGES_HISTORY_TAG")) {
                                                // Both phases show counts here: the blue phase shows
                                                // new messages with the history count as secondary,
                                                // and the non-blue phase the reverse.
                                                if (holder.owner instanceof BaseActivity) {
                                                    BaseActivity activity = (BaseActivity) holder.owner;
                                                    if (isBlue) {
                                                        unreadCount = activity.getNewMessagesCount();
                                                        secondaryCount = activity.getMessagesHistoryCount();
                                                    } else {
                                                        unreadCount = activity.getMessagesHistoryCount();
                                                        secondaryCount = activity.getNewMessagesCount();
                                                    }
                                                }
                                            } else if (tag.equals("CMMA.TAB_FORUMS_TAG")) {
                                                if (holder.owner instanceof BaseActivity) {
                                                    BaseActivity activity = (BaseActivity) holder.owner;
                                                    unreadCount = activity.getForumsImportantCount();
                                                    int forumsUnreadCount = activity.getForumsUnreadCount();
                                                    displayRegularDrawable = unreadCount > 0;
                                                    // When layoutEnabled is false the counts don't swap:
                                                    // the important count is shown if it is above 0,
                                                    // otherwise the unread count.
                                                    if (layoutEnabled) {
                                                        if (displayRegularDrawable) {
                                                            if (!isBlue) {
                                                                secondaryCount = forumsUnreadCount;
                                                            } else {
                                                                secondaryCount = unreadCount;
                                                                unreadCount = forumsUnreadCount;
                                                            }
                                                        } else {
                                                            unreadCount = forumsUnreadCount;
                                                        }
                                                    } else if (!displayRegularDrawable) {
                                                        unreadCount = forumsUnreadCount;
                                                    }
                                                }
                                            } else if (tag.equals("CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG")) {
                                                if (holder.owner instanceof BaseActivity) {
                                                    unreadCount = BaseActivity.getImportantNotificationsCount();
                                                }
                                            } else if (tag.startsWith("ALARMS_NOTIFICATIONS_ICON_TAG")) {
                                                // The tag may carry an alarm key after '>'.
                                                StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(tag);
                                                tokenizer.skipPast(">");
                                                String alarmKeyText = tokenizer.remainder();
                                                // An empty key text counts all alarms; otherwise the
                                                // key must resolve with positive owner and item ids,
                                                // or the count stays 0 and the badge is hidden.
                                                if (alarmKeyText.length() <= 0) {
                                                    unreadCount = Element.getAlarmsCount();
                                                } else {
                                                    Element.AlarmKey alarmKey = Element.findAlarmKey(alarmKeyText);
                                                    if (alarmKey != null && alarmKey.itemId > 0 && alarmKey.ownerId > 0) {
                                                        unreadCount = Element.getAlarmsCountFor(alarmKey.ownerId, alarmKey.itemId);
                                                    }
                                                }
                                            } else if (tag.equals("MHELA.UNREAD_MSGS_ICON_TAG")) {
                                                // The Element comes from the badge view's own tag,
                                                // not from the holder. Large text is used only when
                                                // something is unread, and the parent view's
                                                // visibility follows the badge.
                                                Object viewTag = holder.badgeView.getTag();
                                                if (viewTag instanceof Element) {
                                                    unreadCount = ((Element) viewTag).getUnreadCount(1);
                                                    displayLargeText = unreadCount > 0;
                                                }
                                                updateParent = true;
                                            } else if (tag.equals("FLA.UNREAD_FORUM_MSGS_ICON_TAG")) {
                                                Object viewTag = holder.badgeView.getTag();
                                                // The assignment inside the condition stores the
                                                // unread count before testing it; a non-Element tag
                                                // or a zero count resets it to 0 and hides the
                                                // badge. In the blue phase unread is shown with
                                                // important as secondary; in the other phase
                                                // important is shown with unread as secondary.
                                                if (viewTag instanceof Element
                                                        && (unreadCount = ForumCounters.getUnreadCount((Element) viewTag)) > 0) {
                                                    int importantCount = ForumCounters.getImportantCount((Element) viewTag);
                                                    displayRegularDrawable = importantCount > 0;
                                                    if (layoutEnabled) {
                                                        if (displayRegularDrawable) {
                                                            if (isBlue) {
                                                                secondaryCount = importantCount;
                                                            } else {
                                                                secondaryCount = unreadCount;
                                                                unreadCount = importantCount;
                                                            }
                                                        }
                                                    } else if (displayRegularDrawable) {
                                                        unreadCount = importantCount;
                                                    }
                                                    forumLayout = true;
                                                } else {
                                                    unreadCount = 0;
                                                }
                                            } else if (tag.equals("CELA.CONTACTS_UNREAD_GROUP_MSGS_ICON_TAG")
                                                    || tag.equals("CELA.CONTACTS_UNREAD_USER_MSGS_ICON_TAG")) {
                                                Object viewTag = holder.badgeView.getTag();
                                                if (viewTag instanceof Element) {
                                                    unreadCount = ((Element) viewTag).getUnreadCount(1);
                                                }
                                                displayLargeText = unreadCount > 0;
                                            } else if (tag.equals("OERC.ELEMENT_TAB_MESSAGES_TAG")) {
                                                if (holder.owner instanceof Element) {
                                                    unreadCount = ((Element) holder.owner).getUnreadCount(1);
                                                }
                                            } else if (tag.equals("OERC.ELEMENT_TAB_FORUM_TAG")) {
                                                // A total of 0 or less leaves unreadCount at 0, so
                                                // the badge is hidden by the check below.
                                                if (holder.owner instanceof Element) {
                                                    Element element = (Element) holder.owner;
                                                    int totalUnreadCount = ForumCounters.getTotalUnreadCount(element, true);
                                                    if (totalUnreadCount <= 0) {
                                                        displayRegularDrawable = false;
                                                    } else {
                                                        unreadCount = ForumCounters.getTotalImportantCount(element, true);
                                                        displayRegularDrawable = unreadCount > 0;
                                                        if (displayRegularDrawable) {
                                                            if (!isBlue) {
                                                                secondaryCount = totalUnreadCount;
                                                            } else {
                                                                secondaryCount = unreadCount;
                                                                unreadCount = totalUnreadCount;
                                                            }
                                                        } else {
                                                            unreadCount = totalUnreadCount;
                                                        }
                                                    }
                                                }
                                            }

                                            // Hidden only when nothing forces visibility and
                                            // neither count is positive; secondaryCount stays -1
                                            // for tags that never set it, so for them unreadCount
                                            // alone decides. Example: unread 0 with secondary 3
                                            // still shows the badge.
                                            if (!forceVisible && unreadCount <= 0 && secondaryCount <= 0) {
                                                if (updateText) {
                                                    holder.textView.setText("");
                                                }
                                                holder.badgeView.setVisibility(View.GONE);
                                                if (updateParent) {
                                                    ((View) holder.badgeView.getParent()).setVisibility(View.GONE);
                                                }
                                                continue;
                                            }

                                            // formatCount turns the primary count into the badge
                                            // text; forced badges always show empty text.
                                            String countText = StringUtils.formatCount(unreadCount);
                                            if (forceVisible) {
                                                countText = "";
                                            }
                                            // The blue phase switches to the alert colors unless
                                            // staticColors keeps the regular ones.
                                            int backgroundColor = (staticColors || !isBlue) ? BaseActivity.BADGE_COLOR : BaseActivity.BADGE_ALERT_COLOR;
                                            int textColor = (staticColors || !isBlue) ? BaseActivity.BADGE_TEXT_COLOR : BaseActivity.BADGE_ALERT_TEXT_COLOR;

                                            Drawable badgeDrawable;
                                            // Regular badges are bordered in the non-blue phase
                                            // and solid in the blue phase (always bordered with
                                            // staticColors). Without the regular drawable, the
                                            // badge is a solid fill in newVersionColor, which also
                                            // becomes the text color, or else in the alert color
                                            // with the alert text color.
                                            if (displayRegularDrawable) {
                                                badgeDrawable = staticColors ? new BadgeDrawables.BorderedDrawable(backgroundColor, BaseActivity.BADGE_BORDER_COLOR, 1)
                                                        : isBlue ? new BadgeDrawables.FilledDrawable(backgroundColor)
                                                        : new BadgeDrawables.BorderedDrawable(backgroundColor, BaseActivity.BADGE_BORDER_COLOR, 1);
                                            } else if (newVersionColor != null) {
                                                textColor = newVersionColor;
                                                badgeDrawable = new BadgeDrawables.FilledDrawable(newVersionColor);
                                            } else {
                                                textColor = BaseActivity.BADGE_ALERT_TEXT_COLOR;
                                                badgeDrawable = new BadgeDrawables.FilledDrawable(BaseActivity.BADGE_ALERT_COLOR);
                                            }

                                            if (updateText) {
                                                TextView badgeText = holder.textView;
                                                badgeText.setText(countText);
                                                badgeText.setTextColor(textColor);
                                                // holder.owner is cast to Context for styling, so a
                                                // holder whose tag turns on large or medium text
                                                // needs a Context owner. Both sizes scale the base
                                                // text size: with a base of 12, large gives 10 and
                                                // medium gives 7.
                                                if (displayLargeText) {
                                                    ViewStyler.applyTypeface(badgeText, (Context) holder.owner);
                                                    badgeText.setIncludeFontPadding(false);
                                                    ViewStyler.setTextSize(badgeText, Dimensions.getBaseTextSize() * 5.0f / 6.0f);
                                                    ViewStyler.applyStyle(badgeText, (Context) holder.owner);
                                                } else if (displayMediumSizeText) {
                                                    ViewStyler.applyTypeface(badgeText, (Context) holder.owner);
                                                    badgeText.setIncludeFontPadding(false);
                                                    ViewStyler.setTextSize(badgeText, Dimensions.getBaseTextSize() * 3.5f / 6.0f);
                                                    ViewStyler.applyStyle(badgeText, (Context) holder.owner);
                                                }
                                                // With a secondary count, the badge is laid out from
                                                // measured text. The blue phase measures the
                                                // displayed count; the non-blue phase measures the
                                                // short-format secondary count and then puts
                                                // countText back, so the badge size in that phase
                                                // follows the secondary count. Otherwise the layout
                                                // follows the text view.
                                                if (layoutEnabled && secondaryCount >= 0) {
                                                    // Size the badge for the currently shown count.
                                                    int measuredHeight;
                                                    int measuredWidth;
                                                    if (isBlue) {
                                                        badgeText.setText(countText);
                                                        badgeText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                                        measuredHeight = badgeText.getMeasuredHeight();
                                                        measuredWidth = badgeText.getMeasuredWidth();
                                                    } else {
                                                        badgeText.setText(StringUtils.formatCountShort(secondaryCount, true));
                                                        badgeText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                                        measuredHeight = badgeText.getMeasuredHeight();
                                                        measuredWidth = badgeText.getMeasuredWidth();
                                                        badgeText.setText(countText);
                                                    }
                                                    BaseActivity.layoutBadge(holder.badgeView, measuredHeight, measuredWidth, forumLayout);
                                                } else {
                                                    BaseActivity.layoutBadgeForText(holder.badgeView, holder.textView, forumLayout);
                                                }
                                            }

                                            // Shows the badge except in the blue phase of a
                                            // hideWhenBlue badge, which is how blinking badges
                                            // vanish every other half-cycle; the parent's
                                            // visibility is mirrored when updateParent is set.
                                            if (!isBlue || !hideWhenBlue) {
                                                BackgroundUtils.setBackground(holder.badgeView, badgeDrawable);
                                                holder.badgeView.setVisibility(View.VISIBLE);
                                                holder.badgeView.requestLayout();
                                                if (updateIcon) {
                                                    ImageView badgeIcon = holder.iconView;
                                                    if (badgeIcon != null) {
                                                        if (iconId != null) {
                                                            badgeIcon.setImageDrawable(ResourceUtils.getDrawable(iconId));
                                                        }
                                                        // The icon is hidden when no iconId was chosen; only
                                                        // the new-version tag chooses one.
                                                        holder.iconView.setVisibility(iconId != null ? View.VISIBLE : View.GONE);
                                                    }
                                                }
                                                if (updateParent) {
                                                    ((View) holder.badgeView.getParent()).setVisibility(View.VISIBLE);
                                                }
                                                continue;
                                            }
                                            holder.badgeView.setVisibility(View.GONE);
                                        } else if (targetObject instanceof IconBadgeHolder) {
                                            // Icon badges: container, text and icon views must all
                                            // exist or the holder is skipped; a missing tag hides
                                            // the container.
                                            IconBadgeHolder holder = (IconBadgeHolder) targetObject;
                                            String tag = holder.tag;
                                            View container = holder.container;

                                            if (container == null || holder.textView == null || holder.iconView == null) {
                                                continue;
                                            }
                                            if (tag == null) {
                                                container.setVisibility(View.GONE);
                                                continue;
                                            }

                                            int textColor = Color.parseColor("#ffffff");
                                            Integer iconColor;
                                            String iconId;
                                            if (tag.equals("MMA.MAIN_MENU_NEW_VERSION_ITEM")) {
                                                boolean updateAvailable = AppUtils.hasNewVersion();
                                                // As elsewhere in this class, only a pending count
                                                // above 0 forces visibility.
                                                boolean pendingUpdates = DisplayUtils.getUpdateState() > 0;
                                                boolean showIcon = updateAvailable || pendingUpdates;
                                                // Without an available version, a pending update
                                                // state counts as important; isNewVersionOptional is
                                                // consulted only when the version is not important.
                                                boolean important = updateAvailable ? AppUtils.isNewVersionImportant() : showIcon;
                                                boolean optional = !important ? AppUtils.isNewVersionOptional() : false;

                                                // Important updates alternate the fill between alert
                                                // (blue phase) and regular, with regular-colored
                                                // text in the non-blue phase. Optional ones use a
                                                // steady regular fill and text. Any other available
                                                // version gets a steady alert fill with white text.
                                                if (showIcon) {
                                                    iconColor = optional ? BaseActivity.BADGE_COLOR : BaseActivity.BADGE_ALERT_COLOR;
                                                    iconId = "@drawable;vmg_empty_scale=2f;vmg_upgrade_white";
                                                    if (important) {
                                                        iconColor = isBlue ? BaseActivity.BADGE_ALERT_COLOR : BaseActivity.BADGE_COLOR;
                                                        if (!isBlue) {
                                                            textColor = BaseActivity.BADGE_COLOR;
                                                        }
                                                    } else if (optional) {
                                                        textColor = BaseActivity.BADGE_COLOR;
                                                    }
                                                } else {
                                                    iconColor = null;
                                                    iconId = null;
                                                }
                                            } else {
                                                iconColor = null;
                                                iconId = null;
                                            }

                                            // Only a chosen iconId shows the container; other tags
                                            // and the no-update case hide it.
                                            if (iconId != null) {
                                                holder.container.setVisibility(View.VISIBLE);
                                                holder.iconView.setImageDrawable(ResourceUtils.getDrawable(iconId));
                                                if (iconColor != null) {
                                                    BackgroundUtils.setBackground(holder.iconView, new BadgeDrawables.FilledDrawable(iconColor));
                                                } else {
                                                    BackgroundUtils.setBackground(holder.iconView, null);
                                                }
                                                holder.textView.setTextColor(textColor);
                                                continue;
                                            }
                                            holder.container.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                animObject = (Object) blinkAnimator;
                break;
            }

            case ROTATE_SLOW: {
                // Yields integer steps 0 to 11 over 1080 ms with a linear interpolator;
                // multiplying by 30 rotates in 30-degree jumps, e.g. value 4 gives 120 degrees, so
                // the view ticks around once per cycle.
                ValueAnimator rotateAnimator = ValueAnimator.ofInt(0, 11);

                rotateAnimator.setDuration(1080);
                rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
                rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
                rotateAnimator.setInterpolator(new LinearInterpolator());

                rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        HashSet<Object> targetSet = targetViews.get(ROTATE_SLOW);
                        if (targetSet != null) {
                            synchronized (targetSet) {
                                for (Iterator<Object> iter = targetSet.iterator(); iter.hasNext();) {
                                    Object targetObject = iter.next();
                                    if (targetObject == null) {
                                        iter.remove();
                                    } else {
                                        if (targetObject instanceof View) {
                                            View targetView = (View) targetObject;
                                            // The pivot is the exact center, so the view turns in
                                            // place.
                                            targetView.setPivotX(targetView.getWidth() * 0.5f);
                                            targetView.setPivotY(targetView.getHeight() * 0.5f);
                                            targetView.setRotation((int) animation.getAnimatedValue() * 30.0f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                animObject = (Object) rotateAnimator;
                break;
            }

            case ROTATE_DIGITS_SLOW: {
                // This animator only supplies frame callbacks; the angle comes from the wall clock
                // below, not from the animated value.
                ValueAnimator rotateAnimator = ValueAnimator.ofInt(0, 11);

                rotateAnimator.setDuration(2000);
                rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
                rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
                rotateAnimator.setInterpolator(new LinearInterpolator());

                rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        HashSet<Object> targetSet = targetViews.get(ROTATE_DIGITS_SLOW);
                        if (targetSet != null) {
                            synchronized (targetSet) {
                                for (Iterator<Object> iter = targetSet.iterator(); iter.hasNext();) {
                                    Object targetObject = iter.next();
                                    if (targetObject == null) {
                                        iter.remove();
                                    } else {
                                        if (targetObject instanceof View) {
                                            View targetView = (View) targetObject;
                                            targetView.setPivotX(targetView.getWidth() * 0.5f);
                                            targetView.setPivotY(targetView.getHeight() * 0.5f);
                                            // The angle comes from the clock: one full turn every
                                            // 2000 ms, continuous rather than stepped; e.g. 500 ms
                                            // into the period gives 90 degrees. Every target gets
                                            // the same angle because it depends only on time.
                                            targetView.setRotation((System.currentTimeMillis() % 2000) / 2000f * 360f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
                animObject = (Object) rotateAnimator;
                break;
            }

            default:
                break;
        }
        // Unknown ids leave animators unchanged, so each later call looks again and still builds
        // nothing.
        if (animObject != null) {
            animators.put(animId, animObject);
        }
    }

    /**
     * Removes several targets at once under the set's lock. Returns without effect when the
     * collection is empty, the animator was never built or no set exists. It does not end the
     * animator when the set empties and informs no owner; updateTarget does both.
     */
    public static void removeTargets(int animId, Collection<Object> targetObjects, String context) {
        if (targetObjects == null || targetObjects.size() == 0) {
            return;
        }
        Object animObject = animators.get(animId);
        if (animObject == null) {
            return;
        }
        HashSet<Object> targetObjectSet = targetViews.get(animId);
        if (targetObjectSet == null) {
            return;
        }
        synchronized (targetObjectSet) {
            targetObjectSet.removeAll(targetObjects);
        }
    }

    /**
     * Adds or removes a target and starts or ends the animator as needed.
     *
     * @return 1 if added, 0 if removed, -1 otherwise
     */
    public static int updateTarget(int animId, Object target, boolean add, String context, Object owner) {
        // Result codes: 1 only for a newly added target, 0 only for a target actually removed;
        // duplicate adds, absent targets, null targets and unknown ids give -1.
        int result = -1;
        if (target == null) {
            return -1;
        }
        // Building the animator first means the lookup below succeeds for every known id.
        ensureAnimator(animId);

        Object animObject = animators.get(animId);
        if (animObject == null) {
            return -1;
        }

        HashSet<Object> targetObjectSet = targetViews.get(animId);
        // A set is created only when adding; removing under an id with no set skips straight to
        // the owner notification.
        if (targetObjectSet == null && add) {
            targetObjectSet = new HashSet<Object>();
        }
        if (targetObjectSet != null) {
            synchronized (targetObjectSet) {
                if (add) {
                    if (targetObjectSet.add(target) == true) {
                        result = 1;
                    }
                } else {
                    if (targetObjectSet.remove(target) == true) {
                        result = 0;
                    }
                }
                // Storing the set back while holding the lock makes a newly created set visible to
                // the listener; for an existing set it rewrites the same entry.
                targetViews.put(animId, targetObjectSet);
            }

            int targetObjectSetSize = targetObjectSet.size();
            if (animObject instanceof ValueAnimator) {
                ValueAnimator objectAnimator = (ValueAnimator) animObject;

                // The animator runs only while the set has entries: it is started when targets
                // exist and it has not started, and ended once the set is empty. Example: the
                // first add starts it, and removing the last target ends it.
                boolean start = (targetObjectSetSize != 0);
                boolean active = objectAnimator.isStarted();
                if (active) {
                    if (!start) {
                        objectAnimator.end();
                    }
                } else {
                    if (start) {
                        objectAnimator.start();
                    }
                }
            }
        }
        // The owner is told about every call that gets this far, including ones that changed
        // nothing; owners of other types are ignored.
        if (owner != null) {
            if (owner instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) owner;
                baseFragment.setObjectRegistered(animId, target, add);
            } else if (owner instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) owner;
                baseActivity.setAnimationTargetRegistered(animId, target, add);
            }
        }
        return result;
    }

    /**
     * Passes all arguments straight to updateTarget and returns its result code.
     */
    public static int update(int animId, Object target, boolean add, String context, Object owner) {
        return updateTarget(animId, target, add, context, owner);
    }

    /**
     * Also delegates to updateTarget unchanged, so passing add=false here unregisters the target
     * and can end the animator.
     */
    public static int startAnimation(int animId, Object target, boolean add, String context, Object owner) {
        return updateTarget(animId, target, add, context, owner);
    }
}
