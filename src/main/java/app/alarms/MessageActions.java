package app.alarms;

import android.database.Cursor;

import app.animation.BaseAsyncTask;
import app.settings.MessagesSync;
import app.settings.Sync;
import data.AppDataManager;
import data.Queries;
import logging.Logger;

/**
 * Commands on one message of a conversation, sent to the server; command 123 sets (value 1) or
 * clears (0) the message's favourite mark, which the server keeps among the account's marks.
 */
public class MessageActions {
    public static final int COMMAND_FAVORITE = 123;

    /**
     * Whether the command applies to the message (ser, num): the favourite mark needs a message
     * the server has and that is not deleted.
     */
    public static boolean isAllowed(int cmd, int ser, int num) {
        if (cmd != COMMAND_FAVORITE || ser <= 0 || num <= 0) {
            return false;
        }
        Cursor cursor = AppDataManager.getDatabase().rawQuery(Queries.Messages.SELECT_BY_PAIR, new String[]{String.valueOf(ser), String.valueOf(num)});
        try {
            return cursor.moveToFirst() && cursor.getInt(14) == 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether the command is in force on the message (ser, num): for 123, its favourite mark is
     * kept and a favourite.
     */
    public static boolean isFavorite(int cmd, int ser, int num) {
        AlarmHandler.MessageMark mark = cmd == COMMAND_FAVORITE ? AlarmHandler.findMark(new AlarmHandler.MarkKey(ser, num, "msgs_with_user")) : null;
        return mark != null && mark.active && mark.favorite;
    }

    /**
     * Sends the command in the background; once the server took it, a sync brings the marks it
     * changed.
     */
    public static void sendCommand(final int cmd, final int ser, final int num, final int value) {
        new BaseAsyncTask() {
            private boolean sent = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MessagesSync.request("POST", "/messages/command", "cmd=" + cmd + "&ser=" + ser + "&num=" + num + "&value=" + value);
                    sent = true;
                } catch (Exception e) {
                    Logger.recordException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (sent) {
                    Sync.start();
                }
            }
        }.execute();
    }

    /**
     * Sets the colour flag (0 none to 5) of the mark (its server pair), to be sent.
     */
    public static void setMarkFlag(int markSer, int markNum, int flag) {
        AppDataManager.enqueue(new Queries.Query().add(Queries.Marks.SET_FLAG, flag, System.currentTimeMillis() / 1000, markSer, markNum));
        AlarmHandler.marksChanged();
        Sync.start();
    }

    /**
     * Sets the reminder (Unix seconds, 0 none) of the mark (its server pair), to be sent.
     */
    public static void setMarkReminder(int markSer, int markNum, int reminder) {
        AppDataManager.enqueue(new Queries.Query().add(Queries.Marks.SET_REMINDER, reminder, System.currentTimeMillis() / 1000, markSer, markNum));
        AlarmHandler.marksChanged();
        Sync.start();
    }
}
