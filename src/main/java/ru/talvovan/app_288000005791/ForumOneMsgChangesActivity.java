/*
 * Shows the change history of one forum message. Element and message ids are read from the
 * parameter bundle and handed to a ForumMsgChangesController, which fills the list, supplies the
 * action bar title and handles messages the base class leaves unhandled. saveParams writes the
 * same keys back so the ids can be read again on recreation.
 */
package ru.talvovan.app_288000005791;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import app.torvenor.ForumMsgChangesController;

import app.animation.BundleUtils;

import contacts.ContactItem;

import logging.Logger;

/** ForumOneMsgChangesActivity displays forum msg changes history.<br>
 * @see app.torvenor.ForumMsgChangesController
 */
public class ForumOneMsgChangesActivity extends BaseActivity
	implements View.OnClickListener {
	// initial element.ser/element.num
	private int elementNum = -1;
	private int elementSer = -1;
	// forum message id.ser/id.num
	private int forumMsgSerId = -1;
	private int forumMsgNumId = -1;
	// extra id passed to the controller
	private int extraId = -1;

	// Override superclass methods
	@Override
	public String getScreenId() {
		// Yields, for example, "ForumOneMsgChangesActivity:element=3:17;msg=5:42", taking the
		// element as ser:num and then the message as ser:num.
		return String.format("ForumOneMsgChangesActivity:element=%d:%d;msg=%d:%d",
			elementSer, elementNum, forumMsgSerId, forumMsgNumId);
	}

	// Override superclass methods
	@Override
	public void updateActionBar() {
		super.updateActionBar();
		setActionBarTitle(controller.getTitle());
		refreshActionBar();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		// The controller exists only after onCreate; earlier messages are logged and reported as
		// unhandled.
		if (controller != null)
			return controller.handleMessage(msg);
		else
			Logger.warnNull("forumOneMsgChangesRepresentationController", "handleMessage");
		return false;
	}

	/** controller to view message changes
	 */
	private ForumMsgChangesController controller;

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get inflated activity layout
		LayoutInflater inflater = BaseActivity.getInflater(this);
		View view = inflater.inflate(R.layout.activity_one_forum_msg_changes_history, null);
		setContentView(view);

		ListView listView = (ListView) view.findViewById(R.id.forumMsgChangesListView);

		// reset
		elementNum = -1;
		elementSer = -1;
		forumMsgSerId = -1;
		forumMsgNumId = -1;
		// extraId is never read from the bundle, so the controller always receives -1 for it here.
		extraId = -1;

		// explore bundle for id's
		Bundle b = getParams(savedInstanceState);
		// Without a bundle, every id stays -1 when the controller is built.
		if (b != null) {
			Logger.ElementId elementId =
				ContactItem.parseElementId(BundleUtils.getString(b, "bundle_param_element", ""));
			elementSer = elementId.ser;
			elementNum = elementId.num;
			forumMsgSerId = BundleUtils.getInt(b, "forum_msg_ser_id", -1);
			forumMsgNumId = BundleUtils.getInt(b, "forum_msg_num_id", -1);
		}

		// The element ids are passed num-first here, which is the reverse of the ser-first order
		// used in the screen id and the bundle string.
		controller = new ForumMsgChangesController(this,
				elementNum, elementSer, forumMsgSerId, forumMsgNumId, extraId);

		// fill data
		controller.fillList(listView);
	}

	@Override
	public void saveParams(Bundle b) {
		if (b == null)
			return;
		try {
			// Writes the same keys that onCreate reads, with the element rejoined from ser and
			// num; any exception is swallowed and the keys written so far remain.
			BundleUtils.putString(b, "bundle_param_element", ContactItem.formatElementId(elementSer, elementNum));
			BundleUtils.putInt(b, "forum_msg_ser_id", forumMsgSerId);
			BundleUtils.putInt(b, "forum_msg_num_id", forumMsgNumId);
		} catch (Exception e) {
		}
	}
}
