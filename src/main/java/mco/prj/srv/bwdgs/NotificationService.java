/*
 * Runs each alarm-triggered check as queued background work. It asks a ConnTB connection how many
 * games are waiting, posts a notification when that count has risen since the last check, stores
 * the count and re-arms the alarm. The notification opens a list activity in one of two host
 * packages, falling back to the host's main activity. When neither activity resolves, it shows an
 * install notice with no tap action, and when neither package is installed, nothing is posted. On
 * O and up the channel carries the sound and vibration; below O the sound, vibrate and LED
 * settings are applied to each notification.
 */
package mco.prj.srv.bwdgs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationService extends JobIntentService
{
  private ConnTB _conn = new ConnTB();
  /**
   * Every enqueue uses this one id, so each fired alarm is queued into the same job.
   */
  static final int JOB_ID = 4242; // any fixed number that is unique to your app
  public static final String CHANNEL_ID = "BW_DGS_NOTIFY";
  /**
   * The channel under this id is deleted each time the new channel is created, so only CHANNEL_ID
   * remains.
   */
  public static final String OLD_CHANNEL_ID = "BW_DGS_NOTIFICATION";

  static void enqueueWork(Context context, Intent work) {
    enqueueWork(context, NotificationService.class, JOB_ID, work);
  }

  @Override public void onCreate() {
    super.onCreate();
    System.setProperty("http.keepAlive", "false");
    _conn.create(getApplicationContext());
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // With background data off, the check and the stored count are skipped, but the alarm is still
    // re-armed below.
    if (cm.getBackgroundDataSetting()) {
      int nGames = _conn.getGamesWaiting();
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
      // E.g. stored 2, now 3: notify and store 3; now 1: no notification and 1 is stored, so a
      // later 2 notifies again.
      if (nGames > sp.getInt(ActSettings.S_LAST_NGAMES, 0)) {
        _showNotification(nGames);
      }
      // The count is stored on every checked run, including when it went down.
      sp.edit().putInt(ActSettings.S_LAST_NGAMES, nGames).apply();
    }
    // Each alarm fires once, so every run schedules the next check.
    AlarmReceiver.setAlarm(this);
  }

  @Override public void onDestroy() {
    _conn.destroy();
    super.onDestroy();
  }

  /**
   * Sent to the host as the value of the CAT extra.
   */
  public static final String MY_CAT = "TURNBASED_DGS"; // <intent-filter>
  public static final String CAT = "C";

  private void _createNotificationChannel() {
    // Channels exist only from O on; below O this does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      return;

    // Create the NotificationChannel
    CharSequence name = getString(R.string.notif_channel_name);
    // The vibration pattern means wait 300 ms, then vibrate 300 ms; the sound is a raw resource of
    // this package, addressed by its resource id.
    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
    mChannel.enableVibration(true);
    mChannel.setVibrationPattern(new long[]{ 300, 300 });
    AudioAttributes att = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    Uri u = Uri.parse("android.resource://mco.prj.srv.bwdgs/" + R.raw.notify_sound);
    mChannel.setSound(u, att);
    // Register the channel with the system; you can't change the importance
    // or other notification behaviors after this
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    notificationManager.deleteNotificationChannel(OLD_CHANNEL_ID);
    notificationManager.createNotificationChannel(mChannel);
  }

  private void _showNotification(int nGames) {
    String note;
    // Tries the first host package, then the second.
    String pkg = "mco.prj.app.bwgo";
    if (_appNotInstalled(pkg)) {
      pkg = "mco.prj.app.bwgofree";
      if (_appNotInstalled(pkg)) {
        // stop checking!
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        PendingIntent pAlarmIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        am.cancel(pAlarmIntent);
        return; // not installed
      }
    }
    // Explicit component "pkg/pkg.ActTurnBasedListGames", built from whichever package was found;
    // NEW_TASK lets it start from a notification.
    Intent toHost = new Intent(pkg).setComponent(ComponentName.unflattenFromString(pkg + "/" + pkg + ".ActTurnBasedListGames"))
        .addCategory("LIST_TURNBASED")
        .putExtra(CAT, MY_CAT)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // best check if that activity exists, else fall back to the main activity
    boolean bOK = getPackageManager().queryIntentActivities(toHost, 0).size() > 0;
    // The fallback changes only the component; the action, category, extra and flags stay.
    if (!bOK) {
      toHost.setComponent(ComponentName.unflattenFromString(pkg + "/" + pkg + ".ActMain"));
      bOK = getPackageManager().queryIntentActivities(toHost, 0).size() > 0;
    }

    if (bOK) {
      // A count of 1 uses the singular string; for example, 3 is formatted into the plural text.
      if (nGames == 1)
        note = getString(R.string.notify_1_waiting);
      else
        note = String.format(getString(R.string.notify_waiting_fmt), nGames);
    }
    else
      note = getString(R.string.install_latest_bwgo);

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
        .setSmallIcon(R.drawable.notify)
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notify_big))
        .setContentTitle(getString(R.string.notify_title))
        .setContentText(note)
        .setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setCategory(NotificationCompat.CATEGORY_SOCIAL);
    if (bOK) {
      // FLAG_UPDATE_CURRENT puts this intent's extras into any matching PendingIntent that already
      // exists.
      PendingIntent pi = PendingIntent.getActivity(this, 0, toHost, PendingIntent.FLAG_UPDATE_CURRENT);
      notificationBuilder.setContentIntent(pi);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel is created right before posting. The null tag and id 0 are the same every
      // time, so a new notification replaces the last one, and BWDgsService cancels it by id 0.
      _createNotificationChannel();
      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
      notificationManager.notify(null, 0, notificationBuilder.build());
    }
    else {
      // Each of these settings defaults to false and is applied only below O, where no channel
      // exists.
      if (sp.getBoolean(ActSettings.S_NOTIFY_SOUND, false))
        notificationBuilder.setSound(Uri.parse("android.resource://mco.prj.srv.bwdgs/" + R.raw.notify_sound));
      Notification n = notificationBuilder.build();
      if (sp.getBoolean(ActSettings.S_NOTIFY_VIBRATE, false))
        n.defaults |= Notification.DEFAULT_VIBRATE;
      if (sp.getBoolean(ActSettings.S_NOTIFY_LED, false)) {
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.ledARGB  = 0xff00ff00;
        // The LED blinks on for 300 ms and off for 1000 ms.
        n.ledOnMS  = 300; // ms
        n.ledOffMS = 1000;
      }
      NotificationManagerCompat nm = NotificationManagerCompat.from(this);
      nm.notify(null, 0, n);
    }
  }

  private boolean _appNotInstalled(String pkg) {
    PackageManager pm = getPackageManager();
    try {
      // Only whether the lookup succeeds matters; any NameNotFoundException counts as not
      // installed.
      pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
      return false;
    } catch (PackageManager.NameNotFoundException ignore) {
    }

    return true;
  }
}
