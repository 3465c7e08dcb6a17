/*
 * Receives Firebase Cloud Messaging callbacks, logs each one, and forwards the work to
 * ServiceLauncher. onMessageReceived builds a one-line summary for the log, copies the
 * notification part's tag, title and body into the data map, and passes that map to
 * handlePushData. onNewToken clears the stored push token when the app is disabled; otherwise it
 * saves the new token and then calls requestToken. The send callbacks only write log lines. The
 * body of each callback, apart from the super calls, runs inside a try/catch, so failures are
 * logged, or ignored in onMessageSent, instead of being thrown back to the messaging library.
 */
package ru.talvovan.app_288000005791.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import logging.Logger;
import app.animation.ServiceLauncher;
import settings.AppSettings;
import util.StringUtils;

import java.util.Map;

public class PushFcmListenerService extends FirebaseMessagingService {

    /**
     * Adds the pair only when the map, key and value are all non-null, so notification fields that
     * are absent add no keys.
     */
    private void putIfNotNull( final Map<String,String> oDataMap, final String sKey, final String sValue )
    {
        if( oDataMap != null && sKey != null && sValue != null ) oDataMap.put( sKey, sValue );
    }

    /**
     * Called when message is received.
     *
     * @param oMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived( final RemoteMessage oMessage )
    {
        // Stays "msg is null" when the message is null, and the log lines below then show that
        // text.
        String sOriginalMessage = "msg is null";

        String sTag = "PushKeep";

        try
        {
            if( oMessage != null )
            {
                // If building the summary throws, the message's toString is used instead, so the
                // receipt is still logged.
                try
                {
                    sOriginalMessage = String.format( "from=%s,id=%s,type=%s,sent_time=%d",
                                                          oMessage.getFrom(),
                                                          oMessage.getMessageId(),
                                                          oMessage.getMessageType(),
                                                          oMessage.getSentTime() );
                }
                catch( Exception e )
                {
                    sOriginalMessage = oMessage.toString();
                }
            }

            Logger.debug( sTag, "PushFcmListenerService onMessageReceived " + sOriginalMessage + " large=" + String.valueOf(AppSettings.isLargeMode()) );
            Logger.logEvent( "PushFcmListenerService onMessageReceived " + sOriginalMessage );

            if( oMessage != null )
            {
                // The notification fields go into the same map object that getData returned, under
                // the keys notificationTagValue, notificationTitleValue and notificationBodyValue.
                // handlePushData therefore receives the data payload and the notification text
                // together.
                Map<String,String> oDataMap = oMessage.getData();

                RemoteMessage.Notification oNotification = oMessage.getNotification();
                if( oNotification != null )
                {
                    putIfNotNull( oDataMap, "notificationTagValue", oNotification.getTag() );
                    putIfNotNull( oDataMap, "notificationTitleValue", oNotification.getTitle() );
                    putIfNotNull( oDataMap, "notificationBodyValue", oNotification.getBody() );
                }

                // Passes this service as the second argument to handlePushData.
                ServiceLauncher.handlePushData( oDataMap, PushFcmListenerService.this );
            }
            else
            {
                Logger.logEvent( "PushFcmListenerService onMessageReceived !!! message=null" );
            }
        }
        catch( Exception e )
        {
            // Exceptions are written to three logs and swallowed, so the callback returns
            // normally.
            Logger.logException(e);
            Logger.logError( sTag, "PushFcmListenerService.onMessageReceived except", e);
            Logger.logEvent( "PushFcmListenerService.onMessageReceived except > " + e.getMessage() );
        }
    }

    @Override
    public void onMessageSent( final String sMsgId )
    {
        super.onMessageSent( sMsgId );

        String sTag = "PushKeep";

        try
        {
            // A null message id is logged as "(no_msg)".
            String sLog = String.format( "push_msg_sent>msg=%s", StringUtils.orDefault(sMsgId, "(no_msg)") );
            Logger.debug( sTag, sLog );
            Logger.logEvent( sLog );
        }
        catch( Exception e )
        {
            // ничего не делаем
        }
    }

    @Override
    public void onNewToken( final String sToken )
    {
        String sTag = "PushKeep";

        try
        {
            Logger.debug( sTag, "onTokenRefresh token changed large=" + String.valueOf(AppSettings.isLargeMode()) );

            Logger.logEvent( "<newToken>" );
            Logger.logEvent( "onTokenRefresh token changed" );

            // When the app is disabled, the token is cleared instead of stored. Otherwise
            // saveToken runs before requestToken, with a null token turned into an empty string
            // and a fixed source label passed to requestToken.
            if( AppSettings.isDisabled() )
            {
                ServiceLauncher.clearPushToken( PushFcmListenerService.this );
            }
            else
            {
                ServiceLauncher.saveToken( StringUtils.orDefault(sToken, "") );
                ServiceLauncher.requestToken( PushFcmListenerService.this, "service.Firebase.newToken" );
            }
        }
        catch( Exception e )
        {
            Logger.logException(e);
            Logger.logError( sTag, "PushFcmListenerService.onTokenRefresh except", e);
            Logger.logEvent( "PushFcmListenerService.onTokenRefresh except > " + e.getMessage() );
        }
    }

    @Override
    public void onSendError( final String sMsgId, final Exception e )
    {
        super.onSendError( sMsgId, e );

        String sTag = "PushKeep";

        try
        {
            // A null message id and a null exception are replaced by placeholders, so the log line
            // can always be built.
            String sLog = String.format( "push_msg_send_error>msg=%s;e=%s", StringUtils.orDefault(sMsgId, "(no_msg)"), e != null ? e.getMessage() : "(no_except)" );
            Logger.debug( sTag, sLog );
            Logger.logEvent( sLog );
        }
        catch( Exception ex )
        {
            Logger.logException(ex);
            Logger.logError( sTag, "PushFcmListenerService.onSendError except", ex);
            Logger.logEvent( "PushFcmListenerService.onSendError except > " + ex.getMessage() );
        }
    }

}
