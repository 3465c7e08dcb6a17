package app.animation;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import app.core.Attachments;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;
import app.settings.AttachmentSettings;
import util.StringUtils;

/**
 * An attention mark on an object: simple (1), important (2) or do-not-forget (3), with a text.
 * It is kept in the store of its subtype under the object's id as "type;escaped text".
 */
public class AttachmentController {
    private EditText textEdit;
    private RadioButton[] kinds;
    private int subtype;
    private int objectId;

    public AttachmentController(BaseActivity activity) {
    }

    /**
     * The picture of a kind of mark: blue simple, red important, yellow do-not-forget, grey none.
     */
    public static int iconForMark(int type) {
        switch (type) {
            case 1:
                return R.drawable.vmg_atton_blue;
            case 2:
                return R.drawable.vmg_atton_red;
            case 3:
                return R.drawable.vmg_atton_yellow;
            default:
                return R.drawable.vmg_atton_gray;
        }
    }

    /**
     * Shows the picture at the scale of the app's icon size, e.g. 0.75 of it.
     */
    public void showIcon(ImageView image, int drawableId, float scale) {
        image.setImageDrawable(ResourceUtils.getDrawable(image.getContext(), drawableId));
        int size = Math.round(ResourceUtils.getInstance().iconWidth * scale);
        ResourceUtils.setSize(image, size, size);
    }

    /**
     * The text field and the three kinds; a tap on a kind's picture chooses the kind. Views may be
     * null where a screen only shows the mark.
     */
    public void init(EditText textEdit, RadioButton simple, RadioButton important, RadioButton doNotForget,
                     ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
        this.textEdit = textEdit;
        this.kinds = new RadioButton[]{simple, important, doNotForget};
        ImageView[] images = {simpleImage, importantImage, doNotForgetImage};
        for (int i = 0; i < kinds.length; i++) {
            final RadioButton kind = kinds[i];
            if (images[i] == null || kind == null) {
                continue;
            }
            images[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    kind.setChecked(true);
                }
            });
        }
    }

    public void setupViews(EditText textEdit, RadioButton simple, RadioButton important, RadioButton doNotForget,
                           ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
        init(textEdit, simple, important, doNotForget, simpleImage, importantImage, doNotForgetImage);
    }

    /**
     * Shows the mark of the object (type 0: none); with keep set it is also kept.
     */
    public void save(int subtype, int objectId, int type, String text, boolean keep) {
        this.subtype = subtype;
        this.objectId = objectId;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != null) {
                kinds[i].setChecked(type == i + 1);
            }
        }
        if (textEdit != null) {
            textEdit.setText(text);
        }
        if (keep) {
            AttachmentSettings.AttachmentSettingsStore store = AttachmentSettings.getStore(Attachments.getAttachment(3, subtype));
            store.beginEdit();
            store.putString(String.valueOf(objectId), type > 0 ? type + ";" + StringUtils.escape(text) : "");
            store.commitEdit();
        }
    }

    public void bindMark(int subtype, int objectId, int type, String text, boolean keep) {
        save(subtype, objectId, type, text, keep);
    }

    /**
     * Keeps the mark as chosen; with no kind chosen there is no mark.
     */
    public void confirm() {
        int type = 0;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] != null && kinds[i].isChecked()) {
                type = i + 1;
            }
        }
        save(subtype, objectId, type, type > 0 && textEdit != null ? textEdit.getText().toString() : "", true);
    }

    public void setMark() {
        confirm();
    }

    /**
     * Takes the object's mark away.
     */
    public void cancel() {
        save(subtype, objectId, 0, "", true);
    }

    public void removeMark() {
        cancel();
    }
}
