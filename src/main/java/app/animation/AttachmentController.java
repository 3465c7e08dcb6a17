package app.animation;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import app.core.Attachments;
import ru.talvovan.app_288000005791.BaseActivity;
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
     * The text field and the three kinds; a tap on a kind's picture chooses the kind.
     */
    public void init(EditText textEdit, RadioButton simple, RadioButton important, RadioButton doNotForget,
                     ImageView simpleImage, ImageView importantImage, ImageView doNotForgetImage) {
        this.textEdit = textEdit;
        this.kinds = new RadioButton[]{simple, important, doNotForget};
        ImageView[] images = {simpleImage, importantImage, doNotForgetImage};
        for (int i = 0; i < kinds.length; i++) {
            final RadioButton kind = kinds[i];
            images[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    kind.setChecked(true);
                }
            });
        }
    }

    /**
     * Shows the mark of the object (type 0: none); with keep set it is also kept.
     */
    public void save(int subtype, int objectId, int type, String text, boolean keep) {
        this.subtype = subtype;
        this.objectId = objectId;
        for (int i = 0; i < kinds.length; i++) {
            kinds[i].setChecked(type == i + 1);
        }
        textEdit.setText(text);
        if (keep) {
            AttachmentSettings.AttachmentSettingsStore store = AttachmentSettings.getStore(Attachments.getAttachment(3, subtype));
            store.beginEdit();
            store.putString(String.valueOf(objectId), type > 0 ? type + ";" + StringUtils.escape(text) : "");
            store.commitEdit();
        }
    }

    /**
     * Keeps the mark as chosen; with no kind chosen there is no mark.
     */
    public void confirm() {
        int type = 0;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i].isChecked()) {
                type = i + 1;
            }
        }
        save(subtype, objectId, type, type > 0 ? textEdit.getText().toString() : "", true);
    }

    /**
     * Takes the object's mark away.
     */
    public void cancel() {
        save(subtype, objectId, 0, "", true);
    }
}
