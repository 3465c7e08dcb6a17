package app.core;

import logging.Logger;

/**
 * What the conversation's rows are tagged with, and the timed steps of the log.
 */
public class Common {

    /**
     * A message a view stands for: its server pair (type is ser, id is num) and its date (Unix
     * seconds, 0 unknown).
     */
    public static class MessageTag {
        public final int type;
        public final int id;
        public final int date;

        public MessageTag(int type, int id, int date) {
            this.type = type;
            this.id = id;
            this.date = date;
        }

        public MessageTag(int type, int id) {
            this(type, id, 0);
        }
    }

    public static long trace(String step, long start) {
        return Logger.trace(step, start);
    }
}
