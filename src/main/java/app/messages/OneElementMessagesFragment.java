/*
 * Shows the message screen for one element, which the fragment identifies by an id and an index.
 * onCreateView inflates the layout only when no cached view exists. bindViews then reads the
 * element key from the arguments or saved state and hides the "no messages" caption and the
 * live-status block. updateLiveStatus builds updateTask once and posts it to the live-status
 * layout; the task loads the element's description and passes it to LiveStatusHelper. The expanded
 * flag is shared by the task and its toggle listener, and saveState writes the element key back so
 * bindViews can restore it.
 */
package app.messages;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.LiveStatusHelper;
import app.animation.ViewUtils;
import contacts.ContactItem;
import elements.ElementFactory;
import app.torvenor.AppSettings;
import logging.Logger;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

public class OneElementMessagesFragment extends BaseFragment implements View.OnClickListener {

	private TextView liveStatusText;
	private LinearLayout liveStatusLayout;
	private ScrollView liveStatusScrollView;
	private RelativeLayout liveStatusBtnLayout;
	private ImageView liveStatusBtnImage;
	
	/**
	 * -1 means no element has been parsed; bindViews resets both fields to -1 before reading the
	 * key.
	 */
	private int elementId = -1;
	private int elementIndex = -1;
	/**
	 * Whether the live status is shown expanded; it is flipped by the button, replaced by the
	 * helper's result, and cleared when the text fits completely or in onStop.
	 */
	private boolean expanded = false;
	private boolean viewsBound = false;
	/**
	 * Created lazily by updateLiveStatus and reused by every later call.
	 */
	public Runnable updateTask = null;

	/**
	 * Turns an empty description into null, so the helper receives a null spannable instead of
	 * empty text.
	 */
	private String getStatusText() {
		String status = ElementFactory.createContactItem(elementIndex, elementId).getString("description", "");
		return status.length() > 0 ? status : null;
	}

	/**
	 * For example, id 5 and index 2 give "5:2=messages".
	 */
	public static String buildMessagesKey(int id, int index) {
		return String.format("%d:%d=messages", id, index);
	}

