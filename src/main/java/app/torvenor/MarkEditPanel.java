/*
 * Drives one mark-editing panel. A host activity builds it with the mark's stored values and its
 * listeners, then passes its views to bindViews, which wires their listeners through initViews and
 * loads the stored text into the editor and the image previews. The current flag and reminder live
 * in the spinners' tags, the body lives in the editor, and the images are tagged panels in the
 * preview flow layout. collectState reads all three and compares them with the stored baseline
 * fields to decide whether to create, update or delete, and the save paths write through
 * AlarmHandler and report through the close, change and modify listeners. The host must forward
 * messages, activity and permission results, resume and keyboard events to the matching public
 * methods.
 */
package app.torvenor;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;

import contacts.ContactItem;
import elements.ElementFactory;

import data.AppDataManager;
import data.Queries;

import app.adapters.ItemListAdapter;
import app.adapters.ReminderFormat;
import app.adapters.SpinnerItem;

import common.ImageEncoder;

import app.alarms.AlarmHandler;
import actions.FeedActions;
import app.alarms.MessageActions;

import strings.KeyUtils;
import util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import store.ScreenSizeProvider;

import tools.AttachmentCollector;
import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import app.animation.DisplayUtils;
import app.animation.ImageLoader;
import app.animation.LinkMethods;
import app.animation.LinkOpener;
import logging.Logger;
import app.animation.ReminderDialog;
import app.animation.ReminderFormatter;
import app.animation.ResourceUtils;
import tools.UrlListBuilder;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.DialogActivity;
import ru.talvovan.app_288000005791.OneElementActivity;
import ru.talvovan.app_288000005791.OtherUserActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.WebAppUrlActivity;
import ru.talvovan.app_288000005791.utils.CameraUtils;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;
import ru.talvovan.app_288000005791.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000005791.utils.FlowLayout;
import app.settings.Sync;

/**
 * Implementing View.OnClickListener lets the panel pass itself to the buttons, the flag and
 * reminder views and the alarm texts; onClick tells them apart by view id.
 */
@SuppressWarnings("unused")
public class MarkEditPanel implements View.OnClickListener {

    /**
     * Заголовок панели
     */
    private TextView headerText;
    /**
     * Нижний текст на заголовке
     */
    private TextView headerSubText;
    /**
     * Выбор цвета флажка
     */
    private LinearLayout flagLayout;
    private ImageView  flagImage;
    private TextView   flagText;
    private ImageView  flagArrow;
    /**
     * Кнопка напоминания
     */
    private LinearLayout reminderLayout;
    private ImageView    reminderImage;
    private TextView     reminderText;
    private ImageView    reminderArrow;
    /**
     * Редактор текста пометки
     */
    private EditTextWithKeyPrelistener textEditor;

    /**
     * Scroll container around the editor: jumpToMatch scrolls it to a match, and its scroll
     * listener re-runs updateSearchCounter so the "x of y" figure follows what is on screen.
     */
    private ScrollView  scrollView;
    /**
     * Кнопка "отмена" в панели редактирования
     */
    private Button      cancelButton;
    /**
     * Кнопка "удалить" пометку
     */
    private Button      deleteButton;
    /**
     * Кнопка "сохранить" пометку
     */
    private Button      saveButton;

    /**
     * Блок активного напоминания
     */
    private LinearLayout alarmLayout;
    private ImageView    alarmImage;
    private TextView     alarmText;
    private TextView     prolongText;
    private TextView     cancelAlarmText;

    /**
     * Прокручиваемый список картинок для превью
     */
    private ScrollView   previewScroll;
    /**
     * Расположение превью изображений
     */
    private FlowLayout   previewLayout;

    /**
     * This class only hides it, in initViews and again on each applyMarkText.
     */
    private LinearLayout sourceLayout;

    /**
     * The two spinners also hold state. flagSpinner's tag is the flag index as a decimal string.
     * reminderSpinner's tag is the reminder time in seconds as a decimal string, or the rule text,
     * or null when no reminder is set.
     */
    private Spinner      reminderSpinner;
    private Spinner      flagSpinner;

    private RelativeLayout rootLayout = null;

    /**
     * Поле ввода строки поиска в редакторе
     */
    private EditText        searchEdit;
    /**
     * Панель поиска в редакторе
     */
    private LinearLayout    searchBar;
    /**
     * Кнопка запуска поиска
     */
    private ImageView       searchButton;
    /**
     * Слой отображения результата поиска
     * (кнопки и счетчик найденных позиций)
     */
    private LinearLayout    searchCounterLayout;
    /**
     * Кнопка перемещения к предыдущему найденному тексту
     */
    private ImageView       prevMatchButton;
    /**
     * Кнопка перемещения к следующему найденному тексту
     */
    private ImageView       nextMatchButton;
    /**
     * Счетчик результатов поиска в формате "X из Y"
     */
    private TextView        searchCounter;
    /**
     * Слой с кнопкой закрытия панели поиска
     */
    private LinearLayout    closeSearchLayout;
    /**
     * Кнопка закрытия панели поиска в редакторе
     */
    private ImageView       closeSearchButton;

    /**
     * Панель кнопок для подключения вложений
     */
    private LinearLayout    attachLayout;
    private ImageView       attachButton;
    /**
     * Кнопка передачи строки из поля поиска слушателю
     */
    private ImageView       submitSearchButton;
    private TextView        attachText;

    private LinearLayout    bottomLayout;
    /**
     * Кнопка "избранное", панель
     */
    private LinearLayout             favoriteLayout;
    /**
     * Кнопка "избранное", звездочка
     */
    private ImageView                favoriteStar;
    /**
     * Кнопка перехода к исходному сообщению
     */
    private LinearLayout             goToSourceLayout;
    /**
     * Надпись кнопки перехода к исходному сообщению
     */
    private TextView                 goToSourceText;


    /**
     * Host activity, used as context for views, dialogs, toasts, intents and the content resolver.
     */
    private BaseActivity activity;

    private int lastFlagPos=-1;
    private int lastReminderPos=-1;
    private int lastTypePos=-1;

    /**
     * -1 until the mark exists in storage; createMark in onClick, saveIfNeeded or saveThen
     * replaces it with the returned id, and isActionEnabled, getActionTitle and onMenuAction offer
     * nothing while it is negative.
     */
    private int markId      = -1;
    /**
     * The element the mark belongs to; these two values key the mark-link lookups through
     * getMarkKey and the reminder-rule reads and writes.
     */
    private int elemType    = -1;
    private int elemId      = -1;

    /**
     * Target of the mark; when both are non-negative the constructor builds element from them, and
     * they also go into preview keys, upload names and the favourite checks.
     */
    private int targetId    = -1;
    private int targetType  = -1;

    /**
     * Идентификатор напоминания
     */
    private int reminderId  = -1;

    /**
     * Stays null when either target value is negative, and is still passed to every AlarmHandler
     * write in that case.
     */
    private ContactItem          element     = null;

    /**
     * Values that collectState compares with the widget tags; setFlagIndex and setReminder keep
     * them in step with the widgets, and saves and accepted remote updates set them as well.
     */
    private int   flagIndex     = 0;
    /**
     * Seconds since the epoch, as the comparisons with System.currentTimeMillis() / 1000 show; 0
     * means no timed reminder.
     */
    private int   reminderTime  = 0;
    /**
     * Null when no periodic rule is set; the constructor also turns a rule that parses to no
     * reminder into null.
     */
    private String reminderRule = null;
    /**
     * Row version the panel last accepted; handleMessage offers a remote update only when the
     * stored version is higher.
     */
    private int serverVersion  = 0;

    /**
     * Last text known to be stored, attachment list included; collectState and isTextChanged use
     * it as the reference, and it is refreshed after saves and after an accepted remote update.
     */
    private String savedText = "";

    /**
     * Признак привязки к избранному
     */
    private boolean favorite = false;

    private int pendingIndex = -1;
    /**
     * Editor body and attachment block as last split by applyMarkText.
     */
    private String bodyText = "";
    private String attachmentsText = "";

    private ArrayList<SpinnerItem> flagItems;

    private ItemListAdapter flagAdapter;

    private ArrayList<SpinnerItem> reminderItems;
    private ItemListAdapter reminderAdapter;

    /**
     * At most one flag popup exists: showFlagMenu dismisses and clears this before building
     * another.
     */
    private PopupWindow flagPopup     = null;
    /**
     * Touch events seen on the flag spinner since the last accepted selection. onItemSelected
     * ignores selections while it is zero, which filters out those caused by setSelection in
     * setFlagIndex; onResume and scrollToTop reset it as well.
     */
    private int         touchCount    = 0;
    /**
     * Index into the search positions of the match shown in the counter; updateSearchCounter sets
     * it to -1 when it cannot pick one, and stepMatch moves from it.
     */
    private int         matchIndex;

    /**
     * Receives the search field's text when the submit button next to that field is pressed.
     */
    private OnTextSubmitListener textListener;

    public interface OnTextSubmitListener {
        public void onSubmit(String textToAppend);
    }

    /**
     * Reached through onSchedule, which passes the element ids and the seconds left until the
     * reminder.
     */
    private OnScheduleListener scheduleListener;

    public interface OnScheduleListener {
        public void onScheduled(int elemType, int elemId, int what, long delay);
    }

    /**
     * Called by notifyClosed after a confirmed delete from the delete button or the menu, after
     * the save button when the state can be stored, and after the cancel button.
     */
    private OnCloseListener closeListener;

    public interface OnCloseListener {
        public void onClosed();
    }

    /**
     * Called by notifyFinished at the end of the saveIfNeeded flows, and by saveAndFinish or
     * onBackPressed when no prompt was needed.
     */
    private OnChangeListener changeListener;

    /**
     * Called by notifyModified with the mark id after a write, but only for ids above zero.
     */
    private OnModifyListener modifyListener;

    public interface OnChangeListener {
        public void onChanged();
    }

    public interface OnModifyListener {
        public void onModified(int markId);
    }

    private ScreenSizeProvider markStore;

    /**
     * -1 marks values not yet read; updatePadding fills them once from the mark background's
     * nine-patch padding.
     */
    private int paddingTop = -1;
    private int paddingLeft = -1;
    private int paddingRight = -1;
    private int paddingBottom = -1;

    /**
     * Copies the editor text into savedText when run; built in initViews.
     */
    private Runnable textSyncTask = null;

    /**
     * Set once the editor has been scrolled to the top on first focus, or when openWithText takes
     * over the first view; while true, scrollToTop and onFocusChanged leave the scroll position
     * alone.
     */
    private boolean scrolledToTop = false;

    /**
     * Picked content Uris mapped to their MIME types, in insertion order. addPreviewUri uses it to
     * reject a Uri already added, and collectAttachments needs the type to encode the image.
     */
    private LinkedHashMap<Object, String> previewUris = new LinkedHashMap<>();

    private HashSet<String> imageUrls     = new HashSet<>();
    /**
     * URLs whose previews loadPreviews added; handleMessage refreshes preview images only for
     * these.
     */
    private HashSet<String> attachedUrls = new HashSet<String>();

    private float[] lastTouchXY =     new float[] {-1.f,-1.f, 0.f,0.f };

    private PopupWindow reminderPopup = null;

    private String pendingText = "";
    private boolean isLoadingPreviews = false;
    /**
     * Off by default; updateMarkInfo does nothing until setShowMarkLink turns it on.
     */
    private boolean showMarkLink = false;

    private boolean isDirty = false;

    /**
     * Позиции найденных вхождений строки поиска
     */
    private ArrayList<Integer> searchPositions = new ArrayList<>();
    /**
     * Query of the last search run; empty means no search is active, and the editor's text watcher
     * re-runs only a non-empty query.
     */
    private String searchQuery = "";
    /**
     * True while the search bar is open; updateSearchCounter returns at once when it is false.
     */
    private boolean isSearching = false;
    private boolean closing = false;

    private void setEditing(boolean value) {
    }

    /**
     * Snapshot from collectState: the action plus the flag, time, rule and text it read, so the
     * save paths write exactly the values that decided the action.
     */
    public static class MarkState {
        int action;
        int flagIndex;
        int reminderTime;
        String reminderRule;
        String text;

        public MarkState(int action, int flagIndex, int reminderTime,
                         String reminderRule, String requestText) {
            this.action = action;
            this.flagIndex = flagIndex;
            this.reminderTime = reminderTime;
            this.reminderRule = reminderRule;
            this.text = requestText;
        }
    }

    /**
     * Stores everything without touching any view; the views arrive later through bindViews.
     */
    public
    MarkEditPanel(BaseActivity activity, int markId, int elemType, int elemId,
                  int targetId, int targetType,
                  int flagIndex, int reminderTime, String reminderRule, int initialVersion,
                  String requestText, int reminderId,
                  OnTextSubmitListener textListener,
                  OnScheduleListener scheduleListener,
                  OnCloseListener closeListener,
                  OnChangeListener changeListener,
                  OnModifyListener modifyListener,
                  ScreenSizeProvider markStore)
    {
        // The id fields are assigned before getReminderStatus runs below, because it reads
        // elemType, elemId, targetType and targetId.
        this.activity = activity;
        this.markId = markId;
        this.elemType = elemType;
        this.elemId = elemId;
        this.targetId = targetId;
        this.targetType = targetType;
        this.reminderId = reminderId;
        this.flagIndex = flagIndex;
        this.reminderTime = reminderTime;

        this.reminderRule = reminderRule;
        this.serverVersion = initialVersion;
        this.savedText = requestText;
        // favorite is true only while the linked message is a favourite (status 1).
        this.favorite = getReminderStatus() == 1;

        this.textListener = textListener;
        this.scheduleListener = scheduleListener;
        this.closeListener = closeListener;
        this.changeListener = changeListener;
        this.modifyListener = modifyListener;

        this.markStore = markStore;

        // Without both target values the element stays null.
        if (targetId >= 0 && targetType >= 0) {
            this.element = ElementFactory.create(targetId, targetType);
        }

        // Negative flag and time inputs become 0, the "none" value that collectState tests for.
        if (this.flagIndex < 0) {
            this.flagIndex = 0;
        }

        if (this.reminderTime < 0) {
            this.reminderTime = 0;
        }

        // A rule is kept only when parsing it yields a reminder; otherwise it becomes null, so
        // setReminder and collectState see either a usable rule or none.
        if (!ReminderFormatter.hasReminder(ReminderFormatter.parseExpression(this.reminderRule))) {
            this.reminderRule = null;
        }
    }

