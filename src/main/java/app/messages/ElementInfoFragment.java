/*
 * Shows an element's card and keeps it current. onCreate resolves the element from the
 * "bundle_param_element" argument through ChannelsSync.elementOf, and onCreateView finds the
 * views, binds them, then asks ElementStore for a refresh and, for an element with a feed,
 * ChannelsSync for a background load of its channel. bind fills every view from the element, and
 * it runs again for a MSG_CHANNEL_CHANGED message about the same element and through the Runnable
 * handed to SubscriptionHelper. A tap on the parent line opens that element's info. A tap on the
 * button goes to toggleFollow for a channel element and to confirmFollow for any other.
 */
package app.messages;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.DescriptionBuilder;
import app.animation.SubscriptionHelper;
import app.models.ForumFlags;
import app.settings.ChannelsSync;
import app.user.ElementStore;
import contacts.ContactItem;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * The element's card, the info_tab of an element's screen: its icon, name, kind (организация,
 * отдел, сообщество, канал, сервис), the element it belongs to (a tap opens it) and description;
 * for an element with a channel, subscribing to it (a service is added or removed instead).
 */
public class ElementInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Null when the argument names no element the app resolves; bind and onClick then return at
     * once.
     */
    private ContactItem element;
    private ImageView icon;
    private TextView name;
    private TextView type;
    private TextView parent;
    private TextView description;
    private Button subscribeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        element = ChannelsSync.elementOf(BundleUtils.getString(resolveArguments(savedInstanceState), "bundle_param_element", ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.element_info_fragment_layout, container, false);
        icon = view.findViewById(R.id.elementInfoIcon);
        name = view.findViewById(R.id.elementInfoName);
        type = view.findViewById(R.id.elementInfoType);
        parent = view.findViewById(R.id.elementInfoParent);
        description = view.findViewById(R.id.elementInfoDescription);
        subscribeButton = view.findViewById(R.id.elementInfoSubscribeBtn);
        // Both views share this fragment's onClick, which tells them apart by view id.
        parent.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        // bind runs only after every view is found, because bind takes a null name as "no views
        // yet".
        bind();
        if (element != null) {
            // The card first shows the data already kept; the refresh and the channel load are
            // asked for afterwards.
            ElementStore.refresh(element);
            if (element.hasFeed()) {
                // The channel key is the element's category and id, in the form the channel code
                // uses throughout.
                ChannelsSync.loadInBackground(ContactItem.formatElementId(element.getCategoryId(), element.getId()));
            }
        }
        return view;
    }

    /**
     * The element's kind in words.
     */
    public static String getTypeName(ContactItem element) {
        // Organisation and department are decided by category before the channel check, so a
        // department gives "отдел" even if isChannel would hold for it.
        switch (element.getCategoryId()) {
            case ContactItem.CATEGORY_ORGANIZATION:
                return "организация";
            case ContactItem.CATEGORY_DEPARTMENT:
                return "отдел";
        }
        if (ContactItem.isChannel(element)) {
            return isService(element) ? "сервис" : "канал";
        }
        // Any other category that is not a channel falls through to this word.
        return "сообщество";
    }

    /**
     * A channel element whose kind (group_in_org_type) is "service".
     */
    private static boolean isService(ContactItem element) {
        // Calling equals on the literal gives false for a null as well as for the "" default.
        return "service".equals(element.getString("group_in_org_type", ""));
    }

    private ContactItem getParent() {
        // Read again on each call; a null result hides the parent line in bind and blocks the tap
        // in onClick.
        return ChannelsSync.elementOf(element.getString("parent", ""));
    }

    private void bind() {
        // Guards calls that arrive before onCreateView has found the views, such as a channel
        // message or a rebind.
        if (element == null || name == null) {
            return;
        }
        icon.setImageDrawable(ContactItem.getIconDrawable(element));
        name.setText(DescriptionBuilder.getDisplayName(element));
        type.setText(getTypeName(element));
        ContactItem owner = getParent();
        parent.setVisibility(owner != null ? View.VISIBLE : View.GONE);
        // The text is cleared when there is no owner, so a hidden line keeps no old name.
        parent.setText(owner != null ? String.format("Входит в: %s", DescriptionBuilder.getDisplayName(owner)) : "");
        description.setText(DescriptionBuilder.getFullDescription(element));
        // Read on every bind, so the rebind after a toggle shows the label for the new state.
        boolean subscribed = ForumFlags.isSubscribed(element);
        // The label below is set even when the button is hidden.
        subscribeButton.setVisibility(element.hasFeed() ? View.VISIBLE : View.GONE);
        // As the menu has it: a channel element is a service, added or removed.
        if (ContactItem.isChannel(element)) {
            subscribeButton.setText(subscribed ? "Удалить сервис" : "Добавить сервис");
        } else {
            subscribeButton.setText(subscribed ? "Отписаться от канала" : "Подписаться на канал");
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The element's data or its channel changed.
        if (msg.what == ChannelsSync.MSG_CHANNEL_CHANGED && ContactItem.isSameObject(msg.obj, element)) {
            bind();
            return false;
        }
        // Any other message goes to BaseFragment.
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        BaseActivity activity = getHostActivity();
        // The activity is checked at tap time, because the fragment can outlive its host.
        if (element == null || !BaseActivity.isAlive(activity)) {
            return;
        }
        // The parent is resolved at tap time, so a parent changed since the last bind is the one
        // opened.
        if (v.getId() == R.id.elementInfoParent && getParent() != null) {
            activity.openContact(getParent(), R.string.action_element_info);
        } else if (v.getId() == R.id.elementInfoSubscribeBtn) {
            Runnable rebind = new Runnable() {
                @Override
                public void run() {
                    bind();
                }
            };
            // State is read at tap time: a channel element is flipped straight to the opposite,
            // while any other element goes through confirmFollow with its current state.
            boolean subscribed = ForumFlags.isSubscribed(element);
            if (ContactItem.isChannel(element)) {
                SubscriptionHelper.toggleFollow(element, activity, !subscribed, rebind, false);
            } else {
                SubscriptionHelper.confirmFollow(element, activity, rebind, subscribed, "Оформление подписки", null, false);
            }
        }
    }
}
