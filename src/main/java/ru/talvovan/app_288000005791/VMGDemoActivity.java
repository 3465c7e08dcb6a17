/*
 * Lists each public field of VmgResources whose name starts with "vmg_" in a ListView through a
 * VmgDemoAdapter. Two buttons change the adapter's scale in steps of 10 and show the current
 * percentage.
 */
package ru.talvovan.app_288000005791;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.VmgDemoAdapter;

import app.animation.ListViewHelper;
import logging.Logger;

import app.messages.VmgResources;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * getFields returns public fields, including inherited ones, in no guaranteed order, so the
     * list order can differ between runs. A failure on one field is logged and the remaining
     * fields are still checked.
     */
    private ArrayList<String> listVmgFields() {
        ArrayList<String> arrayList = new ArrayList<>();
        for (Field field : VmgResources.class.getFields()) {
            try {
                String name = field.getName();
                if (name != null && name.startsWith("vmg_")) {
                    arrayList.add(name);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return arrayList;
    }

    @Override // ru.talvovan.app_288000005791.BaseActivity
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle("VMG-ресурсы");
        updateActionBar();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        int id = view.getId();
        // Each press moves the adapter's scale by 10 and shows it rounded to a whole percent, for
        // example 110.0 becomes "110%".
        if (id == ru.talvovan.app_288000005791.R.id.vmgDemoBtnDec) {
            this.resourceAdapter.adjustScale(-10.0f);
            this.currValueView.setText(String.format("%.0f%%", Float.valueOf(this.resourceAdapter.scalePercent)));
        } else if (id == ru.talvovan.app_288000005791.R.id.vmgDemoBtnInc) {
            this.resourceAdapter.adjustScale(10.0f);
            this.currValueView.setText(String.format("%.0f%%", Float.valueOf(this.resourceAdapter.scalePercent)));
        }
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ru.talvovan.app_288000005791.R.layout.activity_vmg_demo);
        this.currValueView = (TextView) findViewById(ru.talvovan.app_288000005791.R.id.vmgDemoCurrValue);
        Button button = (Button) findViewById(ru.talvovan.app_288000005791.R.id.vmgDemoBtnInc);
        Button button2 = (Button) findViewById(ru.talvovan.app_288000005791.R.id.vmgDemoBtnDec);
        button.setOnClickListener(this);
        button2.setOnClickListener(this);
        ListView listView = (ListView) findViewById(ru.talvovan.app_288000005791.R.id.vmgDemoListView);
        ListViewHelper.setup(listView, this, true);
        // The adapter is built from the filtered names after the list view is set up, then
        // attached to it.
        this.resourceAdapter = new VmgDemoAdapter(this, listVmgFields());
        listView.setAdapter(this.resourceAdapter);
    }

    private VmgDemoAdapter resourceAdapter;
    private TextView currValueView;
}
