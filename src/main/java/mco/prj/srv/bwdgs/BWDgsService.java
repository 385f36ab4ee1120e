/*
 * Runs as a bound service exposing an IPluginService binder. Through it a client registers
 * callbacks, reads strings and bitmaps by id, starts commands on a ConnTB connection and stops the
 * service. Events the connection reports are posted to the main thread and passed to each
 * registered callback; other events open the settings screen, or clear the notification and re-arm
 * the check alarm. onCreate migrates old login prefs, prepares the connection and restores its
 * persisted state. onDestroy drops the callbacks, stores that state and tears the connection down.
 */
package mco.prj.srv.bwdgs;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import mco.prj.srv.bwplugin.IPluginCallback;
import mco.prj.srv.bwplugin.IPluginService;

public class BWDgsService extends Service
{
  // translate old saved prefs to Login string format
  private void _translateOldStylePrefs() {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    String user = sharedPrefs.getString("USER", null);
    if (user != null && user.length() > 0) {
      boolean live = sharedPrefs.getBoolean("LIVE", true);
      String pass = sharedPrefs.getString("PASS", "");
      // For example, USER "ab", PASS "cd" and LIVE false give "0ab|cd". Putting null removes USER
      // and PASS, so this runs only once; LIVE is left in place. A missing or empty USER changes
      // nothing.
      String login = (live ? '1' : '0') + user + '|' + pass;
      sharedPrefs.edit()
        .putString(PrefLogin.S_LOGIN, login)
        .putString("USER", null)
        .putString("PASS", null)
        .apply();
    }
  }

  /**
   * These ids are negative so they do not collide with the TB_ ids, which start at 0, in the same
   * switch in get.
   */
  private static final int STR_PLUGIN_NAME = -1;
  private static final int STR_PLUGIN_VER = -2;

  private static final int TB_URL   = 0;
  private static final int TB_NAME  = 1;
  private static final int TB_MENU_ITEM = 2;
  private static final int TB_GAME_URL_FMT = 3;

  /**
   * The interface version reported by ver().
   */
  private static final int PLUGIN_CLT_VER = 4;

  /**
   * Bitmap ids for getBmp; they are looked up in a separate switch, so they may reuse the numbers
   * of the string ids.
   */
  private static final int LOGO = 0;
  private static final int MENU = 1;
  private static final int FAB  = 2;

  private String _appVer = "";
  private ConnTB _conn = new ConnTB();
  /**
   * Shared by the binder's register calls and _broadcast; a RemoteCallbackList drops callbacks
   * whose process has died.
   */
  final RemoteCallbackList<IPluginCallback> _callbacks = new RemoteCallbackList<>();
  private final IPluginService.Stub mBinder = new IPluginService.Stub()
  {
    public void registerCallback(IPluginCallback cb) {
      if (cb != null) {
        _callbacks.register(cb);
      }
    }
    public void unregisterCallback(IPluginCallback cb) {
      if (cb != null) {
        _callbacks.unregister(cb);
      }
    }
    // Decodes a new bitmap on every call; an unknown id gives null.
    public Bitmap getBmp(int id) {
      switch (id) {
        case MENU: return BitmapFactory.decodeResource(getResources(), R.drawable.dgs_menu);
        case FAB:  return BitmapFactory.decodeResource(getResources(), R.drawable.dgs_fab);
        case LOGO: return BitmapFactory.decodeResource(getResources(), R.drawable.btn_dragon);
      }
      return null;
    }
    // An unknown id gives null; the two URL values are read from the connection on each call.
    public String get(int id) {
      switch (id) {
        case STR_PLUGIN_NAME: return "BW-DGS";
        case STR_PLUGIN_VER:  return _appVer;
        case TB_URL:  return _conn.getURL();
        case TB_NAME: return "DGS";
        case TB_MENU_ITEM: return "Dragon Go Server";
        case TB_GAME_URL_FMT: return _conn.getGameURLFmt();
      }
      return null;
    }
    public void startCmd(int cmd, String name) {
      _conn.startCmd(cmd, name);
    }
    public void stop() {
      BWDgsService.this.stopSelf();
    }
    public int ver() {
      return PLUGIN_CLT_VER;
    }
  };

  @Override public void onCreate() {
    // Turns off HTTP keep-alive for the whole process before the connection is created.
    System.setProperty("http.keepAlive", "false");
    // Runs first, so the login is already in the new format for the rest of onCreate.
    _translateOldStylePrefs();
    _conn.create(getApplicationContext());
    _conn.setOnEventListener(new ConnTB.OnEventListener() {
      @Override public void onBroadcast(int iCmd, int arg, String s) {
        _broadcast(iCmd, arg, s);
      }
      @Override public void onStartDlgSettings() {
        _startDlgSettings();
      }
      @Override public void onRemoveNotification() {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is the id NotificationService posts under, so this removes its games-waiting
        // notification before the alarm is set again.
        nm.cancel(0);
        _rescheduleNotifications();
      }
    });
    PackageManager pm = getPackageManager();
    // If the package lookup fails, the version reads "-".
    try { _appVer = pm.getPackageInfo(getPackageName(), 0).versionName; }
    catch (PackageManager.NameNotFoundException ignore) { _appVer = "-"; }

    _conn.restorePersistence();
    // Arms the check alarm on every service start.
    _rescheduleNotifications();
  }

  @Override
  public void onDestroy() {
    // Killing the list first means no callback is called during teardown and no new one can
    // register.
    _callbacks.kill();
    _conn.storePersistence();
    _conn.destroy();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(@NonNull Intent intent) {
    return mBinder;
  }

  private void _rescheduleNotifications() {
    AlarmReceiver.setAlarm(this);
  }

  private void _broadcast(final int iCmd, final int arg, final String result) {
    // Posting to the main looper runs every broadcast on one thread, so
    // beginBroadcast/finishBroadcast pairs never overlap, as RemoteCallbackList requires. A
    // callback that throws RemoteException is logged, and the remaining callbacks still get the
    // event.
    new Handler(getMainLooper()).post(new Runnable() {
      public void run() {
        int i = _callbacks.beginBroadcast();
        while (--i >= 0) {
          try { _callbacks.getBroadcastItem(i).onCmd(iCmd, arg, result); }
          catch (RemoteException e) { Log.e("DGS-I", "Plugin callback exception"); }
        }
        _callbacks.finishBroadcast();
      }
    });
  }

  protected void _startDlgSettings() {
    Intent i = new Intent(this, ActSettings.class);
    // NEW_TASK is needed because a service starts the activity without an activity task of its
    // own.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
  }
}
