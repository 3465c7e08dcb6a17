package app.torvenor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.animation.DescriptionBuilder;
import app.animation.ViewUtils;
import app.settings.ChannelsSync;
import contacts.ContactItem;
import data.AppDataManager;
import data.Queries;
import elements.ElementFactory;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.utils.FlowLayout;
import util.StringUtils;

/**
 * Writes a post of a channel or edits one: important, subject, text and its pictures
 * ([img]address[/img] in the text, shown as tiles in the attachments panel; the last tile adds
 * one by its address). Action 0 posts a new thread, 1 edits the account's post (ser, num), 2
 * answers a post in its thread; the post is sent to the server and the channel is brought again,
 * so the feed shows it. subjectId, when above 0, is the num of the thread a new post joins; flags
 * bit 1 starts a new post as important. order and index (the post's place in the feed it was
 * opened from) need nothing here: the feed keeps its place itself.
 */
public class ForumMessageController {
    private static final String TAG = "ForumMessageController";
    private static final Pattern IMAGE = Pattern.compile("\\[img\\](.*?)\\[/img\\]", Pattern.DOTALL);
    public static final int ACTION_NEW = 0;
    public static final int ACTION_EDIT = 1;
    public static final int ACTION_ANSWER = 2;

    /** Closes the screen once the post is sent. */
    public interface ForumCloseListener {
        void onClose();
    }

    private final BaseActivity activity;
    private final ForumCloseListener closeListener;
    private final int action;
    private final int elementId;
    private final int elementType;
    private final int msgSerId;
    private final int msgNumId;
    private final int subjectId;
    private final int flags;
    private final String channel;
    private int rootSerId = -1;
    private int rootNumId = -1;
    private boolean loaded = false;
    private boolean touched = false;
    private final ArrayList<String> attachments = new ArrayList<String>();

    private CheckBox importantCheckBox;
    private TextView caption;
    private EditText subjectValue;
    private EditText messageText;
    private FlowLayout attachmentsPanel;

    public ForumMessageController(BaseActivity activity, ForumCloseListener closeListener, int action, int elementId, int elementType,
                                  int msgSerId, int msgNumId, int subjectId, int flags, int order, int index) {
        this.activity = activity;
        this.closeListener = closeListener;
        this.action = action;
        this.elementId = elementId;
        this.elementType = elementType;
        this.msgSerId = msgSerId;
        this.msgNumId = msgNumId;
        this.subjectId = subjectId;
        this.flags = flags;
        this.channel = elementType > 0 && elementId > 0 ? ContactItem.formatElementId(elementType, elementId) : "";
    }

