/*
 * Turns a tap on, or a dismissal of, one of the app's notifications into either opening a matching
 * screen or deleting the notification. onReceive accepts only intents whose action carries the
 * prefix written by buildResponseAction. It reads a type, a "type:category:object" key, a deletion
 * flag, a max date and an element range from the extras. It then either calls
 * NotificationHelper.deleteNotification or passes the decoded ids to processNotification, and all
 * of that work sits between NotificationHelper.beginProcessing and endProcessing.
 * processNotification picks the target activity from the type and, when an object id is known,
 * from the category, filling some extras from database cursors. Every launch goes through
 * BaseActivity.startFromNotification, with flags set by whether a caller context exists and
 * whether NotificationResponseActivity reports the target screen as current.
 */
package ru.talvovan.app_288000005791.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.alarms.AlarmHandler;
import app.animation.BundleUtils;
import logging.Logger;
import app.animation.NotificationHelper;
import contacts.ContactItem;
import elements.ElementFactory;
import data.AppDataManager;
import data.Queries;
import app.messages.AllMarksFragment;
import messages.BizonNotificationsFragment;
import app.messages.ForumFragment;
import messages.ForumsFragment;
import app.messages.MessagesFragment;
import messages.MessagesHistoryFragment;
import app.messages.OneElementMarksFragment;
import app.messages.OtherUserMarksFragment;
import app.torvenor.TalvovanNotificationsRepresentationController;
import settings.AppSettings;
import util.StringUtils;

import ru.talvovan.app_288000005791.AboutApplicationActivity;
import ru.talvovan.app_288000005791.ApplicationCustom;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.TalvovanNotificationsActivity;
import ru.talvovan.app_288000005791.ContactsMainMenuActivity;
import ru.talvovan.app_288000005791.MarkEditActivity;
import ru.talvovan.app_288000005791.NotesActivity;
import ru.talvovan.app_288000005791.NotificationResponseActivity;
import ru.talvovan.app_288000005791.OneElementActivity;
import ru.talvovan.app_288000005791.OneNoteActivity;
import ru.talvovan.app_288000005791.OtherUserActivity;
import ru.talvovan.app_288000005791.R;

/**
 * Holds no instance state. processNotification is public and static, so it can be called directly,
 * even with a null context, while onReceive is the broadcast entry point.
 */
public class NotificationResponseReceiver extends BroadcastReceiver {

    private static final String TAG = "NRR";

    /**
     * Builds an action such as "ru.talvovan.app_288000005791.NOTIFICATION_RESPONSE_ACTION.true.12345"
     * for more=true at 12345 ms. Because of the millisecond suffix, actions built at different
     * times differ, so Intent.filterEquals does not treat their intents as equal.
     */
    public static String buildResponseAction( final boolean more )
    {
        return String.format( "%s.%s.%s.%d",
                "ru.talvovan.app_288000005791",
                "NOTIFICATION_RESPONSE_ACTION",
                more ? "true" : "false",
                System.currentTimeMillis() );
    }

    /**
     * Recognises actions built by buildResponseAction by checking only the fixed prefix that ends
     * with the dot after the action name, so the true/false flag and the millisecond suffix play
     * no part. A null intent or a null action gives false, and onReceive then does nothing.
     */
    public static boolean isResponseIntent( final Intent oIntent )
    {
        boolean bRes = false;

        if( oIntent != null )
        {
            String action = oIntent.getAction();
            if( action != null && action.startsWith( String.format( "%s.%s.", "ru.talvovan.app_288000005791", "NOTIFICATION_RESPONSE_ACTION" ) ) ) bRes = true;
        }

        return bRes;
    }

