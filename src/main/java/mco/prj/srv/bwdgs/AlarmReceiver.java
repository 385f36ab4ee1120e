/*
 * Schedules one wake-up alarm at a time for the next check and passes each fired alarm to
 * NotificationService as queued work. setAlarm always cancels the pending alarm first, then sets a
 * new one only when notify is on and the interval is positive, so repeated calls never stack
 * alarms. Each alarm fires once, so the next check depends on a later setAlarm call.
 */
package mco.prj.srv.bwdgs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{
  public static final String CUSTOM_INTENT = "mco.prj.srv.bwdgs.ALARM";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i("Alarm", "onReceive called!");
    // Hands the intent off to the job queue instead of doing the check inside onReceive.
    NotificationService.enqueueWork(context, intent);
  }

  public static void cancelAlarm(Context context) {
    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarm.cancel(getPendingIntent(context));
  }

  public static void setAlarm(Context context) {
    Log.i("Alarm.setAlarm", "Alarm.setAlarm called!");
    cancelAlarm(context);
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    if (sharedPref.getBoolean(ActSettings.S_NOTIFY, false)) {
      String sMin = sharedPref.getString(ActSettings.S_NOTIFY_MIN, "15");
      // The stored interval must parse as an int, or parseInt throws. For example, "15" gives now
      // + 15 × 60000 = 900000 ms; 0 or a negative value leaves the alarm cancelled.
      int nMin = Integer.parseInt(sMin);
      if (nMin > 0) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long mTime = System.currentTimeMillis() + nMin * 60000L;
        // Uses the most exact wake-up call each level offers; from M on, allow-while-idle lets the
        // alarm fire in Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
          alarm.set(AlarmManager.RTC_WAKEUP, mTime, getPendingIntent(context));
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
          alarm.setExact(AlarmManager.RTC_WAKEUP, mTime, getPendingIntent(context));
        else
          alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mTime, getPendingIntent(context));
      }
    }
  }

  private static PendingIntent getPendingIntent(Context context) {
    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setAction(CUSTOM_INTENT);
    // The component, action and request code 0 are the same on every call, so cancel matches the
    // alarm set earlier, and FLAG_CANCEL_CURRENT replaces any existing PendingIntent.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
  }
}
