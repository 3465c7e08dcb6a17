/*
 * Tracks how many activities are started so the app can tell when it goes to the background or
 * comes back, and runs startup work when the process creates the application. Starts and stops
 * caused by a configuration change, such as rotation, are not treated as leaving or returning,
 * because of the flag saved from the stopping activity. Going to the background sets
 * resumePending, and only the next real return to the foreground clears it and calls
 * AppMonitor.onForeground.
 */
package ru.talvovan.app_288000005791;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import base.AppInitializer;
import base.BaseApplication;
import common.CrashHandler;
import logging.Logger;
import app.animation.LoginState;
import app.animation.NotificationHelper;
import common.StartupHelper;
import core.AppMonitor;
import app.settings.AccountSettings;
import data.AppDataManager;
import elements.ElementFactory;

import ru.talvovan.app_288000005791.utils.Alarmer;
import ru.talvovan.app_288000005791.utils.CameraUtils;

public class ApplicationCustom extends BaseApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared by all activities; onActivityStarted raises it and onActivityStopped lowers it, so 0
     * means no activity is started.
     */
    private static int startedActivityCount  = 0;
    /**
     * Holds the value reported by the last activity that stopped; only onActivityStopped updates
     * it, so a later start reads whatever that stop left.
     */
    private boolean changingConfigurations = false;
    /**
     * Set only on a real move to the background, so AppMonitor.onForeground runs once per return
     * and not on the first start after launch.
     */
    private boolean resumePending = false;


    /**
     * Null until onCreate assigns it, so the static getters return null if called before that.
     */
    public static Context appContext;

    /**
     * Возвращает контекст приложения
     */
    public static Context getAppContext() { return appContext; }

    /**
     * Безопасно получить Theme; вернёт null, если appContext ещё не инициализирован
     */
    public static Resources.Theme getAppTheme() {
        return appContext == null ? null : appContext.getTheme();
    }

    /**
     * Есть ли запущенная активити
     */
    public static boolean isAnyActivityStarted() { return startedActivityCount > 0; }

    /**
     * Возвращает переданный контекст, либо app-контекст, если передан null
     */
    public static Context getContextOrDefault(Context context) {
        return context != null ? context : getAppContext();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so at this point the base context is attached but appContext is
        // still null.
        AppInitializer.init(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;

        // Only the change from 0 to 1 counts: if a second activity starts while one is already
        // started, the count becomes 2 and nothing is logged.
        if (startedActivityCount == 1) {
            if (!changingConfigurations) {
                Logger.logDebug("APPCUST",String.format("app -> to foreground isActive=%s", AppMonitor.isActive()));

                if (resumePending) {
                    resumePending = false;
                    try {
                        // Any exception here is swallowed, so a failing foreground hook cannot
                        // break the activity start.
                        AppMonitor.onForeground();
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A null activity is skipped entirely, including the decrement, so the counter stays
        // correct only if starts and stops come in pairs.
        if (activity != null) {
            changingConfigurations = activity.isChangingConfigurations();

            startedActivityCount--;

            // Rotation example: the stopping activity reports true and the count drops from 1 to
            // 0, but no background event fires. The recreated activity then starts with the flag
            // still true, so no foreground event fires either.
            if (startedActivityCount == 0) {
                if (!changingConfigurations) {
                    Logger.logDebug("APPCUST",String.format("app -> to background isActive=%s", AppMonitor.isActive()));

                    NotificationHelper.onAppBackground("app->bg");
                    resumePending = true;
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Assigned first so the later startup steps and the static getters can reach the context.
        appContext = getApplicationContext();
        // Installed before the rest of startup so exceptions thrown by the later calls reach this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
        Logger.logEvent("app start");
        Logger.logMessage("ACOnCr", "app started");
        Logger.logMessage("ACOnCr", AppDataManager.getInfo());
        Logger.logMessage("ACOnCr", ElementFactory.getVersion());

        // Registered during onCreate so the start and stop counting is in place before activities
        // start.
        registerActivityLifecycleCallbacks(this);

        CameraUtils.clearAllTempImages();

        AppMonitor.init();
        AccountSettings.init(appContext);
        // init comes first; refresh and track then run with the same context.
        AccountSettings.refresh(appContext);
        AccountSettings.track(appContext, "app_start");
        LoginState.restoreState();
        StartupHelper.init(appContext);

        // The returned instance is not kept; only the call itself matters here.
        Alarmer.getInstance();
    }
}