    /**
     * Returns true once a matching branch has handled the request. It stays false when the app is
     * disabled or no branch matches the type and category. The branches for types 3, 4, 5, 7 and 8
     * with an object also leave it false when they end without an intent. oElement is read only by
     * type 8, and only when no mark row is found. For example, type 1 with object -1 opens the
     * messages history, while type 1 with object 42 opens the chat with user 42.
     */
    public static boolean processNotification( final int iStartObjId, final int iStartCatId, final int iStartNotification, final ContactItem.UnreadRange oElement, Context oContext )
    {
        boolean bRes = false;

        // When settings report the app as disabled, nothing is logged or started and false is
        // returned.
        if( !AppSettings.isDisabled() )
        {
            Logger.debug( TAG, String.format( "processNotificationObject for id=%d cat_id=%d %s", iStartObjId, iStartCatId, NotificationHelper.getTypeName(iStartNotification) ) );

            boolean bNewTask = false;
            // Starting an activity from a non-activity context such as the application context
            // needs FLAG_ACTIVITY_NEW_TASK. bNewTask records that case, and every branch below
            // then sets that flag instead of running the single-top check.
            if( oContext == null )
            {
                bNewTask = true;
                oContext = ApplicationCustom.getAppContext();
            }

            Intent oIntent = null;
            String sTag = "";
            String sCurrentTabKey = null;

            // Because of the OR, this branch receives negative object ids and negative types
            // alike, but only a non-negative type with a negative object id does anything. A
            // negative type, or type 5 or 8 without an object, matches no case here and returns
            // false.
            if( iStartObjId < 0 || iStartNotification < 0 )
            {
                // элемент не определен
                if( iStartNotification >= 0 )
                {
                    // по типу оповещения
                    switch( iStartNotification )
                    {
                        case 1:
                            // сообщения
                            Logger.debug( TAG, "processNotificationObject show messages history" );

                            // ContactsMainMenuActivity is told which tab to open through the
                            // start_tab_activity extra. Types 1, 2 and 3 without an object differ
                            // only in that value, their extra fields and the key used for the
                            // current-tab check.
                            oIntent = new Intent( oContext, ContactsMainMenuActivity.class );
                            BundleUtils.putString( oIntent, "start_tab_activity", "messages_history_fragment_code" );
                            // setFlags replaces any flags rather than adding to them, so the
                            // intent ends with exactly one of NEW_TASK, SINGLE_TOP or none.
                            // SINGLE_TOP is chosen when the messages-history tab is already
                            // current or the notification response screen is open, so the top
                            // activity is reused instead of a second copy being stacked.
                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(MessagesHistoryFragment.getMessagesHistoryKey()) || NotificationResponseActivity.isNotificationResponseOpen() ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            // Each branch hands startFromNotification its own tag starting with
                            // "nrr:" together with the intent.
                            sTag = "nrr:message_history";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                            bRes = true;
                            break;

                        // Follows the same pattern as type 1, but selects the forums tab and
                        // compares against the forums key.
                        case 2:
                            // форумы
                            oIntent = new Intent( oContext, ContactsMainMenuActivity.class );
                            BundleUtils.putString( oIntent, "start_tab_activity", "forums_fragment_code" );
                            Logger.debug( "NRA", "processNotificationObject show forums" );

                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(ForumsFragment.getForumsKey()) || NotificationResponseActivity.isNotificationResponseOpen() ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            sTag = "nrr:forums";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                            bRes = true;
                            break;

                        case 3:
                            // напоминания
                            Logger.debug( TAG, "processNotificationObject show marks history" );

                            oIntent = new Intent( oContext, ContactsMainMenuActivity.class );
                            BundleUtils.putString( oIntent, "start_tab_activity", "all_marks_fragment_code" );
                            // The flag is stored as the string "true" produced by String.valueOf,
                            // not as a boolean extra.
                            BundleUtils.putString( oIntent, "NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true) );
                            // Unlike types 1 and 2, reuse here depends only on the all-marks tab
                            // being current. An open notification response screen alone does not
                            // set SINGLE_TOP.
                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(AllMarksFragment.getAllMarksTabKey()) ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            sTag = "nrr:marks_reminders";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                            bRes = true;
                            break;

                        // Opens the notifications activity with the same default representation
                        // string that the else-if turns into a tab key, so the current-tab check
                        // compares against the view the intent asks for.
                        case 4:
                            Logger.debug( TAG, "processNotificationObject show all talvovan notifications" );
                            // TALVOVAN-уведомления
                            oIntent = new Intent( oContext, TalvovanNotificationsActivity.class );
                            BundleUtils.putString( oIntent, "talvovan_notification_type", "\u0412\u0441\u0435" );
                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(BizonNotificationsFragment.getTalvovanNotificationsKey(TalvovanNotificationsRepresentationController.getRepresentation("\u0412\u0441\u0435"))) ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            sTag = "nrr:talvovan_notifications";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                            bRes = true;
                            break;

                        // Type 7 without an object opens the notes list with no extras. With an
                        // object, it shares the reminder path with type 3 below.
                        case 7:
                            // старые обсуждения
                            Logger.debug( TAG, "processNotificationObject show all notes" );
                            oIntent = new Intent( oContext, NotesActivity.class );
                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(NotesActivity.allNotesTabName()) ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            sTag = "nrr:old_notes";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                            bRes = true;
                            break;
                    }
                }
            }
            else
            {
                // элемент определен и тип оповещения тоже
                switch( iStartNotification )
                {
                    // The category is not used to find the user: the element key is always built
                    // from category 2 and the object id.
                    case 1:
                        // сообщения
                        Logger.debug( TAG, "processNotificationObject messages for " + String.valueOf(iStartObjId) );
                        oIntent = new Intent( oContext, OtherUserActivity.class );
                        BundleUtils.putString( oIntent, "bundle_param_element", ContactItem.buildElementKey(2, iStartObjId) );
                        BundleUtils.putString( oIntent, "user_activity", StringUtils.getString(oContext, R.string.action_messages_with_user) );
                        BundleUtils.putBoolean( oIntent, "need_to_scroll_to_first_unread", true );
                        // Category -13 marks the request as coming from a push and adds from_push.
                        // Any other category leaves that extra unset.
                        if( iStartCatId == -13 ) BundleUtils.putBoolean( oIntent, "from_push", true );
                        if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        else if( NotificationResponseActivity.isCurrentTab(MessagesFragment.getUserMessagesKey(iStartObjId)) ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                        sTag = "nrr:user_msgs";

                        BaseActivity.startFromNotification( oContext, oIntent, sTag );
                        bRes = true;
                        break;

                    // The braces give this case its own scope. Without them, its cursor variable
                    // would still be in scope in case 8, where Cursor oCursor is declared again,
                    // and the code would not compile.
                    case 2:
                    {
                        // важные сообщения
                        Logger.debug( TAG, String.format( "processNotificationObject important messages in forum_id=%d forum_cat_id=%d", iStartObjId, iStartCatId ) );

                        // Both ids stay -1 when the forum query returns no row, and they are
                        // passed to createForumIntent as they are.
                        int iFirstImportantId = -1;
                        int iLastImportantId = -1;

                        // bLoadOnTop and sCountWord are fixed at false and empty here; only the
                        // range of important messages varies.
                        boolean bLoadOnTop = false;
                        String sCountWord = "";

                        Cursor oCursor = null;

                        try
                        {
                            // Columns 0 and 1 of the first row are read as the first and last
                            // important message ids; any further rows are ignored.
                            oCursor = AppDataManager.query( Queries.ForumQueries.buildForumQuery(iStartObjId, iStartCatId) );
                            if( oCursor != null && oCursor.moveToFirst() )
                            {
                                iFirstImportantId = oCursor.getInt( 0 );
                                iLastImportantId = oCursor.getInt( 1 );
                            }
                        }
                        finally
                        {
                            // The finally block closes the cursor even when reading a column
                            // throws.
                            if( oCursor != null )
                            {
                                oCursor.close();
                                oCursor = null;
                            }
                        }

                        // createForumIntent may return null, and then nothing is started.
                        oIntent = BaseActivity.createForumIntent( oContext, iStartObjId, iStartCatId, bLoadOnTop, sCountWord, iFirstImportantId, iLastImportantId );
                        if( oIntent != null )
                        {
                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(ForumFragment.getForumKey(iStartCatId, iStartObjId)) ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            sTag = "nrr:one_forum";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                        }
                        bRes = true;
                        break;
                    }

                    // Types 3 and 7 share this path, and the category picks the target. Category
                    // -10 is a note, while 1, 2 and 4 are elements whose reminders are looked up.
                    // Any other category leaves oIntent null, so false is returned.
                    case 3:
                    case 7:
                        // напоминания
                        if( iStartCatId == -10 )
                        {
                            // заметка
                            Logger.debug( TAG, String.format( "processNotificationObject reminders for note_id=%d",iStartObjId) );

                            oIntent = new Intent( oContext, OneNoteActivity.class );
                            BundleUtils.putInt( oIntent, "note_id", iStartObjId );
                            // sCurrentTabKey is set in each sub-branch that builds an intent. It
                            // is checked after the if-chain to decide on SINGLE_TOP.
                            sCurrentTabKey = OneNoteActivity.formatNoteKey( iStartObjId );
                        }
                        else if( iStartCatId == 4 || iStartCatId == 1 || iStartCatId == 2 )
                        {
                            // контакт
                            Logger.debug( TAG, String.format( "processNotificationObject reminders for el=%d:%d", iStartCatId, iStartObjId ) );

                            // These defaults of -1 and empty strings remain when the reminders
                            // query returns no rows. The increment id of -1 then sends control to
                            // the marks-list branch below.
                            int iMarkSerId = -1;
                            int iMarkNumId = -1;
                            int iMarkIncrementId = -1;
                            int iMarkFlag = -1;
                            int iMarkReminder = -1;
                            int iMarkDateModify = -1;
                            String sMarkText = "";
                            String sMarkPeriodicReminder = "";
                            int iMarkFolderId = -1;

                            Cursor oCursor = null;

                            try
                            {
                                oCursor = AppDataManager.query( Queries.MarksQueries.buildRemindersQuery(iStartCatId, iStartObjId) );
                                // Values come from fixed column positions of the first row: 0 ser
                                // id, 1 num id, 2 increment id, 8 modify date, 11 flag, 12
                                // reminder, 13 text, 14 folder id.
                                if( oCursor != null && oCursor.getCount() > 0 && oCursor.moveToFirst() )
                                {
                                    iMarkSerId = oCursor.getInt( 0 );
                                    iMarkNumId = oCursor.getInt( 1 );
                                    iMarkIncrementId = oCursor.getInt( 2 );
                                    iMarkFlag = oCursor.getInt( 11 );
                                    iMarkReminder = oCursor.getInt( 12 );
                                    iMarkDateModify = oCursor.getInt( 8 );
                                    sMarkText = oCursor.getString( 13 );

                                    // The periodic-reminder key is derived from the ser and num
                                    // ids, not read from a column.
                                    sMarkPeriodicReminder = AlarmHandler.formatReminderKey( iMarkSerId, iMarkNumId );
                                    iMarkFolderId = oCursor.getInt( 14 );

                                    // если напоминаний несколько, открываем список отметок элемента
                                    if( oCursor.moveToNext() ) iMarkIncrementId = -1;
                                }
                            }
                            finally
                            {
                                if( oCursor != null )
                                {
                                    oCursor.close();
                                    oCursor = null;
                                }
                            }

                            // Reaching this branch with a non-negative increment id requires
                            // exactly one reminder row, and that mark then opens directly in
                            // MarkEditActivity. Zero rows, two or more rows, or a negative stored
                            // id open the marks list instead. For example, two reminders on
                            // element 4:15 open that element's marks list.
                            if( iMarkIncrementId >= 0 )
                            {
                                oIntent = new Intent( oContext, MarkEditActivity.class );
                                BundleUtils.putString( oIntent, "bundle_param_element", ContactItem.buildElementKey(iStartCatId, iStartObjId) );
                                BundleUtils.putInt( oIntent, "mark_ser_id", iMarkSerId );
                                BundleUtils.putInt( oIntent, "mark_num_id", iMarkNumId );
                                BundleUtils.putInt( oIntent, "mark_increment_id", iMarkIncrementId );
                                BundleUtils.putInt( oIntent, "mark_flag", iMarkFlag );
                                BundleUtils.putInt( oIntent, "mark_reminder", iMarkReminder );
                                BundleUtils.putString( oIntent, "mark_periodic_reminder", StringUtils.orDefault( sMarkPeriodicReminder, "" ) );
                                BundleUtils.putInt( oIntent, "mark_date_modify", iMarkDateModify );
                                BundleUtils.putString( oIntent, "mark_text", sMarkText );
                                BundleUtils.putInt( oIntent, "mark_folder_id", iMarkFolderId );
                                sCurrentTabKey = MarkEditActivity.buildScreenKey( iMarkIncrementId );
                            }
                            else
                            {
                                // Category 2 opens the other-user screen; categories 1 and 4 open
                                // the one-element screen. The fragment is picked by a localised
                                // action string, stored under a different extra name for each
                                // activity.
                                boolean bUserMarks = iStartCatId == 2;
                                String sStartingFragment = "";

                                if( bUserMarks )
                                {
                                    oIntent = new Intent( oContext, OtherUserActivity.class );
                                    sStartingFragment = StringUtils.getString( oContext, R.string.action_marks_with_user );
                                }
                                else
                                {
                                    oIntent = new Intent( oContext, OneElementActivity.class );
                                    sStartingFragment = StringUtils.getString( oContext, R.string.action_element_marks );
                                }

                                BundleUtils.putString( oIntent, "bundle_param_element", ContactItem.buildElementKey(iStartCatId, iStartObjId) );
                                BundleUtils.putString( oIntent, bUserMarks ? "user_activity" : "one_element_start_fragment", sStartingFragment );
                                // Only the list path sets marks_try_open_reminder; the direct
                                // MarkEditActivity path does not.
                                BundleUtils.putBoolean( oIntent, "marks_try_open_reminder", true );
                                sCurrentTabKey = bUserMarks ? OtherUserMarksFragment.formatMarksKey( iStartCatId, iStartObjId ) : OneElementMarksFragment.getMarksKey( iStartCatId, iStartObjId );
                            }
                        }

                        // oIntent is still null here when the category matched none of the three
                        // branches.
                        if( oIntent != null )
                        {
                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(sCurrentTabKey) ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            sTag = "nrr:one_reminder";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                            bRes = true;
                        }
                        break;

                    // Type 8 reads the first row of the element's marks query and opens that mark
                    // in MarkEditActivity, using the same column layout as the reminders query
                    // above. Any extra rows are ignored.
                    case 8:
                        // периодические напоминания
                        boolean bMarkFound = false;
                        Cursor oCursor = null;

                        try
                        {
                            oCursor = AppDataManager.query( Queries.MarksQueries.buildElementMarksQuery(iStartCatId, iStartObjId) );
                            if( oCursor != null && oCursor.getCount() > 0 )
                            {
                                // The getCount check above already guarantees a row, and
                                // moveToFirst places the cursor on it.
                                if( oCursor.moveToFirst() )
                                {
                                    int iMarkSerId = -1;
                                    int iMarkNumId = -1;
                                    int iMarkIncrementId = -1;
                                    int iMarkFlag = -1;
                                    int iMarkReminder = -1;
                                    int iMarkDateModify = -1;
                                    String sMarkText = "";
                                    String sMarkPeriodicReminder = "";
                                    int iMarkFolderId = -1;

                                    iMarkSerId = oCursor.getInt( 0 );
                                    iMarkNumId = oCursor.getInt( 1 );
                                    iMarkIncrementId = oCursor.getInt( 2 );
                                    iMarkFlag = oCursor.getInt( 11 );
                                    iMarkReminder = oCursor.getInt( 12 );
                                    iMarkDateModify = oCursor.getInt( 8 );
                                    sMarkText = oCursor.getString( 13 );
                                    sMarkPeriodicReminder = AlarmHandler.formatReminderKey( iMarkSerId, iMarkNumId );
                                    iMarkFolderId = oCursor.getInt( 14 );

                                    oIntent = new Intent( oContext, MarkEditActivity.class );
                                    BundleUtils.putString( oIntent, "bundle_param_element", ContactItem.buildElementKey(iStartCatId, iStartObjId) );
                                    BundleUtils.putInt( oIntent, "mark_ser_id", iMarkSerId );
                                    BundleUtils.putInt( oIntent, "mark_num_id", iMarkNumId );
                                    BundleUtils.putInt( oIntent, "mark_increment_id", iMarkIncrementId );
                                    BundleUtils.putInt( oIntent, "mark_flag", iMarkFlag );
                                    BundleUtils.putInt( oIntent, "mark_reminder", iMarkReminder );
                                    BundleUtils.putString( oIntent, "mark_periodic_reminder", StringUtils.orDefault( sMarkPeriodicReminder, "" ) );
                                    BundleUtils.putInt( oIntent, "mark_date_modify", iMarkDateModify );
                                    BundleUtils.putString( oIntent, "mark_text", sMarkText );
                                    BundleUtils.putInt( oIntent, "mark_folder_id", iMarkFolderId );
                                    sCurrentTabKey = MarkEditActivity.buildScreenKey( iMarkIncrementId );
                                    bMarkFound = true;
                                }
                            }
                        }
                        finally
                        {
                            if( oCursor != null )
                            {
                                oCursor.close();
                                oCursor = null;
                            }
                        }

                        // When no mark row was found, the marks list is opened for the element
                        // carried in oElement, using its type and id rather than the start
                        // category and object ids. This happens only when both are positive;
                        // otherwise oIntent stays null and false is returned. For example, no rows
                        // and an oElement of type 2, id 9 open OtherUserActivity for element 2:9.
                        if( !bMarkFound && oElement != null && oElement.type > 0 && oElement.id > 0 )
                        {
                            boolean bUserMarks = oElement.type == 2;
                            String sStartingFragment = "";

                            if( bUserMarks )
                            {
                                oIntent = new Intent( oContext, OtherUserActivity.class );
                                sStartingFragment = StringUtils.getString( oContext, R.string.action_marks_with_user );
                            }
                            else
                            {
                                oIntent = new Intent( oContext, OneElementActivity.class );
                                sStartingFragment = StringUtils.getString( oContext, R.string.action_element_marks );
                            }

                            BundleUtils.putString( oIntent, "bundle_param_element", ContactItem.buildElementKey(oElement.type, oElement.id) );
                            BundleUtils.putString( oIntent, bUserMarks ? "user_activity" : "one_element_start_fragment", sStartingFragment );
                            BundleUtils.putBoolean( oIntent, "marks_try_open_reminder", true );
                            sCurrentTabKey = bUserMarks ? OtherUserMarksFragment.formatMarksKey( oElement.type, oElement.id ) : OneElementMarksFragment.getMarksKey( oElement.type, oElement.id );
                        }

                        if( oIntent != null )
                        {
                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(sCurrentTabKey) ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            sTag = "nrr:mark_periodic_reminder";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                            bRes = true;
                        }
                        break;

                    case 4:
                        // оповещение БИЗОН
                        Logger.debug( TAG, String.format( "processNotificationObject talvovan notification for id=%d cat_id=%d", iStartObjId, iStartCatId ) );

                        // The cast expects ElementFactory to return a TalvovanNotificationItem for
                        // this id and category. Any other element type throws ClassCastException.
                        // Only items with state 0 open a screen.
                        ContactItem.TalvovanNotificationItem oTalvovanNotificationItem = (ContactItem.TalvovanNotificationItem) ElementFactory.getElement( iStartObjId, iStartCatId );
                        // A null item, or a state other than 0, leaves oIntent null, so nothing
                        // opens and false is returned.
                        if( oTalvovanNotificationItem != null && oTalvovanNotificationItem.state == 0 )
                        {
                            oIntent = new Intent( oContext, TalvovanNotificationsActivity.class );
                            BundleUtils.putInt( oIntent, "talvovan_notification_id", iStartObjId );
                            // The representation is picked by priority: important wins over
                            // needsResponse, and an item with neither flag gets the default used
                            // by type 4 without an object. The chosen string goes into the intent
                            // and also builds the tab key, so the SINGLE_TOP check matches the
                            // view that will be shown.
                            String sRepresentation = oTalvovanNotificationItem.important ? "\u0412\u0430\u0436\u043d\u044b\u0435"
                                    : oTalvovanNotificationItem.needsResponse ? "\u041d\u0443\u0436\u0435\u043d \u043e\u0442\u0432\u0435\u0442"
                                    : "\u0412\u0441\u0435";
                            BundleUtils.putString( oIntent, "talvovan_notification_type", sRepresentation );
                            sCurrentTabKey = BizonNotificationsFragment.getTalvovanNotificationsKey( TalvovanNotificationsRepresentationController.getRepresentation(sRepresentation) );
                        }

                        if( oIntent != null )
                        {
                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(sCurrentTabKey) ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            sTag = "nrr:one_talvovan_notification";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                            bRes = true;
                        }
                        break;

                    // The element is cast to AppEventItem, so an element of another type throws
                    // ClassCastException. Only an event whose code is "BIM_VERSION" opens the
                    // about screen; any other code returns false.
                    case 5:
                        // событие приложения
                        ContactItem.AppEventItem oAppEvent = (ContactItem.AppEventItem) ElementFactory.getElement( iStartObjId, iStartCatId );
                        if( oAppEvent != null )
                        {
                            if( oAppEvent.code.equals("BIM_VERSION") )
                            {
                                oIntent = new Intent( oContext, AboutApplicationActivity.class );
                            }
                        }

                        if( oIntent != null )
                        {
                            if( bNewTask ) oIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                            else if( NotificationResponseActivity.isCurrentTab(AboutApplicationActivity.getPageKey()) ) oIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            sTag = "nrr:app_event";

                            BaseActivity.startFromNotification( oContext, oIntent, sTag );
                            bRes = true;
                        }
                        break;
                }
            }
        }

        return bRes;
    }

    /**
     * Runs on every broadcast delivered to this receiver and ignores any whose action lacks the
     * response prefix.
     */
    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        if( !isResponseIntent(intent) ) return;

        int iStartNotification = -1;
        int iStartCatId = -1;
        int iStartObjId = -1;
        boolean bDeleteNotification = false;
        long lDateLastModify = 0;
        ContactItem.UnreadRange oElement = null;
        String sStartNotification = null;

        if( intent != null )
        {
            // The extras use names starting with "nrr_". Missing ones fall back to -1, an empty
            // string, false, 0, or an empty element string for parsing.
            iStartNotification = BundleUtils.getInt( intent, "nrr_start_obj_type", -1 );
            sStartNotification = BundleUtils.getString( intent, "nrr_start_notification", "" );
            bDeleteNotification = BundleUtils.getBoolean( intent, "nrr_user_deleted_notification", false );
            // The max date is read as an int and widened into the long that deleteNotification
            // takes.
            lDateLastModify = BundleUtils.getInt( intent, "nrr_notification_type_max_date", 0 );
            // The element string is parsed by ContactItem.parseUnreadRange, and
            // processNotification uses the result only for type 8.
            oElement = ContactItem.parseUnreadRange( BundleUtils.getString(intent, "nrr_element", "" ) );
        }

        // Work is done only when the key string is non-empty or the type extra is positive. An
        // intent with neither is ignored, and beginProcessing is never called for it.
        if( (sStartNotification != null && sStartNotification.length() > 0) || iStartNotification > 0 )
        {
            // beginProcessing is paired with endProcessing in the finally block. That makes
            // endProcessing run after the early return on the delete path and after any exception.
            NotificationHelper.beginProcessing();

            try
            {
                Logger.debug( TAG, String.format( "processIntent %s tag=%s",
                                                  NotificationHelper.getTypeName(iStartNotification),
                                                  StringUtils.orDefault( sStartNotification, "(null)" ) ) );
                Logger.logEvent( String.format( "%s:processIntent %s tag=%s",
                                                TAG,
                                                NotificationHelper.getTypeName(iStartNotification),
                                                StringUtils.orDefault( sStartNotification, "(null)" ) ) );

                String sNotificationKey = StringUtils.orDefault( sStartNotification, "" );

                // A non-empty key overrides the type extra and is read as colon-separated
                // integers: type, category, object, each with -1 as the fallback given to nextInt.
                // For example, "3:-10:7" gives type 3, category -10 and object 7, which opens note
                // 7. "1:-13:42" opens the chat with user 42 with from_push set.
                if( sNotificationKey.length() > 0 )
                {
                    StringUtils.Tokenizer oTokenizer = new StringUtils.Tokenizer( sNotificationKey );
                    iStartNotification = oTokenizer.nextInt( ':', -1 );
                    iStartCatId = oTokenizer.nextInt( ':', -1 );
                    iStartObjId = oTokenizer.nextInt( ':', -1 );
                }
                else
                {
                    // Without a key, the category and object ids stay -1, so processNotification
                    // takes its no-object branch.
                    if( iStartNotification < 0 ) iStartNotification = -1;
                }

                // A dismissed notification is only deleted, using the type from the key or extra
                // and the max date; no screen opens.
                if( bDeleteNotification )
                {
                    NotificationHelper.deleteNotification( iStartNotification, "delete notification", lDateLastModify, true );
                    Logger.warning( TAG, String.format( "deleteIntent for %s tag=%s",
                                                        NotificationHelper.getTypeName(iStartNotification),
                                                        StringUtils.orDefault( sStartNotification, "(null)" ) ) );
                    Logger.logEvent( String.format("%s:deleteIntent for %s tag=%s",
                                                   TAG,
                                                   NotificationHelper.getTypeName(iStartNotification),
                                                   StringUtils.orDefault( sStartNotification, "(null)" ) ) );
                    return;
                }

                // The receiver's own context is passed, so bNewTask stays false unless that
                // context is null. The boolean result is not used here.
                processNotification( iStartObjId, iStartCatId, iStartNotification, oElement, context );
            }
            finally
            {
                NotificationHelper.endProcessing();
            }
        }
    }

}
