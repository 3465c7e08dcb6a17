package base;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import ru.talvovan.app_288000005791.R;

/**
 * First step of the app's start, run from attachBaseContext: creates the notification channel
 * that the app's notifications are posted to, so it exists before any part can post.
 */
public class AppInitializer {
    public static final String NOTIFICATION_CHANNEL_ID = "talvovan_notifications";

    public static void init(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) application.getSystemService(Application.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        application.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
}
