package contacts;

/**
 * An element of the contact list (a user, a group, a channel), as the screens hand it around.
 */
public class ContactItem {
}
