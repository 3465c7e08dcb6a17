/*
 * Shows a list of downloaded files with a delete-all row and an empty-state panel, driven by an
 * ElementRepresentationController. onCreate inflates the layout, looks up the views and hands them
 * to the controller's bindViews in a fixed order. onStart and onResume are forwarded once the base
 * class has run. Messages reach the controller only when the base class does not handle them. Each
 * updateActionBar call sets the caption and asks the controller to load the files, so the list
 * reloads whenever the action bar is refreshed.
 */
package ru.talvovan.app_288000005791;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import controllers.ElementRepresentationController;

import logging.Logger;

import util.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener
{
	private ElementRepresentationController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(BaseActivity.getInflater(this).inflate(ru.talvovan.app_288000005791.R.layout.activity_webdav_downloaded_files_layout, null));
		LinearLayout pagerLayout = (LinearLayout)findViewById(ru.talvovan.app_288000005791.R.id.webdavDownloadedFilesTotalLayout);
		LinearLayout pagerStubLayout = (LinearLayout)findViewById(ru.talvovan.app_288000005791.R.id.webdavDownloadedFilesListViewLayout);
		LinearLayout deleteAllFilesLayout = (LinearLayout)findViewById(ru.talvovan.app_288000005791.R.id.webdavDownloadedFilesDeleteAllFilesLayout);
		TextView deleteAllFilesCaption = (TextView)findViewById(ru.talvovan.app_288000005791.R.id.webdavDownloadedFilesDeleteAllFilesCaption);
		ListView downloadedFilesListView = (ListView)findViewById(ru.talvovan.app_288000005791.R.id.webdavDownloadedFilesListView);
		LinearLayout noItemsLayout = (LinearLayout)findViewById(ru.talvovan.app_288000005791.R.id.webdavDownloadedFilesNoItemsLayout);
		LinearLayout noItemsCaptionLayout = (LinearLayout)findViewById(ru.talvovan.app_288000005791.R.id.webdavDownloadedFilesNoItemsCaptionLayout);
		TextView noItemsCaptionText = (TextView)findViewById(ru.talvovan.app_288000005791.R.id.webdavDownloadedFilesNoItemsCaptionText);
		// Bound once here; the lifecycle methods below check for null before forwarding.
		controller = new ElementRepresentationController(this);
		controller.bindViews(pagerLayout, pagerStubLayout, deleteAllFilesLayout, deleteAllFilesCaption, downloadedFilesListView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (controller != null)
			controller.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (controller != null)
			controller.onResume();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		if (super.handleMessage(msg))
			return true;
		if (controller != null)
			return controller.handleMessage(msg);
		// Reached only when the controller is null; the message is reported as unhandled.
		Logger.log("elementRepresentationController", "element.handleMessage");
		return false;
	}

	@Override
	public void updateActionBar()
	{
		super.updateActionBar();
		setCaption(StringUtils.getString(this, ru.talvovan.app_288000005791.R.string.web_dav_downloaded_files_caption));
		// Runs on every action bar update, not only on the first one.
		if (controller != null)
			controller.loadFiles();
	}

	@Override
	public String getDebugInfo()
	{
		return "WebDavDownloadedFilesActivity>main";
	}

	@Override
	public void onClick(View view)
	{
	}
}
