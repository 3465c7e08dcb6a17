package app.alarms;

import android.content.Context;

import logging.Logger;
import ru.talvovan.app_288000005791.utils.Alarmer;

/**
 * What happens when Alarmer's alarm goes off: the runnable waiting for it runs once.
 */
public class AlarmHandler {

    /**
     * fromAlarm is true when AlarmManager delivered the alarm. The waiting runnable is taken
     * before it runs, so one alarm runs it once.
     */
    public static void handleAlarm(boolean fromAlarm, Context context) {
        Runnable runnable = Alarmer.pendingRunnable;
        Alarmer.pendingRunnable = null;
        if (runnable == null) {
            Logger.debug("ALARM", "alarm with nothing waiting, fromAlarm=" + fromAlarm);
            return;
        }
        Integer id = Alarmer.runnableIds.remove(runnable);
        Logger.debug("ALARM", String.format("alarm runs #%s, fromAlarm=%s", id, fromAlarm));
        runnable.run();
    }
}
