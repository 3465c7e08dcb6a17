package app.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.animation.ViewUtils;

/**
 * The layout of contact rows.
 */
public class LayoutHelper {
    /**
     * Spaces a contact row's name and the line under it: 2dp between them, the line shown only
     * when it has text. Rows laid out otherwise (no LinearLayout params) keep theirs.
     */
    public static void adjustMargins(LinearLayout infoLayout, TextView nameText, TextView companyText) {
        if (infoLayout == null || nameText == null || companyText == null
                || !(nameText.getLayoutParams() instanceof LinearLayout.LayoutParams)
                || !(companyText.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            return;
        }
        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) nameText.getLayoutParams();
        LinearLayout.LayoutParams companyParams = (LinearLayout.LayoutParams) companyText.getLayoutParams();
        boolean hasCompany = companyText.getText().length() > 0;
        nameParams.setMargins(0, 0, 0, 0);
        companyParams.setMargins(0, hasCompany ? ViewUtils.dpToPx(2.0f, infoLayout.getContext()) : 0, 0, 0);
        nameText.setLayoutParams(nameParams);
        companyText.setLayoutParams(companyParams);
        if (!hasCompany) {
            companyText.setVisibility(View.GONE);
        }
    }
}
