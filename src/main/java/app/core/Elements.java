package app.core;

import contacts.ContactItem;
import data.AppDataManager;
import logging.Logger;

/**
 * The ids and addresses of the elements and messages the lists show.
 */
public class Elements {

    /**
     * One number for a pair, e.g. a message's ser and num, for a list's stable ids.
     */
    public static long idOf(int first, int second) {
        return ((long) first << 32) | (second & 0xffffffffL);
    }

    public static String toUrl(String url) {
        return AppDataManager.resolveUrl(url);
    }

    public static void logContact(ContactItem element) {
        Logger.logContact(element);
    }
}
