/*
 * Builds the rows of a blacklist screen from a list of ContactItem entries, but binds only
 * UserProfile entries. For those, getView inflates or reuses a row, keeps its child views in a
 * ViewHolder stored as the row's tag, and fills in the avatar and display name. Each clickable
 * view gets the caller's listener and has the row's item as its tag, so a handler can tell which
 * contact was tapped. Padding and divider offsets are converted from dp to pixels on first use and
 * cached in fields, with -1 meaning not yet computed.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.animation.DescriptionBuilder;
import logging.Logger;
import app.animation.ViewUtils;
import app.torvenor.AppSettings;
import app.contacts.AvatarLoader;
import contacts.ContactItem;
import app.contacts.UserProfile;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * Класс для задания компоновки и заполнения экрана с чёрным списком.
 */
public class BlacklistAdapter extends ArrayAdapter {
    /** Элементы чёрного списка. */
    private List<ContactItem> items;
    /** Активность, создавшая объект. */
    private BaseActivity activity;
    /** inflater для создания View элементов списка. */
    private LayoutInflater inflater;
    /** Стандартный отступ элементов. */
    private static float itemPaddingDp = 10f;
    private int savedFirstIndex = -1;
    private int savedSecondIndex = -1;
    /** Заранее рассчитанный половинный отступ в пикселях. */
    private int halfPaddingPx = -1;
    /** Заранее рассчитанное смещение разделительной полосы в пикселях. */
    private int dividerOffsetPx = -1;

    /** Обработчик кликов по аватару. */
    private View.OnClickListener avatarClickListener;
    /** Обработчик кликов по имени. */
    private View.OnClickListener nameClickListener;
    /** Обработчик кликов по меню. */
    private View.OnClickListener menuClickListener;

    /**
     * The list is kept by reference, so later changes to it show up in getCount and getItem. The
     * super constructor gets no list, so ArrayAdapter's own storage stays empty and all counting
     * and lookups go through the overrides below.
     */
    public BlacklistAdapter(final BaseActivity activity, final List<ContactItem> items,
                            final View.OnClickListener avatarClickListener, final View.OnClickListener nameClickListener,
                            final View.OnClickListener menuClickListener)
    {
        super(activity, R.layout.blacklist_user_layout);
        this.items = items;
        this.inflater = BaseActivity.getInflater(activity);
        this.activity = activity;
        this.avatarClickListener = avatarClickListener;
        this.nameClickListener = nameClickListener;
        this.menuClickListener = menuClickListener;
    }

    /**
     * Converts 20 dp to pixels on the first call and caches the result. Only a negative cached
     * value triggers a new conversion, so a result of 0 also stays cached.
     */
    public int getDividerOffset() {
        if (dividerOffsetPx < 0)
            dividerOffsetPx = ViewUtils.dpToPx(20.f, activity);

        return dividerOffsetPx;
    }

    /**
     * Half of itemPaddingDp is 5 dp; at a density factor of 2 this gives 10 px, which is computed
     * once and reused for both top and bottom padding.
     */
    public int getHalfPadding() {
        if (halfPaddingPx < 0) {
            halfPaddingPx = ViewUtils.dpToPx(itemPaddingDp * 0.5f, activity);
        }

        return halfPaddingPx;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows.
        if (items == null)
            return 0;
        else
            return items.size();
    }

