package app.user;

/**
 * What changed about a service (a channel one subscribes to), as arg1 of the message 66 the
 * screens get: the element screens then redraw the service's header and its create button.
 */
public class ServiceEvents {
    /** The service's state changed: subscribed or not, its channel or access. */
    public static final int STATE_CHANGED = 38;
}
