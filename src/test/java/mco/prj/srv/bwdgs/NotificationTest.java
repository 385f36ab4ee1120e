/*
 * Tests the background check for waiting games: the alarm AlarmReceiver schedules, the job it
 * enqueues, and the notification NotificationService posts, whose tap target depends on the host
 * app installed. Each test starts its own server and logs in through command 3 before
 * notifications are switched on with a 30-minute interval. check() then runs one job by hand and
 * returns notification 0, or null when none was posted.
 */
package mco.prj.srv.bwdgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import mco.prj.srv.bwplugin.IPluginService;

/** The background check: alarm, job, notification; and the alarm after a boot. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  private Process server;
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
  private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /** The host app logs in through the service's games list; then notifications are turned on. */
  @Before public void logIn() throws Exception {
    server = StubServer.start(null);
    sp.edit().putString(PrefLogin.S_LOGIN, "0alice|secret").apply();
    StubServer.Callback cb = new StubServer.Callback();
    IPluginService s = StubServer.bind(Robolectric.buildService(BWDgsService.class));
    s.registerCallback(cb);
    s.startCmd(3, null);
    assertTrue(cb.next().startsWith("3 0 "));
    sp.edit().putBoolean(ActSettings.S_NOTIFY, true).putString(ActSettings.S_NOTIFY_MIN, "30").apply();
    // Robolectric's connectivity manager is set to report that background data is allowed.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
  }

  @After public void stopServer() {
    server.destroy();
  }

  /** A host app whose activities take the notification's action and category. */
  private static void installHost(String pkg, String... activities) throws Exception {
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    pm.installPackage(info);
    // Each listed activity gets this same filter; a host installed with no activities has the
    // package but nothing to open.
    IntentFilter filter = new IntentFilter(pkg);
    filter.addCategory("LIST_TURNBASED");
    for (String a : activities) {
      ComponentName c = new ComponentName(pkg, pkg + "." + a);
      pm.addActivityIfNotPresent(c);
      pm.addIntentFilterForActivity(c, filter);
    }
  }

  /** Android's part: the job that AlarmReceiver enqueued runs in a new NotificationService. */
  private Notification check(Intent work) {
    // Clearing the alarms first means the assertion below shows that this check scheduled the next
    // alarm itself.
    alarms.getScheduledAlarms().clear();
    // onHandleWork is called directly on the test thread, not through the job scheduler.
    Robolectric.buildService(NotificationService.class).create().get().onHandleWork(work);
    assertTrue(alarms.getNextScheduledAlarm() != null);
    // Null when the check posted nothing.
    return shadowOf(nm).getNotification(0);
  }

  @Test public void alarmChecksServerAndNotifies() throws Exception {
    installHost("mco.prj.app.bwgo", "ActTurnBasedListGames", "ActMain");
    // The stored session has expired: the check logs in again before it counts.
    sp.edit().putInt(ActSettings.S_LAST_NGAMES, 1).putString("COOK", "session=expired").apply();
    long now = System.currentTimeMillis();
    AlarmReceiver.setAlarm(app);
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    // 30 minutes is 1,800,000 ms after now; 5 s of slack covers the time between reading the clock
    // and setting the alarm.
    assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 30 * 60000) < 5000);

    alarm.operation.send();
    // Idling the main looper delivers the alarm's broadcast to AlarmReceiver, which leaves a
    // pending job under JOB_ID.
    shadowOf(Looper.getMainLooper()).idle();
    JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertEquals(NotificationService.JOB_ID, js.getPendingJob(NotificationService.JOB_ID).getId());

    // With 1 stored, the 3 games the server reports count as more, so a notification follows.
    Notification n = check(new Intent(AlarmReceiver.CUSTOM_INTENT));
    assertEquals("Your turn", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("3 games are waiting for your move", n.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    // With both activities installed, the tap opens the games list rather than ActMain.
    assertEquals("mco.prj.app.bwgo/.ActTurnBasedListGames", tap.getComponent().flattenToShortString());
    assertEquals("TURNBASED_DGS", tap.getStringExtra(NotificationService.CAT));
    // The count is stored, so the next check compares against 3.
    assertEquals(3, sp.getInt(ActSettings.S_LAST_NGAMES, 0));
    // The channel's sound is the raw resource bundled in this package.
    assertEquals(Uri.parse("android.resource://mco.prj.srv.bwdgs/" + R.raw.notify_sound),
        nm.getNotificationChannel(NotificationService.CHANNEL_ID).getSound());
  }

  @Test public void notifiesOnlyWhenMoreGamesWait() throws Exception {
    installHost("mco.prj.app.bwgo", "ActTurnBasedListGames");
    // 3 wait, fewer than the 4 stored: no notification, and the count follows the server down.
    sp.edit().putInt(ActSettings.S_LAST_NGAMES, 4).apply();
    assertNull(check(new Intent()));
    assertEquals(3, sp.getInt(ActSettings.S_LAST_NGAMES, 0));
  }

  @Test public void tapOpensWhatTheHostHas() throws Exception {
    // This host has only ActMain, so the tap opens it.
    installHost("mco.prj.app.bwgofree", "ActMain");
    Notification n = check(new Intent());
    assertEquals("mco.prj.app.bwgofree/.ActMain", shadowOf(n.contentIntent).getSavedIntent().getComponent().flattenToShortString());

    installHost("mco.prj.app.bwgo");
    // The first check stored 3; resetting to 0 makes the same 3 games count as more again.
    sp.edit().putInt(ActSettings.S_LAST_NGAMES, 0).apply();
    n = check(new Intent());
    assertEquals("Games are waiting: please install the latest version of the host app",
        n.extras.getString(Notification.EXTRA_TEXT));
    // With no activity to open, the notification asks for a newer host and has no tap action.
    assertNull(n.contentIntent);
  }

  @Test public void noHostAppNoNotification() {
    // With no host app installed nothing is posted, though check still asserts that the next alarm
    // was set.
    assertNull(check(new Intent()));
  }

  @Test public void alarmOnlyWhileNotifyIsOn() {
    // With notifications off, setAlarm leaves no alarm scheduled.
    sp.edit().putBoolean(ActSettings.S_NOTIFY, false).apply();
    AlarmReceiver.setAlarm(app);
    assertNull(alarms.getNextScheduledAlarm());
  }

  @Test public void bootSetsAlarm() {
    alarms.getScheduledAlarms().clear();
    // Notifications are on from the setup, so the boot broadcast, delivered once the main looper
    // idles, sets the alarm again.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(alarms.getNextScheduledAlarm() != null);
  }
}
