/*
 * Binds a list of ReminderFormat entries to the rows of a list view. getView inflates a
 * one_mark_row_layout row, or reuses a recycled one, and keeps its child views in a MarkViewHolder
 * stored as the row's tag. It then wraps the two MarkClickListener callbacks into click listeners
 * for that position and passes everything to the static fillViewForMark. fillViewForMark sets
 * visibility, text, images, colours and listeners for each child view, and treats three kinds of
 * row differently: the "Ещё" (more) row, folder rows and ordinary marks. Animated alarm images are
 * registered with ViewAnimators under the owner object or removed from it, and on API 21+ the
 * visible texts are shifted vertically against the icon height.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.alarms.AlarmHandler;
import app.animation.BackgroundUtils;
import app.animation.DisplayUtils;
import app.animation.ResourceUtils;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;
import app.contacts.AvatarLoader;
import contacts.ContactItem;
import app.contacts.ContentDrawableFactory;
import app.contacts.UserProfile;
import app.torvenor.AppSettings;
import app.torvenor.FormatUtils;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * Works over its own marks list rather than the ArrayAdapter's internal storage: the super
 * constructor receives no objects, and getCount and getItem read marks directly, so ArrayAdapter
 * add or remove calls do not change what is shown.
 */
public class MarkListAdapter extends ArrayAdapter {
    /**
     * Tag for the entry debug message of fillViewForMark; the exit message writes the same literal
     * directly.
     */
    private final static String TAG = "MLAFVFM";

    private final BaseActivity activity;
    /**
     * Held by reference, not copied. getCount, getItem and the next-row check for folder
     * separators in fillViewForMark all read this same list.
     */
    private List<ReminderFormat> marks;
    /**
     * Passed to fillViewForMark in the menu-listener slot, so it handles clicks on the menu button
     * and its layout, which both carry the mark as their tag.
     */
    private View.OnClickListener itemClickListener;

    /**
     * Invoked with the row's mark by the first wrapper built in getView; that wrapper is attached
     * to most row elements as their click listener.
     */
    private MarkClickListener primaryActionListener;
    /**
     * Invoked by the second wrapper built in getView, which fillViewForMark attaches to the icon
     * and its container.
     */
    private MarkClickListener secondaryActionListener;
    private View.OnTouchListener touchListener;
    private View.OnLongClickListener longClickListener;
    private View.OnDragListener dragListener;
    /**
     * Passed through to ViewAnimators.updateTarget on every registration or removal of an alarm
     * image.
     */
    private Object owner;
    /**
     * True puts the date in the bottom date text and hides the top one; false does the reverse.
     */
    private boolean dateOnTop;

    /**
     * Callback that receives the mark of the row whose element was clicked.
     */
    public interface MarkClickListener {
        void onMarkAction(ReminderFormat mark);
    }

    /**
     * Only stores references; no view work happens until getView is called.
     */
    public MarkListAdapter(BaseActivity activity, final List<ReminderFormat> marks, View.OnClickListener oneMarkElementClickLsnr,
                           MarkClickListener actionListener, MarkClickListener secondaryActionListener,
                           View.OnTouchListener touchListener, View.OnLongClickListener longClickListener,
                           View.OnDragListener dragListener, Object owner, boolean dateOnTop) {
        super(activity, R.layout.one_mark_row_layout);

        this.activity = activity;
        itemClickListener = oneMarkElementClickLsnr;
        this.primaryActionListener = actionListener;
        this.secondaryActionListener = secondaryActionListener;
        this.touchListener = touchListener;
        this.longClickListener = longClickListener;
        this.dragListener = dragListener;
        this.marks = marks;
        this.owner = owner;
        this.dateOnTop = dateOnTop;
    }

    /**
     * Gates setElegantTextHeight and the baseline alignment pass in fillViewForMark, both of which
     * need API 21.
     */
    private boolean isSdkAtLeastLollipop() {
        return Logger.isApiAtLeast(21); // API 21 (Lollipop)
    }

