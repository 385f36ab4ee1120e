/*
 * Shows the app's settings screen from a preference resource, using an AppCompat delegate to give
 * this PreferenceActivity an action bar. onCreate fills in the summaries for the login and
 * check-interval entries. It then keeps, by platform level, either the separate sound, LED and
 * vibrate switches (below O) or a single entry that opens the system channel settings (O and up).
 * A change listener, active only between onResume and onPause, keeps those summaries and the
 * enabled state of the notification entries current. Each time the screen stops, the check alarm
 * is re-armed or cancelled through AlarmReceiver, so new settings take effect.
 */
package mco.prj.srv.bwdgs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;

@SuppressWarnings("deprecation")
public class ActSettings extends PreferenceActivity
                         implements SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Keys into the default SharedPreferences, which AlarmReceiver and NotificationService also
   * read. Keys looked up with findPreference must match those in R.xml.preferences.
   */
  public static final String S_NOTIFY          = "notify";
  public static final String S_NOTIFY_SOUND    = "notifySound";
  public static final String S_NOTIFY_VIBRATE  = "notifyVibrate";
  public static final String S_NOTIFY_LED      = "notifyLED";
  public static final String S_CAT_NOTIFY      = "catNotify";
  public static final String S_NOTIFY_MIN      = "notifyInterval";
  public static final String S_LAST_NGAMES     = "NGAMES";
  public static final String S_NOTIFY_SETTINGS = "notifySettings";
  public static final String S_GET_OBSERVED    = "observed";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The delegate installs its view factory and runs its onCreate before super.onCreate, so
    // AppCompat can set up its views and action bar for this activity.
    delegate().installViewFactory();
    delegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_settings);

    // icon in action bar
    delegate().getSupportActionBar().setDisplayUseLogoEnabled(true);
    delegate().getSupportActionBar().setDisplayShowHomeEnabled(true);
    delegate().getSupportActionBar().setIcon(R.drawable.ic_launch);

    addPreferencesFromResource(R.xml.preferences);
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

    // The summaries are filled in here because the change listener only reacts to later changes,
    // and only after onResume has registered it.
    String login = sp.getString(PrefLogin.S_LOGIN, null);
    Preference p = findPreference(PrefLogin.S_LOGIN);
    p.setSummary(PrefLogin.createSummary(this, login));

    // The default "15" matches the one in AlarmReceiver.setAlarm, so the summary shows the
    // interval actually used. With no stored value, the format receives "15".
    String time = sp.getString(S_NOTIFY_MIN, "15");
    p = findPreference(S_NOTIFY_MIN);
    p.setSummary(String.format(getString(R.string.s_notifyMin_fmt), time));

    // fancy Android Oreo notification channel settings?
    PreferenceCategory cat = (PreferenceCategory) findPreference(S_CAT_NOTIFY);
    // Removing an entry from its category takes it out of the hierarchy, so later findPreference
    // calls for it find nothing; _updateNotifyEnabled branches on the same level.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // the channel settings page replaces the individual sound, LED and vibrate options
      p = findPreference(S_NOTIFY_SOUND);
      cat.removePreference(p);
      p = findPreference(S_NOTIFY_LED);
      cat.removePreference(p);
      p = findPreference(S_NOTIFY_VIBRATE);
      cat.removePreference(p);
    }
    else
      cat.removePreference(findPreference(S_NOTIFY_SETTINGS));

    // Sets the starting enabled state from the master notify switch.
    _updateNotifyEnabled(sp);
  }

  private AppCompatDelegate _delegate;
  /**
   * The delegate is created on first use, so every lifecycle method, including the calls in
   * onCreate before super.onCreate, gets the same instance.
   */
  private AppCompatDelegate delegate() {
    if (_delegate == null)
      _delegate = AppCompatDelegate.create(this, null);
    return _delegate;
  }

  @Override
  protected boolean isValidFragment(String fragmentName) {
    // Returning false refuses every fragment name, so no fragment can be loaded into this
    // activity.
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true without adding items, so an empty options menu is shown.
    return true;
  }

  @Override
  public void setContentView(@LayoutRes int layoutResID) {
    // Routes the layout through the delegate so it is placed in AppCompat's content area under its
    // action bar; onCreate goes through this override.
    delegate().setContentView(layoutResID);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference p;
    // Keys not listed here are ignored.
    switch (key) {
      case PrefLogin.S_LOGIN:
        String login = sharedPreferences.getString(PrefLogin.S_LOGIN, null);
        p = findPreference(PrefLogin.S_LOGIN);
        p.setSummary(PrefLogin.createSummary(this, login));
        break;
      case S_NOTIFY_MIN:
        String time = sharedPreferences.getString(S_NOTIFY_MIN, "15");
        p = findPreference(S_NOTIFY_MIN);
        p.setSummary(String.format(getString(R.string.s_notifyMin_fmt), time));
        break;
      case S_NOTIFY:     _updateNotifyEnabled(sharedPreferences); break;
    }
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // Only the channel settings entry on O and up is handled here. Any other click returns false,
    // so default handling, such as opening the login dialog, goes ahead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && S_NOTIFY_SETTINGS.equals(preference.getKey())) {
      // Opens the system page for this app's notification channel, identified by the package name
      // and NotificationService.CHANNEL_ID.
      final Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
      intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
      intent.putExtra("android.provider.extra.CHANNEL_ID", NotificationService.CHANNEL_ID);
      startActivity(intent);
      return true;
    }
    return false;
  }

  private void _updateNotifyEnabled(SharedPreferences sharedPreferences) {
    // An unset notify value reads as false, so the dependent entries start out disabled.
    boolean b = sharedPreferences.getBoolean(S_NOTIFY, false);
    findPreference(S_NOTIFY_MIN).setEnabled(b);
    // This must branch on the same level as onCreate, because only the entries kept there can be
    // found here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      findPreference(S_NOTIFY_SETTINGS).setEnabled(b);
    else {
      findPreference(S_NOTIFY_SOUND).setEnabled(b);
      findPreference(S_NOTIFY_LED).setEnabled(b);
      findPreference(S_NOTIFY_VIBRATE).setEnabled(b);
    }
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    delegate().onPostCreate(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
    // Registering on resume and unregistering on pause ties summary updates to the time the screen
    // is in front.
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override protected void onPostResume() {
    super.onPostResume();
    delegate().onPostResume();
  }

  @Override protected void onPause() {
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override protected void onStop() {
    super.onStop();
    delegate().onStop();
    // Runs every time the screen stops, so the alarm uses the interval and switch stored at that
    // moment, or stays cancelled when notify is off.
    AlarmReceiver.setAlarm(this);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    delegate().onDestroy();
  }
}
