/*
 * Runs the settings screen for editing the admin start page. Its parts are the page name and info
 * text, availability per platform, and use as home page with a standard window, a URL or an
 * application. It also covers the start tab, background image, font colour and link list. onCreate
 * only looks up the widgets and passes every one of them to
 * EditAdminStartpageController.bindViews. onInitView replaces the default action bar with a
 * two-line custom title. Permission results, back presses, messages, activity results, resume and
 * configuration changes go to the controller, or to a log entry when it is null.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.torvenor.EditAdminStartpageController;
import app.torvenor.AppSettings;

import logging.Logger;

import app.animation.ViewUtils;
import app.animation.ResourceUtils;

/**
 * Implements View.OnClickListener, but its onClick body is empty, so clicks routed to this
 * activity do nothing here.
 */
public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {

    /**
     * Null until the last step of onCreate; each forwarding method below checks it and logs
     * through Logger.logMissing instead of failing.
     */
    private EditAdminStartpageController controller;
    @Override
    public String getScreenName() {
        return "ActivityEditAdminStartpage";
    }
    @Override
    public String getScreenKey() {
        return getPageKey();
    }

    /**
     * Static, so it can be read without an instance; getScreenKey returns the same value.
     */
    public static String getPageKey() {
        return "main:editadminstartpage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below; without it each lookup
        // returns null.
        setContentView(R.layout.activity_edit_admin_startpage);

        // The generic findViewById infers the type from each variable; if the layout holds a
        // different widget type under that id, the assignment throws ClassCastException.
        ScrollView activityEditAdminStartpageScrollView = findViewById(R.id.activityEditAdminStartpageScrollView);


        // ## основной лейаут
        LinearLayout activityEditAdminStartpageTotalLayout = findViewById(R.id.activityEditAdminStartpageTotalLayout);


        // ## лейаут с видами редактирования АСП
        LinearLayout activityEditAdminStartpageEditLayout = findViewById(R.id.activityEditAdminStartpageEditLayout);

        // ## логотип приложения
        ImageView activityEditAdminStartpageEditAppIconImg = findViewById(R.id.activityEditAdminStartpageEditAppIconImg);

        // ## надпись над полем "Информация"
        TextView activityEditAdminStartpageEditInfoCaptionText = findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);

        // ## лейаут с полем "Информация"
        LinearLayout activityEditAdminStartpageEditInfoLayout = findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        // ### поле для ввода текста "Информация"
        EditText activityEditAdminStartpageEditInfoEdit = findViewById(R.id.activityEditAdminStartpageEditInfoEdit);


        // ## лейаут с "Имя страницы" и полем ее редактирования
        LinearLayout activityEditAdminStartpageEditPageNameLayout = findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        // ### надпись над полем "Имя страницы"
        TextView activityEditAdminStartpageEditPageNameCaptionText = findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);

        // ### лейаут с полем редактирования имени АСП
        LinearLayout activityEditAdminStartpageEditPageNameEditLayout = findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        //#### поле для ввода имени АСП
        EditText activityEditAdminStartpageEditPageNameEdit = findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);


        // ## лейаут с настройками доступности АСП
        LinearLayout activityEditAdminStartpageEditAvailableLayout = findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        // ### чекбокс доступности в приложении для Android
        CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox = findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);

        // ### чекбоксы доступности на  приложение для IOS
        CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox = findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);


        // ## CheckBox "Использовать как домашнюю страницу"
        CheckBox activityEditAdminStartpageEditUseHomePageCheckBox = findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);


        // ## лейаут с выбором заглавного окна при открытии АСП как домашней страницы
        LinearLayout activityEditAdminStartpageEditHomepageType = findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        // ### надпись над списком вариантов заглавного окна
        TextView activityEditAdminStartpageEditHomepageTypeCaptionText = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);

        // ### радио-кнопки выбора типа заглавного окна (для АСП как дом.стр-цы)
        RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        // #### стандартное окно
        RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        // #### указанный URL
        RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);

        // #### лейаут с полем "Url"
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        // ##### надпись над полем "Url"
        TextView activityEditAdminStartpageEditHomepageTypeUrlCaption = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);

        // ##### лейаут с полем ввода Url
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);

        // ##### поле ввода Url
        EditText activityEditAdminStartpageEditHomepageTypeUrlEdit = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);

        // #### указанное приложение
        RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        // #### лейаут с выбором приложения
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        // ##### надпись над выпадающим списком "Приложение"
        TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);

        // ##### лейаут с выпадающим списком "Приложение"
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        // ### выпадающий список "Приложение"
        Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);

        // ####  Стрелка для спиннера приложения
        ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);

        // ## выбор заглавной вкладки
        LinearLayout activityEditAdminStartpageEditStartTab = findViewById(R.id.activityEditAdminStartpageEditStartTab);
        // ### надпись над списком вариантов заглавной вкладки
        TextView activityEditAdminStartpageEditStartTabCaptionText = findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);

        // ### выпадающий спиннер
        LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout = findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);

        // #### сам спиннер
        Spinner activityEditAdminStartpageEditStartTabSpinner = findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);

        //#### Стрелка
        ImageView activityEditAdminStartpageEditStartTabSpinnerImg = findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);

        // ## лейаут с выбором фонового изображения
        LinearLayout activityEditAdminStartpageEditBackgroundImageLayout = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        // ### надпись над полем "Задний фон"
        TextView activityEditAdminStartpageEditBackgroundImageCaptionText = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        // ### кнопка, чтобы выбрать фоновое изображение

        LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        // Each button is looked up as its layout plus its text or image, and both parts go to
        // bindViews separately.
        TextView activityEditAdminStartpageEditBackgroundImageBtnText = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);

        // ##### кнопка сброса фонового изображения
        LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);

        // ## лейаут с выбором цвета шрифта
        LinearLayout activityEditAdminStartpageEditFontColorLayout = findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        // ### заголовок для кнопки "Цвет шрифта"
        TextView activityEditAdminStartpageEditFontColorCaptionText = findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);

        // ### Лейаут для кнопки Цвет шрифта
        LinearLayout activityEditAdminStartpageEditFontColorBtnLayout = findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        // ### надпись на кнопке "Цвет шрифта"
        TextView activityEditAdminStartpageEditFontColorBtnText = findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);


        // ## лейаут со списком ссылок
        LinearLayout activityEditAdminStartpageEditLinksLayout = findViewById(R.id.activityEditAdminStartpageEditLinksLayout);

        // ### лейаут с кнопкой "Добавить ссылку"
        LinearLayout activityEditAdminStartpageAddLinkLayout = findViewById(R.id.activityEditAdminStartpageAddLinkLayout);

        // #### лейаут того, что внутри кнопки "Добавить ссылку"
        LinearLayout activityEditAdminStartpageAddLinkBtnLayout = findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        // #### надпись на кнопке "Добавить ссылку"
        TextView activityEditAdminStartpageAddLinkBtnText = findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);

        // The controller is built without arguments and gets the activity as the first bindViews
        // argument. The long list is positional, and many neighbouring arguments share a type
        // (LinearLayout, TextView, EditText), so swapping two still compiles but binds the wrong
        // widget.
        controller = new EditAdminStartpageController();
        controller.bindViews(this, activityEditAdminStartpageScrollView, activityEditAdminStartpageTotalLayout,
                activityEditAdminStartpageEditLayout, activityEditAdminStartpageEditAppIconImg,
                activityEditAdminStartpageEditInfoCaptionText, activityEditAdminStartpageEditInfoLayout,
                activityEditAdminStartpageEditInfoEdit, activityEditAdminStartpageEditPageNameLayout,
                activityEditAdminStartpageEditPageNameCaptionText, activityEditAdminStartpageEditPageNameEditLayout,
                activityEditAdminStartpageEditPageNameEdit, activityEditAdminStartpageEditAvailableLayout,
                activityEditAdminStartpageEditAvailableForAndroidCheckBox, activityEditAdminStartpageEditAvailableForIOSCheckBox,
                activityEditAdminStartpageEditUseHomePageCheckBox, activityEditAdminStartpageEditHomepageType,
                activityEditAdminStartpageEditHomepageTypeCaptionText, activityEditAdminStartpageEditHomepageTypeRadioGroup,
                activityEditAdminStartpageEditHomepageTypeStandardRadioButton,
                activityEditAdminStartpageEditHomepageTypeUrlRadioButton, activityEditAdminStartpageEditHomepageTypeUrlLayout,
                activityEditAdminStartpageEditHomepageTypeUrlCaption, activityEditAdminStartpageEditHomepageTypeUrlEditLayout,
                activityEditAdminStartpageEditHomepageTypeUrlEdit, activityEditAdminStartpageEditHomepageTypeApplicationRadioButton,
                activityEditAdminStartpageEditHomepageTypeApplicationLayout, activityEditAdminStartpageEditHomepageTypeApplicationCaption,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout, activityEditAdminStartpageEditHomepageTypeApplicationSpinner,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg, activityEditAdminStartpageEditStartTab,
                activityEditAdminStartpageEditStartTabCaptionText, activityEditAdminStartpageEditStartTabSpinnerLayout,
                activityEditAdminStartpageEditStartTabSpinner, activityEditAdminStartpageEditStartTabSpinnerImg,
                activityEditAdminStartpageEditBackgroundImageLayout, activityEditAdminStartpageEditBackgroundImageCaptionText,
                activityEditAdminStartpageEditBackgroundImageBtnLayout, activityEditAdminStartpageEditBackgroundImageBtnText,
                activityEditAdminStartpageEditBackgroundImageCancelBtnLayout, activityEditAdminStartpageEditBackgroundImageCancelBtnImage,
                activityEditAdminStartpageEditFontColorLayout, activityEditAdminStartpageEditFontColorCaptionText,
                activityEditAdminStartpageEditFontColorBtnLayout, activityEditAdminStartpageEditFontColorBtnText,
                activityEditAdminStartpageEditLinksLayout, activityEditAdminStartpageAddLinkLayout,
                activityEditAdminStartpageAddLinkBtnLayout, activityEditAdminStartpageAddLinkBtnText);
    }

    /**
     * Builds the custom action bar only when the base class reports it is not customized.
     * setActionBarShown(true) runs even when one of the three bar views is null and the bar is not
     * built.
     */
    @Override
    public void onInitView() {
        // Base setup runs before the checks below.
        super.onInitView();
        if (!isActionBarCustomized()) {
            if (defaultActionBarView != null && customActionBarLayout != null && actionBarView != null) {
                defaultActionBarView.setVisibility(View.GONE);
                // Existing children are removed first, so repeated calls leave exactly one
                // inflated bar in the layout.
                customActionBarLayout.removeAllViews();
                // Inflated with a null parent; the view gets its layout parameters only when
                // addView attaches it below.
                View view = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                ImageButton leftBtn = view.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden, though it still receives its icon, looked up by
                // drawable name.
                leftBtn.setVisibility(View.GONE);
                leftBtn.setImageDrawable(ResourceUtils.getDrawableByName("@drawable;vmg_menu_dots_icon"));

                ImageView userPhoto = view.findViewById(R.id.AppBarUserPhoto);
                if (userPhoto != null) {
                    // The whole parent block of the photo is hidden, not just the image. The
                    // instanceof check covers a parent that is a ViewParent but not a View, which
                    // has no visibility to set.
                    ViewParent block = userPhoto.getParent();
                    if (block != null && block instanceof View) {
                        ((View) block).setVisibility(View.GONE);
                    }
                }

                // The name field of the reused bar layout carries the screen title.
                TextView userFio = view.findViewById(R.id.AppBarUserName);

                // Font first, then the title style from AppSettings, then bold. setTypeface with
                // the current typeface keeps the family the earlier calls set and adds bold, so it
                // has to come last.
                ViewUtils.applyTypeface(userFio, this);
                ViewUtils.applyTextStyle(userFio, AppSettings.getTitleTextStyle());
                userFio.setTypeface(userFio.getTypeface(), Typeface.BOLD);
                // Both title lines are fixed strings, not string resources.
                userFio.setText("Настройки");

                // The status line of the reused layout carries the subtitle and gets the subtitle
                // style.
                TextView user = view.findViewById(R.id.AppBarUserExStatus);

                ViewUtils.applyTypeface(user, this);
                ViewUtils.applyTextStyle(user, AppSettings.getSubtitleTextStyle());
                // Both paddings are 5 dp in pixels. At density 2.0 that is 10 px on each side of
                // actionBarView, and the custom layout gets 20 px on its left edge from padStart *
                // 2.
                int padStart = ViewUtils.dpToPx(5f , this);
                int padEnd = ViewUtils.dpToPx(5f, this);


                user.setText("Домашняя страница");

                actionBarView.setPadding(padStart, 0, padEnd, 0);
                // The bar is added first; the layout is then made visible and centres it
                // vertically.
                customActionBarLayout.addView(view);
                customActionBarLayout.setVisibility(View.VISIBLE);
                customActionBarLayout.setGravity(Gravity.CENTER_VERTICAL);
                customActionBarLayout.setPadding(padStart * 2, 0, 0, 0);

            }
            setActionBarShown(true);
        }
        // Runs whether or not the bar was rebuilt, and forces a new measure and redraw of the
        // custom layout.
        if(customActionBarLayout != null) {
            customActionBarLayout.requestLayout();
            customActionBarLayout.invalidate();
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Permission results go only to the controller; the base class version is not called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.logMissing("editAdminStartpageController","editadminstartpage.onRequestPermissionsResult");
        }
    }

    /**
     * The back icon in the action bar is handled entirely by the controller.
     */
    @Override
    public void onBackIconClick() {
        if (controller != null) {
            controller.onBackIconClick();
        } else {
            Logger.logMissing("editAdminStartpageController","onBackIconClick");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; the controller sees only messages the base did not
        // consume, and false is returned when neither handles it.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            Logger.logMissing("editAdminStartpageController","editadminstartpage.handleMessage");
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the controller only; super is not called here.
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logMissing("editAdminStartpageController","editadminstartpage.onActivityResult");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The base class resumes before the controller's onResume runs.
        super.onResume();
        if (controller != null) {
            controller.onResume();
        } else {
            Logger.logMissing("editAdminStartpageController","editadminstartpage.onResume");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new Configuration is not passed on; the controller is only told that a change
        // happened.
        if (controller != null) {
            controller.onConfigurationChanged();
        } else {
            Logger.logMissing("editAdminStartpageController","editadminstartpage.onConfigurationChanged");
        }

    }
    @Override
    public void onBackPressed() {
        // processed stays false when there is no controller, so the default back behaviour still
        // runs.
        boolean processed = false;
        if (controller != null) {
            // The controller returns true to consume the back press; only when it returns false
            // does the activity fall back to the default back action.
            processed = controller.handleBackPressed();
        } else {
            Logger.logMissing("editAdminStartpageController","editadminstartpage.handleBackPressed");
        }
        if (!processed) {
            super.onBackPressed();
        }
    }

}
