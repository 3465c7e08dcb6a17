/*
 * Builds and shows a modal dialog where the user either picks an existing contact group from a
 * spinner or types a new group name, then reports the choice through GroupChoiceListener.
 * reloadGroups fills the shared static groupList, which the spinner adapter, the two index lookups
 * and the OK handler all read by position, so it must run before them; showAddToContactsDialog
 * calls it itself. The static addDialog holds the one open dialog: each exit path clears it, and
 * the dismiss listener compares against it to tell a back-dismiss from OK or cancel.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import contacts.ContactItem;
import contacts.ContactItem.ContactGroup;
import contacts.ContactSource;
import elements.ElementFactory;
import app.torvenor.AppSettings;
import util.StringUtils;
import utils.DialogFactory;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

public class AddToContactsDialog {
	/**
	 * Sorted visible groups, with a null hint entry at position 0 whenever any exist; positions
	 * line up with groupNames, so spinner position p maps to groupList.get(p).
	 */
	private static ArrayList<ContactGroup> groupList = new ArrayList<ContactGroup>();
	private static Dialog addDialog;
	private static float textSizeSp;
	/**
	 * initialSelectionDone makes the spinner listener skip its first event; spinnerClicked is set
	 * when spinnerOpener opens the popup; both are reset on each show.
	 */
	private static boolean spinnerClicked, initialSelectionDone;
	
	/**
	 * Keeps only non-null items that are neither hidden nor deleted, and casts each to
	 * ContactGroup, so the source must return groups only. The type-1 item gets a fixed caption as
	 * its name. An empty result leaves groupList empty with no hint entry, which the dialog treats
	 * as having no groups.
	 */
	public static void reloadGroups() {
		groupList.clear();
		ContactSource contactSource = ElementFactory.contactSource(-1);
		ArrayList<ContactItem> list = new ArrayList<ContactItem>();
		contactSource.fillContacts(list);
		Iterator<ContactItem> iterator = list.iterator();
		if (iterator != null) {
			while (iterator.hasNext()) {
				ContactItem contactItem = iterator.next();
				if (contactItem != null && !contactItem.isHidden() && !contactItem.isDeleted()) {
					if (contactItem.getType() == 1) {
						contactItem.setName("Прочие контакты");
					}
					groupList.add((ContactGroup) contactItem);
				}
			}
		}
		// Sorting before the hint is inserted keeps the null entry away from the comparator.
		Collections.sort(groupList, ContactItem.nameComparator());
		// index 0 holds the "choose a group" hint entry of the spinner
		if (groupList.size() > 0) groupList.add(0, null);
	}
	
	/**
	 * Returns 0 for a null item or an empty list, the first position whose group links to an equal
	 * contact or has the same name, or -1 when nothing matches. Example: groupList [null, Family,
	 * Work] and an item named Work gives 2; the null hint is skipped.
	 */
	public static int indexOfContact(ContactItem contactItem) {
		int result = -1;
		if (contactItem == null) {
			return 0;
		}
		ContactGroup contactGroup;
		if (groupList.size() == 0) {
			return 0;
		}
		for (int i = 0; i < groupList.size(); i++) {
			ContactItem item = groupList.get(i);
			if (item != null && item instanceof ContactGroup) {
				contactGroup = (ContactGroup) item;
				ContactItem linkedItem = contactGroup.linkedContact;
				// && binds tighter than ||, so the name test applies even when the group has no
				// linked contact.
				if (linkedItem != null && linkedItem.equals(contactItem) || contactGroup.getName().equals(contactItem.getName())) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Same rules as indexOfContact but by name only: 0 for a null name or an empty list, -1 when
	 * no group has that exact name.
	 */
	public static int indexOfGroupName(String groupName) {
		int result = -1;
		if (groupName == null) {
			return 0;
		}
		ContactGroup contactGroup;
		if (groupList.size() == 0) {
			return 0;
		}
		for (int i = 0; i < groupList.size(); i++) {
			ContactItem item = groupList.get(i);
			if (item != null && item instanceof ContactGroup) {
				contactGroup = (ContactGroup) item;
				if (contactGroup.getName().equals(groupName)) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	public static void matchHeights(LinearLayout linearLayout, EditText groupNameEdit, RadioButton rbFromList, RadioButton rbOther) {
		if (linearLayout == null || groupNameEdit == null || rbFromList == null || rbOther == null) {
			return;
		}
		// An UNSPECIFIED spec lets the spinner row take its natural height, which is then copied
		// to both radio buttons and the edit field so the two choice rows line up.
		linearLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int height = linearLayout.getMeasuredHeight();
		rbOther.setHeight(height);
		rbFromList.setHeight(height);
		groupNameEdit.setHeight(height);
	}
	
	/**
	 * Toggles focus, cursor and clickability together without calling setEnabled, so disabling
	 * only stops the field from being focused; the touch listener turns it back on.
	 */
	public static void setEditEnabled(EditText editText, boolean flag) {
		if (editText == null) {
			return;
		}
		editText.setCursorVisible(flag);
		editText.setFocusable(flag);
		editText.setFocusableInTouchMode(flag);
		editText.setClickable(flag);
	}
	
    /**
     * mode is 1 for cancel, close or back (with both values null); on OK it is 1 when a move
     * targets the contact's current group, else 0. When a radio is checked, only one of group and
     * groupName is non-null.
     */
    public static interface GroupChoiceListener {
        public void onGroupChosen(int mode, ContactGroup group, String groupName);
    }
	
	/**
	 * mode 0 means add and 1 means move; it picks the caption and turns on the duplicate-name
	 * check. Any dialog still open from an earlier call is dismissed first, so only one exists at
	 * a time.
	 */
	public static void showAddToContactsDialog(final BaseActivity activity, final int userId, final ContactItem userToAdd, final ContactItem currentContact, final GroupChoiceListener listener, final int mode) {
		BaseActivity.dismissDialog(addDialog);
		addDialog = null;
		// Reset so the first selection event of the new spinner is ignored again.
		spinnerClicked = false;
		initialSelectionDone = false;

		RelativeLayout layout = (RelativeLayout) BaseActivity.getInflater(activity).inflate(R.layout.add_to_contacts_dialog_layout, null);
		addDialog = DialogFactory.create(activity, layout);
		addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		addDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		textSizeSp = AppSettings.getTextSize();
		// textSize is the scaled setting used for list rows, the error caption and the edit field;
		// the caption title uses the raw textSizeSp.
		final int textSize = ViewUtils.scale((int) textSizeSp);
		
		LinearLayout templayout = (LinearLayout) layout.findViewById(R.id.addToContactsDialogTopPart);
		NinePatchDrawable backgroundDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
		BackgroundUtils.setBackground(templayout, backgroundDrawable);
		
		// cpadding is reused: 15dp bottom padding for the caption, then 10dp left and right for
		// the middle part.
		int cpadding = ViewUtils.dpToPx(15.0f, activity);
		templayout = (LinearLayout) layout.findViewById(R.id.addToContactsDialogCaptionLayout);
		backgroundDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
		BackgroundUtils.setBackground(templayout, backgroundDrawable);
		templayout.setPadding(0, 0, 0, cpadding);
		
		cpadding = ViewUtils.dpToPx(10.0f, activity);
		templayout = (LinearLayout) layout.findViewById(R.id.addToContactsDialogMiddlePart);
		backgroundDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
		BackgroundUtils.setBackground(templayout, backgroundDrawable);
		templayout.setPadding(cpadding, 0, cpadding, 0);
		
		templayout = (LinearLayout) layout.findViewById(R.id.addToContactsDialogBottomPart);
		backgroundDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
		BackgroundUtils.setBackground(templayout, backgroundDrawable);
		
		TextView temptext = (TextView) layout.findViewById(R.id.addToContactsDialogCaptionText);
		ViewUtils.applyStyle(temptext, activity);
		ViewUtils.setTextSize(temptext, textSizeSp);
		temptext.setText(mode == 0 ? "Добавить в группу контактов" : "Переместить в группу контактов");

		reloadGroups();
		// groupNames mirrors groupList position by position; the null hint becomes "" here, and
		// getView draws the hint text at position 0. With no groups a single hint string is added
		// so the spinner still has an item at position 0.
		final ArrayList<String> groupNames = new ArrayList<String>();
		for (int i = 0; i < groupList.size(); i++) {
			ContactGroup contactGroup = groupList.get(i);
			groupNames.add(contactGroup != null ? contactGroup.getName() : "");
		}
		boolean noGroups = false;
		if (groupList.size() == 0) {
			groupNames.add("Выберите группу");
			noGroups = true;
		}
		final int padding = ViewUtils.dpToPx(5.0f, activity);
		// getDropDownView passes null instead of convertView so a recycled zero-height hint view
		// is never reused for a real row, which keeps the hint unpickable in the popup.
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, groupNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View itemView;
				boolean isHint = position == 0;
				if (isHint) {
					// the hint entry is hidden in the drop-down list
					TextView hiddenView = new TextView(getContext());
					itemView = hiddenView;
					itemView.setVisibility(View.GONE);
					hiddenView.setHeight(0);
				} else {
					itemView = super.getDropDownView(position, null, parent);
					final TextView textView = (TextView) itemView;
					itemView.setBackgroundColor(Color.WHITE);
					ViewUtils.applyStyle(textView, activity);
					textView.setPadding(padding, padding, textView.getPaddingRight(), padding);
					ViewUtils.setTextSize(textView, textSize);
				}
				return itemView;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View itemView = super.getView(position, convertView, parent);
				if (itemView == null) {
					return convertView;
				} else {
					final TextView textView = (TextView) itemView;
					itemView.setBackgroundColor(Color.WHITE);
					ViewUtils.applyStyle(textView, activity);
					textView.setPadding(padding, padding, textView.getPaddingRight(), padding);
					ViewUtils.setTextSize(textView, textSize);
					boolean isHint = position == 0;
					String string = isHint ? "#60000000" : "#000000";
					if (isHint) {
						textView.setText("Выберите группу");
					}
					textView.setTextColor(Color.parseColor(string));
				}
				return itemView;
			}
		};
		final RadioButton fromListRadio = (RadioButton) layout.findViewById(R.id.addToContactsDialogRbFromList);
		final RadioButton otherRadio = (RadioButton) layout.findViewById(R.id.addToContactsDialogRbOther);
		final LinearLayout errorLayout = (LinearLayout) layout.findViewById(R.id.addToContactsDialogErrorLayout);
		final TextView errorCaption = (TextView) layout.findViewById(R.id.addToContactsDialogErrorCaption);
		ViewUtils.applyStyle(errorCaption, activity);
		float textSizeF = textSize;
		ViewUtils.setTextSize(errorCaption, textSizeF);
		errorLayout.setVisibility(View.GONE);
		
		final EditText groupNameEdit = (EditText) layout.findViewById(R.id.addToContactsDialogGroupNameEdit);
		ViewUtils.applyStyle(groupNameEdit, activity);
		ViewUtils.setTextSize(groupNameEdit, textSizeF);
		groupNameEdit.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (otherRadio != null && !otherRadio.isChecked()) {
					showError(false, errorLayout, errorCaption, "");
					otherRadio.setChecked(true);
				}
				setEditEnabled(groupNameEdit, true);
				return false;
			}
		});
		groupNameEdit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				if (otherRadio != null && !otherRadio.isChecked()) {
					showError(false, errorLayout, errorCaption, "");
					otherRadio.setChecked(true);
				}
				setEditEnabled(groupNameEdit, true);
			}
		});
		// Any text change hides a shown error.
		groupNameEdit.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}			
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}			
			@Override
			public void afterTextChanged(Editable editable) {
				showError(false, errorLayout, errorCaption, "");
			}
		});

		final LinearLayout SpinnerLayout = (LinearLayout) layout.findViewById(R.id.addToContactsDialogSpinnerLayout);
		final Spinner groupSpinner = (Spinner) layout.findViewById(R.id.addToContactsDialogGroupSpinner);
		groupSpinner.setAdapter(arrayAdapter);
		// Lets taps on the surrounding layout and the arrow image open the same popup as the
		// spinner itself.
		final View.OnClickListener spinnerOpener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (groupSpinner != null) {
					groupSpinner.performClick();
					spinnerClicked = true;
				}
			}
		};
		final ImageView dropdownImage = (ImageView) layout.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
		if (dropdownImage != null) {
			dropdownImage.setOnClickListener(spinnerOpener);
		}
		if (SpinnerLayout != null) {
			SpinnerLayout.setOnClickListener(spinnerOpener);
		}
		
		ImageButton btnOk = (ImageButton) layout.findViewById(R.id.addToContactsDialogBtnOk);
		// Checks run in order and each failure shows an error and keeps the dialog open: a list
		// choice needs position > 0, because the hint at 0 counts as none; a typed name must not
		// be blank; in add mode it must not match an existing group name; and a chosen group must
		// not already contain userId.
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ContactGroup group = null;
				String groupName = null;
				if (fromListRadio != null && fromListRadio.isChecked()) {
					int position = groupSpinner.getSelectedItemPosition();
					if (position > 0) {
						group = groupList.get(position);
					}
					if (group == null) {
						showError(true, errorLayout, errorCaption, "Необходимо выбрать группу");
						return;
					}
				} else if (otherRadio != null && otherRadio.isChecked()) {
					if (groupNameEdit != null) {
						groupName = groupNameEdit.getText().toString();
					}
					if (StringUtils.isBlank(groupName)) {
						showError(true, errorLayout, errorCaption, "Необходимо ввести название группы");
						return;
					}
				}
				// contains compares exact strings. Example: mode 0, typed Work with groupNames
				// ["", Work] shows the name-taken error.
				if (mode == 0 && groupName != null && groupName.length() > 0 && groupNames.contains(groupName)) {	
					showError(true, errorLayout, errorCaption, "Это название уже занято");
					return;
				}
				if (group != null && group.hasMember(userId)) {
					showError(true, errorLayout, errorCaption, "Пользователь уже в группе");
					return;
				}

				boolean contactsEqual;
				// In move mode, choosing the contact's current group, or typing its name, is
				// reported as mode 1 instead of 0.
				contactsEqual = mode == 1 && currentContact != null && (currentContact.equals(group) || currentContact.getName().equals(groupName));

				if (listener != null) {
					listener.onGroupChosen(contactsEqual ? 1 : 0, group, groupName);
				}
				
				if (groupNameEdit != null) {
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				}
				
				BaseActivity.dismissDialog(addDialog);
				addDialog = null;
			}
		});
		
		// With no groups only the typed-name option stays usable.
		if (groupList.size() == 0) {
			fromListRadio.setEnabled(false);
			groupSpinner.setEnabled(false);
		}
		
		// Shared by the cancel button and the caption close button; both report (1, null, null)
		// like a back-dismiss.
		final View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onGroupChosen(1, null, null);
				}
				if (groupNameEdit != null) {
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				}
				BaseActivity.dismissDialog(addDialog);
				addDialog = null;
			}
		};
		btnOk = (ImageButton) layout.findViewById(R.id.addToContactsDialogBtnCancel);
		btnOk.setOnClickListener(closeListener);
		btnOk = (ImageButton) layout.findViewById(R.id.addToContactsDialogCaptionBtnClose);
		btnOk.setOnClickListener(closeListener);

		// Initial target: in add mode, the current contact's group; failing that, when userId >= 0
		// and userToAdd is set, the group matching that user, whose name is also kept for the edit
		// field; otherwise the fixed default group name. Example: no current match, userToAdd
		// named Friends, no such group, so index is -1 and the edit field is prefilled with
		// Friends.
		int index = -1;
		boolean foundCurrent = false;
		if (mode == 0 && currentContact != null) {
			index = indexOfContact(currentContact);
			if (index >= 0) {
				foundCurrent = true;
			}
		}
		String name = null;
		if (!foundCurrent && userId >= 0 && userToAdd != null) {
			name = userToAdd.getName();
			index = indexOfContact(userToAdd);
		}
		if (index < 0 && name == null) {
			name = "Мои контакты";
			index = indexOfGroupName(name);
		}
		// With no groups the adapter holds only the hint item, so 0 is the only valid position.
		if (noGroups) {
			groupSpinner.setSelection(0);
		} else {
			groupSpinner.setSelection(index);
			groupSpinner.setSelection(1);
		}
		
		// Attached after the programmatic selections; later user picks switch to the list radio,
		// hide the keyboard and lock the edit field.
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position,
					long id) {
				// the first selection event comes from the initial setup and is ignored
				if (!initialSelectionDone) {
					initialSelectionDone = true;
					return;
				}
				showError(false, errorLayout, errorCaption, "");
				if (position >= 0) {
					if (fromListRadio != null && !fromListRadio.isChecked()) {
						showError(false, errorLayout, errorCaption, "");
						fromListRadio.setChecked(true);
					}
					if (groupNameEdit != null) {
						BaseActivity.hideKeyboard(activity, groupNameEdit);
						setEditEnabled(groupNameEdit, false);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				showError(false, errorLayout, errorCaption, "");
			}
		});
		
		RadioButton otherButton = otherRadio;
		// index > 0 means a real group matched, so the list radio is checked and the spinner
		// focused; both are posted to run after the current setup on the UI thread.
		if (index > 0) {
			final View spinnerView = groupSpinner;
			fromListRadio.post(new Runnable() {
				@Override
				public void run() {
					if (fromListRadio != null) {
						fromListRadio.setChecked(true);
					}
					if (spinnerView != null) {
						spinnerView.requestFocus();
					}
				}
			});
		} else {
			// Prefills the typed name only when it is not already a group name, otherwise the
			// default name, and puts the cursor at the end.
			if (name != null && !groupNames.contains(name)) {
				groupNameEdit.setText(name);
			} else {
				groupNameEdit.setText("Мои контакты");
			}
			groupNameEdit.setSelection(groupNameEdit.getText().length());
			otherRadio.post(new Runnable() {
				@Override
				public void run() {
					otherRadio.setChecked(true);
				}
			});
		}
		
		// Runs on every dismissal of this dialog; OK and cancel have cleared addDialog, so only a
		// dismissal by other means (back) reports (1, null, null).
		addDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// A dialog replaced by a newer call no longer equals addDialog, so its late
				// dismissal neither reports nor clears the newer one.
				if (listener != null && addDialog == dialogInterface) {
					listener.onGroupChosen(1, null, null);
				}
				if (addDialog == dialogInterface) {
					addDialog = null;
				}
				if (groupNameEdit != null) {
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				}
			}
		});
		
		matchHeights(SpinnerLayout, groupNameEdit, fromListRadio, otherButton);
		if (!noGroups) {
			// Math.max turns -1 (no match) into the hint position 0.
			groupSpinner.setSelection(Math.max(index, 0));
		}
		addDialog.show();
	}
	
	/**
	 * state true shows the message and false hides the layout (callers pass ""). A null view or a
	 * null message returns early, leaving visibility unchanged.
	 */
	public static void showError(boolean state, LinearLayout errorLay, TextView errorCapt, String message) {
        if (errorLay == null || errorCapt == null || message == null) {
            return;
		} else {
			errorCapt.setText(message);
			errorLay.setVisibility(state ? View.VISIBLE : View.GONE);
		}
	}
}
