/*
 * Robolectric tests of Alarmer, which schedules a single RTC_WAKEUP alarm for an absolute time
 * given in epoch seconds. When its broadcast arrives, it runs the waiting runnable once. The
 * runnable and its ids live in static fields, so setUp empties them, because static values carry
 * over between tests. Alarms are read from Robolectric's shadow AlarmManager, and the receiver is
 * driven either through the scheduled PendingIntent or by calling onReceive directly.
 */
package ru.talvovan.app_288000005791.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AlarmerTest {
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Alarmer.pendingRunnable = null;
        Alarmer.runnableIds.clear();
    }

    @Test
    public void scheduledAlarmGoesOffAndRunsTheWaitingRunnableOnce() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Runnable waiting = runs::incrementAndGet;
        Alarmer.pendingRunnable = waiting;
        Alarmer.runnableIds.put(waiting, 7);
        // scheduleAlarm takes seconds since the epoch, not milliseconds.
        int now = (int) (System.currentTimeMillis() / 1000);

        Alarmer.scheduleAlarm(now + 60);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Allows two seconds of slack between the computed time and the scheduled trigger.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60) * 1000L) < 2000);
        assertEquals(0, Alarmer.intervalMillis);

        // AlarmManager delivers the PendingIntent to the receiver the manifest declares.
        alarm.operation.send();
        // The broadcast is delivered on the main looper, so the receiver only runs after idling
        // it.
        ShadowLooper.idleMainLooper();
        assertEquals(1, runs.get());
        assertNull(Alarmer.pendingRunnable);
        // After running, the receiver clears both the runnable and its id map.
        assertTrue(Alarmer.runnableIds.isEmpty());

        // A second delivery finds nothing waiting, so the count stays 1.
        new Alarmer().onReceive(RuntimeEnvironment.getApplication(), new Intent("alarmer_receiver_intent"));
        assertEquals(1, runs.get());
    }

    @Test
    public void pastTimeIsClampedToOneSecondAndNoTimeIsIgnored() {
        // Zero and negative times schedule nothing.
        Alarmer.scheduleAlarm(0);
        Alarmer.scheduleAlarm(-5);
        assertNull(alarms.getNextScheduledAlarm());

        long before = System.currentTimeMillis();
        // 1000 seconds after the epoch is long past, so the alarm is set one second from now. The
        // trigger must fall between the call's start plus 1000 ms and its end plus 1000 ms.
        Alarmer.scheduleAlarm(1000);
        long trigger = alarms.getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger >= before + 1000 && trigger <= System.currentTimeMillis() + 1000);
    }

    @Test
    public void otherActionsAreNotHandled() {
        AtomicInteger runs = new AtomicInteger();
        Alarmer.pendingRunnable = runs::incrementAndGet;
        // Only the "alarmer_receiver_intent" action runs the runnable.
        new Alarmer().onReceive(RuntimeEnvironment.getApplication(), new Intent("alarm"));
        assertEquals(0, runs.get());
    }
}