    /**
     * ВЫПОЛНЯЕТ ПРИВЯЗКУ ДАННОЙ ЗАПИСИ К ВИЗУАЛЬНОМУ ПРЕДСТАВЛЕНИЮ В ИНТЕРФЕЙСЕ
     *
     * @param context Контекст
     * @param one Данные
     * @param v Визуальное представление
     * @param index Индекс данных в списке
     * @param numAllRows Общее количество рядов в списке
     * @param showDateOnTopLine Признак того, что дата выводится в нижнем текстовом поле
     */
    public static void fillViewForMark(Context context, ReminderFormat one, MarkViewHolder v,
                                       int index, int numAllRows, List<ReminderFormat> marks,
                                       View.OnClickListener oneMarkElementClickLsnr,
                                       View.OnClickListener actionListener,
                                       View.OnTouchListener touchListener, View.OnDragListener dragListener,
                                       View.OnLongClickListener longClickListener, View.OnClickListener menuListener,
                                       Object owner, boolean showDateOnTopLine, boolean isSdkAtLeastLollipop) {
        Logger.debug(TAG, "fillViewForMark>");
        // A missing holder or mark leaves the row as it was.
        if (v == null || one == null) {
            return ;
        }
        // The mark's colour becomes the background of the action layout, the content layout and
        // the total layout.
        final int color = one.getColor();
        // On a more row only the "Ещё" action is shown; most blocks below hide themselves when
        // this flag is set.
        final boolean isMoreRow = one.isMoreRow;

        // ЕЩЁ
        if (v.actionTextLayout != null) {
            // The more row shows the action layout, tagged with the mark and filled with its
            // colour; every other row hides it.
            v.actionTextLayout.setVisibility(isMoreRow ? View.VISIBLE : View.GONE);
            if (isMoreRow) {
                v.actionTextLayout.setTag(one);
                v.actionTextLayout.setOnClickListener(oneMarkElementClickLsnr);
                v.actionTextLayout.setBackgroundColor(color);
            }
        }
        if (v.actionTextView != null && isMoreRow) {
            ViewUtils.applyTextStyle(v.actionTextView, context);
            ViewUtils.setTextSize(v.actionTextView, AppSettings.getMarkTextSize());
            v.actionTextView.setTypeface(v.actionTextView.getTypeface(), Typeface.BOLD);
            v.actionTextView.setText("Ещё");
            Drawable back = ResourceUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
            if (back != null) BackgroundUtils.setBackground(v.actionTextView, back);
            // pad is 5dp in pixels, so the button gets 5dp of vertical padding and 20dp of
            // horizontal padding.
            int pad = ViewUtils.dpToPx(05.0F, context);
            v.actionTextView.setPadding(pad*4, pad, pad*4, pad);
            v.actionTextView.setTextColor(Color.parseColor("#FFFFFF"));
            // Each element carries the mark as its tag, because one listener instance serves every
            // element of the row and needs the tag to know which mark was clicked.
            v.actionTextView.setTag(one);
            v.actionTextView.setOnClickListener(oneMarkElementClickLsnr);
        }

        if (v.contentLayout != null) {
            if (isMoreRow) {
                v.contentLayout.setVisibility(View.GONE);
            } else {
                // Ordinary rows get the full set of gestures on the content area. Touch, drag and
                // long-click listeners are set only when they are supplied.
                v.contentLayout.setTag(one);
                v.contentLayout.setOnClickListener(oneMarkElementClickLsnr);
                v.contentLayout.setBackgroundColor(color);
                if (touchListener != null) v.contentLayout.setOnTouchListener(touchListener);
                if (dragListener != null) v.contentLayout.setOnDragListener(dragListener);
                if (longClickListener != null) v.contentLayout.setOnLongClickListener(longClickListener);
                v.contentLayout.setVisibility(View.VISIBLE);
            }
        }

        // Долгое нажатие на любую часть ряда передаётся как нажатие на область содержимого
        final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Reports contentLayout as the pressed view, so the external handler sees the same
                // source whether the text, icon or reminder was long-pressed. With no external
                // handler it returns false and the press is not consumed.
                if (longClickListener != null) {
                    return longClickListener.onLongClick(v.contentLayout);
                }
                return false;
            }
        };

        final boolean isFolder = one.isFolder;
        // alarmLevel drives three separate things: >= 0 shows the active alarm badge and the
        // reminder block, > 0 starts the badge animation, and exactly 1 animates the folder clock.
        final int alarmLevel = one.getAlarmLevel();

        // Horizontal space taken by the icon. It stays 0 on the more row or when there is no icon,
        // and the bottom separator then starts only 5dp from the left.
        int xImage = 0;
        if (v.imageView != null) {

            if (v.imageRelativeLayout != null) {

                if (isMoreRow) {
                    v.imageView.setVisibility(View.GONE);
                    v.imageRelativeLayout.setVisibility(View.GONE);
                    v.favoriteImage.setVisibility(View.GONE);
                    v.flagImage.setVisibility(View.GONE);
                    v.alarmImage.setVisibility(View.GONE);
                    // A 0 result from the removal call triggers clearing pivot and rotation, so a
                    // recycled view does not keep an animated pose. The same pattern repeats for
                    // each alarm image below.
                    if (ViewAnimators.updateTarget(111, v.alarmImage, false, "markInListAlarmImg", owner) == 0) {
                        // Сбросить трансформацию
                        v.alarmImage.setPivotX(0); v.alarmImage.setPivotY(0); v.alarmImage.setRotation(0);
                    }
                } else {
                    // Folders draw their icon as the container background, with a different image
                    // when highlighted. Non-folders clear the background so that a recycled folder
                    // row leaves nothing behind.
                    if (isFolder) {
                        // Папка
                        BackgroundUtils.setBackground(v.imageRelativeLayout,
                                one.isHighlighted
                                        ? ResourceUtils.getImageDrawable("$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_up_new")
                                        : ResourceUtils.getImageDrawable("$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_new"));
                    } else {
                        BackgroundUtils.setBackground(v.imageRelativeLayout, null);
                    }
                    v.imageRelativeLayout.setOnClickListener(actionListener);
                    // isMoreRow is already false in this branch, so only folders are excluded
                    // here.
                    if (!isFolder && !isMoreRow) {
                        // Формирование аватара для элемента
                        ContactItem contact = one.contact;
                        Drawable finalImage;
                        // UserProfile contacts get a loaded avatar; any other contact, including
                        // null, goes to ContentDrawableFactory.
                        if (contact != null && contact instanceof UserProfile) {
                            finalImage = AvatarLoader.load((UserProfile) contact, true);
                        }
                        else {
                            finalImage = ContentDrawableFactory.create(contact, true);
                        }
                        v.imageView.setImageDrawable(finalImage);
                        // The star reflects whether AlarmHandler reports an active alarm for this
                        // owner id and index. That check is separate from alarmLevel, which drives
                        // the alarm badge.
                        final boolean isAlarmSet = AlarmHandler.isAlarmActive(one.alarmOwnerId, one.alarmIndex);
                        int imageWidth = ResourceUtils.getInstance().iconWidth;
                        int imageHeight = ResourceUtils.getInstance().iconHeight;
                        v.favoriteImage.setImageDrawable(ResourceUtils.getImageDrawable(String.format("@drawable;vmg_favorites_star%s", (isAlarmSet ? "" : "_standard"))));
                        v.flagImage.setImageDrawable(ResourceUtils.getImageDrawable(String.format("@drawable;%s", FormatUtils.formatFlagName(one.flagType, false))));
                        // An alarmLevel below 0 picks the _inactive alarm image and 0 shows the
                        // active image without animation. A level above 0 also starts the
                        // animation when the ViewAnimators registration returns a non-negative
                        // result.
                        final boolean alarm = alarmLevel >= 0;
                        final String alarmImageIdent = String.format("@drawable;vmg_alarm%s", (alarm ? "" : "_inactive"));
                        if (alarmLevel > 0) {
                            if (ViewAnimators.updateTarget(111, v.alarmImage, true, "markInListAlarmImg", owner) >= 0) {
                                BaseActivity.startAlarmAnimation(v.alarmImage);
                            }
                        } else {
                            if (ViewAnimators.updateTarget(111, v.alarmImage, false, "markInListAlarmImg", owner) == 0) {
                                // Сбросить трансформацию
                                v.alarmImage.setPivotX(0); v.alarmImage.setPivotY(0); v.alarmImage.setRotation(0);
                            }
                        }
                        v.alarmImage.setImageDrawable(ResourceUtils.getImageDrawable(alarmImageIdent));
                        // Each badge is set to a third of the icon size in each dimension.
                        ResourceUtils.setImageSize(v.favoriteImage, imageWidth / 3, imageHeight / 3);
                        v.favoriteImage.setVisibility(View.VISIBLE);
                        // With a 48x48 icon each badge is 16x16; integer division drops
                        // remainders, so a 50px side also gives 16.
                        ResourceUtils.setImageSize(v.flagImage, imageWidth / 3, imageHeight / 3);
                        v.flagImage.setVisibility(View.VISIBLE);
                        ResourceUtils.setImageSize(v.alarmImage, imageWidth / 3, imageHeight / 3);
                        v.alarmImage.setVisibility(View.VISIBLE);
                    } else {
                        // Folder rows show the mark's default image and hide all three badges.
                        v.imageView.setImageDrawable(one.getDefaultImage());
                        v.favoriteImage.setVisibility(View.GONE);
                        v.flagImage.setVisibility(View.GONE);
                        v.alarmImage.setVisibility(View.GONE);
                        if (ViewAnimators.updateTarget(111, v.alarmImage, false, "markInListAlarmImg", owner) == 0) {
                            // Сбросить трансформацию
                            v.alarmImage.setPivotX(0); v.alarmImage.setPivotY(0); v.alarmImage.setRotation(0);
                        }
                    }
                    v.imageView.setOnClickListener(actionListener);

                    // The container becomes a square sized from the icon's diagonal (see
                    // sizeLayoutToImage), and xImage adds 5dp to that side.
                    final int imageDimension = sizeLayoutToImage(context, v.imageRelativeLayout, v.imageView);
                    xImage = imageDimension + ViewUtils.dpToPx(5.0F, context);

                    // Long presses and touches on the icon and its container are routed like those
                    // on the content area, with long presses reported against contentLayout.
                    if (longClickListener != null) {
                        v.imageRelativeLayout.setOnLongClickListener(mLongClickListener);
                        v.imageView.setOnLongClickListener(mLongClickListener);
                    }
                    if (touchListener != null) {
                        v.imageRelativeLayout.setOnTouchListener(touchListener);
                        v.imageView.setOnTouchListener(touchListener);
                    }

                    v.imageView.setVisibility(View.VISIBLE);
                    v.imageRelativeLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // Анимация состояния Напоминание
        if (v.alarmAnimationImage != null) {

            // The clock animation is used only on folder rows; every other row removes it and
            // hides the view.
            if (!isMoreRow && isFolder) {
                v.alarmAnimationImage.setOnClickListener(oneMarkElementClickLsnr);
                // Only a level of exactly 1 animates here. A registration result above 0 sets the
                // clock image and its position, 0 just makes it visible without rebuilding it, and
                // a negative result leaves visibility unchanged.
                if (alarmLevel == 1) {
                    final int rc = ViewAnimators.updateTarget(111, v.alarmAnimationImage, true, "markInListAlarm", owner);
                    if (rc >= 0) {
                        if (rc > 0) {
                            // Размеры
                            float coef = isFolder ? 3.0F : 2.625F;
                            String clockImageIdent = String.format("@drawable;vmg_clock_color_scale=%sf", coef);
                            v.alarmAnimationImage.setImageDrawable(ResourceUtils.getImageDrawable(clockImageIdent));
                            // Позиция
                            alignCenterBelow(v.alarmAnimationImage, v.imageView);
                        }
                        v.alarmAnimationImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ViewAnimators.updateTarget(111, v.alarmAnimationImage, false, "markInListAlarm", owner) == 0) {
                        // Сбросить трансформацию
                        v.alarmAnimationImage.setPivotX(0); v.alarmAnimationImage.setPivotY(0); v.alarmAnimationImage.setRotation(0);
                    }
                    v.alarmAnimationImage.setVisibility(View.GONE);
                }
                if (longClickListener != null) {
                    v.alarmAnimationImage.setOnLongClickListener(mLongClickListener);
                }
                if (touchListener != null) {
                    v.alarmAnimationImage.setOnTouchListener(touchListener);
                }
            } else {
                if (ViewAnimators.updateTarget(111, v.alarmAnimationImage, false, "markInListAlarm", owner) == 0) {
                    // Сбросить трансформацию
                    v.alarmAnimationImage.setPivotX(0); v.alarmAnimationImage.setPivotY(0); v.alarmAnimationImage.setRotation(0);
                }
                v.alarmAnimationImage.setVisibility(View.GONE);
            }
        }

        // Дата линии управления
        float dateTextScale = AppSettings.getDateTextScale();
        // true fills dateModBottomText and hides the top text, as the parameter doc states; false
        // fills the top one. Folders and the more row hide whichever view would hold the date.
        if (showDateOnTopLine) {
            if (v.dateModBottomText != null) {
                if (!isMoreRow) {
                    v.dateModBottomText.setOnClickListener(oneMarkElementClickLsnr);
                    if (!isFolder) {
                        ViewUtils.applySmallText(v.dateModBottomText, context, dateTextScale);
                        v.dateModBottomText.setText(one.getDisplayText());
                        // setElegantTextHeight is called only when both the passed flag and a
                        // fresh API check agree.
                        if (isSdkAtLeastLollipop && Logger.isApiAtLeast(21)) {
                            v.dateModBottomText.setElegantTextHeight(true);
                        }
                        v.dateModBottomText.setVisibility(View.VISIBLE);
                    } else v.dateModBottomText.setVisibility(View.GONE);
                } else v.dateModBottomText.setVisibility(View.GONE);
            }
            if (v.dateModTopText != null) v.dateModTopText.setVisibility(View.GONE);
        } else {
            if (v.dateModTopText != null) {
                if (!isMoreRow) {
                    v.dateModTopText.setOnClickListener(oneMarkElementClickLsnr);
                    if (!isFolder) {
                        ViewUtils.applySmallText(v.dateModTopText, context, dateTextScale);
                        v.dateModTopText.setText(one.getDisplayText());
                        if (isSdkAtLeastLollipop && Logger.isApiAtLeast(21)) {
                            v.dateModTopText.setElegantTextHeight(true);
                        }
                        v.dateModTopText.setVisibility(View.VISIBLE);
                    } else v.dateModTopText.setVisibility(View.GONE);
                } else v.dateModTopText.setVisibility(View.GONE);
            }
            if (v.dateModBottomText != null) v.dateModBottomText.setVisibility(View.GONE);
        }

        // These locals hold only the text views made visible, for the baseline pass at the end.
        TextView textViewMarkText = null;
        if (v.markText != null) {
            if (!isMoreRow) {
                ViewUtils.applyTextStyle(v.markText, context);
                ViewUtils.setTextSize(v.markText, AppSettings.getMarkTextSize());
                // Highlighted rows use white text on the row colour; other rows use black.
                v.markText.setTextColor(one.isHighlighted ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"));
                v.markText.setTypeface(v.markText.getTypeface(), Typeface.BOLD);
                v.markText.setSingleLine(true);
                v.markText.setEllipsize(TextUtils.TruncateAt.END);
                // The target size is the scaled mark text size plus 10 percent. It goes to
                // getMarkText together with the current text size and paint, and getMarkText
                // builds the displayed text.
                float size = ViewUtils.scaledTextSize(AppSettings.getMarkTextSize(), context) * 1.1F;
                v.markText.setText(one.getMarkText(size, v.markText.getTextSize(), v.markText.getPaint()));
                v.markText.setOnClickListener(oneMarkElementClickLsnr);
                if (longClickListener != null) {
                    v.markText.setOnLongClickListener(mLongClickListener);
                }
                if (touchListener != null) {
                    v.markText.setOnTouchListener(touchListener);
                }
                if (isSdkAtLeastLollipop && Logger.isApiAtLeast(21)) {
                    v.markText.setElegantTextHeight(true);
                }
                v.markText.setVisibility(View.VISIBLE);
                textViewMarkText = v.markText;
            } else {
                v.markText.setVisibility(View.GONE);
            }
        }

        TextView textViewElement = null;
        if (v.elementText != null) {
            if (!isMoreRow) {
                v.elementText.setOnClickListener(oneMarkElementClickLsnr);
                ViewUtils.applyTextStyle(v.elementText, context);
                ViewUtils.setTextSize(v.elementText, AppSettings.getElementTextSize());
                v.elementText.setTextColor(one.isHighlighted ? Color.parseColor("#FFFFFF") : Color.parseColor("#767676"));
                v.elementText.setEllipsize(TextUtils.TruncateAt.END);
                // The element text is filled only when the mark has a contact; otherwise it is
                // cleared so a recycled row shows no stale name.
                if (one.contact != null) {
                    String contactName = one.getElementText();
                    v.elementText.setText(contactName);
                } else {
                    v.elementText.setText("");
                }
                v.elementText.setOnClickListener(oneMarkElementClickLsnr);
                if (longClickListener != null) {
                    v.elementText.setOnLongClickListener(mLongClickListener);
                }
                if (touchListener != null) {
                    v.elementText.setOnTouchListener(touchListener);
                }
                if (isSdkAtLeastLollipop && Logger.isApiAtLeast(21)) {
                    v.elementText.setElegantTextHeight(true);
                }
                v.elementText.setVisibility(View.VISIBLE);
                textViewElement = v.elementText;
            } else {
                v.elementText.setVisibility(View.GONE);
            }
        }

        // True only when the reminder block ends up visible, and then reminderText joins the
        // baseline pass. Folders and the more row leave it false.
        boolean reminderShown = false;
        if (v.reminderLayout != null) {
            if (!isMoreRow) {
                v.reminderLayout.setOnClickListener(oneMarkElementClickLsnr);
                final boolean alarm;
                if (isFolder) {
                    v.reminderLayout.setVisibility(View.GONE);
                    alarm = false;
                } else {
                    // An alarmLevel of 0 or above shows the block with the clock image and the
                    // reminder text; a level below 0 hides it.
                    alarm = alarmLevel >= 0;
                    if (alarm && v.reminderImage != null) {
                        v.reminderImage.setImageDrawable(ResourceUtils.getImageDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                        if (longClickListener != null) {
                            v.reminderImage.setOnLongClickListener(mLongClickListener);
                        }
                        if (touchListener != null) {
                            v.reminderImage.setOnTouchListener(touchListener);
                        }
                    }
                    if (alarm && v.reminderText != null) {
                        ViewUtils.applySmallText(v.reminderText, context, dateTextScale);
                        v.reminderText.setText(one.getReminderText());
                        if (isSdkAtLeastLollipop && Logger.isApiAtLeast(21)) {
                            v.reminderText.setElegantTextHeight(true);
                        }
                        if (longClickListener != null) {
                            v.reminderText.setOnLongClickListener(mLongClickListener);
                        }
                        if (touchListener != null) {
                            v.reminderText.setOnTouchListener(touchListener);
                        }
                    }
                    v.reminderLayout.setVisibility(alarm ? View.VISIBLE : View.GONE);
                }
                reminderShown = alarm;
                if (longClickListener != null) {
                    v.reminderLayout.setOnLongClickListener(mLongClickListener);
                }
                if (touchListener != null) {
                    v.reminderLayout.setOnTouchListener(touchListener);
                }
            } else {
                v.reminderLayout.setVisibility(View.GONE);
            }
        }

        // Кнопка меню
        if (v.menuButton != null) {
            if (isMoreRow) {
                v.menuButton.setVisibility(View.GONE);
            } else {
                // The mark is set as the tag so the menu listener can tell which row's menu was
                // pressed.
                Drawable d = ResourceUtils.getImageDrawable("@drawable;vmg_message_menu");
                v.menuButton.setImageDrawable(d);
                v.menuButton.setTag(one);
                v.menuButton.setOnClickListener(menuListener);
                boolean invisible = one.isFolder && one.isHighlighted; // Элемент невидим, но сохраняет место в ряду
                v.menuButton.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
            }
        }

        // Слушатель кнопки меню
        if (menuListener != null) {
            // The menu layout is set up only when a menu listener exists; it is then hidden on the
            // more row and tagged with the mark on all others.
            if (v.menuButtonLayout != null) {
                v.menuButtonLayout.setVisibility(isMoreRow ? View.GONE : View.VISIBLE);
                v.menuButtonLayout.setTag(one);
                v.menuButtonLayout.setOnClickListener(menuListener);
            }
        }

        // totalLayout is styled for every row, including the more row, and gets the row colour and
        // the element click listener.
        if (v.totalLayout != null) {
            ViewUtils.applyTextStyle(v.totalLayout, context);
            v.totalLayout.setOnClickListener(oneMarkElementClickLsnr);
            v.totalLayout.setBackgroundColor(color);
        }

        if (v.bottomLineLayout != null) {
            if (isMoreRow) {
                v.bottomLineLayout.setVisibility(View.GONE);
            } else {
                // The separator is hidden on highlighted rows and on the last row, and a folder
                // row shows it only when the next mark is also a folder. For rows folder, folder,
                // mark: row 0 shows it, row 1 hides it because row 2 is not a folder, and row 2
                // hides it as the last row.
                boolean show = !one.isHighlighted && (index != numAllRows - 1);
                if (isFolder && show && index < numAllRows - 1) {
                    ReminderFormat next = marks.get(index + 1);
                    if (next != null) show = next.isFolder;
                }
                // The separator starts after the icon: with a 52px container and 5dp equal to 10px
                // on a density-2 screen, xImage is 62 and the indent is 72px.
                int xPos = xImage + ViewUtils.dpToPx(5.0F, context);
                v.bottomLineLayout.setPadding(xPos, 0, 0, 0);
                // INVISIBLE rather than GONE keeps the row height the same whether or not the line
                // is drawn.
                v.bottomLineLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                if (show) {
                    // Folders use one flat colour for both stripes; marks use two shades.
                    if (v.bottomLineTopColor != null) v.bottomLineTopColor.setBackgroundColor(Color.parseColor(isFolder ? "#F3F4F7" : "#DEE5EB"));
                    if (v.bottomLineBottomColor != null) v.bottomLineBottomColor.setBackgroundColor(Color.parseColor(isFolder ? "#F3F4F7" : "#D3D7DD"));
                }
            }
        }

        if (v.elementScrollView != null) {
            v.elementScrollView.setVisibility(isMoreRow ? View.GONE : View.VISIBLE);
            v.elementScrollView.setOnClickListener(oneMarkElementClickLsnr);
        }

        // Вертикальное выравнивание видимых текстов по базовым линиям
        if (isSdkAtLeastLollipop && Logger.isApiAtLeast(21)) {
            if (v.allTextParentLayout != null) {
                List<TextView> views = new ArrayList<>();
                if (textViewMarkText != null) views.add(textViewMarkText);
                if (textViewElement != null) views.add(textViewElement);
                if (reminderShown) views.add(v.reminderText);
                int[] ascents = null;
                int[] bottoms = null;
                if (views.size() > 0) {
                    ascents = new int[views.size()]; bottoms = new int[views.size()];
                    int screenW = 0;
                    if (context instanceof Activity) {
                        screenW = DisplayUtils.getActivityDisplaySize((Activity) context).x;
                    }
                    int wholeH = 0;
                    // Each text is measured with at most the screen width and an unspecified
                    // height; screenW stays 0 when the context is not an Activity. bottoms gets
                    // the baseline's offset from the top, ascents the part below the baseline, and
                    // wholeH sums each height minus twice that part.
                    for (int ins = 0; ins < views.size(); ins ++ ) {
                        TextView view = views.get(ins);
                        view.measure(View.MeasureSpec.makeMeasureSpec(screenW, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED));
                        int measuredHeight = view.getMeasuredHeight();
                        bottoms[ins] = view.getBaseline();
                        ascents[ins] = measuredHeight - bottoms[ins];
                        wholeH += measuredHeight - ascents[ins]*2;
                    }
                    v.allTextParentLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // h is the larger of the text block's measured height and the icon height.
                    // Every offset below is centred against this value.
                    int h = Math.max(v.allTextParentLayout.getMeasuredHeight(), ResourceUtils.getInstance().iconHeight);
                    // With one text, off reduces to (h - measuredHeight) / 2, which centres the
                    // text's parent against h: for example, h of 60 and a text height of 20 give
                    // 20.
                    if (views.size() == 1) {
                        float off = (h - (wholeH + ascents[0] * 2)) * .5F;
                        View parent = (View) views.get(0).getParent();
                        parent.setTranslationY(off);
                    } else if (views.size() == 2) {
                        int toff = ascents[0], boff = ascents[0] + ascents[1];
                        int coff = boff * 3 / 4;
                        if (coff >= toff) toff = coff;
                        float correct = toff - boff;
                        ((View) views.get(1).getParent().getParent()).setTranslationY(correct);
                        // Continuing that example, text heights of 20 and 16 give wholeH 20, so
                        // with h of 60 off is 17 and the first parent moves 17 - 4 = 13.
                        float off = (h - wholeH - toff) * .5F;
                        View parent = (View)views.get(0).getParent();
                        parent.setTranslationY(off - ascents[0] * 1);
                    } else if (views.size() == 3) {
                        // With three texts, coff is three quarters of the larger adjacent pair
                        // sum; the second and third grandparents move by coff minus their own pair
                        // sum. Integer division truncates, so pair sums of 8 and 10 give coff 7
                        // and shifts of -1 and -3.
                        int toff = ascents[0] + ascents[1];
                        int boff = ascents[1] + ascents[2];
                        int coff = Math.max(toff, boff) * 3 / 4;
                        float correct = coff - toff;
                        ((View) views.get(1).getParent().getParent()).setTranslationY(correct);
                        correct = coff - boff;
                        ((View) views.get(2).getParent().getParent()).setTranslationY(correct);
                        // The first text's parent is centred against h after subtracting wholeH
                        // and twice coff, then lifted by its own below-baseline part. Translations
                        // move only the drawing, not the layout bounds.
                        float off = (h - wholeH - coff * 2) * .5F;
                        View parent = (View)views.get(0).getParent();
                        parent.setTranslationY(off - ascents[0] * 1);
                    }
                }
            }
        }
        Logger.debug("MLAFVFM", "fillViewForMark<");
    }

    public static String textOrEmpty(final ContactItem contact) {
        // Returns the contact's display name, or an empty string for a null contact.
        return contact == null ? "" : contact.getDisplayName();
    }

    public static MarkViewHolder createHolder(final View v) {
        // A null view gives a null holder. Otherwise each child is looked up once, so getView can
        // reuse them through the row tag, and an id absent from the layout leaves its field null.
        if (v == null) {
            return null;
        }
        final MarkViewHolder holder = new MarkViewHolder();
        holder.actionTextLayout = (LinearLayout) v.findViewById(R.id.oneMarkActionTextLayout);
        holder.actionTextView = (TextView) v.findViewById(R.id.oneMarkActionTextView);
        holder.dateModTopText = (TextView) v.findViewById(R.id.oneMarkDateModTextTop);
        holder.dateModBottomText = (TextView) v.findViewById(R.id.oneMarkDateModTextBottom);
        holder.reminderText = (TextView) v.findViewById(R.id.oneMarkReminderText);
        holder.imageView = (ImageView) v.findViewById(R.id.oneMarkImageView);
        holder.favoriteImage = (ImageView) v.findViewById(R.id.oneMarkFavoriteImg);
        holder.flagImage = (ImageView) v.findViewById(R.id.oneMarkFlagImg);
        holder.alarmImage = (ImageView) v.findViewById(R.id.oneMarkAlarmImg);
        holder.alarmAnimationImage = (ImageView) v.findViewById(R.id.oneMarkAlarmAnimationImage);
        holder.reminderImage = (ImageView) v.findViewById(R.id.oneMarkReminderImg);
        holder.reminderLayout = (LinearLayout) v.findViewById(R.id.oneMarkReminderLayout);
        holder.markText = (TextView) v.findViewById(R.id.oneMarkTextView);
        holder.elementText = (TextView) v.findViewById(R.id.oneMarkElementTextView);
        holder.menuButtonLayout = (RelativeLayout) v.findViewById(R.id.oneMarkMenuBtnLayout);
        holder.menuButton = (ImageView) v.findViewById(R.id.oneMarkMenuBtn);
        holder.totalLayout = (LinearLayout) v.findViewById(R.id.oneMarkTotalLayout);
        holder.contentLayout = (LinearLayout) v.findViewById(R.id.oneMarkContentLayout);
        holder.imageRelativeLayout = (RelativeLayout) v.findViewById(R.id.oneMarkImageRelativeLay);
        holder.elementScrollView = (HorizontalScrollView) v.findViewById(R.id.oneMarkElementScrollView);
        holder.bottomLineLayout = (LinearLayout) v.findViewById(R.id.oneMarkBottomLineLayout);
        holder.bottomLineTopColor = (ImageView) v.findViewById(R.id.oneMarkBottomLineTopColor);
        holder.bottomLineBottomColor = (ImageView) v.findViewById(R.id.oneMarkBottomLineBottomColor);
        holder.allTextParentLayout = (RelativeLayout) v.findViewById(R.id.oneMarkAllTextParentLayout);
        return holder;
    }

    /**
     * Выполняет позиционирование в центре по ширине и под другим изображением
     *
     * @param aligned Видимый на экране ImageView, который требуется выровнять. У этого ImageView д.б. установлен LayoutParams (RelativeLayout.LayoutParams)
     * @param aligner Выравнивающий ImageView. Не обязательно должен быть видимым.
     */
    public static void alignCenterBelow(ImageView aligned, ImageView aligner) {
        // Does nothing if either view is null. For example, a 20x20 clock aligned to a 60x60 icon
        // gets a left margin of 20 and a top margin of 40.
        if (aligned != null && aligner != null) {
            aligner.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final int parentH = aligner.getMeasuredHeight();
            final int parentW = aligner.getMeasuredWidth();
            aligned.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final int h = aligned.getMeasuredHeight();
            final int xOffset = (parentW - aligned.getMeasuredWidth()) / 2;
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) aligned.getLayoutParams();
            l.setMargins(xOffset, parentH - h, 0, 0);
            aligned.setLayoutParams(l);
        }
    }

    /**
     * Подгоняет размер контейнера под размер изображения
     *  @param context Контекст Android
     * @param container Контейнер изображения
     * @param imageView Изображение
     */
    public static int sizeLayoutToImage(Context context, RelativeLayout container, ImageView imageView) {
        // Returns 0 and changes nothing when either view is null.
        int imageDimension = 0;
        if (container != null && imageView != null) {
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            imageView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final int width = imageView.getMeasuredHeight();
            final int height = imageView.getMeasuredWidth();
            final int pad = ViewUtils.dpToPx(5.0F, context);
            // The side is twice the half-diagonal plus one, so the square can hold the image at
            // any rotation: a 30x40 image has a diagonal of 50, half of it is 25, plus 1 gives 26,
            // so the side is 52. Both measured sides enter the formula symmetrically, so which one
            // each name holds does not change the result.
            final int hypotenuse = (int)(Math.sqrt(width*width + height*height) * .5D + 1);
            imageDimension = hypotenuse * 2;
            layoutParams.height = imageDimension;
            layoutParams.width = imageDimension;
            container.setLayoutParams(layoutParams);
        }
        return imageDimension;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of assuming that
        // every row is enabled.
        return false;
    }

    @Override
    public int getCount() {
        // Size of the marks list, also passed as numAllRows so fillViewForMark can recognise the
        // last row.
        return marks.size();
    }

    @Override
    public Object getItem(int position) {
        return marks.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ReminderFormat mark = (ReminderFormat) getItem(position);
        // A null entry returns the recycled view unchanged, which is null when there is nothing to
        // recycle.
        if (mark == null) return convertView;
        View v;
        MarkViewHolder holder;
        // A new row gets a holder stored as its tag and a recycled row reuses its own, so each row
        // inflated here carries a MarkViewHolder.
        if (convertView == null) {
            v = BaseActivity.getInflater(activity).inflate(R.layout.one_mark_row_layout, parent, false);
            holder = createHolder(v);
            v.setTag(holder);
        } else {
            holder = (MarkViewHolder) convertView.getTag();
            v = convertView;
        }

        // Создать обработчики

        final View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (primaryActionListener != null) {
                    primaryActionListener.onMarkAction(mark);
                }
            }
        };
        final View.OnClickListener actionListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secondaryActionListener != null) {
                    secondaryActionListener.onMarkAction(mark);
                }
            }
        };

        // Выполнить привязку
        fillViewForMark(activity, mark, holder, position, getCount(), marks, actionListener, actionListener2,
                touchListener, dragListener, longClickListener, itemClickListener, owner, dateOnTop, isSdkAtLeastLollipop());

        return v;
    }

    /**
     * Cache of one row's child views: createHolder fills the fields and fillViewForMark reads
     * them. Any field may be null when the layout lacks its id.
     */
    public static final class MarkViewHolder {
        LinearLayout actionTextLayout;
        TextView actionTextView;
        ImageView imageView;
        ImageView favoriteImage;
        ImageView flagImage;
        ImageView alarmImage;
        ImageView reminderImage;
        ImageView alarmAnimationImage;
        LinearLayout reminderLayout;
        HorizontalScrollView elementScrollView;
        TextView dateModTopText;
        TextView dateModBottomText;
        TextView reminderText;
        TextView markText;
        TextView elementText;
        RelativeLayout menuButtonLayout;
        ImageView menuButton;
        LinearLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout imageRelativeLayout;
        LinearLayout bottomLineLayout;
        ImageView bottomLineTopColor;
        ImageView bottomLineBottomColor;
        RelativeLayout allTextParentLayout;
    }
}
