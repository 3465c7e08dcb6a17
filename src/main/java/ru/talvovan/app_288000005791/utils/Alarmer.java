/*
 * Schedules one wall-clock wake-up alarm that broadcasts the "alarmer_receiver_intent" action back
 * to this receiver, which then calls AlarmHandler. scheduleAlarm turns an absolute epoch-second
 * time into a delay stored in the static intervalMillis. setAlarmAfterInterval consumes that
 * delay, builds the PendingIntent and picks the most exact AlarmManager call the SDK level offers.
 * All state is static and shared by every caller, and the paused flag blocks both scheduling and
 * handling.
 */
package ru.talvovan.app_288000005791.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.alarms.AlarmHandler;

import common.SystemUtils;

import java.util.HashMap;

import logging.Logger;

import ru.talvovan.app_288000005791.ApplicationCustom;

public class Alarmer extends BroadcastReceiver {
	private static Alarmer instance = null;
	private static boolean paused = false;
	public static HashMap<Runnable, Integer> runnableIds = new HashMap<>();
	public static PendingIntent pendingAlarmIntent;
	public static long intervalMillis = 0;
	public static int alarmTimeSeconds = 0;
	public static Runnable pendingRunnable = null;
	
	/**
	 * Lazily creates the shared receiver and registers it for the alarm's action once per process.
	 */
	public static Alarmer getInstance() {
		try {
			if (instance==null) {
				instance = new Alarmer();
				IntentFilter reg = new IntentFilter("alarmer_receiver_intent");
				ApplicationCustom.getAppContext().registerReceiver(instance, reg);
			}
		} catch (Exception e) {
			Logger.recordException(e);
			Logger.error("ALARM","Alarmer.getInstance except", e);
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	public static PendingIntent createPendingIntent() {
		final Intent intent = new Intent(ApplicationCustom.getAppContext(), Alarmer.class);
		intent.setAction("alarmer_receiver_intent");
		SystemUtils.isSdkAtLeast(Build.VERSION_CODES.M);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call target the same PendingIntent,
		// so AlarmManager replaces an earlier alarm instead of adding a second one.
		return PendingIntent.getBroadcast(ApplicationCustom.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void setAlarmAfterInterval() {
		try {
			if (paused) return;
			if (intervalMillis > 0) {
				long now = System.currentTimeMillis();
				// Keeps the target as epoch seconds; for example, now=1,000,000,500 ms and
				// intervalMillis=5,000 give 1,000,005 s.
				alarmTimeSeconds = (int) ((now + intervalMillis) / 1000);
				long alarmTimeMillis = now + intervalMillis;
				pendingAlarmIntent = createPendingIntent();
				AlarmManager alarmManager = (AlarmManager) ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE);
				if (SystemUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeMillis, pendingAlarmIntent);
				} else if (SystemUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeMillis, pendingAlarmIntent);
				} else {
					alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimeMillis, pendingAlarmIntent);
				}
				// Clearing the interval makes a repeat call a no-op until scheduleAlarm stores a
				// new delay.
				intervalMillis = 0;
			}
		} catch (Exception e) {
			Logger.recordException(e);
			Logger.error("ALARM","setAlarmAfterInterval except", e);
		}
	}

	public static void scheduleAlarm(int alarmTime) {
		if (alarmTime > 0) {
			long seconds = 0;
			int now = (int) (System.currentTimeMillis() / 1000);
			// A time already past becomes a one-second delay; for example, alarmTime=1,000 with
			// now=900 gives 100 s, while now=1,200 gives 1 s.
			if (alarmTime > 0) seconds = alarmTime > now ? (alarmTime - now) : 1;
			if (seconds == 0) {
				// exec now!
				AlarmHandler.handleAlarm(true, ApplicationCustom.getAppContext());
			} else {
				intervalMillis = seconds * 1000;
				setAlarmAfterInterval();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action!=null && action.equals("alarmer_receiver_intent")) {
				// The pause check comes after the action match, so while paused an arriving alarm
				// is dropped without being handled or rescheduled.
				if (paused) return;
				AlarmHandler.handleAlarm(true, context);
			}
		} catch (Exception e) {
			Logger.recordException(e);
			Logger.error("ALARM","Alarmer.onReceive except", e);
		}
	}
}
