/*
 * Lists drawable resources by name, each image sized to its intrinsic size times scalePercent,
 * with the name shown beneath it. The names are copied into the adapter's own list at
 * construction, so later changes to the caller's list do not appear. adjustScale changes the
 * shared scale and asks the list to redraw every row.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import app.animation.ResourceUtils;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

public class VmgDemoAdapter extends BaseAdapter {
	private List<String> fileNames = new ArrayList<String>();
	/**
	 * Percentage of intrinsic size applied to every row; 100 shows images at their own size.
	 */
	public float scalePercent = 100;
	Context context;

	public VmgDemoAdapter(Context context, List<String> fileNames) {
		this.context = context;
		this.fileNames.addAll(fileNames);
	}
	
	@Override
	public String getItem(int position) {
		return fileNames.get(position);
	}
	
	/**
	 * Keeps the scale above zero: from 100, a step of -150 would give -50 and is ignored, while
	 * -50 gives 50 and triggers a redraw.
	 */
	public void adjustScale(float value) {
		if (scalePercent + value > 0) {
			scalePercent += value;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return fileNames.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = BaseActivity.getInflater(context).inflate(R.layout.vmg_demo_layout, null);
		}
		if (v == null) {
			Logger.warn("getView", "!view null VMGDemoAdapter");
		}
		
		String s = fileNames.get(position);
		
		ImageView imageView = (ImageView) v.findViewById(ru.talvovan.app_288000005791.R.id.vmgImageView);
	    
        // The name is resolved as a drawable resource of the app's package; getIdentifier returns
        // 0 when there is no such resource.
        Drawable drawable = ResourceUtils.loadDrawable(context, context.getResources().getIdentifier(s, "drawable", context.getPackageName()));
        // When no drawable loads, the image is cleared; the view keeps the size of the row it was
        // recycled from.
        if (drawable != null) {
	        ViewGroup.LayoutParams params = imageView.getLayoutParams();
	        // A 64 px wide drawable at 150 percent becomes 96 px; the int cast truncates
	        // fractions, so 33 px at 50 percent gives 16.
	        params.width = (int)(((float) drawable.getIntrinsicWidth()) * scalePercent / 100f);
	        params.height = (int)(((float) drawable.getIntrinsicHeight()) * scalePercent / 100f);
	        imageView.setLayoutParams(params);
	        	        
	        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	        imageView.setImageDrawable(drawable);
        } else {
	        imageView.setImageDrawable(null);
        }
        
		TextView textView = (TextView) v.findViewById(ru.talvovan.app_288000005791.R.id.vmgImageFileName);
		if (textView != null) {
			// The name is shown even when its drawable failed to load.
			textView.setText(s);
		}
	    
		return v;
	}
}