    @Override
    public Object getItem(int position) {
        // With a non-null list, position must be in 0..size-1, or List.get throws.
        return ((items == null) ?  null : items.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Null entries and entries that are not UserProfile all get id 0, so such rows share that
        // id.
        Object item = getItem(position);
        long res = 0;
        if (item != null) {
            // Идентификатор возвращается только для пользователей.
            if (item instanceof UserProfile)
                res = ((ContactItem) item).getId();
        }

        return res;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Cached child views of one row. Any of them is null when the layout lacks the matching id,
     * which is why getView checks each one before use.
     */
    public final static class ViewHolder {
        LinearLayout totalLayout;
        ImageView avatarView;
        LinearLayout nameTextLayout;
        TextView nameText;
        RelativeLayout menuLayout;
        ImageView menuButton;
        LinearLayout dividerLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItem item = (ContactItem) getItem(position);

        // Only UserProfile items are bound; any other item gets an empty row.
        if ((item != null) && (item instanceof UserProfile)) {
            ViewHolder holder;

            // A recycled view whose tag is not a ViewHolder, such as the plain View returned for
            // non-profile entries, is not reused; a fresh row is inflated instead.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = BaseActivity.getInflater(activity).inflate(R.layout.blacklist_user_layout, parent, false);

                LinearLayout totalLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserTotalLayout);

                ImageView avatarView = (ImageView) convertView.findViewById(R.id.blacklistUserAvatar);

                LinearLayout nameTextLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserNameTextLayout);

                TextView nameText = (TextView) convertView.findViewById(R.id.blacklistUserNameText);

                RelativeLayout menuLayout = (RelativeLayout) convertView.findViewById(R.id.blacklistUserMenuImgBtnLayout);

                ImageView menuButton = (ImageView) convertView.findViewById(R.id.blacklistUserMenuImgBtn);

                LinearLayout dividerLayout = (LinearLayout) convertView.findViewById(R.id.blacklistUserDividerLayout);

                holder = new ViewHolder();

                holder.totalLayout = totalLayout;

                holder.avatarView = avatarView;

                holder.nameTextLayout = nameTextLayout;

                holder.nameText = nameText;

                holder.menuLayout = menuLayout;

                holder.menuButton = menuButton;

                holder.dividerLayout = dividerLayout;

                // Storing the holder as the tag lets the next reuse of this row skip every
                // findViewById lookup.
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            if (holder.avatarView != null) {
                Drawable d = AvatarLoader.getAvatarDrawable((UserProfile) item, true); 
                holder.avatarView.setImageDrawable(d);

                // The item is set as the tag so the shared avatar listener can get the contact
                // from the clicked view.
                holder.avatarView.setTag(item);
                holder.avatarView.setOnClickListener(avatarClickListener);
            }

            if (holder.nameText != null) {
                // The font scale is applied on every bind, because a recycled row may still carry
                // the scale from an earlier bind.
                final float fontСoeff = AppSettings.getFontScale();
                ViewUtils.applyTextScale(holder.nameText, activity, fontСoeff);

                holder.nameText.setText(DescriptionBuilder.getDisplayName(item));
                holder.nameText.setTextColor(Color.parseColor("#000000"));

                holder.nameText.setTag(item);
                holder.nameText.setOnClickListener(nameClickListener);
            }

            // The name layout and the name text share one listener, so a tap anywhere in the name
            // area is handled the same way; the menu layout and its button are paired in the same
            // manner below.
            if (holder.nameTextLayout != null) {
                holder.nameTextLayout.setTag(item);
                holder.nameTextLayout.setOnClickListener(nameClickListener);
            }

            if (holder.menuLayout != null) {
                holder.menuLayout.setTag(item);
                holder.menuLayout.setOnClickListener(menuClickListener);
            }

            if (holder.menuButton != null) {
                holder.menuButton.setTag(item);
                holder.menuButton.setOnClickListener(menuClickListener);
            }

            if (holder.totalLayout != null)
                // Отступ сверху и снизу.
                holder.totalLayout.setPadding(0, getHalfPadding(), 0, getHalfPadding());

            final int count = getCount();
            // With 3 rows, rows 0 and 1 show a divider and row 2 does not; with a single row, no
            // divider is shown.
            final boolean isDivider = ((count > 1) && (position != count-1));
            try {
                if (holder.dividerLayout != null) {
                    holder.dividerLayout.setVisibility((isDivider ? View.VISIBLE : View.GONE));
                    if (isDivider) {
                        int paddingStart = getDividerOffset();

                        // При отсутствующем аватаре паддинг слева - без учёта аватара.
                        if (holder.avatarView != null) {
                            // An UNSPECIFIED measure gives the avatar's natural width. At 40 px
                            // for the 20 dp offset plus a 96 px avatar, the divider's left margin
                            // is 136 px, so it starts past the avatar.
                            holder.avatarView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            paddingStart += holder.avatarView.getMeasuredWidth();
                        }

                        // This cast expects the divider's parent to be a RelativeLayout. Any
                        // exception here is logged and the row is still returned, but the margin
                        // is left unchanged.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.dividerLayout.getLayoutParams();
                        lp.setMargins(paddingStart, 0, 0, 0);
                        holder.dividerLayout.setLayoutParams(lp);
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        // A null or non-profile entry gets a new empty View on every call; because of the tag
        // check above, that View is never turned into a contact row.
        return (item instanceof UserProfile) ? convertView : new View(activity);
    }
}
