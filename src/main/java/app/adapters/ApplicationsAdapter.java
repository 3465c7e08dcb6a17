/*
 * Binds application rows into a recycled item layout, either as an ordinary entry with avatar,
 * name and parent name, or as a single centred button when the item's loadMore flag is set.
 * getView inflates the layout only when no view is offered for reuse, caches its children in an
 * ApplicationViewHolder stored as the view's tag, and attaches the two click listeners; bindView
 * then resets the children for the current item. Avatars are shared with the caller through
 * photoCache, keyed by photo URL, and requestKeys records which Element each cached URL was
 * requested for; each access to either map locks on that map. Child views missing from the layout
 * come back null and are skipped.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.BackgroundUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.elements.Element;
import elements.ElementFactory;
import app.torvenor.AppSettings;
import util.StringUtils;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

public class ApplicationsAdapter extends BaseAppAdapter {
	/**
	 * Context used for inflation, fonts, drawables and dp-to-pixel conversion during binding.
	 */
	private final Activity activity;
	
	/**
	 * Filled once per inflated row so that recycled rows skip the view lookups; any field is null
	 * when the layout lacks its id, and bindView checks each one before use.
	 */
	public static final class ApplicationViewHolder {
		ImageView image;
		
		LinearLayout mainLayout;
		LinearLayout clickLayout;

		LinearLayout moreLayout;;
		TextView moreText;

		LinearLayout textLayout;
		TextView nameText;
		TextView parentNameText;
		
		LinearLayout bottomLine;
	};
	
	/**
	 * Backs getCount and getItem by reference, so it must be non-null for the adapter's lifetime.
	 */
	private List<AppItem> applications;
	
	/**
	 * Both listeners are attached only when a row is first inflated; the item is found through the
	 * view's tag, which bindView refreshes on every bind.
	 */
	View.OnClickListener clickListener;
	View.OnClickListener imageClickListener;
	
	/**
	 * Shared with the caller and keyed by photo URL; entries are only added for avatars reported
	 * as cacheable.
	 */
	private HashMap<String, Drawable> photoCache;
	private HashMap<Element, String> requestKeys;

	public ApplicationsAdapter(Activity activity_, List<AppItem> applications_, View.OnClickListener clickListener_, View.OnClickListener imageClickListener_, HashMap<String, Drawable> photoCache_, HashMap<Element, String> requestKeys_) {
		super(activity_, R.layout.one_application_item_layout);
		
		activity = activity_;
		applications = applications_;

		clickListener = clickListener_;
		imageClickListener = imageClickListener_;
		
		photoCache = photoCache_;
		requestKeys = requestKeys_;
	}
	
	/**
	 * Replaces all four margins, keeping only the left one; the cast requires the parent to supply
	 * LinearLayout.LayoutParams, or it throws ClassCastException.
	 */
	private void setLeftMargin(LinearLayout layout, int left) {
		if (layout != null) {
			ViewGroup.MarginLayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			if (params != null) {
				params .setMargins(left, 0, 0, 0);
			}
		}
	}
	
	/**
	 * Every child is reset here because a recycled holder may last have shown the other kind of
	 * row.
	 */
	private void bindView(ApplicationViewHolder holder, AppItem appItem) {
		boolean moreItem = appItem.loadMore;
		
		// Stays 0 for the more row or when the layout has no image; it is later added to the
		// bottom line's indent.
		int leftMargin = 0;
		if (holder.image != null) {
			if (!moreItem) {
				leftMargin = ResourceUtils.getImageSize().width; 
				ViewUtils.setImageSize(holder.image, leftMargin, ResourceUtils.getImageSize().height);
		        
	        	holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
	        	
			    Drawable photo = null;
			    // An item with a profile takes its avatar from the profile and bypasses the URL
			    // cache; otherwise the cache is consulted first.
			    if (appItem.getProfile() != null) {
			    	Element.AvatarResult avatar = appItem.getProfile().loadAvatar(null);
			    	photo = avatar.drawable;				    	
			    } else {
					String photoUrl = appItem.getPhotoUrl();
					// A null or empty URL skips the lookup, so such items build an avatar through
					// ElementFactory on every bind.
					if (photoCache != null && photoUrl != null && photoUrl.length() > 0) {
						synchronized(photoCache) {
							photo = photoCache.get(photoUrl);
						}
					}
					
					if (photo == null) {
		    			Element contactItem = ElementFactory.create(appItem.getUserId(), appItem.getElementType(), appItem.getName()); 
						Element.AvatarResult avatar = contactItem.loadAvatar(photoUrl);
						photo = avatar.drawable;
						// Non-cacheable results are not stored, so the same item loads its avatar
						// again on its next bind.
						if (avatar.cacheable) {
							if (photoCache != null) {
				        		synchronized(photoCache) {
				        			photoCache.put(photoUrl, photo);
				        		}
				        	}
				        	if (requestKeys != null) {
				        		synchronized(requestKeys) {
				        			requestKeys.put(contactItem, photoUrl);
				        		}
				        	}
						}
					}
			    }
				holder.image.setImageDrawable(photo);
				// The tag lets imageClickListener recover the item bound to this row.
				holder.image.setTag(appItem);
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.image.setVisibility(View.GONE);
			}
		}
		if (holder.mainLayout != null) {
			holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}
		
		if (holder.clickLayout != null) {
			// The more row centres its button; ordinary rows only centre vertically.
			holder.clickLayout.setGravity(moreItem ? Gravity.CENTER : Gravity.CENTER_VERTICAL);			
			holder.clickLayout.setTag(appItem);
		}

		if (holder.moreLayout != null) {
			holder.moreLayout.setGravity(Gravity.CENTER);			
			holder.moreLayout.setVisibility(moreItem ? View.VISIBLE : View.GONE);
		}

        if (holder.moreText != null) {
			if (moreItem) {
	        	ViewUtils.applyFont(holder.moreText, activity);
	        	ViewUtils.applyColor(holder.moreText, AppSettings.getNameColor());
	        	
	        	holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
				holder.moreText.setText("Ещё");
		        
		        Drawable drawable = ResourceUtils.loadDrawable(activity, ru.talvovan.app_288000005791.R.drawable.create_talvovan_community_btn_more_rounded);
		        if (drawable != null) {
		        	BackgroundUtils.setBackground(holder.moreText, drawable);
		        }
		        // Five dp per unit: 20 dp horizontal and 5 dp vertical padding around the button
		        // label.
		        int pixels = ViewUtils.dpToPx(5.0f, activity);
		        holder.moreText.setPadding(4 * pixels, pixels, 4 * pixels, pixels);
				holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
			}
        }
        
		if (holder.textLayout != null) {
			holder.textLayout.setVisibility(moreItem ? View.GONE : View.VISIBLE);
		}
		
		if (holder.nameText != null) {
			if (!moreItem) {
	        	BackgroundUtils.setBackground(holder.nameText, null);
	        	ViewUtils.applyFont(holder.nameText, activity);
	        	ViewUtils.applyColor(holder.nameText, AppSettings.getNameColor());

				String color = moreItem ? "#FFFFFF" : "#000000"; 
				holder.nameText.setText(appItem.getName());
				holder.nameText.setPadding(0, 0, 0, 0);
				holder.nameText.setTextColor(Color.parseColor(color));
			}
			// Hidden for the more row; its text is left from the last ordinary bind but not shown.
			holder.nameText.setVisibility(moreItem ? View.GONE : View.VISIBLE);
		}
		
		if (holder.parentNameText != null) {
			if (moreItem) {
				holder.parentNameText.setVisibility(View.GONE);
			} else {
	        	ViewUtils.applyTextStyle(holder.parentNameText, activity);
	        	ViewUtils.applyColor(holder.parentNameText, AppSettings.getParentColor());
	        	
        		String name = appItem.getParentName();
				holder.parentNameText.setText(StringUtils.defaultIfEmpty(name, ""));
				// Shown only when the parent name is non-empty; the text is still set, so a
				// recycled row never keeps stale text.
				holder.parentNameText.setVisibility((name != null) && (name.length() > 0) ? View.VISIBLE : View.GONE);
			}
		}
		
		if (holder.bottomLine != null) {
			// The line starts after a 1 dp gap, the image width and a 10 dp gap; with an 80 px
			// image and 1 dp = 2 px this is 2 + 80 + 20 = 102 px, and for the more row it is only
			// 22 px before being hidden.
			int leftOffset = ViewUtils.dpToPx(1.0f, activity) + leftMargin + ViewUtils.dpToPx(10.0f, activity);
			setLeftMargin(holder.bottomLine, leftOffset);
			holder.bottomLine.setVisibility(moreItem ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		// No null check, unlike ContactsAdapter; a null list throws here.
		return applications.size();
	}

	@Override
	public Object getItem(int position) {
		return applications.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItem appItem = (AppItem) getItem(position);
		// A null entry returns convertView unchanged, which may itself be null.
		if (appItem == null)
			return convertView;
		
		View v;
		ApplicationViewHolder holder;
		// Если view отображается в первый раз
		if (convertView == null) {
			// Passing the parent with attach set to false gives the row layout params from the
			// list without adding it twice.
			v = BaseActivity.getInflater(activity).inflate(R.layout.one_application_item_layout, parent, false);
		
			holder = new ApplicationViewHolder();
			holder.image = (ImageView)v.findViewById(R.id.applicationItemImage);

			holder.moreLayout = (LinearLayout)v.findViewById(R.id.applicationItemMoreLayout);
			holder.moreText = (TextView)v.findViewById(R.id.applicationItemMoreText);

			holder.textLayout = (LinearLayout)v.findViewById(R.id.applicationItemTextLayout);
			holder.nameText = (TextView)v.findViewById(R.id.applicationItemName);
			holder.parentNameText = (TextView)v.findViewById(R.id.applicationItemParentName);

			holder.mainLayout = (LinearLayout)v.findViewById(R.id.applicationItemMainLayout);
			holder.clickLayout = (LinearLayout)v.findViewById(R.id.applicationItemClickLayout);
			holder.bottomLine = (LinearLayout)v.findViewById(R.id.applicationItemBottomLine);
			
			if ((clickListener != null) && (holder.clickLayout != null)) {
				holder.clickLayout.setOnClickListener(clickListener);
			}
			if ((imageClickListener != null) && (holder.image != null)) {
				holder.image.setOnClickListener(imageClickListener);
			}
			
			v.setTag(holder);
		} else {
			v = convertView;
			// The tag must be a holder set by this adapter; any other view type would fail the
			// cast.
			holder = (ApplicationViewHolder) v.getTag();
		}
		bindView(holder, appItem);

		return v;
	}
}