    public void bind(CheckBox importantCheckBox, TextView caption, EditText subjectValue, EditText messageText, ScrollView attachmentsScrollView,
                     FlowLayout attachmentsPanel, TextView saveButton) {
        this.importantCheckBox = importantCheckBox;
        this.caption = caption;
        this.subjectValue = subjectValue;
        this.messageText = messageText;
        this.attachmentsPanel = attachmentsPanel;
        importantCheckBox.setChecked((flags & 1) != 0);
        if (channel.length() > 0) {
            ContactItem element = ElementFactory.createContactItem(elementId, elementType);
            caption.setText(String.format("Канал: %s", DescriptionBuilder.getDisplayName(element)));
        } else {
            caption.setText("Канал не указан");
        }
        if (subjectId > 0) {
            rootNumId = subjectId;
        }
        loadPost();
        View.OnFocusChangeListener touch = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                touched |= focused;
            }
        };
        subjectValue.setOnFocusChangeListener(touch);
        messageText.setOnFocusChangeListener(touch);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        showAttachments();
    }

    /**
     * For an edit, unless the person has started on the form, the post's own subject, text,
     * importance and pictures; for an answer the post's thread. False while the app's database
     * doesn't hold the post yet.
     */
    private boolean loadPost() {
        if (action != ACTION_EDIT && action != ACTION_ANSWER) {
            loaded = true;
            return true;
        }
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Posts.SELECT_ONE, new String[]{String.valueOf(msgSerId), String.valueOf(msgNumId)});
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            rootSerId = cursor.getInt(2);
            rootNumId = cursor.getInt(3);
            if (action == ACTION_EDIT && !touched) {
                importantCheckBox.setChecked(cursor.getInt(9) == 1);
                subjectValue.setText(cursor.getString(12));
                attachments.clear();
                Matcher image = IMAGE.matcher(cursor.getString(7));
                StringBuffer text = new StringBuffer();
                while (image.find()) {
                    attachments.add(image.group(1).trim());
                    image.appendReplacement(text, "");
                }
                image.appendTail(text);
                messageText.setText(text.toString().trim());
                showAttachments();
            }
            loaded = true;
            return true;
        } finally {
            cursor.close();
        }
    }

    /**
     * The pictures as tiles: a tap on one takes it off; the last tile adds one.
     */
    private void showAttachments() {
        attachmentsPanel.removeAllViews();
        int size = ViewUtils.dpToPx(72.0F, activity);
        int margin = ViewUtils.dpToPx(3.0F, activity);
        for (final String url : attachments) {
            TextView tile = tile(url.substring(url.lastIndexOf('/') + 1), size, margin);
            tile.setContentDescription("Убрать " + url);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attachments.remove(url);
                    showAttachments();
                }
            });
            attachmentsPanel.addView(tile);
        }
        TextView add = tile("+ Изображение", size, margin);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askAttachment();
            }
        });
        attachmentsPanel.addView(add);
    }

    private TextView tile(String text, int size, int margin) {
        TextView tile = new TextView(activity);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        tile.setLayoutParams(params);
        tile.setBackgroundColor(0xFFE3EBF3);
        tile.setTextColor(0xFF1F5F99);
        tile.setGravity(android.view.Gravity.CENTER);
        tile.setText(text);
        return tile;
    }

    private void askAttachment() {
        final EditText address = new EditText(activity);
        address.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        address.setHint("https://…");
        new AlertDialog.Builder(activity).setTitle("Адрес изображения").setView(address)
                .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addAttachment(address.getText().toString());
                    }
                }).setNegativeButton("Отмена", null).show();
    }

    /** Adds a picture by its address; an address already added or empty is left out. */
    public void addAttachment(String url) {
        String value = url != null ? url.trim() : "";
        if (value.length() > 0 && !attachments.contains(value)) {
            attachments.add(value);
            showAttachments();
        }
    }

    /**
     * Sends the post: its text with the pictures after it. An empty text or no channel is refused
     * on the screen.
     */
    private void save() {
        String text = messageText.getText().toString().trim();
        if (channel.length() == 0) {
            Toast.makeText(activity, "Канал не указан", Toast.LENGTH_SHORT).show();
            return;
        }
        if (text.length() == 0 && attachments.isEmpty()) {
            Toast.makeText(activity, "Введите текст сообщения", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!loaded && !loadPost()) {
            Toast.makeText(activity, "Сообщение ещё не загружено", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder body = new StringBuilder(text);
        for (String url : attachments) {
            body.append("[img]").append(url).append("[/img]");
        }
        String form = "element=" + channel + "&subject=" + StringUtils.urlEncode(subjectValue.getText().toString().trim())
                + "&text=" + StringUtils.urlEncode(body.toString()) + "&important=" + (importantCheckBox.isChecked() ? 1 : 0);
        if (action == ACTION_EDIT) {
            ChannelsSync.send("/forum/edit", form + "&ser=" + msgSerId + "&num=" + msgNumId, channel);
        } else {
            ChannelsSync.send("/forum/post", form + (rootNumId > 0 ? "&root_ser=" + rootSerId + "&root_num=" + rootNumId : ""), channel);
        }
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    public String getTitle() {
        return action == ACTION_EDIT ? "Изменение сообщения" : action == ACTION_ANSWER ? "Ответ в обсуждении" : "Новое сообщение";
    }

    /**
     * The channel brought from the server: a post to edit that wasn't here yet is shown, unless
     * the person has started on the form.
     */
    public boolean handleMessage(Message msg) {
        if (msg.what == ChannelsSync.MSG_CHANNEL_CHANGED && msg.obj instanceof ContactItem && !loaded && !touched
                && ((ContactItem) msg.obj).getCategoryId() == elementType && ((ContactItem) msg.obj).getId() == elementId) {
            loadPost();
        }
        return false;
    }
}
