/*
 * Builds a dialog that lets the user either delete a contact from its group or move it to another
 * group, picked from a spinner or typed as a new name, and reports the outcome through
 * ChoiceListener. loadGroups fills the shared static groups list: sorted by name, with a null hint
 * at position 0 whenever any group exists. show builds the spinner names from that list index for
 * index and maps the chosen position back to it, so the two must stay aligned. indexOfItem and
 * indexOfGroupName search the same list to preselect the current group. A single static dialog
 * field is shared by the buttons and the dismiss listener.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.torvenor.AppSettings;
import contacts.ContactItem;
import contacts.ContactSource;
import elements.ElementFactory;
import util.StringUtils;
import utils.DialogFactory;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

public class MoveFromContactsDialog {

    public interface ChoiceListener {
        /**
         * action: -1 — отмена или та же группа; 0 — удалить; 1 — переместить
         * groupOrContact: выбранная группа, либо null для создания новой группы
         * newGroupName: имя новой группы, если создаётся новая
         */
        void onGroupChosen(int action, ContactItem.ContactGroup groupOrContact, String newGroupName);
    }

    /** The listener under the name ElementTabController gives it. */
    public interface GroupChoiceListener extends ChoiceListener {}

    /**
     * The dialog currently shown; the button handlers null it after closing, and the dismiss
     * listener reads it to tell how the dialog was closed.
     */
    private static Dialog dialog;

    /**
     * Rebuilds groups from the source created with -1. It keeps each non-null item that is neither
     * deleted nor a system item, and casts each kept item to ContactGroup. Afterwards the list is
     * either empty or holds a null hint at 0 followed by the groups in name order.
     */
    public static void loadGroups() {
        groups.clear();

        ContactSource source = ElementFactory.createSource(-1);

        ArrayList<ContactItem> groupsArr = new ArrayList<ContactItem>();
        source.fillItems(groupsArr);

        int groupCount = 0;
        Iterator<ContactItem> iter = groupsArr.iterator();
        if (iter != null) {
            while (iter.hasNext()) {
                ContactItem item = iter.next();
                if (item != null && !item.isDeleted() && !item.isSystem()) {
                    // Items of type 1 are renamed to the "Other contacts" label before sorting, so
                    // they sort under that label.
                    if (item.getType() == 1) {
                        item.setName("Прочие контакты");
                    }
                    groups.add((ContactItem.ContactGroup)item);
                    groupCount++;
                }
            }
        }

        // Sorting happens before the hint is inserted, so the comparator never sees the null and
        // the hint stays first.
        Collections.sort(groups, ContactItem.byName());

        // первая позиция — подсказка «Выберите группу»
        if (groupCount>0) {
            // Done only when at least one group was kept. hasGroups in show depends on this: an
            // empty list means no groups and no hint.
            groups.add(0, null);
        }
    }
    private static ArrayList<ContactItem.ContactGroup> groups = new ArrayList<ContactItem.ContactGroup>();
    /**
     * Screen density read on each show and used for the caption size.
     */
    private static float density;
    /**
     * Set when the spinner is opened through its surrounding layout or its arrow image; reset on
     * every show.
     */
    private static boolean spinnerTouched;
    /**
     * Lets the item-selected listener ignore its first callback, which comes from the selection
     * set in code; reset on every show.
     */
    private static boolean selectionInitialized;


    /**
     * Returns 0 for a null item or an empty list and -1 when nothing matches. Otherwise it returns
     * the first index whose group wraps an equal item or has the same name. The null hint at 0 is
     * skipped, so a real match is always at least 1.
     */
    public static int indexOfItem(ContactItem item) {
        if (item == null) {
            return 0;
        }
        int cnt = groups.size();
        if (cnt==0) {
            return 0;
        }
        int groupIndex = -1;
        for (int i=0; i<groups.size(); i++) {
            Object gItem = groups.get(i);
            if (gItem!=null && gItem instanceof ContactItem.ContactGroup) {
                ContactItem privItem = ((ContactItem.ContactGroup)gItem).item;
                // && binds tighter than ||, so the name comparison runs even when the wrapped item
                // is null. A group named "Work" matches any item named "Work".
                if (privItem != null && privItem.equals(item) || ((ContactItem.ContactGroup)gItem).getName().equals(item.getName())) {
                    groupIndex = i;
                    break;
                }
            }
        }
        return groupIndex;
    }

    /**
     * Same result rules as indexOfItem: 0 for a null name or an empty list, -1 when no group has
     * exactly this name, otherwise the matching index, which is at least 1.
     */
    public static int indexOfGroupName(String groupName) {
        if (groupName == null) {
            return 0;
        }
        int cnt = groups.size();
        if (cnt==0) {
            return 0;
        }
        int groupIndex = -1;
        for (int i=0; i<groups.size(); i++) {
            Object gItem = groups.get(i);
            if (gItem!=null && gItem instanceof ContactItem.ContactGroup) {
                String gname = ((ContactItem.ContactGroup)gItem).getName();
                if (gname.equals(groupName)) {
                    groupIndex = i;
                    break;
                }
            }
        }
        return groupIndex;
    }


    /**
     * Measures the spinner row with no size limits and gives that natural height to both radio
     * buttons and the name field, so the rows line up. If any argument is null, nothing changes.
     */
    public static void matchHeights(LinearLayout chooseAction, EditText groupNameEdit, RadioButton fromList, RadioButton otherGroup) {
        if (chooseAction==null || groupNameEdit==null || fromList==null || otherGroup==null) {
            return;
        }

        chooseAction.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = chooseAction.getMeasuredHeight();
        otherGroup.setHeight(height);
        fromList.setHeight(height);
        groupNameEdit.setHeight(height);
    }

    /**
     * Sets cursor, focus and click together. Disabling all four keeps the keyboard and cursor out
     * of the field while a group is picked from the list.
     */
    public static void setEditable(EditText groupNameEdit, boolean enabled) {
        if (groupNameEdit==null) {
            return;
        }
        groupNameEdit.setCursorVisible(enabled);
        groupNameEdit.setFocusable(enabled);
        groupNameEdit.setFocusableInTouchMode(enabled);
        groupNameEdit.setClickable(enabled);
    }



    public static void show(final BaseActivity activity, final int userId, final ContactItem item, final ContactItem currentGroupContact, final ChoiceListener listener) {
        // Closes any earlier dialog and resets both flags, since the static state would otherwise
        // carry over from the previous show.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        spinnerTouched = false;
        selectionInitialized = false;

        RelativeLayout layout = (RelativeLayout)BaseActivity.inflaterFor(activity).inflate(R.layout.move_from_contacts_dialog_layout, null);

        dialog = DialogFactory.create(activity, layout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        density = AppSettings.getDensity();
        // Text size used for the spinner rows and the name field.
        final int textSize = ViewUtils.scaleSize((int)density);

        LinearLayout topPart = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogTopPart);
        BackgroundUtils.setBackground(topPart, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        int pad15dp = ViewUtils.dpToPx(15.0F, activity);

        LinearLayout captionLayout = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogCaptionLayout);
        BackgroundUtils.setBackground(captionLayout, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        captionLayout.setPadding(0, 0, 0, pad15dp);

        int pad10dp = ViewUtils.dpToPx(10.0F, activity);

        LinearLayout middlePart = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogMiddlePart);
        BackgroundUtils.setBackground(middlePart, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middlePart.setPadding(pad10dp, 0, pad10dp, 0);

        LinearLayout bottomPart = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogBottomPart);
        BackgroundUtils.setBackground(bottomPart, (NinePatchDrawable)ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView captionText = (TextView)layout.findViewById(R.id.moveFromContactsDialogCaptionText);
        ViewUtils.styleText(captionText, activity);
        ViewUtils.setTextSize(captionText, density);

        // groupNames mirrors groups position for position, with "" for the null hint, so spinner
        // position i always stands for groups.get(i).
        loadGroups();
        final ArrayList<String> groupNames = new ArrayList<String>();
        for (int i=0; i<groups.size(); i++) {
            ContactItem.ContactGroup groupItem = groups.get(i);
            groupNames.add(groupItem!=null ? groupItem.getName() : "");
        }

        // True only when loadGroups kept at least one group. With no groups, a single placeholder
        // name is added so the spinner still has a hint row, while groups stays empty.
        final boolean hasGroups = groups.size()>0;
        final int selectionOffset = hasGroups ? 0 : 1;
        if (groups.size()==0) {
            groupNames.add("Выберите группу");
        }

        final int pad5dp = ViewUtils.dpToPx(5.0F, activity);

        final ArrayAdapter<String> chooseAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;
                if (position==0) {
                    // подсказка в выпадающем списке не показывается
                    TextView hintView = new TextView(getContext());
                    view = hintView;
                    view.setVisibility(View.GONE);
                    hintView.setHeight(0);
                    view.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);
                    TextView textView = (TextView) view;
                    view.setBackgroundColor(Color.WHITE);
                    ViewUtils.styleText(textView, activity);
                    textView.setPadding(pad5dp, pad5dp, textView.getPaddingRight(), pad5dp);
                    ViewUtils.setTextSize(textView, textSize);
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // In the closed spinner, position 0 shows "Choose group" in semi-transparent black
                // as a hint; every other row shows its name in solid black.
                View view = super.getView(position, convertView, parent);
                if (view == null) {
                    return convertView;
                }

                final boolean hint = position==0;

                TextView textView = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                ViewUtils.styleText(textView, activity);
                textView.setPadding(pad5dp, pad5dp, textView.getPaddingRight(), pad5dp);
                ViewUtils.setTextSize(textView, textSize);
                String textColor = hint ? "#60000000" : "#000000";

                if (hint) {
                    textView.setText("Выберите группу");
                }
                textView.setTextColor(Color.parseColor(textColor));
                return textView;
            }
        };


        final LinearLayout chooseActionLayout = (LinearLayout)layout.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
        // Hidden at first because the delete action is checked by default just below.
        chooseActionLayout.setVisibility(View.GONE);

        final RadioButton fromList = (RadioButton)layout.findViewById(R.id.moveFromContactsDialogRbFromList);
        final RadioButton otherGroup = (RadioButton)layout.findViewById(R.id.moveFromContactsDialogRbOther);
        otherGroup.setText(StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));


        final RadioButton rbDelete = (RadioButton)layout.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
        rbDelete.setChecked(true);
        final RadioButton rbMove = (RadioButton)layout.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);

        // Shows the group chooser only while the move action is checked.
        View.OnClickListener onCheckMode = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean delete = rbDelete != null && rbDelete.isChecked();
                chooseActionLayout.setVisibility(delete ? View.GONE : View.VISIBLE);
            }
        };
        rbDelete.setOnClickListener(onCheckMode);
        rbMove.setOnClickListener(onCheckMode);

        final EditText groupNameEdit = (EditText) layout.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
        ViewUtils.styleText(groupNameEdit, activity);
        ViewUtils.setTextSize(groupNameEdit, textSize);
        // Touching the name field switches to the "other group" option and unlocks editing.
        // Returning false lets normal touch handling, such as focus and cursor placement,
        // continue.
        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (otherGroup != null && !otherGroup.isChecked()) {
                    otherGroup.setChecked(true);
                }
                setEditable(groupNameEdit, true);
                return false;
            }
        });
        groupNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditable(groupNameEdit, true);
            }
        });

        // Reports -1 (cancel) before closing. The dismiss listener below reports only a dismissal
        // by other means (back), since this clears dialog first.
        View.OnClickListener onClickCancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener is told -1 before the dialog closes; the field is then nulled
                    // so the dismiss listener does not report a second time.
                    listener.onGroupChosen(-1, null, null);
                }
                if (groupNameEdit!=null) {
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };


        ImageButton btnCancel = (ImageButton)layout.findViewById(R.id.moveFromContactsDialogBtnCancel);
        btnCancel.setOnClickListener(onClickCancel);

        ImageButton captionBtnClose = (ImageButton)layout.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);
        captionBtnClose.setOnClickListener(onClickCancel);

        final LinearLayout spinnerLayout = (LinearLayout) layout.findViewById(R.id.moveFromContactsDialogSpinnerLayout);
        final Spinner groupSpinner = (Spinner) layout.findViewById(R.id.moveFromContactsDialogGroupSpinner);

        groupSpinner.setAdapter(chooseAdapter);
        if (spinnerLayout!=null) {
            // Tapping the row around the spinner, or its arrow image, opens the spinner popup and
            // records that it was opened.
            spinnerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (groupSpinner!=null) {
                        groupSpinner.performClick();
                        spinnerTouched = true;
                    }
                }
            });
        }
        ImageView imageView = (ImageView) layout.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
        if (imageView!=null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (groupSpinner!=null) {
                        groupSpinner.performClick();
                        spinnerTouched = true;
                    }
                }
            });
        }

        // The preselected group is chosen in order: currentGroupContact, then the item itself when
        // userId is non-negative (its name is kept in laySearchName), then the "My contacts"
        // group. For example, with no current group and an item named "Work" that matches no
        // group, currentIndex stays -1 and laySearchName becomes "Work".
        int currentIndex = -1;
        boolean currentDefined = false;
        String laySearchName = null;

        if (currentGroupContact!=null) {
            currentIndex = indexOfItem(currentGroupContact);
            currentDefined = currentIndex>=0;
        }
        if (!currentDefined && userId>=0 && item!=null) {
            laySearchName = item.getName();
            currentIndex = indexOfItem(item);
        }

        // по умолчанию предлагается группа «Мои контакты»
        if (currentIndex<0 && laySearchName==null) {
            currentIndex = indexOfGroupName("Мои контакты");
            laySearchName = "Мои контакты";
        }

        // When groups exist, the selection is set to currentIndex, then to 1, and finally to
        // max(currentIndex, 0) near the end of show. Without groups it stays on the hint at 0. The
        // listener is attached after these calls, and its first callback is skipped.
        int initialSelection = 0;
        if (hasGroups) {
            groupSpinner.setSelection(currentIndex);
            initialSelection = 1;
        }
        groupSpinner.setSelection(initialSelection);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // первое событие приходит от начальной установки выбора
                if (!selectionInitialized) {
                    selectionInitialized = true;
                    return;
                }

                // A real selection from the user checks the "from list" option, hides the keyboard
                // and locks the name field.
                if (position>=0) {
                    if (fromList != null && !fromList.isChecked()) {
                        fromList.setChecked(true);
                    }
                    if (groupNameEdit != null) {
                        BaseActivity.hideKeyboard(activity, groupNameEdit);
                        setEditable(groupNameEdit, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // currentIndex above 0 means a real group matched, not the hint. The radio check and focus
        // request are posted so they run after the current setup work.
        if (currentIndex>0) {

            fromList.post(new Runnable() {
                @Override
                public void run() {
                    if (fromList != null) {
                        fromList.setChecked(true);
                    }
                    if (groupSpinner != null) {
                        groupSpinner.requestFocus();
                    }
                }
            });
        } else {
            // Otherwise the field is prefilled with laySearchName when no existing group has that
            // name, and with "My contacts" otherwise. An item named "Work" with no "Work" group
            // therefore fills in "Work".
            if (laySearchName!=null && !groupNames.contains(laySearchName)) {
                groupNameEdit.setText(laySearchName);
            } else {
                groupNameEdit.setText("Мои контакты");
            }

            // Places the cursor at the end of the prefilled name.
            groupNameEdit.setSelection(groupNameEdit.getText().length());
            otherGroup.post(new Runnable() {
                @Override
                public void run() {
                    otherGroup.setChecked(true);
                }
            });
        }

        ImageButton btnOK = (ImageButton)layout.findViewById(R.id.moveFromContactsDialogBtnOk);

        // Delete reports action 0. Move checks the choice first: a list choice must be a real
        // group (position above 0), and a typed name must be non-empty. Each early return shows a
        // toast and keeps the dialog open.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rbDelete.isChecked()) {
                    if (listener != null) {
                        listener.onGroupChosen(0, null, null);
                    }
                } else if (rbMove.isChecked()) {

                    String newGroupName = null;
                    ContactItem.ContactGroup sgroup = null;

                    if (fromList!=null && fromList.isChecked()) {
                        int selPos = groupSpinner.getSelectedItemPosition();
                        // Position 0 is the hint. With no groups the spinner has only that one
                        // row, so groups.get is reached only when groups is filled.
                        if (selPos>0) {
                            sgroup = groups.get(selPos);
                        }
                        if (sgroup==null) {
                            Toast.makeText(activity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
                            return;
                        }
                        newGroupName = null;
                    } else if (otherGroup!=null && otherGroup.isChecked()) {
                        newGroupName = groupNameEdit!=null ? groupNameEdit.getText().toString() : null;
                        if (StringUtils.isEmpty(newGroupName)) {
                            Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
                            return;
                        }
                        sgroup = null;
                    }

                    // Exact, case-sensitive check against the existing names. The "" hint entry
                    // cannot match, because empty names were already rejected.
                    if (newGroupName!=null && groupNames.contains(newGroupName)) {
                        Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A move into a group that already contains this userId is refused.
                    if (sgroup != null && sgroup.containsUser(userId)) {
                        Toast.makeText(activity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
                        return;
                    }

                    int action;
                    // -1 when the target is the current group, whether it equals the selected
                    // group or shares the typed name; otherwise 1. For example, picking the
                    // contact's current group from the list reports -1.
                    action = (currentGroupContact!=null && (currentGroupContact.equals(sgroup) || currentGroupContact.getName().equals(newGroupName))) ? -1 : 1;
                    if (listener != null) {
                        listener.onGroupChosen(action, sgroup, newGroupName);
                    }
                }

                if (groupNameEdit!=null) {
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
                }
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // Reports -1 only while the static field still points to this dialog. That is the case for
        // a back press, but not after a button handler has already cleared it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null && MoveFromContactsDialog.dialog == dialog) {
                    listener.onGroupChosen(-1, null, null);
                }
                if (groupNameEdit!=null) {
                    BaseActivity.hideKeyboard(activity, groupNameEdit);
                }
                // Clears the static reference only if it still points to this dialog.
                if (MoveFromContactsDialog.dialog == dialog) {
                    MoveFromContactsDialog.dialog = null;
                }
            }
        });

        // Heights are matched before show, so the first frame already has aligned rows.
        matchHeights(spinnerLayout, groupNameEdit, fromList, otherGroup);

        // The final selection: the matched group, or the hint at 0 when currentIndex is -1.
        if (hasGroups) {
            groupSpinner.setSelection(Math.max(currentIndex, 0));
        }

        dialog.show();
    }
}
