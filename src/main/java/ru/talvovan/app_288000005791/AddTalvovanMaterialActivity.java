/*
 * Builds the compose form around one element looked up from two intent ids, and closes the screen
 * at once if that lookup does not yield an element. Once the element is known, onCreate inflates
 * the layout, looks up each section's views, applies a styling call to the text-bearing ones and
 * passes them all in one fixed positional order to a controller built around that element. The
 * controller field is the only state the activity keeps, and it is null until the end of a
 * successful onCreate. Messages, activity results, permission results and action bar refreshes are
 * forwarded to it, and a warning is logged in place of most forwards when it is null.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import contacts.ContactItem;
import elements.ElementFactory;
import app.torvenor.AddTalvovanMaterialController;
import app.torvenor.AppSettings;
import logging.Logger;

/**
 * Form for composing a material for one element chosen through intent extras. The type is picked
 * with three radio buttons: news, press release and article. This class finds and styles the views
 * and builds the action bar; the form's behaviour, messages, activity results and permission
 * handling are handed to AddTalvovanMaterialController.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {

    //Controller
    private AddTalvovanMaterialController controller;

    //onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState){

        // The base activity is set up first, before the intent is read or any view exists, so any
        // base-class work that calls back into this class runs while the controller is still null.
        super.onCreate(savedInstanceState);
        // The element stays null unless the intent carries both ids, so every failure path below
        // meets at one null check.
        Intent intent = getIntent();
        ContactItem element = null;
        if(intent!=null){
            // A missing extra reads as -1, the same as an explicit -1, so absent and invalid ids
            // are treated alike.
            int elementToPostCatId = BundleUtils.getIntExtra(intent, "ELEMENT_TO_POST_CAT_ID", -1);
            int elementToPostId = BundleUtils.getIntExtra(intent, "ELEMENT_TO_POST_EL_ID", -1);
            // Both ids must be strictly positive before a lookup is tried; for example a category
            // id of 0 with an element id of 12 skips the lookup and leaves the element null.
            if(elementToPostCatId>0 && elementToPostId>0) {
                element = ElementFactory.findElement(elementToPostId, elementToPostCatId);
            }
        }
        // Both an unusable intent and a lookup that finds nothing end up here; the screen shows a
        // long toast and finishes.
        if(element==null){
            Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            finish();
            // Returning before setContentView means no views are inflated and the controller is
            // never created, so the later callbacks all take their controller-is-null branches.
            return;
        }

        // The layout must be set before any findViewById below; called earlier, each lookup would
        // return null and the styling calls and the controller would receive nulls.
        setContentView(R.layout.activity_add_talvovan_material);

        //-----set data
        //scrollView
        ScrollView scrollView = (ScrollView) findViewById(R.id.activityAddTalvovanMaterialScrollView);
        //total Layout
        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTotalLayout);

        //type Layout
        LinearLayout typeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        //type Caption Layout
        LinearLayout typeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        //type Caption TextView
        TextView typeCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
        // Only the caption text view in this section receives a styling call; the enclosing
        // layouts are looked up purely so they can be handed to the controller.
        ViewUtils.applyStyle(typeCaptionTextView);
        //type RadioGroup
        RadioGroup typeRadioGroup = (RadioGroup) findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        //RadioButton tNews
        RadioButton tNews = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeNews);
        // The three type buttons share one radio group, so checking one unchecks the others; which
        // one starts checked and what each selects is left to the controller.
        ViewUtils.applyStyle(tNews);
        //RadioButton tPressRelease
        RadioButton tPressRelease = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
        ViewUtils.applyStyle(tPressRelease);
        //RadioButton tArticle
        RadioButton tArticle = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
        // The radio group itself receives no styling call, only its three buttons do.
        ViewUtils.applyStyle(tArticle);

        //title Layout
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        //title Caption Layout
        LinearLayout titleCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        //title Caption TextView
        TextView titleCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
        ViewUtils.applyStyle(titleCaptionTextView);
        //title EditText Layout
        LinearLayout titleEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        //title EditText
        EditText titleEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        // The editable title field gets the same styling call as its caption, so both text views
        // of the section are treated alike.
        ViewUtils.applyStyle(titleEditText);

        //custom Options Total Layout
        LinearLayout customOptionsTotalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        //custom Options Caption Layout
        LinearLayout customOptionsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        //custom Options Layout
        LinearLayout customOptionsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        //custom Option TopCheckBox Layout
        LinearLayout customOptionTopCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        //custom Option TopCheckBox
        CheckBox customOptionTopCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
        // Both custom option check boxes and the hint text between them are styled, while their
        // three layouts are only collected for binding.
        ViewUtils.applyStyle(customOptionTopCheckBox);
        //custom Option TopHint TextView
        TextView customOptionTopHintText = (TextView) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
        // The hint text sits under the top check box layout group and is styled like the check
        // boxes themselves.
        ViewUtils.applyStyle(customOptionTopHintText);
        //custom Option VisibilityCheckBox Layout
        LinearLayout customOptionVisibilityCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        //custom Option VisibilityCheckBox
        CheckBox customOptionVisibilityCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        ViewUtils.applyStyle(customOptionVisibilityCheckBox);

        //author Layout
        LinearLayout authorLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        //author Caption Layout
        LinearLayout authorCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        //author Caption TextView
        TextView authorCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
        // In the author section only the caption is styled; the spinner, its two wrapper layouts
        // and the arrow image are passed on untouched, so filling the spinner is the controller's
        // job.
        ViewUtils.applyStyle(authorCaptionTextView);
        //author Spinner OuterLayout
        LinearLayout authorSpinnerOuterLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        //author Spinner InnerLayout
        LinearLayout authorSpinnerInnerLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        //author Spinner
        Spinner authorSpinner = (Spinner) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        //author SpinnerImg
        ImageView authorSpinnerImg = (ImageView) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);

        //main Photo Layout
        LinearLayout mainPhotoLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        //main Photo Caption Layout
        LinearLayout mainPhotoCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        //main Photo Caption TextView
        TextView mainPhotoCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
        // The main photo section has two parts, an add button and a preview with a delete image;
        // only the caption and the button's text are styled here.
        ViewUtils.applyStyle(mainPhotoCaptionTextView);
        //main Photo Button Layout
        LinearLayout mainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        //main addMainPhoto Button Layout
        LinearLayout addMainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        //main addMainPhoto Button TextView
        TextView addMainPhotoBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        // The add button is a layout with a text view inside rather than a Button, so its label is
        // styled separately from its container.
        ViewUtils.applyStyle(addMainPhotoBtnLayoutText);
        //main Photo Preview Layout
        LinearLayout mainPhotoPreviewLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        //main Photo Preview Caption Layout
        LinearLayout mainPhotoPreviewCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        //main Photo Preview Image Layout
        LinearLayout mainPhotoPreviewImageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        //main Photo Preview Image ImageView
        ImageView mainPhotoPreviewImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        //main Photo Preview Delete Image ImageView
        ImageView mainPhotoPreviewDeleteImage = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);

        //message Layout
        LinearLayout messageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        //message Caption Layout
        LinearLayout messageCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        //message Caption TextView
        TextView messageCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
        // The message section follows the same caption plus edit text pattern as the title
        // section.
        ViewUtils.applyStyle(messageCaptionTextView);
        //message EditText Layout
        LinearLayout messageEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        //message EditText
        EditText messageEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        // The message body field is styled here before the controller receives it.
        ViewUtils.applyStyle(messageEditText);

        //clear Tags Layout
        LinearLayout clearTagsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        //clear Tags Caption Layout
        LinearLayout clearTagsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        //clear Tags CheckBox Layout
        LinearLayout clearTagsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        //clear Tags CheckBox
        CheckBox clearTagsCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
        // The clear tags section has no caption text view of its own, only layouts and the check
        // box, so the check box is the single styled view in it.
        ViewUtils.applyStyle(clearTagsCheckBox);

        //sourceLink Layout
        LinearLayout sourceLinkLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        //sourceLink Caption Layout
        LinearLayout sourceLinkCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        //sourceLink Caption TextView
        TextView sourceLinkCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
        // Source link and source name below each repeat the caption plus edit text pattern,
        // styling both text views.
        ViewUtils.applyStyle(sourceLinkCaptionTextView);
        //sourceLink EditText Layout
        LinearLayout sourceLinkEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        //sourceLink EditText
        EditText sourceLinkEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
        ViewUtils.applyStyle(sourceLinkEditText);

        //sourceName Layout
        LinearLayout sourceNameLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        //sourceName Caption Layout
        LinearLayout sourceNameCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        //sourceName Caption TextView
        TextView sourceNameCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
        // The caption text view for the source name is styled like the link section's caption
        // above it.
        ViewUtils.applyStyle(sourceNameCaptionTextView);
        //sourceName EditText Layout
        LinearLayout sourceNameEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        //sourceName EditText
        EditText sourceNameEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
        ViewUtils.applyStyle(sourceNameEditText);

        //close Comments Layout
        LinearLayout closeCommentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        //close Comments Caption Layout
        LinearLayout closeCommentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        //close Comments CheckBox Layout
        LinearLayout closeCommentsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        //close Comments CheckBox
        CheckBox closeCommentsCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
        // Like the clear tags section, the close comments section carries only a check box as its
        // styled view.
        ViewUtils.applyStyle(closeCommentsCheckBox);

        //post Time Layout
        LinearLayout postTimeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        //post Time Caption Layout
        LinearLayout postTimeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        //post Time Caption TextView
        TextView postTimeCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
        // The post time section holds a caption, separate date and time text views, a remove image
        // and a hint; each of its four text views is styled and the remove image is not.
        ViewUtils.applyStyle(postTimeCaptionTextView);
        //post Time Values Layout
        LinearLayout postTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        //post Time DateTime values Layout
        LinearLayout postTimeDateTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        //post Time values DateTextView
        TextView postTimeValuesDateTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
        // Date and time are shown as two distinct text views, so the controller can set or clear
        // each one on its own.
        ViewUtils.applyStyle(postTimeValuesDateTextView);
        //post Time values TimeTextView
        TextView postTimeValuesTimeTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        // The time text view is styled separately from the date text view above it.
        ViewUtils.applyStyle(postTimeValuesTimeTextView);
        //postTimeValuesRemoveImageView
        ImageView postTimeValuesRemoveImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);

        //post Time values timeHint
        LinearLayout postTimeHintLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        // The hint's caption and value layouts have no styling call, only the hint text inside
        // them does.
        LinearLayout postTimeHintCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        LinearLayout postTimeHintValueLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        TextView postTimeValuesTimeHintText = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        // The hint text is the last styled view in the post time section.
        ViewUtils.applyStyle(postTimeValuesTimeHintText);

        //attachments Layout
        LinearLayout attachmentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        //attachments Caption Layout
        LinearLayout attachmentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        //attachments Caption TextView
        TextView attachmentsCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
        // In the attachments section the names layout starts empty in the activity; it is passed
        // on as a container for the controller to fill.
        ViewUtils.applyStyle(attachmentsCaptionTextView);
        //attachments Button Layout
        LinearLayout attachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        //attachments addAttachments Buttons Layout
        LinearLayout addAttachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        //attachments addAttachments Button TextView
        TextView addAttachmentsBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        // As with the main photo button, the attachments button is a layout wrapping a text view,
        // and only the text is styled.
        ViewUtils.applyStyle(addAttachmentsBtnLayoutText);
        //attachments Names layout
        LinearLayout attachmentsNamesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);

        //create Button Layout
        LinearLayout createBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        //create addBtn  Layout
        LinearLayout addBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        //create addBtn TextView
        TextView addBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
        // The create button's text is the last view styled before the controller is built.
        ViewUtils.applyStyle(addBtnLayoutText);

        // The controller receives the activity, the found element and a callback, and is assigned
        // to the field only here, after every view above has been looked up.
        controller = new AddTalvovanMaterialController(this, element, new AddTalvovanMaterialController.PermissionCallback() {
            @Override
            public void requestStoragePermission(int requestCode) {
                // The request code comes from the controller, and the answer arrives in
                // onRequestPermissionsResult, which hands it back to the controller, so the
                // controller alone pairs requests with results.
                ActivityCompat.requestPermissions(AddTalvovanMaterialActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, requestCode);
            }
        });
        // Arguments are positional and many share a type, so adding or reordering a view here
        // without matching the controller's parameter list would bind the wrong view without any
        // compile error.
        controller.bindViews(
                scrollView, totalLayout, typeLayout, typeCaptionLayout, typeCaptionTextView, typeRadioGroup, tNews, tPressRelease, tArticle,
                titleLayout, titleCaptionLayout, titleCaptionTextView, titleEditTextLayout, titleEditText,
                customOptionsTotalLayout, customOptionsCaptionLayout, customOptionsLayout,
                customOptionTopCheckBoxLayout, customOptionTopCheckBox, customOptionTopHintText,
                customOptionVisibilityCheckBoxLayout, customOptionVisibilityCheckBox,
                authorLayout, authorCaptionLayout, authorCaptionTextView, authorSpinnerOuterLayout,
                authorSpinnerInnerLayout, authorSpinner, authorSpinnerImg,
                mainPhotoLayout, mainPhotoCaptionLayout, mainPhotoCaptionTextView, mainPhotoBtnLayout,
                addMainPhotoBtnLayout, addMainPhotoBtnLayoutText,
                mainPhotoPreviewLayout, mainPhotoPreviewCaptionLayout, mainPhotoPreviewImageLayout,
                mainPhotoPreviewImageView, mainPhotoPreviewDeleteImage,
                messageLayout, messageCaptionLayout, messageCaptionTextView,
                messageEditTextLayout, messageEditText,
                clearTagsLayout, clearTagsCaptionLayout, clearTagsCheckBoxLayout, clearTagsCheckBox,
                sourceLinkLayout, sourceLinkCaptionLayout, sourceLinkCaptionTextView,
                sourceLinkEditTextLayout, sourceLinkEditText,
                sourceNameLayout, sourceNameCaptionLayout, sourceNameCaptionTextView,
                sourceNameEditTextLayout, sourceNameEditText,
                closeCommentsLayout, closeCommentsCaptionLayout,
                closeCommentsCheckBoxLayout, closeCommentsCheckBox,
                postTimeLayout, postTimeCaptionLayout, postTimeCaptionTextView,
                postTimeValuesLayout, postTimeDateTimeValuesLayout,
                postTimeValuesDateTextView, postTimeValuesTimeTextView, postTimeValuesRemoveImageView,
                postTimeHintLayout, postTimeHintCaptionLayout,
                postTimeHintValueLayout, postTimeValuesTimeHintText,
                attachmentsLayout, attachmentsCaptionLayout, attachmentsCaptionTextView,
                attachmentsBtnLayout, addAttachmentsBtnLayout, addAttachmentsBtnLayoutText, attachmentsNamesLayout,
                createBtnLayout, addBtnLayout, addBtnLayoutText
        );
    }


    //ACTION BAR
    @Override
    public void invalidateActionBar(){
        // The base class runs its own invalidation first, and everything below builds on the
        // action bar views it provides.
        super.invalidateActionBar();
        // When customization is disabled the custom layout is skipped entirely, but the controller
        // refresh further down still runs.
        if(!isActionBarCustomizationDisabled()) {
            // All three base-class views must exist; if any is null nothing is inflated, yet the
            // bar is still marked as applied below.
            if (defaultActionBarView != null && customActionBarContainer != null && actionBarContentView != null) {
                defaultActionBarView.setVisibility(View.GONE);
                // The container is emptied before each inflation so repeated invalidations replace
                // the custom bar instead of stacking copies of it.
                customActionBarContainer.removeAllViews();
                LayoutInflater inflater = inflaterFor(this);
                // Inflating with a null parent returns a detached view, which is attached only
                // later with addView.
                View customActionBarLayout = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                //-----set data
                //User Clickable Layout
                LinearLayout customActionBarUserClickableLayout = customActionBarLayout.findViewById(R.id.AppBarUserClickableLayout);
                //User Left Layout
                LinearLayout customActionBarUserLeftLayout = customActionBarLayout.findViewById(R.id.AppBarUserLeftLayout);
                //User Right Layout
                LinearLayout customActionBarUserRightLayout = customActionBarLayout.findViewById(R.id.AppBarUserRightLayout);

                //back button
                ImageButton customActionBarBackBtn = customActionBarLayout.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden, but it is still given its drawable.
                customActionBarBackBtn.setVisibility(View.GONE);
                customActionBarBackBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                //user photo
                ImageView customActionBarUserPhotoImageView = customActionBarLayout.findViewById(R.id.AppBarUserPhoto);
                //user status
                ImageView customActionBarUserStatusImageView = customActionBarLayout.findViewById(R.id.AppBarUserStatus);
                //user alarmAnimated
                ImageView customActionBarUserAlarmAnimatedImageView = customActionBarLayout.findViewById(R.id.AppBarUserAlarmAnimation);
                //user typingAnimated
                ImageView customActionBarUserTypingAnimatedImageView = customActionBarLayout.findViewById(R.id.AppBarUserTypingAnimation);
                //user name
                TextView customActionBarUserNameTextView = customActionBarLayout.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(customActionBarUserNameTextView, this);
                ViewUtils.applyTextAppearance(customActionBarUserNameTextView, AppSettings.getActionBarTitleAppearance());
                // Bold is applied on top of whatever typeface the name has after the font and text
                // appearance calls, so this line must follow them.
                customActionBarUserNameTextView.setTypeface(customActionBarUserNameTextView.getTypeface(), Typeface.BOLD);
                // Clearing the click listener leaves tapping the name with no action.
                customActionBarUserNameTextView.setOnClickListener(null);
                //user exStatus
                TextView customActionBarUserExStatusTextView = customActionBarLayout.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(customActionBarUserExStatusTextView, this);
                // The subtitle gets the same font call as the name but the subtitle text
                // appearance, and no bold.
                ViewUtils.applyTextAppearance(customActionBarUserExStatusTextView, AppSettings.getActionBarSubtitleAppearance());

                // 5 dp is converted to pixels once for this device; the same value pads the
                // content view on both sides and the container on its left only.
                int typingDrawablePaddingLeft = ViewUtils.dpToPx(5f, this);
                int typingDrawablePaddingRight = ViewUtils.dpToPx(5f, this);
                // The content view's vertical padding is set to 0 together with the 5 dp side
                // padding.
                actionBarContentView.setPadding(typingDrawablePaddingLeft, 0, typingDrawablePaddingRight, 0);
                // The left and right layouts are checked for null separately, so this code
                // tolerates a layout that lacks either of them.
                if(customActionBarUserLeftLayout!=null){
                    customActionBarUserLeftLayout.setOnClickListener(null);
                    // Both side layouts are hidden and have their click listeners cleared, leaving
                    // only the central user area visible.
                    customActionBarUserLeftLayout.setVisibility(View.GONE);
                }
                if(customActionBarUserRightLayout!=null){
                    customActionBarUserRightLayout.setOnClickListener(null);
                    customActionBarUserRightLayout.setVisibility(View.GONE);
                }

                // The inflated bar is attached only after all its views are configured, then the
                // container is shown and centred vertically.
                customActionBarContainer.addView(customActionBarLayout);
                customActionBarContainer.setVisibility(View.VISIBLE);
                customActionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                // The container gets only left padding, added to the content view's side padding
                // above.
                customActionBarContainer.setPadding(typingDrawablePaddingLeft, 0, 0, 0);
                // The controller can be null here when the base class invalidates the bar during
                // onCreate before the controller is built, or after onCreate finished early; the
                // custom bar then stays visible but unbound.
                if(controller!=null) {
                    // The first argument is passed as null; the rest are the custom bar's views in
                    // the order the controller expects.
                    controller.bindActionBarViews(
                            null, customActionBarUserPhotoImageView, customActionBarUserStatusImageView,
                            customActionBarUserAlarmAnimatedImageView,customActionBarUserTypingAnimatedImageView,
                            customActionBarUserClickableLayout, customActionBarUserLeftLayout, customActionBarUserRightLayout,
                            customActionBarUserNameTextView, customActionBarUserExStatusTextView
                    );
                    // The bound flag is set before the refresh so the refresh sees the newly bound
                    // views.
                    controller.setActionBarBound(true);
                    controller.refreshActionBar();
                } else
                    Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
            }
            // The applied flag is set whenever customization is enabled, whether or not the three
            // base views were present.
            setCustomActionBarApplied(true);
        }
        // This refresh runs on every invalidation, so a bar that was just bound above is refreshed
        // twice.
        if(controller!=null)
            controller.refreshActionBar();
        else
            Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
        if(customActionBarContainer!=null){
            // Relayout and redraw are requested so any newly added or hidden children are measured
            // and drawn again.
            customActionBarContainer.requestLayout();
            customActionBarContainer.invalidate();
        }
    }

    @Override
    public void onClick(View v) {

    }


    //MESSAGE
    //handle message
    @Override
    public boolean handleMessage(Message message) {
        // The base class gets the first chance at each message, and a true result from it ends
        // handling without involving the controller.
        if(super.handleMessage(message)) {
            return true;
        } else if(controller!=null){
            // The controller's answer is returned as is, so it decides whether a message counts as
            // handled.
            return controller.handleMessage(message);
        } else{
            Logger.warn("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
        }
        // With no controller the message is reported as unhandled after the warning.
        return false;
    }


    //LIFE CYCLE
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The base class sees every result first; the controller then receives the same request
        // code, result code and data unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if(controller!=null)
            controller.onActivityResult(requestCode, resultCode, data);
        else
            Logger.warn("addTalvovanMaterialRepresentationController", "onActivityResult");
    }

    //onRequestPermissionsResult
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Permission results go only to the controller, which owns the request codes used by the
        // callback built in onCreate.
        if(controller!=null)
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            Logger.warn("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
    }

    @Override
    public void onStart(){
        // onStart only runs the base behaviour.
        super.onStart();
    }

    @Override
    public void onResume(){
        // onResume only runs the base behaviour.
        super.onResume();
    }

    //TAG For Debugging
    @Override
    public String getLogTag() {
        // The tag always begins with the class name; with no controller it reads
        // "AddTalvovanMaterialActivity>no_info".
        return String.format("AddTalvovanMaterialActivity>%s",
                (controller!=null)
                        ? controller.getDebugInfo()
                        : "no_info"
        );
    }
}
