/*
 * Renders contact rows with avatar, a status or in-contacts indicator, name, company and a menu
 * button, plus a centred more button when the item's isMore flag is set. For regular internal
 * contacts a UserProfile is created through ElementFactory on every bind and supplies status, user
 * id, photo path, avatar key and display name; external and more items fall back to ContactItem
 * fields. Avatars go through the caller's photoCache keyed by photo URL, locked on the map for
 * each access. Each clickable child gets the ContactItem as its tag so the shared listeners can
 * recover the row's item.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.animation.BackgroundUtils;
import app.animation.DescriptionBuilder;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.elements.Element;
import elements.ElementFactory;
import app.contacts.UserProfile;
import app.torvenor.AppSettings;
import app.session.ContactsManager;
import core.CurrentUser;
import ru.talvovan.app_288000005791.BaseActivity;

public class ContactsAdapter extends ArrayAdapter {
	/**
	 * Filled once per inflated row and stored as the row's tag; fields are null when the layout
	 * lacks the id and are checked before use.
	 */
	public static final class ContactViewHolder {
		TextView nameText;
		TextView companyText;
		ImageView photoImage;
		ImageView statusImage;
		ImageView alarmImage;
		ImageView typingImage;
		TextView unreadText;
		RelativeLayout unreadLayout;
		LinearLayout listLayout;
		LinearLayout dividerLayout;
		LinearLayout infoLayout;
		LinearLayout orgLayout;
		ImageView inContactsImage;
		RelativeLayout inContactsLayout;
		RelativeLayout menuLayout;
		ImageView menuButton;
	};
	
	/**
	 * Activity used for inflation, fonts, drawables and dp conversion.
	 */
	private BaseActivity app;
	private List<ContactItem> contacts;
	private View.OnClickListener itemClickListener;
	private View.OnClickListener menuClickListener;
	private View.OnClickListener inContactsClickListener;
	private View.OnLongClickListener longClickListener;

	/**
	 * Shared with the caller and keyed by photo URL; only cacheable avatars are stored.
	 */
	private HashMap<String, Drawable> photoCache;
	
	public ContactsAdapter(BaseActivity activity, List<ContactItem> contacts_,
			HashMap<String, Drawable> photoCache_, View.OnClickListener menuClickListener_, View.OnClickListener itemClickListener_, View.OnClickListener inContactsClickListener_, View.OnLongClickListener longClickListener_) {
		super(activity, ru.talvovan.app_288000005791.R.layout.contactlist_user_layout);
		
		contacts = contacts_;
		app = activity;
		photoCache = photoCache_;
		
		menuClickListener = menuClickListener_;
		itemClickListener = itemClickListener_;
		inContactsClickListener = inContactsClickListener_;
		longClickListener = longClickListener_;
	}
	
	/**
	 * Static, so it is loaded once and shared by every adapter instance; nothing resets it.
	 */
	private static Drawable statusDrawable = null; 
	/**
	 * If loading yields null, the field stays null and the load is tried again on the next call.
	 */
	private void loadStatusDrawable() {
		if (statusDrawable == null) {
			statusDrawable = ResourceUtils.loadDrawable(UserProfile.getStatusResource());
		}
	}
	
	/**
	 * Zeroes both margins for the more row, undoing adjustMargins from an earlier bind; it does
	 * nothing unless both views exist, and both casts need LinearLayout parents.
	 */
	public void clearMargins(TextView nameText, TextView companyText) {
		if (nameText != null && companyText != null) {
			ViewGroup.MarginLayoutParams params1 = (LinearLayout.LayoutParams) nameText.getLayoutParams();
			ViewGroup.MarginLayoutParams params2 = (LinearLayout.LayoutParams) companyText.getLayoutParams();
			
			params1.setMargins(0, 0, 0, 0);
			nameText.setLayoutParams(params1);
			params2.setMargins(0, 0, 0, 0);
			companyText.setLayoutParams(params2);
		}
	}
	
	@Override
	public int getCount() {
		// A null list behaves as empty: count 0 and getItem returns null.
		if (contacts == null)
			return 0;
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		if (contacts == null)
			return null;
		return contacts.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactItem contactItem = (ContactItem) getItem(position);
		if (contactItem == null)
			return convertView;

		int index = position;
		// With 5 contacts only position 4 is last, and only that row hides its divider.
		boolean lastItem = (index == getCount() - 1);
		
		// Если view отображается в первый раз
		View v;
		ContactViewHolder holder;
		if (convertView == null) {
			v = BaseActivity.getInflater(app).inflate(ru.talvovan.app_288000005791.R.layout.contactlist_user_layout, parent, false);
			
			holder = new ContactViewHolder();
	    	holder.nameText = (TextView)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserName);
	    	holder.companyText = (TextView)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserCompany);
	    	holder.photoImage = (ImageView)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserPhoto);
	    	holder.statusImage = (ImageView)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserStatus);
	    	holder.alarmImage = (ImageView)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserAlarmAnimationImg);
	    	holder.typingImage = (ImageView)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserTypingAnimationImg);
	    	
	    	holder.inContactsLayout = (RelativeLayout)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserInContactsStatusLayout);
	    	holder.inContactsImage = (ImageView)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserInContactsStatusImage);
	    	holder.unreadText = (TextView)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserUnreadMsgsAnimationText);
			holder.unreadLayout = (RelativeLayout)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserUnreadMsgsAnimationLayout);
			holder.listLayout = (LinearLayout)v.findViewById(ru.talvovan.app_288000005791.R.id.contactListUserLayout);
			holder.infoLayout = (LinearLayout)v.findViewById(ru.talvovan.app_288000005791.R.id.contactListUserInfoLayout);
			holder.dividerLayout = (LinearLayout)v.findViewById(ru.talvovan.app_288000005791.R.id.contactListUserInfoDivider);
			holder.orgLayout = (LinearLayout)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserOrgLayout);
			holder.menuLayout = (RelativeLayout)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserMenuImgBtnLayout);
			holder.menuButton = (ImageView)v.findViewById(ru.talvovan.app_288000005791.R.id.ContactsUserMenuImgBtn);
			
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ContactViewHolder) v.getTag();
		}
		// No profile is built for more or external items; for the rest the cast requires
		// ElementFactory to return a UserProfile for the item's type.
		UserProfile userProfile = (contactItem.isMore || contactItem.isExternal ? null : (UserProfile) ElementFactory.create(contactItem.userId, contactItem.elementType, contactItem.name));		
		// Profile items use the profile's status; external ordinary items use their isStatusShown
		// flag; more items never show status.
		boolean hasStatus = (userProfile != null ? userProfile.hasStatus() : (!contactItem.isMore && contactItem.isExternal ? contactItem.isStatusShown : false));
		if (holder.statusImage != null) {
			if (hasStatus) {
				loadStatusDrawable();
				holder.statusImage.setImageDrawable(statusDrawable);
				holder.statusImage.setTag(contactItem);
				// The status icon routes to the item click listener, with the item as tag.
				holder.statusImage.setOnClickListener(itemClickListener);
			}
			holder.statusImage.setVisibility((hasStatus) ? View.VISIBLE : View.GONE);
		}
		
		// Alarm, typing and unread indicators are hidden on every bind, so a recycled row never
		// carries them over.
		if (holder.alarmImage != null) {
			holder.alarmImage.setVisibility(View.GONE);
		}
		if (holder.typingImage != null) {
			holder.typingImage.setVisibility(View.GONE);
		}

		if (holder.unreadText != null) {
			holder.unreadText.setVisibility(View.GONE);
		}
		if (holder.unreadLayout != null) {
			holder.unreadLayout.setVisibility(View.GONE);
		}
		
		// -1 marks the more row; otherwise the profile's id wins over the item's stored id.
		int userId = contactItem.isMore ? -1 : ((userProfile != null) ? userProfile.getUserId() : contactItem.userId);
		// The current user and the more row are never marked with an in-contacts indicator.
		boolean inContacts = (!contactItem.isMore && userId != CurrentUser.getId());		
		if (holder.inContactsLayout != null && holder.inContactsImage != null) {
			// The indicator and the status icon exclude each other: with hasStatus true the
			// indicator stays hidden, and a global hide setting also suppresses it.
			boolean showInContacts = (!ContactsManager.isInContactsHidden() && inContacts) ? !hasStatus : false;
			if (showInContacts) {
				// The drawable key differs only in the name chosen by whether userId is already in
				// contacts.
				String key = String.format("@drawable;vmg_empty_scale=2f;%s",
						UserProfile.isInContacts(userId) ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts"); 
				Drawable drawable = ResourceUtils.loadDrawable(key); 
				holder.inContactsImage.setImageDrawable(drawable);
			}
			holder.inContactsImage.setVisibility(showInContacts ? View.VISIBLE : View.GONE);
			holder.inContactsLayout.setVisibility(showInContacts ? View.VISIBLE : View.GONE);

			// Tags and listeners are set even when hidden, so they always point at this row's
			// item.
			holder.inContactsImage.setTag(contactItem);
			holder.inContactsLayout.setTag(contactItem);
			holder.inContactsLayout.setOnClickListener(inContactsClickListener);
			holder.inContactsImage.setOnClickListener(inContactsClickListener);
		}
		
		if (holder.menuButton != null) {
			holder.menuButton.setTag(contactItem);
			// The more row drops the menu listener as well as hiding the button, so a recycled
			// view cannot open a menu for it.
			holder.menuButton.setOnClickListener(contactItem.isMore ? null : menuClickListener);
			holder.menuButton.setVisibility(contactItem.isMore ? View.GONE : View.VISIBLE);
		}

		if (holder.menuLayout != null) {
			holder.menuLayout.setTag(contactItem);
			holder.menuLayout.setOnClickListener(contactItem.isMore ? null : menuClickListener);
			holder.menuLayout.setVisibility(contactItem.isMore ? View.GONE : View.VISIBLE);
		}

		if (holder.photoImage != null) {
	    	if (contactItem.isMore) {
				holder.photoImage.setVisibility(View.GONE);
	    	} else {
				String photoUrl = contactItem.photoUrl;
			
				Drawable photo = null;
				// A null or empty URL skips the lookup and builds a fresh avatar on every bind.
				if (photoCache != null && photoUrl != null && photoUrl.length() > 0) {
					synchronized(photoCache) {
						photo = photoCache.get(photoUrl);
					}
				}
				if (photo == null) {
					// Photo path and avatar key come from the profile when there is one; external
					// items only have their stored path and no key.
					String photoPath = (userProfile != null) ? userProfile.getPhotoPath() : contactItem.photoPath;
		      		String logotypeKey = (userProfile != null) ? userProfile.getAvatarKey() : null;
		      		ContactsManager.ElementId elementId = new ContactsManager.ElementId(contactItem.elementType, contactItem.userId);
		      		
					Element.AvatarResult avatar = Element.createAvatar(photoUrl, true, true, null, logotypeKey, photoPath, elementId);
					photo = avatar.drawable;
					// Unlike ApplicationsAdapter, no request key is recorded for the built avatar.
					if (avatar.cacheable && photoCache != null) {
						synchronized(photoCache) {
							photoCache.put(photoUrl, photo);
						}
					}
				}
        		holder.photoImage.setImageDrawable(photo);
        		
				holder.photoImage.setTag(contactItem);
				holder.photoImage.setOnClickListener(itemClickListener);
				holder.photoImage.setVisibility(View.VISIBLE);
	    	}
		}		
		
		if (holder.orgLayout != null) {
			holder.orgLayout.setGravity(contactItem.isMore ? Gravity.CENTER : Gravity.CENTER_VERTICAL);			
			holder.orgLayout.setTag(contactItem);
			holder.orgLayout.setOnClickListener(itemClickListener);
			// Long clicks are removed for the more row on each of its click targets.
			holder.orgLayout.setOnLongClickListener(contactItem.isMore ? null : longClickListener);
		}
		
		// The colour string must be parseable by Color.parseColor, which throws on a bad value;
		// the profile passed may be null for external items.
		String color = contactItem.isMore ? "#FFFFFF" : Element.getStatusColor(userProfile); 

		if (holder.nameText != null) {
	        // Cleared first because a recycled view may still carry the more button's background.
	        BackgroundUtils.setBackground(holder.nameText, null);
        	ViewUtils.applyFont(holder.nameText, app);
        	ViewUtils.applyColor(holder.nameText, AppSettings.getNameColor());

			String name;
			if (contactItem.isMore) {
				holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
				holder.nameText.setText("Ещё");
		        
		        Drawable drawable = ResourceUtils.loadDrawable(app, ru.talvovan.app_288000005791.R.drawable.create_talvovan_community_btn_more_rounded);
		        if (drawable != null) {
		        	BackgroundUtils.setBackground(holder.nameText, drawable);
		        }
		        // Five dp per unit: 20 dp horizontal and 5 dp vertical padding around the button
		        // label.
		        int pixels = ViewUtils.dpToPx(5.0f, app);
		        holder.nameText.setPadding(4 * pixels, pixels, 4 * pixels, pixels);
			} else {
				// Profiles supply their display name through DescriptionBuilder; other items show
				// their stored name.
				name = (userProfile != null) ? DescriptionBuilder.describe(userProfile) : contactItem.name;
				holder.nameText.setText(name);
				holder.nameText.setPadding(0, 0, 0, 0);
			}
			// Set after applyColor, so this colour is the one that remains.
			holder.nameText.setTextColor(Color.parseColor(color));	
			holder.nameText.setTag(contactItem);
			holder.nameText.setOnClickListener(itemClickListener);
			holder.nameText.setOnLongClickListener(contactItem.isMore ? null : longClickListener);
		}
		
		if (holder.companyText != null) {
			if (contactItem.isMore) {
				// Cleared as well as hidden so a later ordinary bind does not briefly inherit
				// text.
				holder.companyText.setText("");
				holder.companyText.setVisibility(View.GONE);
			} else {
	        	ViewUtils.applyFont(holder.companyText, app);
	        	ViewUtils.applyColor(holder.companyText, AppSettings.getParentColor());
	        	
				holder.companyText.setText(contactItem.company);
				holder.companyText.setTextColor(Color.parseColor(color));
				holder.companyText.setVisibility(View.VISIBLE);
			}
		}
		
		if (holder.dividerLayout != null) {
			holder.dividerLayout.setVisibility(lastItem ? View.GONE : View.VISIBLE);
		}
		if (holder.listLayout != null) {
			holder.listLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}
		
		if (holder.infoLayout != null) {
			if (contactItem.isMore) {
				holder.infoLayout.setPadding(0, 0, 0, 0);
			} else {
				// Ordinary rows indent their text by 10 dp; the more row uses no padding so its
				// button can centre.
				int pixels = ViewUtils.dpToPx(10.0f, app);
				holder.infoLayout.setPadding(pixels, 0, 0, 0);
			}
			holder.infoLayout.setTag(contactItem);
			holder.infoLayout.setOnClickListener(itemClickListener);
			holder.infoLayout.setOnLongClickListener(contactItem.isMore ? null : longClickListener);
		}
		
		// Ordinary rows get margins from LayoutHelper; the more row has them zeroed so a recycled
		// row does not keep them.
		if (!contactItem.isMore) {
			LayoutHelper.adjustMargins(holder.infoLayout, holder.nameText, holder.companyText);
		} else {
			clearMargins(holder.nameText, holder.companyText);
		}
			
		return v;
	}
}