    /**
     * Only updateMarkInfo reads these two views, so they may be set before or after bindViews.
     */
    public void setHeaderViews(TextView headerText, TextView headerSubText) {
        this.headerText = headerText;
        this.headerSubText = headerSubText;
    }

    /**
     * Reads the mark background padding once and applies it to the editor's scroll container.
     */
    private void updatePadding()
    {
        if (activity == null) {
            return;
        }
        // A field still at -1 means the values were never read, so the resource is loaded only by
        // a call that finds one.
        if ((paddingTop < 0) || (paddingLeft < 0)
                || (paddingRight < 0) || (paddingBottom < 0))
        {
            // The cast requires R.drawable.mark_bg to resolve to a nine-patch drawable.
            NinePatchDrawable drawable = (NinePatchDrawable)ResourceUtils.getDrawable(activity,
                    R.drawable.mark_bg);

            Rect rect = new Rect();
            if (drawable.getPadding(rect)) {
                // Absolute values are kept, so a padding reported as -3 is stored as 3.
                paddingTop = rect.top; paddingTop = Math.abs(paddingTop);
                paddingLeft = rect.left; paddingLeft = Math.abs(paddingLeft);
                paddingRight = rect.right; paddingRight = Math.abs(paddingRight);
                paddingBottom = rect.bottom; paddingBottom = Math.abs(paddingBottom);
            }

            // Horizontal padding comes from the nine-patch, while vertical padding is fixed at
            // 1.25 dp above and 2.5 dp below, about 2.5 and 5 px on a 2x density screen.
            if (scrollView != null) {
                int dy1 = ViewUtils.dpToPx(1.25f, activity);
                int dy2 = ViewUtils.dpToPx(2.5f, activity);
                scrollView.setPadding(paddingLeft, dy1, paddingRight, dy2);
            }
        }
    }

    /**
     * Shows the go-to-source row only when the mark has a key that reports itself valid; the label
     * text is set only in that case.
     */
    private void updateSourceLink() {
        AlarmHandler.MarkKey markIdEntry = AlarmHandler.getMarkKey(
                new Logger.ElementId(elemType, elemId));

        boolean isValidMarkKey = (markIdEntry != null)
                ? markIdEntry.isValid() : false;

        if (isValidMarkKey) {
            if (goToSourceText != null) {
                goToSourceText.setText("Перейти к источнику");
            }
        }

        if (goToSourceLayout != null) {
            goToSourceLayout.setVisibility(isValidMarkKey ? View.VISIBLE : View.GONE);
        }
    }

    // -1 - привязка невозможна, 1 - привязанное сообщение в избранном, 0 - нет
    private int getReminderStatus() {
        int result = 0;
        // Returns -1 before any lookup when AlarmHandler says the element cannot be linked; every
        // caller compares the result with 1, so -1 and 0 both count as not favourite.
        if (!AlarmHandler.isLinkable(elemType, elemId, targetType, targetId)) {
            return -1;
        }
        AlarmHandler.MarkKey markKey = AlarmHandler.getMarkKey(new Logger.ElementId(elemType, elemId));
        // A linkable element that has no key yet is 0.
        if (markKey == null) {
            return 0;
        }

        // Only the feed and user-chat key types are checked against their favourites; any other
        // type leaves 0.
        switch (markKey.type) {

            case "feed_msgs":
                result = FeedActions.isFavorite(targetType, targetId,
                    markKey.elementId.serverId, markKey.elementId.numId) ? 1 : 0;

                break;

            case "msgs_with_user":
                result = MessageActions.isFavorite(MessageActions.COMMAND_FAVORITE,
                        markKey.elementId.serverId, markKey.elementId.numId) ? 1 : 0;
                break;
        }
        return result;
    }

    private void openCameraAttach() {
        CameraUtils.openCameraFromActivity(activity, "MEAct", "Пометка");
    }

    /**
     * Request code 114 comes back through onActivityResult, where getResultCode maps it to 1.
     */
    private void openGalleryAttach() {
        CameraUtils.openGalleryFromActivity(activity, 114, "MEAct");
    }

    // Показывает "x из y", где x - текущее вхождение, отображаемое
    // в видимой части редактора (или ближайшее к ней)
    private void updateSearchCounter() {
        // Does nothing outside search mode, so the scroll and keyboard callbacks that call it cost
        // nothing then.
        if (!isSearching) {
            return;
        }
        if (textEditor == null) {
            return;
        }

        // With no matches or no query the counter row is hidden instead of showing a count.
        if (this.searchPositions.size() == 0 || searchQuery == null || searchQuery.length() == 0) {
            searchCounterLayout.setVisibility(View.GONE);
            return;
        }

        // The layout is null until the editor has been laid out; the counter keeps its old value
        // then.
        Layout fontLayout = textEditor.getLayout();
        if (fontLayout == null) {
            return;
        }

        // Visible part of the editor in its own coordinates; because the editor scrolls inside
        // scrollView, this rectangle moves with the scroll position.
        Rect r = new Rect();
        textEditor.getLocalVisibleRect(r);

        // Converts the visible pixel range to line numbers, and below that to character offsets.
        int top = fontLayout.getLineForVertical(r.top);
        int bottom = fontLayout.getLineForVertical(r.bottom);

        // начинаем с полностью отображаемой строки
        if (fontLayout.getLineTop(top) < r.top) {
            top = top + 1;
        }

        // неполностью отображаемую последнюю строку не учитываем
        if (fontLayout.getLineBottom(bottom) > r.bottom) {
            bottom = bottom - 1;
        }

        // Dropping a partial last line gives -1 when only part of the first line is on screen;
        // nothing is updated then.
        if (top < 0 || bottom < 0) {
            return;
        }

        // Character range of the fully visible lines; each match is tested by its start offset
        // against it.
        int topIndex = fontLayout.getLineStart(top);
        int bottomIndex = fontLayout.getLineEnd(bottom);

        int m = -1;

        // m1 - последнее вхождение выше видимой области,
        // m2 - первое вхождение ниже видимой области
        int m2 = -1; int m1 = -1;

        if (matchIndex >= 0 && matchIndex < searchPositions.size()
                && searchPositions.get(matchIndex) >= topIndex
                && searchPositions.get(matchIndex) <= bottomIndex)
        {
            // ранее выбранное вхождение все еще видно
            m = matchIndex;
        }

        // Takes the first match inside the visible range, else the last one above it, else the
        // first one below. With matches at 5, 40 and 90 and a visible range of 30 to 60 it stops
        // at index 1 and shows 2 of 3; with 60 to 80 it ends with m1 = 1 and m2 = 2 and picks 1.
        if (m < 0) {
            for (int k = 0; k < searchPositions.size(); k++) {

                int pos = searchPositions.get(k);

                if (pos >= topIndex && pos <= bottomIndex) {
                    m = k;
                    break;
                }

                if (pos < topIndex) {
                    m1 = k;
                }
                else
                if (pos > bottomIndex && m2 < 0) {
                    m2 = k;
                }
            }

            if (m < 0) {
                m = m1;
                if (m < 0) {
                    m = m2;
                }
            }
        }

        // Stored even when -1, and stepMatch refuses to move until a match is picked.
        matchIndex = m;

        int count = searchPositions.size();
        // The counter is 1-based and shows "?" when no match could be picked.
        String m_str = m >= 0 ? String.valueOf(m+1) : "?";
        searchCounter.setText(String.format("%s из %s", m_str, String.valueOf(count)));
        ViewUtils.setTextViewStyle(searchCounter);
        searchCounterLayout.setVisibility(View.VISIBLE);

        // Next is enabled when at least one match follows m: with m = 1 of 3 matches, 3 - 1 = 2 >
        // 1; with m = 2 it is off.
        boolean isNextEnabled = (m >= 0) && ((count - m > 1));

        // Previous is enabled for any match after the first.
        boolean isPrevEnabled = (m > 0);

        // With a single match both flags start off (m = 0, count = 1), so the arrows point toward
        // that match instead: down when it lies below the visible lines, up when above, neither
        // when it is on screen. stepMatch then jumps to that same match.
        boolean onlyOneInList = searchPositions.size() == 1;
        if (!isNextEnabled && !isPrevEnabled && onlyOneInList) {

            int firstResultStartIndex = searchPositions.get(0);

            int linePerformPrevCondition = 0;
            if (firstResultStartIndex > bottomIndex) {
                linePerformPrevCondition = 1;
            }
            else if (firstResultStartIndex < topIndex) {
                linePerformPrevCondition = -1;
            }
            isNextEnabled = (linePerformPrevCondition == 1);
            isPrevEnabled = (linePerformPrevCondition == -1);
        }

        if (nextMatchButton != null) {
            int imgIndex = isNextEnabled
                    ? R.drawable.vmg_search_round_down
                    : R.drawable.vmg_search_round_down_dark;

            // The light or dark variant of the arrow shows whether the button is enabled.
            Drawable drawable = ResourceUtils.getDrawable(activity, imgIndex);
            if (drawable != null) {
                // newDrawable().mutate() gives this button its own drawable instance, so setting
                // it here does not alter other users of the same resource.
                drawable = drawable.getConstantState().newDrawable().mutate();
                BackgroundUtils.setBackground(nextMatchButton, drawable);
            }
            // The click listeners set in initViews act only when this tag is "true".
            nextMatchButton.setTag(isNextEnabled ? "true" : "false");
        }

        if (prevMatchButton != null) {
            int imgIndex = isPrevEnabled
                    ? R.drawable.vmg_search_round_up
                    : R.drawable.vmg_search_round_up_dark;

            Drawable drawable = ResourceUtils.getDrawable(activity, imgIndex);
            if (drawable != null) {
                drawable = drawable.getConstantState().newDrawable().mutate();
                BackgroundUtils.setBackground(prevMatchButton, drawable);
            }
            prevMatchButton.setTag(isPrevEnabled ? "true" : "false");
        }
    }

