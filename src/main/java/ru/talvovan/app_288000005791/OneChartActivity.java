/*
 * Holds a chart id, name and last date, starting at -1, "" and 0. It saves only the id under
 * "CHART_ID_TAG" and reports the id and last date in its screen tag.
 */
package ru.talvovan.app_288000005791;

import android.os.Bundle;
import android.view.View;

import app.animation.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener
{
    private int chartId;
    private String chartName;
    private int lastDate;

    public OneChartActivity()
    {
        super();

        this.chartId = -1;
        this.chartName = "";
        this.lastDate = 0;
    }

    @Override
    public void saveState(Bundle outState)
    {
        if (outState == null)
        {
            return;
        }

        try
        {
            // Exceptions from the put are swallowed, so saving never fails the caller.
            BundleUtils.putInt(outState, "CHART_ID_TAG", chartId);
        } catch(Exception ex)
        {}
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public String getScreenTag()
    {
        return String.format("OneChartActivity:id=%d;lastDate=%d", this.chartId, this.lastDate);
    }


}
