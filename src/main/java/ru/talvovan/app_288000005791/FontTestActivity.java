/*
 * A tuning screen for picking an installed system font, a text size in sp and an extra line
 * spacing, with each choice previewed on an editable sample text. Font names come from the private
 * map inside Typeface, read by reflection into a static list that is refilled on every lookup.
 * Values flow from loadSettings through refreshFontViews into applyFontToPreview. Edits and the
 * plus/minus buttons go through TextWatchers that reapply the preview, and suppress flags stop the
 * screen's own setText calls from being reparsed. Settings are read in onCreate, onStart and
 * onResume and written in onPause and onStop, all under the "fonttests" preferences.
 */
package ru.talvovan.app_288000005791;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import data.AppDataManager;

import logging.Logger;

import util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.animation.BackgroundUtils;
import app.animation.BundleUtils;
import app.animation.DisplayUtils;
import app.animation.PreferencesUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000005791.utils.ConfirmDialog;

public class FontTestActivity extends BaseActivity
	implements View.OnClickListener {

	// Override superclass methods
	@Override
	public String getScreenId() {
		return "FontTestActivity";
	}

	// Override superclass methods
	@Override
	public void updateActionBar() {
		super.updateActionBar();
		setActionBarTitle(StringUtils.getResString(this, R.string.action_font_tests));
		refreshActionBar();
	}

	/**
	 * Static, so every instance shares it, and the picker's adapter is backed by this same list;
	 * loadFontNames clears and refills it in place rather than replacing it.
	 */
	private static List<String> fontNames = new ArrayList<String>();

	private TextView currentFontView;
	private Button setFontButton;
	private Button setDefaultFontButton;

	private String currentFontName = null;

	private EditText fontSizeEdit;
	private float fontSize = 0;
	private Button incSizeButton;
	private Button decSizeButton;

	private TextView lineSpacingCaption;
	private EditText lineSpacingEdit;
	private float lineSpacing = 0;
	private Button incLineSpacingButton;
	private Button decLineSpacingButton;

	private TextView dpiWidthView;

	private EditText sampleText;

	private LinearLayout updateLayout;
	private Button updateButton;
	/**
	 * The update row is shown only when DisplayUtils.getUpdateState() returns zero or more;
	 * onCreate hides it first, and onStart, onResume and handleMessage recompute it.
	 */
	public void updateUpdateLayoutVisibility(){
		boolean needShow = DisplayUtils.getUpdateState() >= 0;
		if (updateLayout != null)
			updateLayout.setVisibility(
				(needShow ? View.VISIBLE : View.GONE));
	}

	// Override superclass methods
	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		// Only message what=3 with arg1=7 is handled here, and even then false is returned, so the
		// message still counts as unhandled.
		switch (msg.what) {
			case 3:
				if (msg.arg1 == 7) {
					updateUpdateLayoutVisibility();
				}
				break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data == null)
			return;
		switch(requestCode) {
			case 10:
				if (resultCode == RESULT_OK) {
					String selItem = BundleUtils.getStringExtra(data, "chosen_item_fragment", "");
					if (selItem.startsWith("base_activity_")) {
						selItem = selItem.replace("base_activity_", "");
						if (selItem.equals("font_test")) {

						}
					}
				}
				break;
		}
	}

	private boolean containsFontName(String fName) {
		return indexOfFontName(fName) >= 0;
	}

	private int indexOfFontName(String fName) {
		// Returns -1 for a null name without touching the list; otherwise the list is reloaded
		// first, so the index matches the current font map.
		int res = -1;
		if (fName != null) {
			loadFontNames();
			res = fontNames.indexOf(fName);
		}
		return res;
	}

	private String findFontName(Typeface tf) {
		// "unknown" is returned for a null typeface, for no match, and when reflection fails, and
		// that last case is logged.
		String res = "unknown";
		if (tf != null) {
			try {
				Typeface defTypeFace = Typeface.create(Typeface.DEFAULT,
					Typeface.NORMAL);

				// Getting field "sSystemFontMap" of class Typeface
				Field field =
					Typeface.class.getDeclaredField("sSystemFontMap");
				field.setAccessible(true);

				// Getting the value of field
				// "sSystemFontMap" i.e all fonts in device
				Map<String, Typeface> sSystemFontMap =
					(Map<String, Typeface>) field.get(defTypeFace);

				for (Map.Entry<String, Typeface> e : sSystemFontMap.entrySet()) {
					// Compares with Typeface.equals, so the first map entry equal to the view's
					// typeface supplies the name.
					if (e.getValue().equals(tf)) {
						res = e.getKey();
						break;
					}
				}
			} catch (Exception e) {
				Logger.recordException(e);
			}
		}
		return res;
	}

	private void loadFontNames() {
		// Clearing first means a failed reflection leaves the list empty, so the picker shows
		// nothing and every lookup returns -1.
		fontNames.clear();
		try {
			Typeface defTypeFace = Typeface.create(Typeface.DEFAULT,
				Typeface.NORMAL);

			// Getting field "sSystemFontMap" of class Typeface
			Field field =
				Typeface.class.getDeclaredField("sSystemFontMap");
			field.setAccessible(true);

			// Getting the value of field
			// "sSystemFontMap" i.e all fonts in device
			Map<String, Typeface> sSystemFontMap =
				(Map<String, Typeface>) field.get(defTypeFace);

			for (Map.Entry<String, Typeface> e : sSystemFontMap.entrySet()) {
				fontNames.add(e.getKey());
			}
		} catch (Exception e) {
			Logger.recordException(e);
		}
	}

	private void updateDeviceInfo() {
		if (dpiWidthView != null) {
			Point size = getScreenSize();
			// Produces text such as "DPI=..., SD=..., w=1080 px, h=1920 px", which
			// onConfigurationChanged refreshes after rotation.
			dpiWidthView.setText(String.format("DPI=%s", String.valueOf(ResourceUtils.getDpi())) +
				String.format(", SD=%s", String.valueOf(ResourceUtils.getScreenDensity())) +
				String.format(", w=%d px, h=%d px", size.x, size.y));
		}
	}

	// update view from data
	private void refreshFontViews(boolean updateViews) {
		if (currentFontView != null) {
			// A null or unlisted name, such as the "unknown" set by the default button, is
			// replaced by the name matched from the label's current typeface.
			if (!containsFontName(currentFontName)) {
				currentFontName = findFontName(currentFontView.getTypeface());
			}
		}
		if (currentFontView != null) {
			// A size of zero or less, such as the -1 loadSettings gets when no size is stored, is
			// taken from the label's text size converted from px to sp.
			if (fontSize <= 0) {
				float fontSizePx = currentFontView.getTextSize();
				fontSize = ViewUtils.pxToSp(fontSizePx, this);
			}
		}
		if (currentFontView != null) {
			// Set only when the stored spacing is blank, so the view's own extra spacing is read
			// once, and only on API 16 or later; below that, spacing stays 0.
			if (lineSpacingPending) {
				lineSpacingPending = false;
				if (Logger.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
					lineSpacing = currentFontView.getLineSpacingExtra();
				}
			}
		}
		if (currentFontView != null) {
			currentFontView.setText(currentFontName);
		}
		if (fontSizeEdit != null && updateViews) {
			// The flag makes the fontSizeEdit watcher skip the change that setText is about to
			// fire, so the value just written is not parsed back.
			suppressSizeEvent = true;
			fontSizeEdit.setText(String.valueOf(fontSize));
		}
		// When updateViews is false the edits are left alone, which lets a watcher apply its own
		// text without rewriting it under the cursor.
		if (lineSpacingEdit != null && updateViews) {
			suppressLineSpacingEvent = true;
			lineSpacingEdit.setText(String.valueOf(lineSpacing));
		}
	}

	private boolean suppressSizeEvent = false;
	private boolean suppressLineSpacingEvent = false;
	private boolean lineSpacingPending = false;
	private void loadSettings() {
		// Set here as well as in refreshFontViews; the setText call there consumes it, since the
		// watchers reset each flag on the first change they skip.
		suppressSizeEvent = true;
		currentFontName = PreferencesUtils.getString("fonttests", "fonttests_name", "", true);
		// An empty stored name becomes null, matching saveSettings, which writes null as "".
		if (currentFontName.length() == 0)
			currentFontName = null;
		String fontSizeStr = PreferencesUtils.getString("fonttests", "fonttests_spsize", "", true);
		fontSize = StringUtils.parseFloat(fontSizeStr, -1);
		String lineSpacingStr = PreferencesUtils.getString("fonttests", "fonttests_linespacingsize", "", true);
		// Blank, not merely unparseable, text marks the spacing as pending; a stored "abc" gives
		// spacing 0 without reading the view.
		lineSpacingPending = (lineSpacingStr.trim().length() == 0);
		lineSpacing = StringUtils.parseFloat(lineSpacingStr, 0);
		refreshFontViews(true);
		String s = PreferencesUtils.getString("fonttests", "fonttests_text", "Test text", true);
		if (sampleText != null) {
			sampleText.setText(s);
		}
	}

	private void saveSettings() {
		PreferencesUtils.putString("fonttests", "fonttests_name",
			StringUtils.orDefault(currentFontName, ""), true);
		PreferencesUtils.putString("fonttests", "fonttests_spsize",
			String.valueOf(fontSize), true);
		PreferencesUtils.putString("fonttests", "fonttests_linespacingsize",
			String.valueOf(lineSpacing), true);
		PreferencesUtils.putString("fonttests", "fonttests_text", sampleText != null ? sampleText.getText().toString() : "", true);
	}

	private void applyFontToPreview() {
		if (sampleText != null) {
			// A null currentFontName is passed straight to Typeface.create, which then gives the
			// default family.
			Typeface tf = Typeface.create(currentFontName, Typeface.NORMAL);
			sampleText.setTypeface(tf);
			ViewUtils.setTextSizeSp(sampleText, fontSize);
			ViewUtils.setLineSpacing(sampleText, lineSpacing);
		}
	}

	private void showFontPicker(Activity act) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(act);
		dlgBuilder.setTitle("Выбрать шрифт");

		// create font list dialog choicer
		dlgBuilder.setNegativeButton("Отмена", null);
		loadFontNames();
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(act,
			android.R.layout.select_dialog_singlechoice, fontNames);
		// -1 for a missing name leaves no item checked in the single-choice list.
		int selItemIndex = indexOfFontName(currentFontName);
		dlgBuilder.setSingleChoiceItems(adapter,
			selItemIndex,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Picking an item updates only the name label and the preview; the size and
					// spacing edits keep their text because updateViews is false.
					if (which >= 0) {
						currentFontName = fontNames.get(which);
						refreshFontViews(false);
						applyFontToPreview();
					}
					try {dialog.dismiss();} catch (Exception e) {}
				}
			});

		dlgBuilder.show();
	}

	// Override activity methods
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch(vId) {
			case R.id.activityFontTestSetFontBtn:
				showFontPicker(this);
				break;
			case R.id.activityFontTestSetDefFontBtn:
				// The sample's typeface is reset, then the name is set to "unknown" so that
				// refreshFontViews replaces it with whatever name matches the label's typeface.
				ViewUtils.resetTypeface(sampleText, this);
				currentFontName = "unknown";
				refreshFontViews(false);
				applyFontToPreview();
				break;
			case R.id.activityFontTestIncSizeBtn:
				if (fontSizeEdit != null) {
					// The new text is set without the suppress flag, so the watcher reparses it
					// and reapplies the preview; e.g. 14.0 becomes "15.0".
					float fs = fontSize + 1.0f;
					fontSize = fs;
					fontSizeEdit.setText(String.valueOf(fs));
				}
				break;
			case R.id.activityFontTestDecSizeBtn:
				// Decreases only while the size is above 1, so 2.0 becomes 1.0 and then 1.0 stays;
				// the watcher also turns any value of zero or less into 1.
				if (fontSizeEdit != null && fontSize > 1.0f) {
					float fs = fontSize - 1.0f;
					fontSize = fs;
					fontSizeEdit.setText(String.valueOf(fs));
				}
				break;
			case R.id.activityFontTestVMG:
				Intent intent = new Intent(this, VMGDemoActivity.class);
				startTrackedActivity(this, intent, "fta:vmg");
				break;
			case R.id.activityFontTestINI:
				Intent iniIntent = new Intent(this, IniContentsActivity.class);
				startTrackedActivity(this, iniIntent, "fta:ini");
				break;
			case R.id.activityFontTestShowDB:
				Intent dbIntent = new Intent(this, AndroidDatabaseManager.class);
				startTrackedActivity(this, dbIntent, "fta:db");
				break;
			case R.id.activityFontTestClearDB:
				// Confirm dialog whose result 2 wipes the database and then ends the process with
				// System.exit(0); any other button does nothing.
				final ConfirmDialog dlg = new ConfirmDialog("База данных",
					"Удалить все данные из базы данных?",
					2,
					-3);
				DialogActivity.showDialog(this, dlg, new ConfirmDialog.ConfirmDialogListener() {
					@Override
					public void onResult(ConfirmDialog confirmDialog, int btnClicked) {
						if (btnClicked == 2) {
							AppDataManager.clearDatabase();
							System.exit(0);
						}
					}
				}, false);
				break;
			case R.id.activityFontTestIncLineSpacingBtn:
				if (lineSpacingEdit != null) {
					// Steps by 0.1 in either direction through the lineSpacingEdit watcher; the
					// decrease has no lower bound, so the spacing can go negative.
					float ls = lineSpacing + 0.1f;
					lineSpacing = ls;
					lineSpacingEdit.setText(String.valueOf(ls));
				}
				break;
			case R.id.activityFontTestDecLineSpacingBtn:
				if (lineSpacingEdit != null) {
					float ls = lineSpacing - 0.1f;
					lineSpacing = ls;
					lineSpacingEdit.setText(String.valueOf(ls));
				}
				break;
			default:
				break;
		}
	}

	// Override method
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen size and density can change on rotation, so the info line is rebuilt here.
		updateDeviceInfo();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_font_tests);

		currentFontView = (TextView) findViewById(R.id.activityFontTestCurrFontName);
		dpiWidthView = (TextView) findViewById(R.id.activityFontTestsDPIWidthTextView);
		// init font name/size views
		ViewUtils.styleText(currentFontView);
		// init device size info view
		ViewUtils.styleText(dpiWidthView);

		ViewUtils.styleText(findViewById(R.id.activityFontTestFontNameCaption));
		ViewUtils.styleText(findViewById(R.id.activityFontTestFontSizeCaption));
		fontSizeEdit = (EditText) findViewById(R.id.activityFontTestFontSizeValue);
		ViewUtils.styleText(fontSizeEdit);

		setFontButton = (Button) findViewById(R.id.activityFontTestSetFontBtn);
		ViewUtils.styleControl(setFontButton);
		setDefaultFontButton = (Button) findViewById(R.id.activityFontTestSetDefFontBtn);
		ViewUtils.styleControl(setDefaultFontButton);
		incSizeButton = (Button) findViewById(R.id.activityFontTestIncSizeBtn);
		ViewUtils.styleControl(incSizeButton);
		decSizeButton = (Button) findViewById(R.id.activityFontTestDecSizeBtn);
		ViewUtils.styleControl(decSizeButton);

		lineSpacingCaption = (TextView) findViewById(R.id.activityFontTestLineSpacingCaption);
		ViewUtils.styleText(lineSpacingCaption);
		lineSpacingEdit = (EditText) findViewById(R.id.activityFontTestLineSpacingValue);
		ViewUtils.styleControl(lineSpacingEdit);
		incLineSpacingButton = (Button) findViewById(R.id.activityFontTestIncLineSpacingBtn);
		ViewUtils.styleControl(incLineSpacingButton);
		decLineSpacingButton = (Button) findViewById(R.id.activityFontTestDecLineSpacingBtn);
		ViewUtils.styleControl(decLineSpacingButton);

		Button vmgBtn = (Button) findViewById(R.id.activityFontTestVMG);
		ViewUtils.styleControl(vmgBtn);
		vmgBtn.setOnClickListener(this);

		Button iniBtn = (Button) findViewById(R.id.activityFontTestINI);
		ViewUtils.styleControl(iniBtn);
		iniBtn.setOnClickListener(this);

		Button dbBtn = (Button) findViewById(R.id.activityFontTestShowDB);
		ViewUtils.styleControl(dbBtn);
		dbBtn.setOnClickListener(this);

		Button clearDbBtn = (Button) findViewById(R.id.activityFontTestClearDB);
		ViewUtils.styleControl(clearDbBtn);
		clearDbBtn.setOnClickListener(this);
		// The clear-database button exists in every build but is shown only in debug mode.
		clearDbBtn.setVisibility(Logger.isDebugMode() ? View.VISIBLE : View.GONE);

		updateLayout = (LinearLayout) findViewById(R.id.activityFontTestUpdateLayout);
		updateButton = (Button) findViewById(R.id.activityFontTestUpdate);
		ViewUtils.styleControl(updateButton);
		// Hidden until onStart or onResume asks DisplayUtils whether an update is pending.
		updateLayout.setVisibility(View.GONE);

		setFontButton.setOnClickListener(this);
		setDefaultFontButton.setOnClickListener(this);
		incSizeButton.setOnClickListener(this);
		decSizeButton.setOnClickListener(this);
		incLineSpacingButton.setOnClickListener(this);
		decLineSpacingButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);

		sampleText = (EditText) findViewById(R.id.activityFontTestText);
		ViewUtils.styleControl(sampleText);
		NinePatchDrawable npDraw = (NinePatchDrawable)ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
		BackgroundUtils.setBackground(sampleText, npDraw);

		sampleText.setMovementMethod(new ScrollingMovementMethod());

		fontSizeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable c) {
				// Skips exactly one change after the screen's own setText, then clears the flag so
				// the next user edit is handled.
				if (suppressSizeEvent) {
					suppressSizeEvent = false;
					return;
				}
				String fontSizeStr = c.toString();
				fontSize = StringUtils.parseFloat(fontSizeStr, -1);
				boolean updateEdit = false;
				// Empty or unparseable text parses to -1, which is clamped to 1, and only then is
				// the edit rewritten to "1.0".
				if (fontSize <= 0) {
					updateEdit = true;
					fontSize = 1;
				}
				refreshFontViews(updateEdit);
				applyFontToPreview();
			}
		});

		lineSpacingEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence c, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable c) {
				if (suppressLineSpacingEvent) {
					suppressLineSpacingEvent = false;
					return;
				}
				String lineSpacingStr = c.toString();
				lineSpacing = StringUtils.parseFloat(lineSpacingStr, 0);
				// The edit is not rewritten while typing, so text that fails to parse is applied
				// as 0 but stays in the edit.
				boolean updateEdit = false;
				refreshFontViews(updateEdit);
				applyFontToPreview();
			}
		});

		// Runs after both watchers are attached, so the suppress flags set in loadSettings meet
		// the watchers that will consume them.
		loadSettings();
		applyFontToPreview();
		updateDeviceInfo();
	}

	// Override method (just save edit data)
	@Override
	protected void onPause() {
		super.onPause();
		// Saving in both onPause and onStop, and loading in onStart and onResume, keeps the
		// preferences current whichever callback runs last.
		saveSettings();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		loadSettings();
		updateUpdateLayoutVisibility();
	}

	@Override
	public void onStart() {
		super.onStart();
		loadSettings();
		updateUpdateLayoutVisibility();
	}
	@Override
	public void onStop() {
		super.onStop();
		saveSettings();
	}
}
