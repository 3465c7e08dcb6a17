package app.animation;

import android.widget.Toast;

import app.forum.ChannelSettings;
import cache.CommunityCache;
import app.settings.ChannelsSync;
import contacts.ContactItem;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.DialogActivity;
import ru.talvovan.app_288000005791.utils.ConfirmDialog;

/**
 * Subscribing to a channel and adding a service: the change is kept here at once and sent to the
 * server (POST /forum/subscribe), which has the last word. A community's channel comes with
 * joining or leaving it.
 */
public class SubscriptionHelper {

    /**
     * Adds (on) or removes a service. A Runnable listener runs once the change is kept here;
     * notify tells the outcome with a toast.
     */
    public static void toggleFollow(ContactItem element, BaseActivity activity, boolean on, Object listener, boolean notify) {
        if (element == null) {
            return;
        }
        subscribe(element, on);
        if (listener instanceof Runnable) {
            ((Runnable) listener).run();
        }
        if (notify && BaseActivity.isAlive(activity)) {
            Toast.makeText(activity, on ? "Сервис добавлен" : "Сервис удалён", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks whether to subscribe to the channel (or unsubscribe when subscribed) and does it on
     * "Подписаться"/"Отписаться". A Runnable listener runs once the change is kept here, a Runnable
     * cancelListener when the question is declined; notify tells the outcome with a toast.
     */
    public static void confirmFollow(final ContactItem element, final BaseActivity activity, final Object listener, final boolean subscribed,
                                     String caption, final Object cancelListener, final boolean notify) {
        if (element == null || !BaseActivity.isAlive(activity)) {
            return;
        }
        if ("community".equals(element.getString("group_in_org_type", ""))) {
            confirmJoin(element, activity, listener, subscribed, notify);
            return;
        }
        String name = DescriptionBuilder.getDisplayName(element);
        ConfirmDialog dialog = new ConfirmDialog(caption, subscribed ? String.format("Отписаться от канала «%s»?", name)
                : String.format("Подписаться на канал «%s»?", name), 2, -1);
        dialog.setButton(2, subscribed ? "Отписаться" : "Подписаться");
        dialog.setButton(-1, "Отменить");
        DialogActivity.showDialog(activity, dialog, new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onResult(ConfirmDialog confirmDialog, int button) {
                if (button == 2) {
                    toggleChannel(element, activity, !subscribed, listener, notify);
                } else if (cancelListener instanceof Runnable) {
                    ((Runnable) cancelListener).run();
                }
            }
        }, false);
    }

    /**
     * A community (the server tells its kind as group_in_org_type "community"; its feed is its
     * channel): once the server said whether the account is in it, asks through EntityJoinDialog to join or leave, with the subscription as
     * a checkbox; OK joins or leaves and subscribes as checked.
     */
    private static void confirmJoin(final ContactItem element, final BaseActivity activity, final Object listener, final boolean subscribed,
                                    final boolean notify) {
        CommunityCache.refresh(new Runnable() {
            @Override
            public void run() {
                if (!BaseActivity.isAlive(activity)) {
                    return;
                }
                final boolean join = !CommunityCache.isMember(element.getId());
                EntityJoinDialog.show(activity, String.format("Сообщество «%s»", DescriptionBuilder.getDisplayName(element)), join, subscribed,
                        new EntityJoinDialog.SubscriptionListener() {
                            @Override
                            public void onConfirmed(final boolean subscribe) {
                                CommunityCache.join(element.getId(), join, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (subscribe != subscribed) {
                                            toggleChannel(element, activity, subscribe, listener, notify);
                                        } else if (listener instanceof Runnable) {
                                            ((Runnable) listener).run();
                                        }
                                    }
                                });
                            }
                        });
            }
        });
    }

    private static void toggleChannel(ContactItem element, BaseActivity activity, boolean on, Object listener, boolean notify) {
        subscribe(element, on);
        if (listener instanceof Runnable) {
            ((Runnable) listener).run();
        }
        if (notify && BaseActivity.isAlive(activity)) {
            Toast.makeText(activity, on ? "Подписка оформлена" : "Подписка отменена", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the subscription here and sends it to the server; the channel is then brought as the
     * server keeps it.
     */
    private static void subscribe(ContactItem element, boolean on) {
        String channel = ContactItem.formatElementId(element.getCategoryId(), element.getId());
        ChannelSettings.setSubscribed(channel, on);
        ChannelsSync.send("/forum/subscribe", "element=" + channel + "&on=" + (on ? 1 : 0), channel);
    }
}
