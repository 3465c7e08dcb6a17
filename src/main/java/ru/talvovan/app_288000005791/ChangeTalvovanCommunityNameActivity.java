/*
 * Lets the user rename a community. The screen shows the name it was given in an edit field. The
 * save button trims the text and posts it, with the community id, from a background task. Success
 * means the server answers with a non-empty name; that name goes back to the caller as the
 * activity result and the screen closes. Any other outcome shows a toast and leaves the screen
 * open.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import app.animation.BaseAsyncTask;
import app.animation.BundleUtils;
import app.animation.JsonUtils;
import app.settings.Sync;
import logging.Logger;
import tools.UrlSettings;
import util.StringUtils;

/**
 * Another unique name for a created community: the name given ("community_initial_name") is
 * edited and sent to the server for the community "community_id"; the name the server kept comes
 * back in "new_community_name".
 */
public class ChangeTalvovanCommunityNameActivity extends BaseActivity {
    /**
     * Stays -1 when the intent has no "community_id"; the request is still sent, with id=-1.
     */
    private int communityId = -1;
    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_talvovan_community_name);
        communityId = BundleUtils.getInt(getIntent(), "community_id", -1);
        nameEdit = findViewById(R.id.changeCommunityNameEdit);
        nameEdit.setText(BundleUtils.getString(getIntent(), "community_initial_name", ""));
        findViewById(R.id.changeCommunityNameBtnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save(nameEdit.getText().toString().trim());
            }
        });
    }

    @Override
    public void setupScreen() {
        super.setupScreen();
        setScreenTitle("Имя сообщества");
        refreshHeader();
    }

    private void save(final String name) {
        // An empty or all-space name is refused here, because the click handler trims it first, so
        // no request is made.
        if (name.length() == 0) {
            Toast.makeText(this, "Введите имя", Toast.LENGTH_LONG).show();
            return;
        }
        new BaseAsyncTask() {
            private String keptName = null;
            private String error = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The id and the URL-encoded name go as a form body. The kept name is read
                    // from the answer's "company" object, and a missing object or "minitel" field
                    // gives an empty string.
                    JSONObject answer = Sync.request("POST", UrlSettings.COMMUNITY_EDIT_PATH,
                            "id=" + communityId + "&minitel=" + StringUtils.urlEncode(name));
                    keptName = JsonUtils.getString(JsonUtils.getObject(answer, "company", new JSONObject()), "minitel", "");
                } catch (Exception e) {
                    Logger.error("CTCNA", "name not changed", e);
                    // String.valueOf turns a null exception message into the text "null", so error
                    // is never null after an exception.
                    error = String.valueOf(e.getMessage());
                }
                return null;
            }

            @Override
            public boolean isActivityValid() {
                return isAlive(ChangeTalvovanCommunityNameActivity.this);
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!isActivityValid()) {
                    return;
                }
                // Failure covers both an exception (keptName still null) and an answer without a
                // name (empty). Only an error message that contains "taken" chooses the name-taken
                // toast; every other failure gets the generic one.
                if (keptName == null || keptName.length() == 0) {
                    Toast.makeText(ChangeTalvovanCommunityNameActivity.this, error != null && error.contains("taken")
                            ? "Это имя уже занято" : "Не удалось сменить имя", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only a confirmed name reaches the caller, under "new_community_name", with
                // RESULT_OK.
                setResult(RESULT_OK, new Intent().putExtra("new_community_name", keptName));
                finish();
            }
        }.execute();
    }
}
