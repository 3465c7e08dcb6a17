/*
 * Shows and manages the marks of one element as a fragment, and leaves all list, filter, search
 * and send logic to a MarksPresenter. newInstance packs a FileTarget builder into arguments. On
 * the first onCreateView, initViews reads the element series, number, folder and start-mark ids,
 * builds the presenter with callbacks back into this fragment and its host activity, and hands it
 * every view of the inflated layout. After that, the lifecycle, permission, activity-result,
 * message and back-press events are forwarded to the presenter. Until initViews has built it, the
 * presenter is null: each delegate then logs the missing object instead of calling it.
 */
package app.messages;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapters.FileTarget;
import app.animation.BundleUtils;
import app.torvenor.MarksPresenter;

import contacts.ContactItem;
import listeners.ObjectOpenListener;
import logging.Logger;
import util.StringUtils;

import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.OneElementActivity;
import ru.talvovan.app_288000005791.R;
import ru.talvovan.app_288000005791.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000005791.utils.FlowLayout;

/** Элемент. Представление сообщений/папок с сообщениями. */
public class OneElementMarksFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created only in initViews, so it is null before the first onCreateView; every delegate below
     * checks for that.
     */
    private MarksPresenter controller;             // Контроллер (логика представления)
    private boolean viewsInitialized = false;
    /**
     * Element and start-mark ids as read from the arguments; -1 means not given. folderId and the
     * element pair are also overwritten by applyPendingState.
     */
    private int elementNum = -1, elementSer = -1, folderId = -1, startSerId = -1, startNumId = -1, startIncrementId = -1;

    /**
     * A null builder yields an empty arguments bundle, which leaves initViews to use the default
     * passed to each read. Any fields set on the builder are stored under the same keys that
     * initViews and applyPendingState read back.
     */
    public static OneElementMarksFragment newInstance(FileTarget.FileTargetBuilder array) {
        Bundle args = new Bundle();
        if (array != null) {
            args.putString("bundle_param_element", array.elementKey);
            args.putString("marks_try_open_reminder", array.tryOpenReminder);
            args.putString("marks_search_string", array.searchString);
            args.putInt("marks_folder_id", array.folderId);
            args.putInt("start_mark_increment_id", array.startMarkIncrementId);
            args.putInt("start_mark_ser_id", array.startMarkSerId);
            args.putInt("start_mark_num_id", array.startMarkNumId);
        }
        OneElementMarksFragment fragment = new OneElementMarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Получение ключа по серии и номеру элемента */
    public static String getMarksKey(int elementSer, int elementNum){
        // Builds the key from the series first, then the number; for example, series 3 and number
        // 7 give "3:7=marks". getTabName uses it with the presenter's copy of the ids.
        return String.format("%d:%d=marks", elementSer, elementNum);
    }

    /** Инициализация отображаемых данных и контролируемых элементов */
    public void initViews(final View rootView, Bundle savedInstanceState) {
        // This makes repeated calls no-ops. onCreateView clears the flag just before calling with a
        // freshly inflated view, so only a new view is bound again.
        if (viewsInitialized) return;         // Представление уже было проинициализировано - все данные уже отображены
        // Without a view there is nothing to bind; the flag stays false so a later call with a
        // real view can still initialise.
        if (rootView == null) return;

        String tryMarkSearchString = "";
        boolean needToTryOpenReminder = false;
        // Resets every id to -1 so that, when no arguments are found, the presenter receives the
        // unset values rather than leftovers from a previous binding.
        elementNum = elementSer = folderId = startSerId = startNumId = startIncrementId = -1;
        Logger.ElementId startId = null;

        Bundle arguments = resolveArguments(savedInstanceState);
        if (arguments != null) {
            String elementTarget = BundleUtils.readString(arguments, "bundle_param_element", "");
            // The element target string is turned into a series/number pair; the fragment's own
            // fields keep these values for saveState and getLogName.
            Logger.ElementId eId = ContactItem.parseElementId(elementTarget);
            elementSer = eId.ser;
            elementNum = eId.num;
            needToTryOpenReminder = BundleUtils.readBoolean(arguments, "marks_try_open_reminder", false);
            tryMarkSearchString = BundleUtils.readString(arguments, "marks_search_string", "");
            folderId = BundleUtils.readInt(arguments, "marks_folder_id", -1);
            startSerId = BundleUtils.readInt(arguments, "start_mark_ser_id", -1);
            startNumId = BundleUtils.readInt(arguments, "start_mark_num_id", -1);

            // A start mark is built only when both its series and number are non-negative;
            // otherwise startId stays null when it reaches the presenter.
            if ((startSerId >= 0) && (startNumId >= 0)) startId = new Logger.ElementId(startSerId, startNumId);
            startIncrementId = BundleUtils.readInt(arguments, "start_mark_increment_id", -1);
        }

        // The presenter receives the ids, the search string, the reminder flag and a set of
        // callbacks. It calls back into this fragment to open contacts, request storage
        // permission, signal by the fragment's tag, learn the screen size and react to mark
        // clicks.
        controller = new MarksPresenter(
                getHostActivity(),
                this,
                elementNum,
                elementSer,
                folderId,
                startId,
                startIncrementId,
                needToTryOpenReminder,
                tryMarkSearchString,
                15,
                new ObjectOpenListener() {
                    @Override
                    public void onObjectOpen(final ContactItem contact, int viewType) {
                        // Null contacts are ignored; others are queued with addTask.
                        if (contact != null) addTask(contact, 3);
                    }
                },
                new MarksPresenter.PermissionRequester(){
                    @Override
                    public void requestPermission(){
                        // The request uses code 15; Android returns the answer through
                        // onRequestPermissionsResult below, which passes it on to the presenter.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 15);
                    }
                },
                new MarksPresenter.StringCallback(){
                    @Override
                    public void onCallback(){
                        // The fragment's tag identifies the sender of the callback.
                        notifyStringCallback(getTag());
                    }
                },
                // Предоставление размеров экрана
                new MarksPresenter.ScreenSizeProvider(){
                    @Override
                    public Point provideScreenSize(){
                        // The size is computed each time the presenter asks, not cached here.
                        return getScreenSize();
                    }
                },
                new MarksPresenter.MarkClickListener(){
                    @Override
                    public void onMarkClick(int elementSer,int elementNum){
                        // The parameters shadow the fields, so the fragment's own ids are read
                        // through OneElementMarksFragment.this. For a mark of the element already
                        // shown, the host's info action is opened rather than the element itself.
                        if (
                                (OneElementMarksFragment.this.elementSer == elementSer)
                                        && (OneElementMarksFragment.this.elementNum == elementNum) ){
                            BaseActivity baseActivity = OneElementMarksFragment.this.getHostActivity();
                            // This action exists only on OneElementActivity hosts that already
                            // have an elementController; in any other case the click does nothing.
                            if (
                                    (baseActivity != null)
                                            && (baseActivity instanceof OneElementActivity) ){
                                if (   ((OneElementActivity)OneElementMarksFragment.this.getHostActivity()).elementController != null  ){
                                    ((OneElementActivity)OneElementMarksFragment.this.getHostActivity()).elementController.openAction(
                                            StringUtils.getResourceString(
                                                    baseActivity,
                                                    R.string.action_element_info
                                            ),
                                            null,
                                            false
                                    );
                                }
                            }
                        } else {
                            // A mark of a different element opens that element instead; note that
                            // this helper takes the number before the series.
                            BaseActivity.openElement(
                                    OneElementMarksFragment.this.getHostActivity(),
                                    elementNum,
                                    elementSer
                            );
                        }
                    }
                }
        );

        // Each view is looked up in the freshly inflated root. findViewById returns null for an id
        // missing from the layout, and that null would be passed straight to the presenter.
        LinearLayout otherUserMarksAlarmsLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksAlarmsLayout); // Лэйаут-сообщение-напоминание
        ImageView otherUserMarksAlarmImage = (ImageView) rootView.findViewById(R.id.otherUserMarksAlarmImage);  // Картинка на панели сообщения-напоминания (Лэйаут-сообщение-напоминание)
        TextView otherUserMarksAlarmCaption = (TextView) rootView.findViewById(R.id.otherUserMarksAlarmCaption);  // Текст сообщения-напоминания (Лэйаут-сообщение-напоминание)
        RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout) rootView.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView otherUserMarksAlarmAnimationCountText = (TextView) rootView.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        LinearLayout otherUserMarksBaseLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksBaseLayout);    // Лэйаут-подложка для всех отображаемых сообщений
        LinearLayout otherUserMarksFilterLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksFilterLayout);    // Лэйаут фильтров
        LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksDropFiltersImgLayout);    // Лэйаут-кнопка сброса фильтров
        ImageView otherUserMarksDropFiltersImg = (ImageView) rootView.findViewById(R.id.otherUserMarksDropFiltersImg);  // Картинка-кнопка сброса фильтров
        LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner otherUserMarksColorFilter = (Spinner) rootView.findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = (ImageView) rootView.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = (Spinner) rootView.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = (ImageView) rootView.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchBtnLay);  // Лэйаут-кнопка активации поиска в фильтрах
        ImageView otherUserMarksSearchBtnFromFilters = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchBtnFromFilters);  // Картинка-кнопка активации поиска в фильтрах
        LinearLayout otherUserMarksSearchLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchLayout);    // Лэйаут-поясочек поиска
        ImageView otherUserMarksSearchBtn = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText) rootView.findViewById(R.id.otherUserMarksSearchText);    // Поле ввода поиска в поясочке поиска
        ImageView otherUserMarksSearchProgress = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView otherUserMarksSearchBtnDefault = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView otherUserMarksSearchNavigationText = (TextView) rootView.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchClose = (ImageView) rootView.findViewById(R.id.otherUserMarksSearchClose);
        ScrollView otherUserMarksNoMarksScrollView = (ScrollView) rootView.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderButtonHide = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView otherUserMarksNoMarksCaptionText = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView otherUserMarksNoMarksAddMarkAddText = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout otherUserMarksListViewLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        ListView otherUserMarksListView = (ListView) rootView.findViewById(R.id.otherUserMarksListView);
        LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) rootView.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner otherUserMarksDummySpinner = (Spinner) rootView.findViewById(R.id.otherUserMarksDummySpinner);    // Фейковый спинер
        ImageButton otherUserMarksBtnFlag = (ImageButton) rootView.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton otherUserMarksBtnReminder = (ImageButton) rootView.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout otherUserMarksMarkTextLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener) rootView.findViewById(R.id.otherUserMarksMarkText);
        ImageView otherUserMarksMenuImg = (ImageView) rootView.findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout otherUserMarksBtnSendLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView otherUserMarksBtnSend = (ImageView) rootView.findViewById(R.id.otherUserMarksBtnSend);
        TextView otherUserMarksSendMarkPanelReminderText = (TextView) rootView.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView) rootView.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout) rootView.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        ImageView otherUserMarksAddMarkImg = (ImageView) rootView.findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) rootView.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView oneElementMarksFragmentPreloaderImageView = (ImageView) rootView.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
        LinearLayout otherUserMarksFavoriteLayout = (LinearLayout) rootView.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView otherUserMarksFavoriteImg = (ImageView) rootView.findViewById(R.id.otherUserMarksFavoriteImg);

        // Every argument is positional, so the order here must match the presenter's bindViews
        // parameter list exactly; one slot is passed null.
        controller.bindViews(
                otherUserMarksAlarmsLayout,
                otherUserMarksAlarmImage,
                otherUserMarksAlarmCaption,
                otherUserMarksAlarmAnimationLayout,
                otherUserMarksAlarmAnimationCountText,
                otherUserMarksBaseLayout,
                otherUserMarksFilterLayout,
                otherUserMarksDropFiltersImgLayout,
                otherUserMarksDropFiltersImg,
                otherUserMarksColorFilterLayout,
                otherUserMarksColorFilter,
                otherUserMarksColorFilterImage,
                otherUserMarksReminderFilterLayout,
                otherUserMarksReminderFilter,
                otherUserMarksReminderFilterImage,
                otherUserMarksSearchBtnLay,
                otherUserMarksSearchBtnFromFilters,
                otherUserMarksSearchLayout,
                otherUserMarksSearchBtn,
                otherUserMarksSearchEditLayout,
                otherUserMarksSearchText,
                otherUserMarksSearchProgress,
                otherUserMarksSearchBtnDefaultLayout,
                otherUserMarksSearchBtnDefault,
                otherUserMarksSearchNavigationLayout,
                otherUserMarksSearchNavigationText,
                otherUserMarksSearchNavigationNextBtn,
                otherUserMarksSearchNavigationPrevBtn,
                otherUserMarksSearchCloseLay,
                otherUserMarksSearchClose,
                otherUserMarksNoMarksScrollView,
                otherUserMarksNoMarksTotalLayout,
                otherUserMarksNoMarksCaptionTopLayout,
                otherUserMarksNoMarksReminderLayout,
                otherUserMarksNoMarksReminderMessage,
                otherUserMarksNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText,
                otherUserMarksNoMarksAddMarkLayout,
                otherUserMarksNoMarksAddMarkAddText,
                otherUserMarksNoMarksDummyBottomLayout,
                otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksListViewLayout,
                otherUserMarksListViewUpFolderLayout,
                otherUserMarksListViewCopyCutLayout,
                otherUserMarksListView,
                otherUserMarksSendMarkPanel,
                otherUserMarksDummySpinner,
                otherUserMarksBtnFlag,
                otherUserMarksBtnReminder,
                otherUserMarksMarkTextLayout,
                otherUserMarksMarkText,
                otherUserMarksMenuImg,
                otherUserMarksBtnSendLayout,
                otherUserMarksBtnSend,
                otherUserMarksSendMarkPanelReminderText,
                otherUserMarksSendAttachmentsScrollView,
                otherUserMarksSendAttachmentsPanel,
                null,
                otherUserMarksAddMarkImg,
                oneElementMarksFragmentPreloaderLayout,
                oneElementMarksFragmentPreloaderImageView,
                otherUserMarksFavoriteLayout,
                otherUserMarksFavoriteImg
        );

        // Set only after a full binding, so the early returns above leave initialisation open for
        // a later call.
        viewsInitialized = true;
    }

    /** Показать диалоговое окно создания папки */
    public void showCreateFolder() {
        // Before initViews there is no presenter, so the dialog is not shown and the miss is
        // logged.
        if (controller != null) controller.showCreateFolderDialog();
        else Logger.logMissingObject("elementMarksRepresentationController", "showCreateFolderDialog");
    }

    public void refresh() {
        // A refresh therefore opens the create-folder dialog whenever the presenter exists.
        showCreateFolder();
    }

    /** Приостановка фрагмента */
    @Override
    public void onPause() {
        // The framework's onPause runs before the presenter is told, matching the order used in
        // onResume, onStart and onStop.
        super.onPause();
        if (controller != null) controller.onPause();
        else Logger.logMissingObject("elementMarksRepresentationController", "onPause");
    }

    /** Результат запроса разрешений */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Also receives the answer to the code-15 storage request made by the presenter's
        // PermissionRequester callback.
        if (controller != null) controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else Logger.logMissingObject("elementMarksRepresentationController", "onRequestPermissionsResult");
    }

    /** Возобновление фрагмента */
    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) controller.onResume();
        else Logger.logMissingObject("elementMarksRepresentationController", "onResume");
    }

    /** Действие при переходе в состояние "Старт" */
    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) controller.onStart();
        else Logger.logMissingObject("elementMarksRepresentationController", "onStart");
    }

    /** Действие при переходе в состояние "Стоп" */
    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) controller.onStop();
        else Logger.logMissingObject("elementMarksRepresentationController", "onStop");
    }

    @Override
    public void onKeyboardHidden(int keyboardHeight) {
        // Only the base behaviour; the presenter is not told that the keyboard is hidden.
        super.onKeyboardHidden(keyboardHeight);
    }

    /** Сохранение состояния */
    @Override
    public void saveState(Bundle outState) {
        // Only the element target and folder are written. The folder comes from the presenter
        // through getFolderId, so it is -1 if the presenter does not exist yet.
        if(outState == null) return;
        // An exception while writing ends the save quietly; any key written before it stays in
        // outState.
        try{
            BundleUtils.writeString(outState, "bundle_param_element", ContactItem.buildElementTarget(elementSer, elementNum));
            BundleUtils.writeInt(outState, "marks_folder_id", getFolderId());
        } catch (Exception e) {}
    }

    /** Применение ожидающего состояния */
    @Override
    protected void applyPendingState(Bundle pendingState) {
        super.applyPendingState(pendingState);
        if (pendingState == null) return;

        // When the fragment already has valid ids, the current element target is passed as the
        // default. The found flag, not the value, decides whether the bundle really held the key.
        BundleUtils.BundleValue elementIdValue = BundleUtils.findString(pendingState, "bundle_param_element", (elementNum >= 0 && elementSer >= 0) ? ContactItem.formatElementTarget(elementSer, elementNum) : "");
        if (elementIdValue != null && elementIdValue.found) {
            Logger.ElementId eId = ContactItem.parseElementId(elementIdValue.stringValue);
            elementSer = eId.ser;
            elementNum = eId.num;
            // Both copies are updated so that getLogName (fragment fields) and getTabName
            // (presenter fields) keep naming the same element.
            if (controller != null) {
                controller.elementSer = elementSer;
                controller.elementNum = elementNum;
            }
        }
        // The reminder flag and the search string are kept only by the presenter; if it does not
        // exist yet, these two values are dropped.
        BundleUtils.BundleValue tryOpenReminderValue = BundleUtils.findBoolean(pendingState, "marks_try_open_reminder", false);
        if (tryOpenReminderValue != null && tryOpenReminderValue.found) {
            if (controller != null) controller.setTryOpenReminder(tryOpenReminderValue.booleanValue);
        }
        BundleUtils.BundleValue searchStringValue = BundleUtils.findString(pendingState, "marks_search_string", "");
        if (searchStringValue != null && searchStringValue.found) {
            if (controller != null) controller.setSearchString(searchStringValue.stringValue);
        }
        // The current folderId is the default, so a missing key leaves it unchanged; a found value
        // goes to both the fragment and the presenter.
        BundleUtils.BundleValue folderValue = BundleUtils.findInt(pendingState, "marks_folder_id", folderId);
        if (folderValue != null && folderValue.found) {
            folderId = folderValue.intValue;
            if (controller != null) controller.folderId = folderId;
        }
    }

    /** Ключ отметок текущего элемента */
    @Override
    public String getTabName() {
        // Reads the presenter's ids, which applyPendingState keeps in step with the fragment's.
        // With no presenter it returns an empty string after logging.
        if (controller != null) return getMarksKey(controller.elementSer, controller.elementNum);
        else {
            Logger.logMissingObject("elementMarksRepresentationController", "getActivityInfoForLast");
            return "";
        }
    }

    /** Строка-описание фрагмента */
    @Override
    public String getLogName(){
        // With series 3 and number 7 this gives "OneElementMarksFragment>element=3:7"; before any
        // arguments are read, both ids show as -1.
        return String.format("OneElementMarksFragment>%s", String.format("element=%d:%d", elementSer, elementNum));
    }

    /** Обработка нажатия «Назад»: true, если контроллер обработал событие */
    @Override
    public boolean shouldRetainState() {
        if (controller != null) {
            // Returns true when the presenter consumed the back press; otherwise, or with no
            // presenter, the base class decides.
            if(controller.handleBackPressed()) return true;
        } else Logger.logMissingObject("elementMarksRepresentationController", "handleBackPressed");
        return super.shouldRetainState();
    }

    /** Обработчик сообщений */
    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; the presenter sees it only if the base did not
        // handle it. With no presenter the result is false.
        if (super.handleMessage(msg)) return true;
        if (controller != null) return controller.handleMessage(msg);
        else {
            Logger.logMissingObject("elementMarksRepresentationController", "handleMessage");
            return false;
        }
    }

    /** Действие при создании активити */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner logTime call runs first with 0L, and its return value becomes the second
        // argument of the outer call.
        Logger.logTime("OEMF.onActivityCreated<", Logger.logTime("OEMF.onActivityCreated>", 0L));
    }

    /** Действие по возврату результата от других активити */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) controller.onActivityResult(requestCode, resultCode, data);
        else Logger.logMissingObject("elementMarksRepresentationController", "onActivityResult");
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onTabActiveChanged(boolean isActiveTab) {
        // Unlike the other delegates, this one logs nothing when the presenter is missing, so tab
        // changes before initViews are silently dropped.
        if (controller != null) controller.setTabActive(isActiveTab);
    }

    /** Создание представления */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and bound only once; the flag is cleared first so initViews does
        // not skip the new view.
        if (getCachedView() == null) {
            // With attachToRoot set to false, the inflated view is returned unattached for the
            // fragment framework to add to the container.
            View rootView = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            viewsInitialized = false;
            setCachedView(rootView);
            initViews(rootView, savedInstanceState);
        } else {
            // On later calls the cached view is reused and initViews is not run again, so the
            // existing presenter keeps its bound views.
            detachCachedView();
        }
        return getCachedView();
    }

    /** Изменение фильтров, чтобы отметка стала видимой */
    public void changeFilters(int forMarkSer) {
         // Asks the presenter to change the active filters so that the mark with this series
         // becomes visible; without a presenter the call is only logged.
         if (controller != null) controller.changeFiltersForMarkToBeVisible(forMarkSer);
        else Logger.logMissingObject("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
    }

    public void onMarkEdited(int forMarkSer) {
        // An edited mark goes through the same filter change, so it stays visible after editing.
        changeFilters(forMarkSer);
    }

    /** Получение номера папки */
    public int getFolderId() {
        // Returns -1, the same "not set" value used for the folderId field, when there is no
        // presenter.
        return (controller != null) ? controller.getFolderId() : -1;
    }
}