    /**
     * Builds one row of the flag popup; the row's tag carries the flag index, so the shared click
     * code knows which flag was chosen.
     */
    private void addFlagItem(Context context, LinearLayout layout, int flagIndex) {
        if (layout == null || context == null) {
            return;
        }
        // No row is added once the activity is no longer valid.
        if (!BaseActivity.isActivityValid(activity)) {
            return;
        }

        // Inflated without a parent; the row is attached at the end with addView.
        View item = BaseActivity
                .getLayoutInflater(activity)
                .inflate(R.layout.mark_filter_item_layout, null, false);

        ImageView image =
                (ImageView)item.findViewById(R.id.markFilterImg);
        ImageView image2 =
                (ImageView)item.findViewById(R.id.markFilterAnimatedImg);
        TextView text =
                (TextView)item.findViewById(R.id.markFilterText);
        LinearLayout itemLayout =
                (LinearLayout)item.findViewById(R.id.markFilterTotalLayout);

        image.setImageDrawable(ResourceUtils
                .getDrawableByName(FormatUtils.flagIcon(flagIndex, false)));
        image2.setVisibility(View.GONE);
        ViewUtils.setTextScaled(text, context,
                ViewUtils.baseFontSize * 1.5f);
        text.setText(FormatUtils.flagName(flagIndex));
        text.setPadding(0,0, ViewUtils.dpToPx(5.0f, context), 0);
        itemLayout.setTag(String.valueOf(flagIndex));
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String flagValue = (String)v.getTag();
                // A missing or unparsable tag falls back to flag 0.
                int fi = flagValue != null
                        ? StringUtils.parseIntOrDefault(flagValue, 0)
                        : 0;
                // Saves the flag at once, writing only when it differs, and closes the popup.
                setFlagIndex(fi, true);
                showFlagMenu(false);
            }
        });
        layout.addView(item);
    }

    /**
     * Проверяем на наличие изменений и при необходимости сохраняем их в БД
     *
     * @return true, если панель можно закрыть сразу;
     * false - если решение принимается позже (в том числе через диалог)
     */
    private boolean saveIfNeeded()
    {
        // Stays true for the paths that close without any prompt; the paths that show a dialog or
        // notify themselves return false.
        boolean result = true;

        boolean markExists = markId >= 0;
        // Compares the widgets with the stored baseline; action 0 (nothing changed) reaches
        // default and returns true.
        final MarkState state = collectState();
        switch (state.action) {

            // For a new mark textSame is forced to false, so a new mark is always stored through
            // the dialog below.
            case 1:
                String newText;
                boolean textSame;
                if (markExists) {
                    newText = state.text;
                    textSame = savedText.equals(newText);
                } else {
                    newText = "";
                    textSame = false;
                }

                // Only flag, reminder or favourite changed: the existing mark is written silently
                // and the listeners are told here, so the method returns false through the break
                // and saveAndFinish does not notify a second time.
                if (textSame) {
                    if (markExists) {
                        AlarmHandler.updateMark(element, markId,
                                newText,
                                state.flagIndex, state.reminderTime);
                        AlarmHandler.setReminderRule(element, elemType, elemId, state.reminderRule);
                        AlarmHandler.setMarkLink(element, elemType, elemId,
                                favorite,
                                null, null, null, null, null);
                        notifyModified();
                        notifyFinished();
                    }
                    break;
                }

                // The listener saves on id 2 and closes without saving on -3; for any other id it
                // returns without notifying, so the panel stays open.
                ConfirmDialog dialog = new ConfirmDialog("Пометка",
                        "Сохранить изменения в тексте пометки?",
                        2, -3, -1);

                final boolean hadId = markExists;
                DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog dialog, int id) {
                        if (id != -3) {
                            if (id != 2) {
                                return;
                            }
                            if (!hadId) {
                                // A new mark is linked to the alarm entry for reminderId when one
                                // is set.
                                ContactItem.Entry userAlarmEntry = reminderId > 0
                                        ? AlarmHandler.getAlarms().get(reminderId)
                                        : null;

                                // The text is rebuilt with true, so picked images are encoded into
                                // upload names before the returned id is stored in markId.
                                markId = AlarmHandler.createMark(element, getCurrentText(true),
                                        state.flagIndex, state.reminderTime,
                                        userAlarmEntry,
                                        "",
                                        false,
                                        null, null, null
                                );
                            }
                            else {
                                AlarmHandler.updateMark(element,
                                        markId, getCurrentText(true),
                                        state.flagIndex, state.reminderTime
                                );
                                AlarmHandler.setReminderRule(element, elemType, elemId, state.reminderRule);
                                AlarmHandler.setMarkLink(element, elemType, elemId,
                                        favorite,
                                        null, null, null, null, null);
                            }
                            // notifyModified ignores ids of zero or below, so this reports only
                            // when createMark returned a positive id.
                            notifyModified();
                        }
                        notifyFinished();
                    }
                }, false);
                break;

            // Nothing left to store: an existing mark may be deleted after a prompt, and the
            // change listener fires whatever the answer.
            case -1:

                if (markExists) {
                    ConfirmDialog laDialog = new ConfirmDialog("Пометка",
                            "Не задано ни одно из полей, удалить заметку?",
                            2, -3);

                    DialogActivity.showDialog(activity, laDialog, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog dialog, int id) {
                            if (id == 2) {
                                AlarmHandler.deleteMark(element, markId);
                            }
                            notifyFinished();
                        }
                    }, false);
                    break;
                }
                // A mark that was never stored and holds nothing is simply closed.
                return result;

            default:
                return result;
        }

        // Reached after a dialog was shown or after a silent save already notified.
        return false;
    }

    /**
     * Has no effect before bindViews, since the spinner carries the selected flag.
     */
    private void setFlagIndex(int flagIndex, boolean save) {
        if (flagSpinner != null) {
            if (flagIndex < 0) {
                flagIndex = 0;
            }

            // The tag, not the spinner position, is what getSelectedFlag reads back.
            flagSpinner.setTag(String.valueOf(flagIndex));

            // setSelection fires onItemSelected, and that listener ignores it unless a touch was
            // counted.
            int flagPos = AlarmHandler.flagToPosition(flagIndex);
            flagSpinner.setSelection(flagPos);

            // Computed before the field is overwritten, so a write happens only for a real change.
            boolean isChanged =  this.flagIndex != flagIndex;
            this.flagIndex = flagIndex;
            if (save) {
                if (isChanged) {
                    // Writes only the flag: text and reminder time are passed as null.
                    AlarmHandler.updateMark(element, markId, null, flagIndex, null);
                    notifyModified();
                }

            }
        }
    }

    /**
     * Updates the field, swaps the star icon between its filled and standard variants and
     * refreshes the source-link row; nothing is written to storage here.
     */
    private void setFavorite(boolean favorite) {
        this.favorite = favorite;
        if (favoriteStar != null) {
            favoriteStar.setImageDrawable(ResourceUtils
               .getDrawableByName(String.format("@drawable;vmg_favorites_star%s",
                      favorite ? "" : "_standard"))
            );
        }

        updateSourceLink();
    }

    /**
     * Shows the reminder in the spinner item and tag, updates the alarm block and, with save,
     * stores a change; before bindViews it does nothing.
     */
    private void setReminder(int reminderTime, String reminderRule, boolean save) {
        if (reminderSpinner != null) {
            // A positive time or any non-null rule counts as set.
            boolean isValid = (reminderTime > 0) || (reminderRule != null);

            String tag = null;
            // A timed reminder wins over a rule; with time -1 and rule null the tag becomes null,
            // which getReminderValue reports as no reminder.
            tag = (reminderTime > 0)
                    ? String.valueOf(reminderTime)
                    : reminderRule;

            // The items from initViews are replaced by a single one that describes the current
            // value.
            this.reminderItems.clear();
            this.reminderItems.add(!isValid
                    ? new SpinnerItem("Не установлен"
                            , FormatUtils.reminderIcon(false, false), false
                            , FormatUtils.reminderIcon(false, false), false)
                    : new SpinnerItem((reminderTime > 0
                                       ? ReminderFormat.formatReminder(reminderTime, true)
                                      : "Периодически")

                            , FormatUtils.reminderIcon(true, true), false
                            , FormatUtils.reminderIcon(true, true), false));

            if (reminderAdapter != null) {
                reminderAdapter.notifyDataSetChanged();
            }

            reminderSpinner.setTag(tag);

            // Current time in seconds, the unit of reminderTime.
            long timeUTCseconds = System.currentTimeMillis() / 1000L;

            // The alarm block shows only for a timed reminder that is already due: time 1000 with
            // now at 2000 shows it, time 3000 does not, and a rule alone never does.
            updateAlarm((reminderTime > 0) && reminderTime <= timeUTCseconds);

            boolean isReminderChanged = this.reminderTime != reminderTime
                || !StringUtils.equalsSafe(this.reminderRule, reminderRule);

            // Negative inputs, such as the -1 from the cancel-alarm button, are stored as 0.
            if (reminderTime <= 0) {
                reminderTime = 0;
            }
            this.reminderTime = reminderTime;
            this.reminderRule = reminderRule;

            // With save, only the time and rule are written; flag and text go as null.
            if (save && isReminderChanged) {

                AlarmHandler.updateMark(element, markId, null, null, reminderTime);
                AlarmHandler.setReminderRule(element, elemType, elemId, this.reminderRule);
                notifyModified();
            }
        }
    }

    /**
     * Always drops the current popup first, so false just closes it and true rebuilds it.
     */
    private void showFlagMenu(boolean show) {
        BaseActivity.dismissPopup(flagPopup);
        flagPopup = null;
        if (!show) {
            return;
        }
        if (flagImage != null) {

            Context context = activity;

            LinearLayout popupLayout = new LinearLayout(context);
            popupLayout.setOrientation(LinearLayout.VERTICAL);
            popupLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Rows are added in the order 0, 1, 5, 2, 3, 4.
            addFlagItem(context, popupLayout, 0);
            addFlagItem(context, popupLayout, 1);
            addFlagItem(context, popupLayout, 5);
            addFlagItem(context, popupLayout, 2);
            addFlagItem(context, popupLayout, 3);
            addFlagItem(context, popupLayout, 4);

            final int[] flagLocation = new int[2];
            flagImage.getLocationOnScreen(flagLocation);

            flagImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0 , View.MeasureSpec.UNSPECIFIED));

            // The popup wraps its rows and opens below the flag icon.
            flagPopup = new PopupWindow(context);
            flagPopup.setContentView(popupLayout);

            flagPopup.setBackgroundDrawable(ResourceUtils.getDrawable(activity, android.R.color.white));

            flagPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            flagPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Lets a tap outside the popup dismiss it.
            flagPopup.setOutsideTouchable(true);

            flagPopup.showAsDropDown(flagImage);
        }
    }

    private void toggleFavorite() {
        setFavorite(!favorite);
    }

    /**
     * Skipped while the mark has no id above zero, so edits to a mark that was never stored are
     * not reported.
     */
    private void notifyModified() {
        if (markId <= 0) {
            return;
        }
        Logger.debug("MARKINCRID", "setModifyResult");
        if (modifyListener != null) {
            modifyListener.onModified(markId);
        }
    }

    /**
     * Offers quick reminder times next to the prolong text; each item's id is its index, which
     * picks the matching entry of ReminderDialog.relativeOffsets.
     */
    private void showReminderMenu() {
        PopupMenu menu = new PopupMenu(activity, prolongText, Gravity.END);

        Menu obj = menu.getMenu();
        for (int index = 0; index < ReminderDialog.absoluteLabels.length; index++) {
            obj.add(Menu.NONE, index, Menu.NONE,
                    ReminderDialog.absoluteLabels[index]);
        }

        ViewUtils.tintMenu(menu.getMenu(), activity);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == null) {
                    return false;
                }
                int index = item.getItemId();
                // An id without a matching offset is ignored.
                if (index < 0 || index >= ReminderDialog.relativeOffsets.length) {
                    return false;
                }

                // x is a Calendar field and the absolute value of y is the amount added to the
                // current time.
                Point rel = ReminderDialog.relativeOffsets[index];

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());

                // отрицательное смещение - время берется по умолчанию
                boolean isForceMinutes = rel.y < 0;
                // For a hypothetical Point(Calendar.DAY_OF_MONTH, -1), the date moves forward one
                // day and the clock is then set to the default start hour and minute.
                cal.add(rel.x, Math.abs(rel.y));

                if (isForceMinutes) {
                    cal.set(Calendar.HOUR_OF_DAY,
                            ReminderDialog.getDefaultStartHour());
                    cal.set(Calendar.MINUTE,
                            ReminderDialog.getDefaultStartMinute());
                }

                // Seconds and milliseconds are cleared, so the stored time falls on a whole
                // minute.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // Converted to seconds and saved at once through setReminder.
                int time = (int)(cal.getTimeInMillis() / 1000);
                setReminder(time, null, true);
                return true;
            }
        });
        menu.show();
    }

    /**
     * True only when a mark key exists and reports itself valid.
     */
    private boolean isLinked() {
        AlarmHandler.MarkKey markKey = AlarmHandler.getMarkKey(
                new Logger.ElementId(elemType, elemId));
        return markKey != null ? markKey.isValid() : false;
    }

    /**
     * Called by bindViews; it expects every bound view to be non-null, since most of them are used
     * without checks.
     */
    private void initViews() {
        textSyncTask = new Runnable() {
            @Override
            public void run() {
                String text = getCurrentText(false);
                if (!text.equals(savedText)) {
                    savedText = text;
                }
            }
        };

        updatePadding();

        ViewUtils.setTextScaled(flagText, activity,
                ViewUtils.baseFontSize * 1.5f);
        flagArrow.setImageDrawable(ResourceUtils
                .getDrawableByName("@drawable;vmg_arrow_drop_down_scale=4f"));

        ViewUtils.setTextScaled(reminderText, activity,
                ViewUtils.baseFontSize * 1.5f);
        reminderArrow.setImageDrawable(ResourceUtils
                .getDrawableByName("@drawable;vmg_arrow_drop_down_scale=4f"));

        // The editor's own background is removed.
        setupEditor(textEditor, false);
        BackgroundUtils.setBackground(textEditor, null);

        ViewUtils.setEditTextStyle(searchEdit);
        searchEdit.setSingleLine(true);

        // The editor gets this same list object, so every later update of the search positions is
        // made in place with clear and addAll, never by assigning a new list.
        textEditor.setSearchPositions(searchPositions);

        // Back only calls dismissInput while the activity is resumed; returning false lets the key
        // go on to the activity.
        textEditor.setOnKeyPreListener(new EditTextWithKeyPrelistener.OnKeyPreListener() {
            @Override
            public boolean onKeyPre(EditText editText, int keyCode, KeyEvent event) {
                if (editText == null || editText != textEditor) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK
                        && activity != null && activity.isResumed) {
                    textEditor.dismissInput();
                }
                return false;
            }
        });

        textEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.verbose("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
            }
        });

        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit passes the text through StringUtils.trimText.
                StringUtils.trimText(s, true);

                // Re-runs the active search after each edit, but only while the previous search
                // had hits; a search that found nothing is not retried while typing.
                if (searchQuery != null && searchQuery.length() != 0) {
                    if (searchPositions != null && searchPositions.size() != 0) {
                        if (textEditor != null) {
                            if (s != null ) {
                                ArrayList<Integer> matchList = findMatches(searchQuery, s);
                                textEditor.setShowSelection(false);
                                // Positions are replaced only when the edited text still contains
                                // the query; otherwise the old list stays and the highlight is
                                // left off.
                                if (matchList.size() > 0) {
                                    textEditor.setSearchStr(searchQuery);
                                    if (searchPositions != null) {
                                        synchronized (searchPositions) {
                                            searchPositions.clear();
                                            searchPositions.addAll(matchList);
                                        }
                                    }
                                    textEditor.setShowSelection(true);
                                }
                                updateSearchCounter();
                            }
                        }
                    }
                }
            }
        });

        applyFontSize();

        attachLayout.setVisibility(View.VISIBLE);

        View.OnClickListener onSearchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(!isSearching, null);
            }
        };

        // Shared by the attach row, its button, its label and menu action 10024; it opens a
        // two-item popup for camera or gallery.
        final View.OnClickListener onAttachmentClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<app.animation.PopupMenu.Item> menuItems = new ArrayList<>();
                menuItems.add(new app.animation.PopupMenu.Item("@drawable;vmg_empty;vmg_context_menu_take_photo",
                        StringUtils.getAppString(R.string.action_camera_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openCameraAttach();
                            }
                        }));
                menuItems.add(new app.animation.PopupMenu.Item("@drawable;vmg_empty;vmg_context_menu_take_picture",
                        StringUtils.getAppString(R.string.action_gallery_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The gallery path is taken only on SDK 16 or later.
                                if (!Logger.isSdkAtLeast(16)) {
                                    return;
                                }

                                // Without storage read permission it asks with request code 19,
                                // which onRequestPermissionsResult answers by opening the gallery
                                // when granted.
                                int result = androidx.core.content.ContextCompat
                                        .checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
                                if (result != PackageManager.PERMISSION_GRANTED) {
                                    Logger.debug("OMRC", "need get permissions");
                                    ActivityCompat.requestPermissions(activity, new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE}, 19);
                                } else {
                                    openGalleryAttach();
                                }
                            }
                        }));

                // The popup is placed using the activity's screen point and content size.
                Point screenPoint = activity.getScreenPoint();
                app.animation.PopupMenu.show(menuItems,  activity, view,
                        screenPoint.x, screenPoint.y, activity.getContentWidth(), activity.getContentHeight(),
                        false
                );
            }
        };

        attachLayout.setOnClickListener(onAttachmentClick);
        attachButton.setOnClickListener(onAttachmentClick);

        /*
          Закрытие панели поиска
         */
        View.OnClickListener onCloseSearchClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchMode(false, null);
            }
        };

        closeSearchButton.setOnClickListener(onCloseSearchClick);
        closeSearchLayout.setOnClickListener(onCloseSearchClick);

        /*
          К предыдущей позиции в результатах поиска
         */
        prevMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag set by updateSearchCounter acts as the enabled flag, because the image
                // stays clickable whatever its state.
                String tagobj = (String)view.getTag();
                if (tagobj != null && tagobj.equals("true")) {
                    stepMatch(false);
                }
            }
        });

        /*
           К следующей позиции в результатах поиска
         */
        nextMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tagobj = (String)view.getTag();
                if (tagobj != null && tagobj.equals("true")) {
                    stepMatch(true);
                }
            }
        });

        // The search bar starts hidden; setSearchMode shows it.
        searchBar.setVisibility(View.GONE);

        submitSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw field text to the submit listener, even when it is empty.
                if (textListener != null) {
                    textListener.onSubmit(searchEdit.getText().toString());
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSearch();
            }
        });

        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);

        // обновляем счетчик поиска, когда меняется прокрутка
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateSearchCounter();
            }
        });

        // These rows are hidden; flag and reminder are shown through the spinners instead.
        flagLayout.setVisibility(View.GONE);
        reminderLayout.setVisibility(View.GONE);

        previewScroll.setSmoothScrollingEnabled(true);
        previewScroll.setScrollbarFadingEnabled(false);

        // Each time the flow layout is measured, the preview scroll height is recalculated from
        // it.
        previewLayout.setMeasuredListener(new FlowLayout.OnMeasuredListener() {
            @Override
            public void onMeasured(View view) {
                if (view == null || view != previewLayout) {
                    return;
                }
                updatePreviewHeight();
            }
        });
        previewLayout.setVisibility(View.GONE);
        sourceLayout.setVisibility(View.GONE);

        ViewUtils.setTextScaled(attachText, activity,
                ViewUtils.smallFontSize);
        attachText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAttachmentClick.onClick(view);
            }
        });

        alarmText.setIncludeFontPadding(false);
        ViewUtils.setTextViewStyle(alarmText);
        prolongText.setIncludeFontPadding(false);
        ViewUtils.setTextViewStyle(prolongText);
        cancelAlarmText.setIncludeFontPadding(false);
        ViewUtils.setTextViewStyle(cancelAlarmText);

        alarmLayout.setVisibility(View.GONE);

        // Both alarm texts go to onClick, which tells them apart by id.
        prolongText.setOnClickListener(this);
        cancelAlarmText.setOnClickListener(this);

        bottomLayout.setVisibility(View.GONE);

        updateSourceLink();

        if (goToSourceText != null) {
            goToSourceText.setIncludeFontPadding(false);
            ViewUtils.setTextViewStyle(goToSourceText);
            goToSourceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The key is looked up again at click time, since the link can change while
                    // the panel is open.
                    AlarmHandler.MarkKey markKey = AlarmHandler.getMarkKey(
                            new Logger.ElementId(elemType, elemId));

                    boolean isValid = markKey != null ? markKey.isValid() : false;
                    if (!isValid) {
                        Toast.makeText(activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
                    }
                    else {
                        switch (markKey.type) {
                            case "feed_msgs": {

                                int        feedType         = targetType;
                                int        feedSourceId     = targetId;

                                // For feed keys a targetType of 2 opens the user screen and other
                                // types the element screen; type 10 is written into the element
                                // key as 4.
                                boolean isUser = (feedType == 2);

                                Class<?> clazz = isUser
                                        ? OtherUserActivity.class : OneElementActivity.class;

                                int feedRealType = feedType == 10 ? 4 : feedType;

                                Intent feedIntent = new Intent(activity, clazz);
                                BundleUtils.putString (feedIntent, "bundle_param_element",
                                        ContactItem.makeKey(feedRealType, feedSourceId));
                                BundleUtils.putBoolean(feedIntent, "from_default", true);

                                if (isUser) {
                                    BundleUtils.putString(feedIntent, "user_activity",
                                            StringUtils.getString(activity, R.string.action_forum_with_user));
                                }
                                else {
                                    BundleUtils.putString(feedIntent, "one_element_start_fragment",
                                            StringUtils.getString(activity, R.string.action_element_forums));
                                }

                                // The message's server and numeric ids go into the intent,
                                // together with the flag below, so the opened screen can scroll to
                                // it.
                                BundleUtils.putInt(feedIntent, "forum_msg_ser_id", markKey.elementId.serverId);
                                BundleUtils.putInt(feedIntent, "forum_msg_num_id", markKey.elementId.numId);

                                BundleUtils.putBoolean(feedIntent, "scroll_to_msg_from_corresponding_mark"
                                        , true);

                                String key = String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s"
                                        , targetType, targetId, markKey.elementId.toString());
                                BaseActivity.startActivityWithLog(activity, feedIntent, key);
                                break;
                            }

                            // User-chat keys always open the user screen with a type-2 key built
                            // from targetId, and pass the message id as a string.
                            case "msgs_with_user":
                            {
                                // пометка со ссылкой на сообщение в чате
                                int userId = targetId;

                                Intent feedIntent = new Intent(activity, OtherUserActivity.class);

                                BundleUtils.putString (feedIntent, "bundle_param_element", ContactItem.makeKey(2, userId));
                                BundleUtils.putBoolean(feedIntent, "from_default", true);
                                BundleUtils.putString(feedIntent,  "user_activity",
                                        StringUtils.getString(activity, R.string.action_messages_with_user));

                                BundleUtils.putString(feedIntent, "msg_to_scroll_to_on_start", markKey.elementId.toString());
                                BundleUtils.putBoolean(feedIntent, "scroll_to_msg_from_mark", true);

                                String key = String.format("favorite_mark:user_msgs > u=%d msg=%s", userId, markKey.elementId.toString());
                                BaseActivity.startActivityWithLog(activity, feedIntent, key);
                                break;
                            }
                        }
                    }
                }
            });
        }

        // All of these go to onClick: the flag views open the popup, the reminder views open the
        // reminder dialog, and the buttons save, cancel or delete.
        flagLayout.setOnClickListener(MarkEditPanel.this);
        flagImage.setOnClickListener(MarkEditPanel.this);
        flagText.setOnClickListener(MarkEditPanel.this);
        flagArrow.setOnClickListener(MarkEditPanel.this);

        reminderLayout.setOnClickListener(MarkEditPanel.this);
        reminderImage.setOnClickListener(MarkEditPanel.this);
        reminderText.setOnClickListener(MarkEditPanel.this);
        reminderArrow.setOnClickListener(MarkEditPanel.this);

        cancelButton.setOnClickListener(MarkEditPanel.this);
        deleteButton.setOnClickListener(MarkEditPanel.this);
        saveButton.setOnClickListener(MarkEditPanel.this);

        setEditing(false);

        flagItems = new ArrayList<>();

        // Six spinner positions, each converted to a flag value, so position and flag index can
        // differ; AlarmHandler converts in both directions.
        for (int index = 0; index < 6; index++) {
            int flagValue = AlarmHandler.positionToFlag(index);
            String iconName = FormatUtils.flagIcon(flagValue, false);

            flagItems.add(new SpinnerItem(FormatUtils.flagName(flagValue),
                    iconName,
                    false, iconName, false));
        }
        flagAdapter = new ItemListAdapter(activity, flagItems,
                activity);
        flagSpinner.setAdapter(flagAdapter);
        flagSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Counts every touch event, so any user touch makes the next selection count.
                touchCount++;
                return false;
            }
        });
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                    // выбор учитывается только после касания пользователем
                    if (touchCount <= 0) {
                        return;
                    }
                    // Reset so the next programmatic setSelection is ignored again.
                    touchCount = 0;

                    int flagValue = AlarmHandler.positionToFlag(pos);
                    setFlagIndex(flagValue, true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

        flagSpinner.setVisibility(View.VISIBLE);

        reminderItems = new ArrayList<>();
        reminderItems.add(new SpinnerItem("Не установлен"
                , FormatUtils.reminderIcon(false, true), false, FormatUtils.reminderIcon(false, true), false));
        reminderItems.add(new SpinnerItem("Установлен"
                , FormatUtils.reminderIcon(true, true), false, FormatUtils.reminderIcon(true, true), false));
        reminderItems.add(new SpinnerItem("Активен"
               , FormatUtils.reminderIcon(true, true), true,FormatUtils.reminderIcon(true, true), true));

        reminderAdapter = new ItemListAdapter(activity, reminderItems,
                activity);
        reminderSpinner.setAdapter(reminderAdapter);
        reminderSpinner.setVisibility(View.VISIBLE);
        // The listener returns true and consumes every touch, so the spinner's dropdown does not
        // open from a touch; lifting the finger opens ReminderDialog instead.
        reminderSpinner.setClickable(false);

        reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // A numeric tag becomes the time with no rule; anything else becomes the rule
                    // with time 0.
                    String previousValue = getReminderValue();
                    int previousTime = StringUtils.parseIntOrDefault(previousValue, 0);
                    if (previousTime > 0) {
                        previousValue = null;
                    }
                    else {
                        previousTime = 0;
                    }

                    ReminderDialog.showDefaultReminderDialog(activity,
                            previousTime, previousValue, true,
                            new ReminderDialog.ReminderCallback() {

                        @Override
                        public void onResult(int action, int time, String rule) {
                            // Action 0 stores the chosen time or rule, action 1 clears the
                            // reminder (time -1 ends up stored as 0), and any other action leaves
                            // it unchanged.
                            if (action != 0) {
                                if (action != 1) {
                                    return;
                                }
                                time = -1;
                                rule = null;
                            }
                            setReminder(time, rule, true);
                        }
                    });
                }
                return true;
            }
        });

        // Both spinners get the taller of the two measured item heights and equal weight, so they
        // line up side by side.
        Point flagMeasure = ItemListAdapter.measure(flagItems, activity, true, activity);
        Point reminderMeasure = ItemListAdapter.measure(reminderItems, activity, true, activity);

        int measuredHeight = Math.max(flagMeasure.y, reminderMeasure.y);

        LinearLayout.LayoutParams flagParams = (LinearLayout.LayoutParams)flagSpinner.getLayoutParams();
        flagParams.height = measuredHeight;
        flagParams.weight = 1.f;
        flagSpinner.setLayoutParams(flagParams);

        LinearLayout.LayoutParams reminderParams = (LinearLayout.LayoutParams)reminderSpinner.getLayoutParams();
        reminderParams.height = measuredHeight;
        reminderParams.weight = 1.f;
        reminderSpinner.setLayoutParams(reminderParams);

        // Shows the initial values without saving; this also sets the tags that collectState reads
        // later.
        setFlagIndex(flagIndex, false);
        setReminder(reminderTime, reminderRule, false);

        if (textEditor != null) {
            // Splits off the attachment block, fills the editor and builds the previews from the
            // stored text.
            applyMarkText(savedText, true);

            textEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        closeEditor(false);
                    }
                    return false;
                }
            });
        }

        textEditor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Logger.verbose("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  <" +
                        " ol=%d,ot=%d,or=%d,ob=%d", left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom));
            }
        });

        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // КНОПКА ИЗБРАННОГО
        setFavorite(favorite);

        // For a linked mark the click toggles the favourite link through a confirmation; for an
        // unlinked mark that is not a favourite it only explains that there is nothing to restore.
        View.OnClickListener favOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLinked()) {

                    final AlarmHandler.MarkKey markKey = AlarmHandler.getMarkKey(
                            new Logger.ElementId(elemType, elemId));

                    // Taken from FeedActions or MessageActions, not from the favorite field.
                    boolean unfavorite = false;
                    if (markKey != null && markKey.isValid()) {

                        switch (markKey.type) {

                            case "feed_msgs":
                                unfavorite = FeedActions.isFavorite(targetType, targetId,
                                            markKey.elementId.serverId, markKey.elementId.numId);
                                break;

                            case "msgs_with_user":
                                unfavorite = MessageActions.isFavorite(MessageActions.COMMAND_FAVORITE,
                                            markKey.elementId.serverId, markKey.elementId.numId);
                                break;

                            // For other key types the stored URL is opened, and no dialog follows.
                            default:
                                String urlValue = markKey.url;
                                if (StringUtils.isEmpty(urlValue)) {
                                    Toast.makeText(activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
                                } else {
                                    Intent webAppIntent = new Intent(activity, WebAppUrlActivity.class);
                                    BundleUtils.putString(webAppIntent, "web_app_title_param", "Ссылка к пометке");
                                    BundleUtils.putString(webAppIntent, "web_app_start_url_param", StringUtils.orEmpty(urlValue, ""));
                                    BundleUtils.putString(webAppIntent, "web_app_own_urls_param", "");
                                    BundleUtils.putString(webAppIntent, "web_app_element_ids_param", "");
                                    BaseActivity.startActivityWithLog(activity, webAppIntent, "mark:goToUrl");
                                }
                                return;
                        }
                    }

                    ConfirmDialog dialog = null;
                    BaseActivity target = null;
                    ConfirmDialog.ConfirmDialogListener listener = null;
                    // Confirming removal clears the link's favourite flag in storage, then
                    // toggleFavorite flips the local flag and the star.
                    if (unfavorite) {
                            target = activity;
                            dialog = new ConfirmDialog("Пометка",
                                "Убрать привязанное сообщение из избранных?",
                                2, -3);
                            listener = new ConfirmDialog.ConfirmDialogListener() {

                                @Override
                                public void onResult(ConfirmDialog dialog, int id) {
                                    boolean shouldUpdateUI = false;

                                    if (id == 2) {
                                        if (markKey != null && markKey.isValid()) {
                                            shouldUpdateUI = true;
                                            AlarmHandler.setMarkLink(element, elemType, elemId,
                                                       false,
                                                    markKey.elementId,
                                                    null, markKey.type, null, null);
                                        }
                                    }

                                    if (shouldUpdateUI) {
                                        toggleFavorite();
                                    }
                                }
                            };
                    }
                    else {
                            // Confirming restore sets the link's favourite flag in storage and the
                            // local state to true.
                            target = activity;
                            dialog = new ConfirmDialog("Пометка",
                                "Восстановить привязку к избранному?",
                                2, -3);
                            listener = new ConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onResult(ConfirmDialog dialog, int id) {
                                    if (id == 2) {
                                        if (markKey != null && markKey.isValid()) {
                                            AlarmHandler.setMarkLink(element, elemType, elemId,
                                                    true,
                                                    markKey.elementId,
                                                    null, markKey.type, null, null);
                                            setFavorite(true);
                                        }
                                    }
                                }
                            };
                    }
                    DialogActivity.showDialog(target,
                        dialog,
                        listener,
                        false
                    );
                } else {
                    if (!favorite) {
                        ConfirmDialog dialogObj = new ConfirmDialog("Пометка",
                                        "Нельзя восстановить привязку к избранному, " +
                                        "ранее привязки не было.",
                                        0);

                        DialogActivity.showDialog(activity,
                                dialogObj,
                                new ConfirmDialog.ConfirmDialogListener() {
                                    @Override
                                    public void onResult(ConfirmDialog dialog, int id) {
                                    }
                                },
                                false
                        );
                    }
                }
            }
        };
        // The star and its row react the same way.
        if (favoriteLayout != null) {
            favoriteLayout.setOnClickListener(favOnClick);
        }

        if (favoriteStar != null) {
            favoriteStar.setOnClickListener(favOnClick);
        }
    }

    /**
     * Stores the views and at once runs initViews; each call adds another set of text watchers and
     * scroll listeners, so it is meant to be called once.
     */
    public void bindViews(LinearLayout flagLayout1, ImageView flagImage1, TextView flagText1,
                          ImageView flagArrow1, LinearLayout reminderLayout1, ImageView reminderImage1,
                          TextView reminderText1, ImageView reminderArrow1,
                          EditTextWithKeyPrelistener textEditor1, ScrollView scrollView1,
                          Button cancelButton1, Button deleteButton1, Button saveButton1,
                          LinearLayout alarmLayout1, ImageView alarmImage1, TextView alarmText1,
                          TextView prolongText1, TextView cancelAlarmText1, ScrollView previewScroll1,
                          FlowLayout previewLayout1, LinearLayout sourceLayout1, Spinner reminderSpinner1,
                          Spinner flagSpinner1, RelativeLayout rootLayout1,
                          EditText searchEdit1, LinearLayout searchBar1, ImageView searchButton1,
                          LinearLayout searchCounterLayout1, ImageView prevMatchButton1,
                          ImageView nextMatchButton1, TextView searchCounter1, LinearLayout closeSearchLayout1,
                          ImageView closeSearchButton1, LinearLayout attachLayout1, ImageView attachButton1,
                          ImageView submitSearchButton1, TextView attachText1, LinearLayout bottomLayout1,
                          LinearLayout favoriteLayout1, ImageView favoriteStar1, LinearLayout goToSourceLayout1,
                          TextView goToSourceText1) {
        this.flagLayout = flagLayout1;
        this.flagImage = flagImage1;
        this.flagText = flagText1;
        this.flagArrow = flagArrow1;
        this.reminderLayout = reminderLayout1;
        this.reminderImage = reminderImage1;
        this.reminderText = reminderText1;
        this.reminderArrow = reminderArrow1;
        this.textEditor = textEditor1;
        this.scrollView = scrollView1;
        this.cancelButton = cancelButton1;
        this.deleteButton = deleteButton1;
        this.saveButton = saveButton1;
        this.alarmLayout = alarmLayout1;
        this.alarmImage = alarmImage1;
        this.alarmText = alarmText1;
        this.prolongText = prolongText1;
        this.cancelAlarmText = cancelAlarmText1;
        this.previewScroll = previewScroll1;
        this.previewLayout = previewLayout1;
        this.sourceLayout = sourceLayout1;
        this.reminderSpinner = reminderSpinner1;
        this.flagSpinner = flagSpinner1;
        this.rootLayout = rootLayout1;
        this.searchEdit = searchEdit1;
        this.searchBar = searchBar1;
        this.searchButton = searchButton1;
        this.searchCounterLayout = searchCounterLayout1;
        this.prevMatchButton = prevMatchButton1;
        this.nextMatchButton = nextMatchButton1;
        this.searchCounter = searchCounter1;
        this.closeSearchLayout = closeSearchLayout1;
        this.closeSearchButton = closeSearchButton1;
        this.attachLayout = attachLayout1;
        this.attachButton = attachButton1;
        this.submitSearchButton = submitSearchButton1;
        this.attachText = attachText1;
        this.bottomLayout = bottomLayout1;
        this.favoriteLayout = favoriteLayout1;
        this.favoriteStar = favoriteStar1;
        this.goToSourceLayout = goToSourceLayout1;
        this.goToSourceText = goToSourceText1;

        initViews();
    }

    public void updateMarkInfo() {
        if (!showMarkLink) {
            return;
        }

        // Header, its LinearLayout parent and the subtitle all open the mark's element when
        // tapped.
        View.OnClickListener goToMarkListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.openElement(activity, element, false);
            }
        };

        if (headerText != null) {
            int visibility = View.VISIBLE;
            // The label gains a " >" suffix when the mark has a link.
            String referenceLabel = AlarmHandler.hasMarkLink(elemType, elemId)
                    ? String.format("%s >", "Пометка")
                    : "Пометка";
            headerText.setText(referenceLabel);
            headerText.setVisibility(visibility);
            headerText.setOnClickListener(goToMarkListener);

            ViewParent parent = headerText.getParent();
            if (parent != null) {
                if (parent instanceof LinearLayout) {
                    LinearLayout parentLayout = (LinearLayout)parent;
                    parentLayout.setOnClickListener(goToMarkListener);
                }
            }
        }

        if (headerSubText != null) {
            int visibility = View.VISIBLE;
            // An empty title hides the subtitle; a long one is cut in the middle.
            String markTitle = ReminderFormat.formatElementTitle(element, reminderId);
            headerSubText.setText(markTitle);
            headerSubText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            visibility = markTitle.length() > 0 ? View.VISIBLE : View.GONE;
            headerSubText.setVisibility(visibility);
            headerSubText.setOnClickListener(goToMarkListener);

        }
    }

    public void updatePreviewHeight() {
        if (previewLayout == null || previewScroll == null) {
            return;
        }
        // Visible previews with a positive limit get exactly that height, for example 400 px;
        // hidden previews or a limit of 0 fall back to WRAP_CONTENT.
        int newHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

        int newHeightLimit = previewLayout.getMaxAvailableHeight();
        if (previewLayout.getVisibility() == View.GONE) {
            newHeightLimit = 0;
        }
        if (newHeightLimit > 0) {
            newHeight = newHeightLimit;
        }
        // Fresh LinearLayout params replace the old ones, which suits a LinearLayout parent of the
        // scroll view.
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, newHeight);

        previewScroll.setLayoutParams(newParams);
    }

    /**
     * Reads family and size from AppSettings on each call, so onResume picks up changes made
     * elsewhere.
     */
    public void applyFontSize() {
        if (textEditor == null) {
            return;
        }

        ViewUtils.setEditorTypeface(textEditor, AppSettings.getFontFamily());

        final float jsonEditorTextSize = ViewUtils.getFontScale(AppSettings.getFontSize(), activity);
        ViewUtils.setEditorTextSize(textEditor, jsonEditorTextSize);
    }

    /**
     * Reloads the image of each preview panel whose tag equals urlString and returns how many
     * images were set; handleMessage calls it when the loader reports that URL.
     */
    public int refreshPreviewImages(String urlString) {

        if (previewLayout == null || previewLayout.getChildCount() == 0) {
            return 0;
        }
        if (urlString == null || urlString.length() == 0) {
            return 0;
        }

        int counter = 0;
        int preCounter = previewLayout.getChildCount();

        for (int i = 0; i < preCounter; i++) {
            View preLayout = previewLayout.getChildAt(i);
            if (preLayout == null) {
                continue;
            }
            Object tagObj = preLayout.getTag();
            // Panels tagged with a Uri are skipped; only URL panels are reloaded.
            if (tagObj == null || !(tagObj instanceof String)) {
                continue;
            }
            String tagString = (String)tagObj;
            if (!tagString.equals(urlString)) {
                continue;
            }
            if (!(preLayout instanceof ViewGroup)) {
                continue;
            }

            ViewGroup preViewGroup = (ViewGroup)preLayout;
            for (int j = 0; j < preViewGroup.getChildCount(); j++) {
                View childObj = preViewGroup.getChildAt(j);
                if (childObj == null) {
                    continue;
                }
                Object childObjTag = childObj.getTag();

                if (childObjTag == null) {
                    continue;
                }
                // Only children tagged PREVIEW_IMG_TAG are images; the delete button is left
                // alone.
                if (!childObjTag.equals("PREVIEW_IMG_TAG")) {
                    continue;
                }

                ImageView imageView = (ImageView)childObj;
                Drawable drawable = loadPreviewDrawable(urlString);
                imageView.setImageDrawable(drawable);
                counter++;
            }
        }

        return counter;
    }

    public void setupEditor(EditText editText, boolean small) {
    }

    public boolean isLoadingPreviews() {
        return isLoadingPreviews;
    }

    /**
     * Null on either side counts as empty, so null compared with "" is not a change.
     */
    public boolean isTextChanged(String requestText) {
        String savedTextStr = StringUtils.orEmpty(savedText, "");
        String currentTextStr = StringUtils.orEmpty(requestText, "");
        return !savedTextStr.equals(currentTextStr);
    }

    /**
     * Добавляет блок превью с картинкой и кнопкой удаления
     *
     * @return успех операции
     */
    public boolean addPreview(String imgUrl)
    {
        // Needs a non-empty URL and a valid activity, and returns false otherwise.
        if (imgUrl == null || imgUrl.length() == 0 || !BaseActivity.isActivityValid(activity)) {
            return false;
        }

        // When the loader has no bitmap for the URL, loadPreviewDrawable returns a placeholder
        // that refreshPreviewImages replaces later.
        Drawable drawable = loadPreviewDrawable(imgUrl);
        if (drawable == null) {
            return false;
        }

        // The new panel will sit at index childCount, so its key uses that index.
        int childCount = previewLayout.getChildCount();
        String currentKey = KeyUtils.indexKey(
                KeyUtils.makeKey(null, targetType, targetId), childCount);

        // The panel height is the longer screen side plus padding on both sides: a 1920 x 1080
        // screen with 30 px padding gives 1980 px.
        int screenSize = Math.max(ResourceUtils.getScreenSize().height,
                                  ResourceUtils.getScreenSize().width);

        int padding = ViewUtils.dpToPx(10.0f, activity);
        final LinearLayout panelLayout = new LinearLayout(activity);
        panelLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , screenSize + 2 * padding));

        // A String tag marks a panel standing for a remote URL, as opposed to the Uri tag set by
        // addPreviewUri.
        panelLayout.setTag(imgUrl);

        panelLayout.setOrientation(LinearLayout.HORIZONTAL);
        panelLayout.setGravity(Gravity.CENTER_VERTICAL);

        panelLayout.setPadding(padding, padding, padding, padding);

        ImageView imageView = new ImageView(activity);
        imageView.setImageDrawable(drawable);
        imageView.setTag("PREVIEW_IMG_TAG");
        // The index is looked up at click time, since deleting earlier panels shifts positions.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                ViewParent parent = view.getParent();
                if (parent == null || !(parent instanceof View)) {
                    return;
                }
                ViewGroup containerView = (ViewGroup)parent;
                int containerIndex = previewLayout.indexOfChild(containerView);
                if (containerIndex < 0) {
                    return;
                }
                String key = KeyUtils.indexKey(
                        KeyUtils.makeKey(null, targetType, targetId), containerIndex);
                LinkOpener.open(key, activity, null, -1, -1, false);
            }
        });

        ImageView deleteView = new ImageView(activity);
        deleteView.setImageDrawable(ResourceUtils
                .getDrawableByName("@drawable;vmg_talvovan_delete_email"));
        deleteView.setPadding(padding, 0, 0, 0);

        deleteView.setTag(currentKey);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }

                // Only id 2 removes the panel, after which the whole preview area is hidden if it
                // became empty.
                ConfirmDialog dialog = new ConfirmDialog("Пометка",
                        "Удалить изображение?",
                        2, -1);

                DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog dialog, int id) {
                        if (id == 2) {
                            previewLayout.removeView(panelLayout);
                            hidePreviewsIfEmpty();
                        }
                    }
                }, false);
            }
        });
        panelLayout.addView(imageView);
        panelLayout.addView(deleteView);

        if (previewLayout != null) {
            previewLayout.addView(panelLayout);
            previewLayout.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Adds a preview for an image picked on the device; it accepts only Uri objects that have a
     * content type and are not already shown.
     */
    public void addPreviewUri(Object objectUri, String contentType) {
        if (objectUri == null
                || contentType == null
                || previewUris.containsKey(objectUri)
                || !(objectUri instanceof Uri)) {
            return;
        }

        if (!BaseActivity.isActivityValid(activity)) {
            return;
        }

        try {
            Uri uri = (Uri) objectUri;

            // The whole image is decoded, and the stream is closed even if decoding throws.
            InputStream input = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                closeQuietly(input);
            }

            int maxSize = Math.max(
                    ResourceUtils.getScreenSize().height,
                    ResourceUtils.getScreenSize().width);

            // If decoding gave null, reading its size throws and the catch below logs it, so no
            // panel is added.
            int heightValue = bitmap.getHeight();
            int widthValue  = bitmap.getWidth();

            int realSize = Math.max(heightValue, widthValue);

            // Scaled so the longer side fits the longer screen side, keeping the ratio: 4000 x
            // 3000 with a limit of 1920 becomes 1920 x 1440.
            if (realSize > maxSize) {

                int w = 0, h = 0;

                if (widthValue > heightValue) {
                    w = maxSize;
                    h = heightValue * maxSize / widthValue;
                } else {
                    h = maxSize;
                    w = widthValue * maxSize / heightValue;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }

            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(activity.getResources(), bitmap);

                int padding = ViewUtils.dpToPx(10.0f, activity);
                final LinearLayout panelLayout = new LinearLayout(activity);
                panelLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT
                        , maxSize + 2 * padding));

                // The Uri tag tells collectAttachments and buildAttachmentXml that this image
                // still has to be encoded.
                panelLayout.setTag(objectUri);

                panelLayout.setOrientation(LinearLayout.HORIZONTAL);
                panelLayout.setGravity(Gravity.CENTER_VERTICAL);

                panelLayout.setPadding(padding, padding, padding, padding);

                ImageView imageView = new ImageView(activity);
                imageView.setImageDrawable(drawable);
                imageView.setTag("PREVIEW_IMG_TAG");
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view == null) {
                            return;
                        }
                        ViewParent parent = view.getParent();
                        if (parent == null || !(parent instanceof View)) {
                            return;
                        }
                        ViewGroup containerView = (ViewGroup)parent;
                        int containerIndex = previewLayout.indexOfChild(containerView);
                        if (containerIndex < 0) {
                            return;
                        }
                        String key = KeyUtils.indexKey(
                                KeyUtils.makeKey(null, targetType, targetId), containerIndex);
                        LinkOpener.open(key, activity, null, -1, -1, false);
                    }
                });

                ImageView deleteView = new ImageView(activity);
                deleteView.setImageDrawable(ResourceUtils
                        .getDrawableByName("@drawable;vmg_talvovan_delete_email"));
                deleteView.setPadding(padding, 0, 0, 0);
                deleteView.setTag(null);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) {
                            return;
                        }

                        ConfirmDialog dialog = new ConfirmDialog("Пометка",
                                "Удалить изображение?",
                                2, -1);

                        DialogActivity.showDialog(activity
                                , dialog, new ConfirmDialog.ConfirmDialogListener() {
                            @Override
                            public void onResult(ConfirmDialog dialog, int id) {
                                if (id == 2) {
                                    previewLayout.removeView(panelLayout);
                                    hidePreviewsIfEmpty();
                                }
                            }
                        }, false);
                    }
                });
                panelLayout.addView(imageView);
                panelLayout.addView(deleteView);

                if (previewLayout != null) {
                    previewLayout.addView(panelLayout);
                    previewLayout.setVisibility(View.VISIBLE);
                }

                // The Uri is recorded only after its panel exists, so a failed attempt can be
                // tried again.
                previewUris.put(objectUri, contentType);
            }

        } catch (Exception e) {
            Logger.error(e);
            Logger.warn("OUMARKSF", String.format("error when adding preview for uri=%s type=%s",
                    objectUri.toString(), contentType));
        }
    }

    /**
     * Открывает панель поиска с подстановкой текста
     *
     * @param requestText - текст, который нужно указать в строке
     */
    public void openWithText(String requestText) {
        if (requestText == null || requestText.length() <= 0) {
            return;
        }
        // Setting the flag keeps the first-focus scroll from undoing the jump to the first match.
        scrolledToTop = true;
        setSearchMode(true, requestText);
    }

    /**
     * Rebuilds all previews and attachedUrls from an attachment block that lists images between
     * [img] and [/img] markers.
     */
    public void loadPreviews(String attachmentText) {
        if (previewLayout == null) {
            return;
        }
        previewLayout.removeAllViews();
        int imgCount = 0;
        attachedUrls.clear();
        if (attachmentText != null && attachmentText.length() > 0) {
            StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(attachmentText);
            while (!tokenizer.isEnd()) {
                tokenizer.readUntil("[img]");
                String imgUrl = tokenizer.readUntil("[/img]");
                // addPreview rejects empty strings, so an empty piece adds no panel.
                boolean isImageAdded = addPreview(imgUrl);
                if (isImageAdded) {
                    attachedUrls.add(imgUrl);
                    imgCount++;
                }
            }
        }
        // With no images the area is hidden and its height reset.
        if (imgCount == 0) {
            previewLayout.setVisibility(View.GONE);
            updatePreviewHeight();
        } else {
            previewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ищет все вхождения строки из поля поиска в тексте редактора
     */
    public void runSearch() {
        String searchStr = null;

        if (searchEdit != null) {
            Editable editable = searchEdit.getEditableText();
            if (editable != null) {
                searchStr = editable.toString();
            }
        }

        // An empty query leaves the current search state as it is.
        if (searchStr == null || searchStr.length() == 0) {
            return;
        }
        textEditor.setShowSelection(false);

        searchQuery = searchStr;

        // Matches are found case-insensitively by findMatches and written into the shared list in
        // place.
        if (searchPositions != null) {
            synchronized (searchPositions) {
                searchPositions.clear();
                searchPositions.addAll(findMatches(searchQuery, textEditor.getText()));
            }
        }

        // With no hits a toast appears, and when the search bar is open updateSearchCounter hides
        // the counter row.
        if (searchPositions.size() == 0) {
            Toast.makeText(activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
            updateSearchCounter();
        } else {

            // убираем клавиатуру только когда поиск возвращает результаты
            BaseActivity.hideKeyboard(activity, textEditor);

            textEditor.setSearchStr(searchQuery);
            textEditor.setShowSelection(true);

            // With hits, the editor scrolls to the first one.
            jumpToMatch(0);
        }
    }

    /**
     * Переходит к вхождению с номером nextIndex, найденному при
     * поиске в редакторе
     * @param nextIndex - порядковый номер вхождения, с нуля
     * @return - результат операции
     */
    public boolean jumpToMatch(int nextIndex) {
        if (searchPositions.size() == 0) {
            return false;
        }

        if (nextIndex < 0 || nextIndex >= searchPositions.size()) {
            return false;
        }

        // An exception while reading the position is logged and treated as a failed jump.
        int charPosition = -1;
        try {
            charPosition = searchPositions.get(nextIndex);
        } catch (Exception e) {
            Logger.error(e);
        }

        if (charPosition < 0) {
            return false;
        }

        // A negative offset means the editor could not map the position to a scroll offset, so
        // nothing moves.
        int scrollOffset = textEditor.getScrollYForOffset(charPosition);
        if (scrollOffset < 0) {
            return false;
        }
        scrollView.scrollTo(0, scrollOffset);
        // Set after scrolling, so updateSearchCounter can keep this match when it is on screen.
        matchIndex = nextIndex;
        updateSearchCounter();
        return true;
    }

    /**
     * Same decision as saveIfNeeded, but the follow-up is nextAction instead of the change
     * listener, and the baseline fields are brought up to date after a save. It returns true when
     * no dialog was shown; nextAction has not run then and the caller runs it.
     */
    public boolean saveThen(final Runnable nextAction) {
        boolean result = true;

        boolean markDefined = markId >= 0;
        final MarkState state = collectState();
        switch (state.action) {

            case 1:
                String newText;
                boolean textSame;
                if (markDefined) {
                    newText = state.text;
                    textSame = savedText.equals(newText);
                } else {
                    newText = "";
                    textSame = false;
                }

                // Unchanged text on an existing mark is written silently and true is returned
                // without running nextAction.
                if (textSame) {
                    if (markDefined) {
                        AlarmHandler.updateMark(element, markId,
                                newText,
                                state.flagIndex, state.reminderTime);
                        AlarmHandler.setReminderRule(element, elemType, elemId, state.reminderRule);
                        AlarmHandler.setMarkLink(element, elemType, elemId,
                                favorite,
                                null, null, null, null, null);
                        return result;
                    }
                    break;
                }

                ConfirmDialog dialog = new ConfirmDialog("Пометка",
                        "Сохранить изменения в тексте пометки?",
                        2, -3, -1);

                final boolean hadId = markDefined;
                DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog dialog, int id) {
                        // -3 skips saving but still runs nextAction; any id other than 2 or -3
                        // returns without running it.
                        if (id != -3) {
                            if (id != 2) {
                                return;
                            }
                            if (!hadId) {
                                ContactItem.Entry userAlarmEntry = reminderId > 0
                                        ? AlarmHandler.getAlarms().get(reminderId)
                                        : null;
                                String markText = getCurrentText(true);

                                markId = AlarmHandler.createMark(element, markText,
                                        state.flagIndex, state.reminderTime,
                                        userAlarmEntry,
                                        "",
                                        false,
                                        null, null, null
                                );
                                // After the write the stored text is loaded back into the editor
                                // and previews, and savedText, flagIndex and reminderTime follow
                                // it, so a collectState right after compares against what was just
                                // stored.
                                applyMarkText(markText, false);
                                savedText = markText;
                                flagIndex = state.flagIndex;
                                reminderTime = state.reminderTime;
                                // A new mark starts without a favourite link.
                                favorite = false;
                            }
                            else {
                                String markText = getCurrentText(true);
                                AlarmHandler.updateMark(element,
                                        markId, markText,
                                        state.flagIndex, state.reminderTime
                                );
                                AlarmHandler.setReminderRule(element, elemType, elemId, state.reminderRule);
                                AlarmHandler.setMarkLink(element, elemType, elemId,
                                        favorite,
                                        null, null, null, null, null);
                                applyMarkText(markText, false);
                                savedText = markText;
                                flagIndex = state.flagIndex;
                                reminderTime = state.reminderTime;
                            }
                            reminderRule = state.reminderRule;
                        }

                        if (nextAction != null) {
                            nextAction.run();
                        }
                    }
                }, false);
                break;

            // For an existing empty mark, nextAction runs after the delete prompt whatever the
            // answer.
            case -1:

                if (markDefined) {
                    ConfirmDialog laDialog = new ConfirmDialog("Пометка",
                            "Не задано ни одно из полей, удалить заметку?",
                            2, -3);

                    DialogActivity.showDialog(activity, laDialog, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog dialog, int id) {
                            if (id == 2) {
                                AlarmHandler.deleteMark(element, markId);
                            }
                            if (nextAction != null) {
                                nextAction.run();
                            }
                        }
                    }, false);
                    break;
                }
                return result;

            default:
                return result;
        }

        return false;
    }

    /**
     * Перейти к следующему или предыдущему вхождению
     * в результатах поиска
     *
     * @param stepForward - true для перемещения к следующему,
     * false - к предыдущему вхождению
     */
    public boolean stepMatch(boolean stepForward) {
        // Needs a chosen match and at least one position.
        if (matchIndex < 0 || searchPositions.size() == 0) {
            return false;
        }
        int nextIndex = matchIndex;

        // при единственном вхождении переходим к нему же
        if (searchPositions.size() != 1) {
            // From match 2 of 3 (index 1), forward gives index 2 and back gives 0; stepping past
            // either end returns false.
            nextIndex += stepForward ? 1 : -1;
            if (nextIndex < 0 || nextIndex >= searchPositions.size()) {
                return false;
            }
        }
        return jumpToMatch(nextIndex);
    }

    /**
     * action: -1 - нечего хранить, 0 - нет изменений, 1 - есть изменения
     */
    public MarkState collectState() {
        // Reads the current flag, the reminder tag and the text, with the attachments listed
        // without encoding, from the widgets.
        int flagObj = getSelectedFlag();
        String reminderRuleObj = getReminderValue();
        String text =  getCurrentText(false);

        // The same favourite test the constructor used, so favorite != favoriteNow is true after
        // the user toggled the star.
        boolean favoriteNow = getReminderStatus() == 1;

        // A numeric tag is the time and a non-numeric one the rule: tag "600" gives time 600 and
        // rule null, a rule string gives time 0 and that rule.
        int time = StringUtils.parseIntOrDefault(reminderRuleObj, 0);
        String rule = time > 0 ? null : reminderRuleObj;
        int action = 0;

        // The text here includes the attachment list from collectAttachments(false), so picked or
        // linked images count toward it.
        if (flagObj == 0 && time == 0 && rule == null
                && text.equals("") && favoriteNow == false) {
            action = -1;
        }
        else if (flagObj != flagIndex ||
                time != reminderTime ||
                !StringUtils.equalsSafe(rule, reminderRule) ||
                !text.equals(savedText) ||
                favorite != favoriteNow) {

            // Any difference from the stored baseline marks the state as changed; otherwise action
            // stays 0.
            action = 1;
        }

        return new MarkState(action, flagObj, time, rule, text);
    }

    public void setShowMarkLink(boolean showMarkLink) {
        this.showMarkLink = showMarkLink;
    }

    public void onSchedule() {
        if (scheduleListener != null) {
            // The delay argument is the seconds until reminderTime, 0 when it is due or unset.
            scheduleListener.onScheduled(elemType, elemId, 3,
                    Math.max(0L, reminderTime - System.currentTimeMillis() / 1000L));
        }
    }

    public void closeEditor(boolean value) {
    }

    public void notifyClosed() {
        if (closeListener != null) {
            closeListener.onClosed();
        }
    }

    public void notifyFinished() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    /**
     * Answers only for an id whose server and numeric parts equal targetType and targetId; any
     * other id gets null.
     */
    public String getPreviewText(Logger.ElementId markId) {
        if (markId == null
                || markId.serverId != targetType
                || markId.numId != targetId) {
            return null;
        }
        return buildAttachmentXml();
    }

    /**
     * Uses the same ids as getActionTitle and onMenuAction; every action is off until the mark has
     * an id.
     */
    public boolean isActionEnabled(int action) {
        if (markId < 0) {
            return false;
        }
        boolean result = false;
        switch (action) {
            case 10022:
                result = reminderId > 0;
                break;
            case 10023:
                result = element != null;
                break;
            case 10024:
            case 10025:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    // Разбирает текст пометки на блок вложений [attachments]...[/attachments]
    // и собственно текст, который помещается в редактор
    public void applyMarkText(String text, boolean clearAttachments) {
        if (textEditor == null) {
            return;
        }

        // A null text is treated as empty.
        String markText = StringUtils.orEmpty(text, "");
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(markText);

        String attachmentText = "";
        // Only a block at the very start of the text is taken as attachments; otherwise the whole
        // text is body and the attachment text is empty, which clears the previews.
        if (markText.startsWith("[attachments]")) {
            tokenizer.readUntil("[attachments]");
            attachmentText = tokenizer.readUntil("[/attachments]");
        }

        bodyText = tokenizer.rest();
        attachmentsText = attachmentText;

        pendingText = "";

        textEditor.setText(bodyText);
        // Previews and attachedUrls are rebuilt from the block on every call.
        loadPreviews(attachmentText);

        // Links in the text become clickable and take the link color.
        textEditor.setMovementMethod(LinkMethods.getMovementMethod(activity));
        textEditor.setLinkTextColor(ViewUtils.LINK_COLOR);

        StringUtils.trimText(textEditor.getText(), true);

        textEditor.dismissInput();

        if (sourceLayout != null) {
            sourceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null for unknown ids and for a mark that was never stored.
     */
    public String getActionTitle(int action) {
        if (markId < 0) {
            return null;
        }
        String actionTitle = null;
        switch (action) {
            case 10022:
                actionTitle = "В папку пометки";
                break;
            case 10023:
                actionTitle = element != null
                        ? "Пометки к " + element.getTitle()
                        : "Пометки к элементу";
                break;
            case 10024:
                actionTitle = "Добавить изображение";
                break;
            case 10025:
                actionTitle = "Удалить пометку";
                break;
            default:
                break;
        }
        return actionTitle;
    }

    /**
     * Shows or hides the alarm block; while active, the clock icon pulses.
     */
    public void updateAlarm(boolean active) {
        if (alarmLayout == null || alarmImage == null) {
            return;
        }

        if (active) {
            int updateActive = ViewAnimators.updateTarget(111,
                    alarmImage, true, "oneMarkAlarm", activity);
            // A negative result from ViewAnimators.updateTarget leaves the icon as it is; a
            // positive one also resets its drawable.
            if (updateActive >= 0) {
                if (updateActive > 0) {
                    alarmImage.setImageDrawable(ResourceUtils.getDrawableByName(
                        "$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"
                    ));
                }

                alarmImage.setVisibility(View.VISIBLE);
                BaseActivity.startPulse(alarmImage);
            }
        } else {
            int updateActive = ViewAnimators.updateTarget(111,
                    alarmImage, false, "oneMarkAlarm", activity);

            // On deactivation a result of 0 resets pivot and rotation, so the icon is upright the
            // next time.
            if (updateActive == 0) {
                alarmImage.setPivotX(0.0f);
                alarmImage.setPivotY(0.0f);
                alarmImage.setRotation(0.0f);
            }

            alarmImage.setVisibility(View.GONE);
        }

        alarmLayout.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true only when an image refresh set at least one image; a remote deletion returns
     * false after its toast.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {

            // Re-reads the mark row after a sync change and offers to take the stored version.
            case Sync.MSG_MARK_CHANGED:
            {
                Cursor nearbyCursor = null;

                boolean isFound = false;
                boolean isDeleted = false;
                int availableVersion = -1, availableFlag = 0, availableTime = 0;
                String availableRule = null;
                String availableText   = "";

                try {
                    nearbyCursor = AppDataManager.query(
                            Queries.MarkTable.select("*", markId));

                    if (nearbyCursor != null && nearbyCursor.moveToFirst()) {
                        isFound = true;
                        // Columns are read by index: 0 and 1 feed the rule lookup, 8 is the
                        // version, 11 the flag, 12 the time, 13 the text, and a negative value in
                        // 10 means deleted.
                        availableRule =
                                AlarmHandler.getReminderRule(nearbyCursor.getInt(0),
                                        nearbyCursor.getInt(1));
                        availableVersion = nearbyCursor.getInt(8);
                        availableFlag    = nearbyCursor.getInt(11);
                        availableTime    = nearbyCursor.getInt(12);
                        availableText    = nearbyCursor.getString(13);
                        isDeleted = nearbyCursor.getInt(10) < 0;
                    }
                }
                catch (Exception e)
                {
                    // ошибки чтения не прерывают проверку
                }
                finally {
                    // Closed in every case, read errors included.
                    if (nearbyCursor != null) {
                        nearbyCursor.close();
                    }
                }

                // An error raised before the first row is reached leaves isFound false, so it is
                // reported the same way as a deletion.
                if (!isFound || isDeleted) {
                    Logger.warn("OMRC", String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s",
                            markId, String.valueOf(isFound), String.valueOf(isDeleted)));

                    Toast.makeText(activity, "Пометка удалена с другого устройства!", Toast.LENGTH_LONG).show();
                    return false;
                }

                boolean updateDate = availableVersion > serverVersion;
                boolean updateText = isTextChanged(availableText);

                // The prompt appears only when the stored version is newer and the stored text
                // differs from savedText; a newer version with the same text changes nothing here.
                if (updateDate && updateText) {
                    String dateOp = updateDate
                            ? String.format("old=%d -> new=%d", serverVersion, availableVersion)
                            : "";
                    String textOp = updateText
                            ? String.format("old=\"%s\" -> new=\"%s\"",
                                    StringUtils.orEmpty(savedText, "(null)"),
                                    StringUtils.orEmpty(availableText, "(null)"))
                            : "";
                    Logger.debug("OMRC", String.format("mark inc_id=%d changed date=%s text=%s",
                            markId, dateOp, textOp));

                    String text =
                            "Получена другая версия пометки. Актуализировать ее?\r\n" +
                                    " Внимание - при актуализации текущие изменения могут быть утеряны!";
                    ConfirmDialog dialog = new ConfirmDialog("Пометка",
                            text,
                            2, -1
                    );

                    final int actualFlag      = availableFlag;
                    final int actualReminder  = availableTime;
                    final String actualRule   = availableRule;
                    final String actualText   = availableText;
                    final int actualVersion   = availableVersion;

                    DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog dialog, int id) {
                            // Accepting closes search, shows the stored flag, reminder and text
                            // without saving them, and makes them the new baseline, version
                            // included.
                            if (id == 2) {
                                setSearchMode(false, null);
                                setFlagIndex(actualFlag, false);
                                setReminder(actualReminder, actualRule, false);
                                applyMarkText(actualText, false);
                                flagIndex = actualFlag;
                                reminderTime = actualReminder;
                                reminderRule = actualRule;
                                serverVersion = actualVersion;
                                savedText = actualText;
                            }
                        }
                    }, false);
                }
                break;
            }

            // For messages 65 and 67 the stored flag and time, the current rule and the favourite
            // state are shown without saving, then the header is refreshed.
            case 65:
            case 67:
            {
                Cursor nearbyCursor = null;

                try {
                    nearbyCursor = AppDataManager.query(
                            Queries.MarkTable.select("*", markId));

                    if (nearbyCursor != null && nearbyCursor.moveToFirst()) {
                        int storedFlag = nearbyCursor.getInt(11);
                        int storedTime = nearbyCursor.getInt(12);
                        setFlagIndex(storedFlag, false);
                        setReminder(storedTime, AlarmHandler.getReminderRule(elemType, elemId), false);
                        // The star follows the same test the constructor uses.
                        setFavorite(getReminderStatus() == 1);
                    }
                }
                catch (Exception e)
                {
                    // ошибки чтения игнорируются
                } finally {
                    if (nearbyCursor != null) {
                        nearbyCursor.close();
                    }
                }

                updateMarkInfo();
                break;
            }

            // Only URLs listed by loadPreviews are refreshed.
            case ImageLoader.MSG_IMAGE_LOADED:
            {
                Object obj = msg.obj;
                if (obj instanceof String) {
                    String url = (String) obj;
                    if (attachedUrls.contains(url)) {
                        return refreshPreviewImages(url) > 0;
                    }
                }
                break;
            }

            default:
                break;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery or camera result goes on; getResultCode returns 2 for the
        // camera, which the collector is told below.
        int resultCodeEx = getResultCode(requestCode, resultCode);
        if (resultCodeEx <= 0) {
            return;
        }

        LinkedHashMap<Object, String> attachedList = new LinkedHashMap<Object, String>();
        boolean isCamera = resultCodeEx == 2;

        // A non-empty error text stops here with a toast, and nothing is added.
        String errorMessage = AttachmentCollector.errorMessage(AttachmentCollector
                    .collect(activity, attachedList, data, isCamera, 12));
        if (errorMessage.length() > 0) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // Each collected Uri with its type becomes a preview; addPreviewUri ignores ones already
        // shown.
        for (Map.Entry<Object, String> entryItem : attachedList.entrySet()) {
            addPreviewUri(entryItem.getKey(), entryItem.getValue());
        }
    }

    /**
     * The dialog paths notify from their own listeners, so the change listener is called here only
     * when saveIfNeeded returns true.
     */
    public void saveAndFinish() {
        if (saveIfNeeded()) {
            notifyFinished();
        }
    }

    /**
     * Every call, opening or closing, clears the query, the matches, the highlight and the
     * counter.
     */
    public void setSearchMode(boolean useSearch, final String requestText) {
        isSearching = useSearch;

        if (textEditor != null) {
            textEditor.setShowSelection(false);
            textEditor.setSearchStr(null);
        }

        searchQuery = "";
        searchPositions.clear();
        updateSearchCounter();

        if (searchCounterLayout != null) {
            searchCounterLayout.setVisibility(View.GONE);
        }

        if (searchBar != null) {

            // On open, the field is filled with requestText or cleared.
            if (isSearching && searchEdit != null) {
                if (requestText != null && requestText.length() != 0) {
                     searchEdit.setText(requestText);
                }
                else {
                    searchEdit.setText("");
                }
            }

            searchBar.setVisibility(!isSearching ? View.GONE : View.VISIBLE);

            // Focus, keyboard and search wait 100 ms after the visibility change; the runnable
            // reads isSearching when it runs, so after a quick toggle the latest mode wins.
            searchBar.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (searchEdit != null) {

                        if (isSearching) {
                            // With a preset text the caret goes to its end and the search runs at
                            // once; otherwise the field takes focus and the keyboard opens.
                            if (requestText != null && requestText.length() != 0) {
                                searchEdit.setSelection(requestText.length());
                                runSearch();
                            }
                            else {
                                searchEdit.requestFocus();
                                BaseActivity.showKeyboard(activity, searchEdit);
                            }
                        }
                        else {
                            BaseActivity.hideKeyboard(activity, searchEdit);
                        }
                    }
                }
            }, 100L);
        }
    }

    /**
     * Otherwise follows the same save decision as saveAndFinish.
     */
    public void onBackPressed() {
        if (isLoadingPreviews()) {
            closeEditor(false);
            return;
        }
        if (saveIfNeeded()) {
            notifyFinished();
        }
    }

    public void onTrimMemory(int level) {
    }

    public void onWindowVisibility(int visibility)
    {
    }

    public void onConfigurationChanged(Configuration config) {
    }

    /**
     * The keyboard is about to hide or show, so the visible part of the text changes: the search
     * counter follows it.
     */
    public void beforeKeyboardHide(int keyboardHeight) {
        updateSearchCounter();
    }

    public void beforeKeyboardShow(int keyboardHeight) {
        updateSearchCounter();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults) {

        Logger.debug("MEAct", "onRequestPermissionsResult");

        // Only the code used by the gallery menu item is handled.
        if (requestCode == 19) {

            Logger.debug("OUMF", "onRequestPermissionsResult code is ok");

            if (Logger.isSdkAtLeast(android.os.Build.VERSION_CODES.JELLY_BEAN)) {

                // The permission is checked again instead of reading grantResults; when granted
                // the gallery opens, otherwise a toast explains the refusal.
                final int result = androidx.core.content.ContextCompat
                        .checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

                if (result != PackageManager.PERMISSION_GRANTED) {
                    Logger.verbose("OUMF", "onRequestPermissionsResult ! permission denied !");
                    Toast.makeText(activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
                } else {
                    openGalleryAttach();
                }
            }
        }
    }

    /**
     * Clears touches counted before the pause, so a later programmatic flag selection is not taken
     * as the user's; setReminder runs again without saving, so the alarm block appears if the
     * reminder fell due meanwhile.
     */
    public void onResume() {
        touchCount = 0;
        applyFontSize();
        setReminder(reminderTime, reminderRule, false);
    }


    /**
     * Posted so it runs after layout; it is skipped once scrolledToTop is set and does not set
     * that flag itself.
     */
    public void scrollToTop()
    {
        touchCount = 0;

        if (!scrolledToTop) {
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollView != null) {
                            scrollView.scrollTo(0,0);
                        }
                    }
                });
            }
        }
    }

    /**
     * On the first gain of focus it waits through BaseActivity.runWhenReady, posts to the editor,
     * then scrolls to the top and sets scrolledToTop so this happens only once.
     */
    public void onFocusChanged(boolean value) {
        if (value && !scrolledToTop) {
            BaseActivity.runWhenReady(activity, new Runnable() {
                @Override
                public void run() {
                    if (textEditor != null && scrollView != null) {
                        textEditor.post(new Runnable() {
                            @Override
                            public void run() {
                                if (scrollView != null) {
                                    scrollView.scrollTo(0, 0);
                                    scrolledToTop = true;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns true when the action was started, even when a dialog settles the rest later; nothing
     * is handled before the mark has an id.
     */
    public boolean onMenuAction(int itemId) {
        if (markId < 0) {
            return false;
        }
        switch (itemId) {
            case 10022:
                if (reminderId > 0) {
                    BaseActivity.openMessage(activity, element, reminderId, false);
                    return true;
                }
                break;
            case 10023:
                if (element != null) {
                    BaseActivity.openElement(activity, element, false);
                    return true;
                }
                break;
            case 10024:
                if (attachButton != null) {
                    // performClick runs the attach listener, so the menu action opens the same
                    // camera and gallery popup.
                    attachButton.performClick();
                    return true;
                }
                break;
            case 10025:
                ConfirmDialog dialog = new ConfirmDialog("Пометка",
                        "Удалить пометку?",
                        2, -1);

                DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog dialog, int id) {
                        // A confirmed delete closes the panel through the close listener.
                        if (id == 2) {
                            AlarmHandler.deleteMark(element, markId);
                            notifyClosed();
                        }
                    }
                }, false);
                return true;
            default:
                break;
        }
        return false;
    }

    // Обходит все превью: для URL берется адрес как есть,
    // для Uri при сохранении изображение сжимается и получает локальный адрес загрузки
    public String collectAttachments(boolean contentToSave) {
        // Returns "" when there are no previews or none of them produced an item.
        String attachmentsValue = "";
        if (previewLayout != null && previewLayout.getChildCount() != 0) {

            int childCount = previewLayout.getChildCount();

            // Read once before the loop; for a mark being created it is still -1, because
            // getCurrentText(true) runs before createMark assigns the id.
            int currId = markId;
            ContentResolver resolver = null;
            UrlListBuilder result = UrlListBuilder.create();
            int counter = 0;

            for (int index = 0; index < childCount; index++) {

                View previewLayoutView = previewLayout.getChildAt(index);
                if (previewLayoutView == null) {
                    continue;
                }

                Object tagObj = previewLayoutView.getTag();
                if (tagObj == null) {
                    continue;
                }

                // URL panels are listed unchanged.
                if (tagObj instanceof String) {
                    String urlString = (String)tagObj;
                    result.add(urlString, urlString);
                    continue;
                }

                if (!(tagObj instanceof Uri)) {
                    continue;
                }

                // Without saving, a picked image is listed by its Uri string, which is what
                // collectState compares.
                if (!contentToSave) {
                    String uri = ((Uri)tagObj).toString();
                    result.add(uri, uri);
                    continue;
                }

                // A Uri without a recorded type is left out.
                String contentType = previewUris.get(tagObj);
                if (contentType == null) {
                    continue;
                }

                if (resolver == null) {
                    resolver = activity.getContentResolver();
                }

                Uri uri = (Uri)tagObj;

                String loggedType = "";
                InputStream stream = null;
                try {
                    stream = resolver.openInputStream(uri);
                    // The extension comes from the MIME type: "image/png" gives png and PNG
                    // output, "image/jpeg" gives jpeg and JPEG output, and a bare "image/" falls
                    // back to jpg.
                    String extension = contentType.replace("image/", "");
                    if (extension.length() == 0) {
                        extension = "jpg";
                    }

                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                    if (extension.toLowerCase().contains("png")) {
                        compressFormat = Bitmap.CompressFormat.PNG;
                    }

                    loggedType = contentType;
                    // The stream is scaled by DisplayUtils with 1600 and the chosen format before
                    // encoding.
                    InputStream scaledStream = DisplayUtils
                            .scaleImageToStream(stream, 1600, compressFormat);

                    ImageEncoder encoder = new ImageEncoder();
                    try {
                        encoder.setSource(scaledStream);
                        encoder.setRotation(0);

                        // The upload name combines the target ids, the mark id, a running counter,
                        // the content type and the encoded data; the counter advances only for
                        // names built without error.
                        String localUrl = ImageLoader.buildUploadName("MARKS",
                                targetType, targetId,
                                currId, counter, contentType, encoder.getEncodedData());
                        counter++;

                        result.add(localUrl, localUrl);
                    }
                    catch (Exception e) {
                        Logger.error(e);
                        Logger.warn("MEA", String.format("getattachments except getting localUrl "
                                        + "currUri=%s ext=%s content=%s",
                                uri.getPath(),
                                extension,
                                StringUtils.orEmpty(contentType, "(null)")));
                    }
                }
                catch (Exception e) {
                    // Failures are logged and that image is left out; the other previews still go
                    // into the list.
                    Logger.error(e);
                    Logger.warn("MEA", String.format("getattachments except processing image obj=%s content=%s",
                            tagObj.toString(), StringUtils.orEmpty(loggedType, "(null)")));
                }
                finally {
                    // The input stream is closed in every case.
                    closeQuietly(stream);
                }
            }

            if (result.hasItems()) {
                attachmentsValue = result.build();
            }
        }
        return attachmentsValue;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Most cases return; only save, when the state can be stored, and cancel fall through to
        // notifyClosed at the end.
        switch (v.getId()) {

            case R.id.activityMarkEditBtnSave: {

                MarkState state = collectState();
                switch (state.action) {

                    // An empty state is refused with a toast and the panel stays open.
                    case -1:
                        Toast.makeText(activity, "Надо задать текст, цвет или дату напоминания"
                                , Toast.LENGTH_LONG).show();
                        return;

                    case 0:
                        // нет изменений
                        break;

                    case 1:
                        // A mark not created yet is created; getCurrentText(true) encodes picked
                        // images before the text is stored.
                        if (markId < 0) {
                            markId = AlarmHandler.createMark(element, getCurrentText(true), state.flagIndex, state.reminderTime,
                                    reminderId > 0 ? AlarmHandler.getAlarms().get(reminderId) : null, "", false, null, null, null);
                            notifyModified();
                            break;
                        }
                        // For an existing mark, text, flag and time are written, then the rule and
                        // the favourite link.
                        AlarmHandler.updateMark(element, markId, getCurrentText(true),
                                state.flagIndex, state.reminderTime);
                        AlarmHandler.setReminderRule(element, elemType, elemId, state.reminderRule);
                        AlarmHandler.setMarkLink(element, elemType, elemId,
                                favorite,
                                null, null, null, null, null);
                        notifyModified();
                        break;

                    default:
                        return;
                }
                break;
            }

            // Clears the reminder and saves: -1 ends up stored as time 0 with a null rule.
            case R.id.activityMarkEditMarkAlarmCancelBtn:
                setReminder(-1, null, true);
                return;

            // Cancel writes nothing and closes the panel.
            case R.id.activityMarkEditBtnCancel: {
                break;
            }

            case R.id.activityMarkEditBtnDelete: {
                ConfirmDialog dialog = new ConfirmDialog("Пометка",
                        "Удалить пометку?",
                        2, -1);

                DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onResult(ConfirmDialog dialog, int id) {
                        if (id == 2) {
                            AlarmHandler.deleteMark(element, markId);
                            notifyClosed();
                        }
                    }
                }, false);

                return;
            }

            case R.id.activityMarkEditMarkAlarmProlongBtn:
                // без разрешения на точные будильники открываем системные настройки
                if (!ReminderDialog.canScheduleExactAlarms(activity)) {
                    BaseActivity.startActivityWithLog(activity,
                            new Intent(
                                    android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:" + activity.getPackageName())
                            )
                    , "activityMarkEditMarkAlarmProlongBtn");
                    return;
                }
                showReminderMenu();
                return;

            // Any part of the flag row opens the flag popup.
            case R.id.activityMarkEditMarkFlagColor:
            case R.id.activityMarkEditMarkFlagDropdownImg:
            case R.id.activityMarkEditMarkFlagLayout:
            case R.id.activityMarkEditMarkFlagText:
                showFlagMenu(true);
                return;

            case R.id.activityMarkEditMarkReminder:
            case R.id.activityMarkEditMarkReminderDropdownImg:
            case R.id.activityMarkEditMarkReminderLayout:
            case R.id.activityMarkEditMarkReminderText:
            {
                // The dialog starts from the current tag: a numeric tag becomes the time, anything
                // else the rule.
                String reminderRuleObj = getReminderValue();
                int reminderTimeObj = StringUtils.parseIntOrDefault(reminderRuleObj, 0);
                if (reminderTimeObj > 0) {
                    reminderRuleObj = null;
                }
                else {
                    reminderTimeObj = 0;
                }

                ReminderDialog.showDefaultReminderDialog(activity,
                        reminderTimeObj, reminderRuleObj, true,
                            new ReminderDialog.ReminderCallback() {

                        @Override
                        public void onResult(int action, int time, String rule) {
                            if (action != 0) {
                                if (action != 1) {
                                    return;
                                }
                                time = -1;
                                rule = null;
                            }
                            setReminder(time, rule, true);
                        }
                    }
                );

                return;
            }

            default:
                return;
        }

        notifyClosed();
    }

    /**
     * A missing spinner, tag or number, or a negative value, gives flag 0.
     */
    public int getSelectedFlag() {
        int value = 0;
        if (flagSpinner != null) {
            String flagObj = (String)flagSpinner.getTag();
            value = flagObj != null
                    ? StringUtils.parseIntOrDefault(flagObj, 0)
                    : 0;
        }

        return value >= 0 ? value : 0;
    }

    /**
     * Returns the tag only when it is a String, and null otherwise, including before bindViews.
     */
    public String getReminderValue() {
        String reminderRuleObj = null;
        if (reminderSpinner != null) {
            Object obj = reminderSpinner.getTag();
            if (obj != null && (obj instanceof String)) {
                reminderRuleObj = (String)obj;
            }
        }
        return reminderRuleObj;
    }

    /**
     * Returns "" when there are no panels.
     */
    public String buildAttachmentXml() {
        if (previewLayout == null || previewLayout.getChildCount() == 0) {
            return "";
        }

        // Each panel with a URL or Uri tag adds an img_url_N element with its address and an
        // img_url_type_N element holding url or uri; N counts only such panels, so a URL panel
        // followed by a Uri panel gives indexes 0 and 1.
        int index = 0;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < previewLayout.getChildCount(); i++) {
            View childView = previewLayout.getChildAt(i);

            String objectUrl = null;
            String objectType = null;

            if (childView != null) {
                Object tagObj = childView.getTag();
                if (tagObj instanceof String) {
                    objectUrl = (String)tagObj;
                    objectType = "url";
                }
                else if (tagObj instanceof Uri) {
                    objectUrl = ((Uri)tagObj).toString();
                    objectType = "uri";
                }
            }

            if (objectUrl == null || objectType == null) {
                continue;
            }

            String openTagUrl = String.format("img_url_%d", index);
            builder.append(String.format("<%s>%s</%s>", openTagUrl, objectUrl, openTagUrl));

            String openTagUrlType = String.format("img_url_type_%d", index);
            builder.append(String.format("<%s>%s</%s>", openTagUrlType, objectType, openTagUrlType));

            index++;
        }
        // The count element closes the string, holding 0 when no panel had a usable tag.
        String openTagUrlCount = "img_count";
        builder.append(String.format("<%s>%d</%s>", openTagUrlCount, index, openTagUrlCount));
        return builder.toString();
    }

    /**
     * The attachment list goes before the editor text; with true, picked images are encoded, and
     * with false they are listed by Uri. Before bindViews it returns savedText.
     */
    public String getCurrentText(boolean forCreation) {
        String textToSave = savedText;
        if (textEditor != null) {
            textToSave =  collectAttachments(forCreation) + StringUtils.orEmpty(textEditor.getText().toString(), "");
        }
        return textToSave;
    }

    /**
     * Takes the loader's bitmap for the URL or a loading placeholder and scales it as
     * addPreviewUri does: 1000 x 3000 with a 1920 limit becomes 640 x 1920.
     */
    public Drawable loadPreviewDrawable(String imgUrl) {
        BitmapDrawable drawable = null;
        if (imgUrl != null && imgUrl.length() != 0) {
            int screenSize = Math.max(
                    ResourceUtils.getScreenSize().height,
                    ResourceUtils.getScreenSize().width);

            Bitmap bitmap = ImageLoader.loadBitmap(null, imgUrl);
            if (bitmap == null) {
                bitmap = ResourceUtils.toBitmap(ResourceUtils
                        .getDrawableByName("@drawable;vmg_empty;vmg_ic_img_loading"),
                        "vmg_ic_img_loading", true);
            }

            int heightValue = bitmap.getHeight();
            int widthValue  = bitmap.getWidth();

            int realSize = Math.max(heightValue, widthValue);

            if (realSize > screenSize) {

                int w = 0, h = 0;

                if (widthValue > heightValue) {
                    w = screenSize;
                    h = heightValue * screenSize / widthValue;
                } else {
                    h = screenSize;
                    w = widthValue * screenSize / heightValue;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }

            if (bitmap != null) {
                drawable = new BitmapDrawable(activity.getResources(), bitmap);
            }
        }

        return drawable;
    }

    /**
     * Case-insensitive and non-overlapping: each next search starts one query length after the
     * last hit, so "aa" in "aaaa" gives 0 and 2, not 0, 1 and 2.
     */
    public ArrayList<Integer> findMatches(String searchStr, Editable text) {
        ArrayList<Integer> matchList = new ArrayList<>();
        if (searchStr == null || searchStr.length() == 0) {
            return matchList;
        }
        if (text == null) {
            return matchList;
        }

        String searchSafeStr = searchStr.toLowerCase();
        String textSafeStr = null;
        // A failure converting the text returns no matches.
        try {
            textSafeStr = text.toString().toLowerCase();
        } catch (Exception e) {
        }
        if (textSafeStr == null) {
            return matchList;
        }

        int startIndex = textSafeStr.indexOf(searchSafeStr);
        int step = searchSafeStr.length();
        while (startIndex >= 0) {
            Integer obj = Integer.valueOf(startIndex);
            matchList.add(obj);
            startIndex = textSafeStr.indexOf(searchSafeStr, startIndex + step);
        }
        return matchList;
    }


    /**
     * -1 is Activity.RESULT_OK; request 114 (gallery) gives 1, 12 gives 2, which onActivityResult
     * treats as the camera, and anything else gives -1.
     */
    public int getResultCode(int requestCode, int resultCode) {
        if (resultCode != -1) {
            return -1;
        }
        if (requestCode == 114) {
            return 1;
        } else if (requestCode == 12) {
            return 2;
        }
        return -1;
    }

    /**
     * Скрыть панель превью, если в ней ничего не осталось
     */
    public void hidePreviewsIfEmpty() {
        // Resetting the height lets the scroll area fall back to WRAP_CONTENT.
        if (previewLayout != null && previewLayout.getChildCount() == 0) {
            previewLayout.setVisibility(View.GONE);
            updatePreviewHeight();
        }
    }

    /**
     * Accepts null; a failing close is logged and not thrown.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
