/*
 * Shows the screen about the application. onCreate inflates the layout, hides the technical-info
 * block and hands the looked-up views to an AboutApplicationController, which is then initialised
 * and refreshed. The activity keeps no screen state of its own. Messages, resume and activity
 * results are forwarded to that controller, or logged through Logger.logMissing when it is null.
 */
package ru.talvovan.app_288000005791;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import logging.Logger;

import util.StringUtils;

import ru.talvovan.app_288000005791.utils.TextViewWithCustomDraw;

/*
  Экран "О приложении"
  */

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate creates it, which is why each forwarding method checks it before use.
     */
    private app.torvenor.AboutApplicationController representationController;
    @Override
    public String getScreenName() {
        return "AboutApplicationActivity";
    }
    @Override
    public String getScreenKey() {
        // Routes through the static getPageKey, so the key is the same whether or not an instance
        // is at hand.
        return getPageKey();
    }

    public static String getPageKey() {
        return "about_application";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_application);
        TextViewWithCustomDraw appVersionTextName = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoName);
        ImageView appVersionImgIcon = (ImageView) findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw appVersionTextDesc = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw appVersionTextVersion = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoVersion);
        ImageView imgUpgrade = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView textUpgrade = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout layoutUpgrade = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView upgradeFromPlayMarketIconImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView upgradeFromPlayMarketImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView upgradeFromPlayMarketText = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout upgradeFromPlayMarketLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView scrollView = findViewById(R.id.aboutAppScrollView);

        ImageView appVersionTechImg = (ImageView) findViewById(R.id.aboutAppInfoTechImg);
        LinearLayout appVersionTech = (LinearLayout) findViewById(R.id.aboutAppInfoTechLayout);
        // The null check allows a layout without the technical block; when the block is present it
        // starts hidden.
        if(appVersionTech != null) {
            appVersionTech.setVisibility(View.GONE);
        }
        TextView appVersionTextTech = (TextView) findViewById(R.id.aboutAppInfoTechText);

        // Requests from the controller to open a contact item go straight to the activity's
        // openObject. The Callback is an empty anonymous class, so it overrides nothing.
        representationController = new app.torvenor.AboutApplicationController(this, new listeners.ObjectOpenListener() {
            @Override
            public void onOpen(contacts.ContactItem item, int resid) {
                openObject(item, resid);
            }
        }, new app.torvenor.AboutApplicationController.Callback() {

        }
        );
        // bindViews runs before init and refresh, so both work on bound views. The arguments are
        // positional and several share a type, so their order must match the controller's
        // parameter list exactly.
        representationController.bindViews(appVersionTextName, appVersionImgIcon, appVersionTextDesc, appVersionTextVersion, imgUpgrade, textUpgrade, layoutUpgrade, scrollView, appVersionTechImg, appVersionTextTech, upgradeFromPlayMarketIconImg, upgradeFromPlayMarketImg, upgradeFromPlayMarketText, upgradeFromPlayMarketLayout);
        representationController.init();
        representationController.refresh();

    }

    @Override
    public void onInitView() {
        super.onInitView();
        // The title comes from string resources, and the action bar is refreshed so the new title
        // appears.
        setActionBarTitle(StringUtils.getString(this, R.string.action_about_application));
        refreshActionBar();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance at the message; only messages it does not consume
        // reach the controller, and false means neither handled it.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (representationController != null)
            return representationController.handleMessage(msg);
        else {
            Logger.logMissing("aboutApplicationRepresentationController","handleMessage");
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The base class finishes its resume work before the controller's onResume runs.
        super.onResume();
        if (representationController != null)
            representationController.onResume();
        else
            Logger.logMissing("aboutApplicationRepresentationController","onResume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Base handling runs first, then the controller receives the same request code, result
        // code and data.
        super.onActivityResult(requestCode, resultCode, data);
        if (representationController != null)
            representationController.onActivityResult(requestCode, resultCode, data);
        else
            Logger.logMissing("aboutApplicationRepresentationController","onActivityResult");

    }
}
