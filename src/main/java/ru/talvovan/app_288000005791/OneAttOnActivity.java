/*
 * Lets the user pick one of three mark kinds (radio buttons with images) plus text for one object,
 * driven by an AttachmentController. onCreate wires the views into the controller and reads
 * "oosubtype" and "objectID" from the launch intent. It looks up a settings store and loads the
 * stored value into the controller. It spaces the radio buttons and only then sets the content
 * view. Stored values are a number, a ';' and escaped text. A message with what 66 and the same
 * subtype reloads them. Set confirms and Cancel cancels in the controller; both then finish.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.animation.AttachmentController;

import app.core.Attachments;

import app.settings.AttachmentSettings;

import util.StringUtils;

import app.animation.BundleUtils;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Both stay 0 when there is no launch intent.
     */
    private int subtype;
    private int objectId;

    /**
     * Null when there was no intent, in which case loadSettings returns at once.
     */
    private AttachmentSettings.AttachmentSettingsStore settingsStore;

    private LinearLayout imagesLayout;
    private RadioButton simpleRadio;
    private RadioButton importantRadio;
    private RadioButton doNotForgetRadio;
    private ImageView simpleImage;
    private ImageView importantImage;
    private ImageView doNotForgetImage;

    private AttachmentController controller;

    /**
     * Sizes come from measuring, not from a finished layout pass. That is why this can run in
     * onCreate before setContentView.
     */
    private void layoutRadioButtons()
    {
        if (imagesLayout != null)
        {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imagesLayout.getLayoutParams();

            final int nWrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;

            imagesLayout.measure(nWrapContent, nWrapContent);

            // spread the free height evenly as margins around the radio buttons
            int nPadding = imagesLayout.getMeasuredHeight() - (
                    measureHeight(simpleRadio)
                            + measureHeight(this.importantRadio)
                            + measureHeight(doNotForgetRadio));

            // The division happens before abs. A 300px container with three 60px buttons gives
            // 120/6 = 20px margins. A gap of -13 gives -13/6 = -2, so 2px.
            nPadding = Math.abs(nPadding / 6);

            LinearLayout.LayoutParams spRadioBtnSimple = (LinearLayout.LayoutParams) simpleRadio.getLayoutParams();
            spRadioBtnSimple.setMargins(0, nPadding, 0, 0);

            this.simpleRadio.setLayoutParams(spRadioBtnSimple);

            LinearLayout.LayoutParams spRadioBtnImportant = (LinearLayout.LayoutParams) importantRadio.getLayoutParams();
            spRadioBtnImportant.setMargins(0, nPadding, 0, 0);

            this.importantRadio.setLayoutParams(spRadioBtnImportant);

            LinearLayout.LayoutParams spRadioBtnDoNotForget = (LinearLayout.LayoutParams) doNotForgetRadio.getLayoutParams();
            // Only the last button also gets a bottom margin, closing the gap under the group.
            spRadioBtnDoNotForget.setMargins(0, nPadding, 0, nPadding);

            this.doNotForgetRadio.setLayoutParams(spRadioBtnDoNotForget);
        }
    }

    /**
     * A null view counts as 0, so a missing radio simply adds no height.
     */
    private int measureHeight(View view)
    {
        int aHeight = 0;
        if (view != null)
        {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();

            final int nWrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;

            view.measure(nWrapContent, nWrapContent);

            aHeight = view.getMeasuredHeight();
        }
        return aHeight;
    }

    /**
     * The store key is objectId as text, with "" as the default. For example "2;hello" yields type
     * 2 and text "hello". The type is parsed with 0 as the fallback passed to parseIntOr.
     */
    private void loadSettings()
    {
        if (settingsStore == null)
        {
            return;
        }
        String valueSettings = settingsStore.read(String.valueOf(objectId), "");
        StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(valueSettings);
        String value = tokenizer.nextToken(';');
        String text = StringUtils.unescape(tokenizer.remaining());
        int nCheckedType = StringUtils.parseIntOr(value, 0);
        saveSelection(nCheckedType, text);
    }

    /**
     * Any type of 0 or less saves 0 with empty text, dropping strText. Both paths pass false as
     * the last argument.
     */
    private void saveSelection(int nCheckedType, String strText)
    {
        if (nCheckedType > 0)
        {
            controller.save(subtype, objectId, nCheckedType, strText, false);
        }
        else
        {
            controller.save(subtype, objectId, 0, "", false);
        }
    }

    private void bindButton(View view, int id)
    {
        Button btn = (Button) view.findViewById(id);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
    }

    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        setActionBarTitle("\u041f\u043e\u043c\u0435\u0442\u043a\u0430");
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class is not consulted here, and false is returned even after a reload.
        switch (msg.what)
        {
            case 66:
                if (msg.arg1 == subtype)
                {
                    loadSettings();
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The controller gets to cancel before the screen closes.
            case R.id.oneAttOnActBtnCancel:
            {
                controller.cancel();
                finish();
            }
            break;

            case R.id.oneAttOnActBtnSet:
            {
                controller.confirm();
                finish();
            }
            break;
        }
    }

    @Override // Activity
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View layoutView = inflater.inflate(R.layout.activity_one_atton, null);

        controller = new AttachmentController(this);

        imagesLayout = (LinearLayout) layoutView.findViewById(R.id.oneAttOnActImages);

        EditText edOneAttOnActText        = (EditText) layoutView.findViewById(R.id.oneAttOnActText);
        this.simpleRadio        = (RadioButton) layoutView.findViewById(R.id.oneAttOnActRadioBtnSimple);
        this.importantRadio     = (RadioButton) layoutView.findViewById(R.id.oneAttOnActRadioBtnImportant);
        this.doNotForgetRadio   = (RadioButton) layoutView.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
        this.simpleImage      = (ImageView) layoutView.findViewById(R.id.oneAttOnActSimpleImg);
        this.importantImage   = (ImageView) layoutView.findViewById(R.id.oneAttOnActImportantImg);
        this.doNotForgetImage = (ImageView) layoutView.findViewById(R.id.oneAttOnActDoNotForgetImg4);

        controller.init(edOneAttOnActText, simpleRadio, importantRadio, doNotForgetRadio
                , simpleImage, importantImage, doNotForgetImage);

        bindButton(layoutView, R.id.oneAttOnActBtnSet);
        bindButton(layoutView, R.id.oneAttOnActBtnCancel);

        // Reset before reading so a missing intent leaves both at 0.
        this.subtype = 0;
        this.objectId = 0;

        Intent i = getIntent();
        if (i != null)
        {
            this.subtype = BundleUtils.getIntExtra(i, "oosubtype", 0);
            this.objectId = BundleUtils.getIntExtra(i, "objectID", 0);
            // The store is looked up through Attachments.getAttachment with 3 and the subtype. It
            // is only set inside this branch.
            settingsStore = AttachmentSettings.getStore(Attachments.getAttachment(3, this.subtype));
        }

        // Settings load before the spacing pass, and both run before the view is attached.
        loadSettings();
        layoutRadioButtons();

        this.setContentView(layoutView);
    }

    @Override
    public String getScreenTag()
     {
         return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", this.subtype, this.objectId);
     }

}