	private void updateLiveStatus() {
		if (this.updateTask == null) {
			this.updateTask = new Runnable() {

				@Override
				public void run() {
					String statusText = getStatusText();
					int margin = ViewUtils.dpToPx(10.0f, getActivity());
					Point mSize = OneElementMessagesFragment.this.getScreenSize();
					int maxWidth = mSize.x;
					// The text area may take the full screen width but only half the height; a
					// 1080x1920 screen gives maxWidth 1080 and maxHeight 960.
					int maxHeight = mSize.y / 2;
					SpannableStringBuilder statusSpannable = null;
					if (statusText != null) {
						statusSpannable = new SpannableStringBuilder(statusText);
					}
					LiveStatusHelper.LiveStatusState state = LiveStatusHelper.bindLiveStatus(liveStatusScrollView, 
					liveStatusLayout, liveStatusText, liveStatusBtnLayout, liveStatusBtnImage, 
					statusSpannable, true, maxWidth, maxHeight, margin, expanded, 
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Flipping the flag and calling updateLiveStatus again reposts the
							// same task, which rebinds with the new state.
							expanded = !expanded;
							updateLiveStatus();
						}
					});

					// The helper's state is kept because it may differ from the value passed in.
					expanded = state.expanded;
					
					if (state.fitsCompletely) 
						expanded = false;
				}
			};
		}
		// Until bindViews has found the layout, the task exists but is never posted.
		if (this.liveStatusLayout == null) {
			return;
		}
		// иначе:
		this.liveStatusLayout.post(new Runnable() {

			@Override
			public void run() {
				// The task is handed to BaseActivity.runOnFragment with this fragment rather than
				// being run directly.
				BaseActivity.runOnFragment(OneElementMessagesFragment.this, updateTask);
			}
		});
	}

	/**
	 * Runs once per inflated view. onCreateView clears viewsBound only when it inflates a new
	 * layout.
	 */
	public void bindViews(View view, Bundle savedInstanceState) {
		if (viewsBound)
			return;
		if (view == null)
			return;
		this.elementIndex = -1;
		this.elementId = -1;
		Bundle stateBundle = this.resolveArguments(savedInstanceState);
		if (stateBundle != null) {
			// A missing key falls back to "", which is then passed to parseElementKey.
			String elementKey = BundleUtils.getString(stateBundle, "bundle_param_element", "");
			Logger.ElementId elementIdentifier = ContactItem.parseElementKey(elementKey);
			this.elementId = elementIdentifier.catNum;
			this.elementIndex = elementIdentifier.index;
		}
		LinearLayout noMessagesCaptionViewLayout = (LinearLayout) view.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
		TextView noMessagesCaptionView = (TextView) view.findViewById(R.id.oneElementNoMessagesCaptionView);
		ViewUtils.applyFont(noMessagesCaptionView, this.getHostActivity());
		ViewUtils.setTextColor(noMessagesCaptionView, AppSettings.getTextColor());
		noMessagesCaptionView.setIncludeFontPadding(false);
		ViewUtils.applyTextSize(noMessagesCaptionView, this.getHostActivity());
		// The padding equals the text size in pixels on every side; a 42px font gives 42px
		// padding.
		int bpw = (int) noMessagesCaptionView.getTextSize();
		noMessagesCaptionViewLayout.setPadding(bpw, bpw, bpw, bpw);
		noMessagesCaptionViewLayout.setBackground(null);
		noMessagesCaptionView.setText("Сообщения недоступны");
		noMessagesCaptionViewLayout.setVisibility(View.GONE);
		this.liveStatusScrollView = (ScrollView) view.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
		this.liveStatusLayout = (LinearLayout) view.findViewById(R.id.oneElementMessagesLiveStatusLayout);
		this.liveStatusText = (TextView) view.findViewById(R.id.oneElementMessagesLiveStatusText);
		ViewUtils.setupScrollableText(liveStatusText);
		this.liveStatusBtnLayout = (RelativeLayout) view.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
		this.liveStatusBtnImage = (ImageView) view.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
		// The block stays hidden until LiveStatusHelper binds it.
		if (this.liveStatusLayout != null)
			this.liveStatusLayout.setVisibility(View.GONE);
		viewsBound = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		notifyStringCallback(this.getTag());
		this.updateLiveStatus();
	}

	@Override
	public void onStart() {
		super.onStart();
		notifyStringCallback(this.getTag());
	}

	@Override
	public void onStop() {
		super.onStop();
		// The block collapses on stop, so it starts collapsed when the fragment returns.
		expanded = false;
	}

	@Override
	public void saveState(Bundle outBundle) {
		if (outBundle == null)
			return;
		try {
			// If building or storing the key throws, the exception is dropped and the bundle has
			// no element key.
			BundleUtils.putString(outBundle, "bundle_param_element", ContactItem.buildElementKey(this.elementId, this.elementIndex));
		} catch (Exception unused) {
		}
	}

	@Override
	public String getTabName() {
		return buildMessagesKey(this.elementId, this.elementIndex);
	}

	@Override
	public String getLogName() {
		// For example, this gives "OneElementMessagesFragment>element=5:2".
		return String.format("OneElementMessagesFragment>%s", String.format("element=%d:%d", this.elementId, this.elementIndex));
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		long ms = Logger.logTiming("OEMF.onActivityCreated>", 0L);
		Logger.logTiming("OEMF.onActivityCreated<", ms);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change can change the screen size, so the status is rebound with new
		// limits.
		updateLiveStatus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached view is returned again after detachCachedView; only a fresh inflation is bound.
		if (this.getCachedView() == null) {
			View layoutView = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);
			// Cleared so that bindViews does not skip the newly inflated layout.
			this.viewsBound = false;
			this.setCachedView(layoutView);
			this.bindViews(layoutView, savedInstanceState);
		} else
			this.detachCachedView();
		return this.getCachedView();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class sees each message first; this fragment handles none itself and returns
		// false.
		if (super.handleMessage(msg)) {
			return true;
		}
		int cmd = msg.what;
		return false;
	}
}
