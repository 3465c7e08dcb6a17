/*
 * Shows archived notes as collapsed rows holding a date, a labelled name, a labelled text and a
 * drop-down arrow. getView inflates the row layout only when no view is offered for reuse, keeps
 * its children in a NoteViewHolder on the view's tag, and rebinds the texts, background and arrow
 * on every call. The content area is hidden on each bind, and the click listener, when given, is
 * attached to the arrow only.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.BackgroundUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

public class NoteArchiveAdapter extends ArrayAdapter {
	public static final class NoteViewHolder {
		TextView dateText;
		TextView captionText;
		ImageView dropButton;
		TextView textView;
		LinearLayout contentLayout;
		LinearLayout mainLayout;
	};
	
	private final Activity activity;
	private View.OnClickListener clickListener;
	/**
	 * Backs getCount and getItem by reference, so it must be non-null.
	 */
	private List<NoteArchiveItem> notes;

	public NoteArchiveAdapter(Activity activity_, List<NoteArchiveItem> notes_, View.OnClickListener clickListener_) {
		super(activity_, R.layout.note_archive_item_layout);
		
		activity = activity_;
		clickListener = clickListener_;
		notes = notes_;
	}
	
	/**
	 * Empty or null values fall back to the placeholder, so the label always appears; label "L"
	 * with value "" gives "L: " followed by the placeholder.
	 */
	private void setLabeledText(TextView textView, String label, String value, String placeholder) {
		if (textView != null) {
			if ((value == null) || (value.length() == 0)) {
				value = label + ": " + placeholder;
			} else {
				value = label + ": " + value;
			}
			textView.setText(value);
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Only reports that not every row is enabled; enabling of single rows is decided
		// elsewhere.
		return false;
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoteArchiveItem note = (NoteArchiveItem) getItem(position);
		if (note == null)
			return convertView;
		
		View v;
		NoteViewHolder holder;
		// Если view отображается в первый раз
		if (convertView == null) {
			v = BaseActivity.getInflater(activity).inflate(R.layout.note_archive_item_layout, parent, false);
			
		    TextView dateText = (TextView)v.findViewById(R.id.noteArchiveItemDate);
			TextView captionText = (TextView)v.findViewById(R.id.noteArchiveItemCaption);
		    TextView textView = (TextView)v.findViewById(R.id.noteArchiveItemText);
		    ImageView dropButton = (ImageView)v.findViewById(R.id.noteArchiveItemDropBtn);
		    LinearLayout contentLayout = (LinearLayout)v.findViewById(R.id.noteArchiveItemContentLayout);
		    LinearLayout mainLayout = (LinearLayout)v.findViewById(R.id.noteArchiveItemMainLayout);
		    
		    holder = new NoteViewHolder();
		    holder.dateText = dateText;
		    holder.captionText = captionText;
		    holder.textView = textView;
		    holder.dropButton = dropButton;
		    holder.contentLayout = contentLayout;
		    holder.mainLayout = mainLayout;
		    
		    v.setTag(holder);
		} else {
			v = convertView;
			holder = (NoteViewHolder) v.getTag();
		}

		// Loaded on every bind; the cast requires the resource to be a nine-patch, or it throws
		// ClassCastException.
		NinePatchDrawable drawable = (NinePatchDrawable) ResourceUtils.loadDrawable(activity, R.drawable.msg_bg_in);
		BackgroundUtils.setBackground(holder.mainLayout, drawable);
		
		ViewUtils.applyTextStyle(holder.dateText, activity);
	    ViewUtils.applyTextStyle(holder.captionText, activity);
	    ViewUtils.applyTextStyle(holder.textView, activity);
	    
	    // The holder fields are used without null checks, so the layout must contain every id
	    // looked up above.
	    holder.dateText.setText(note.getDate());

	    holder.dropButton.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

	    setLabeledText(holder.captionText, "Имя", note.name, "<не задано>");
	    setLabeledText(holder.textView, "Текст", note.text, "<не задан>");

	    // Hidden on each bind, so a recycled row that was expanded always comes back collapsed.
	    holder.contentLayout.setVisibility(View.GONE);
	    
	    if (clickListener != null) {
	    	holder.dropButton.setOnClickListener(clickListener);
	    }
		return v;
	}
}
