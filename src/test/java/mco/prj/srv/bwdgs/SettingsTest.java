/*
 * Drives the settings activity under Robolectric: its action bar, the summaries that follow the
 * stored preferences, and the notification entries, enabled only while notifications are on. It
 * also covers the channel settings shortcut and the alarm set when the screen is left. Then it
 * clicks through the login dialog, whose result is stored as one string: a leading digit, then the
 * user and password joined by a bar.
 */
package mco.prj.srv.bwdgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The settings screen and its login dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  private static CharSequence summary(ActSettings act, String key) {
    return act.findPreference(key).getSummary();
  }

  @Test public void showsSettings() throws Exception {
    sp.edit().putString(PrefLogin.S_LOGIN, "0alice|secret").apply();
    ActivityController<ActSettings> ac = Robolectric.buildActivity(ActSettings.class).setup();
    ActSettings act = ac.get();
    // The support delegate sits in a private field named _delegate, read by reflection to reach
    // the action bar.
    Field f = ActSettings.class.getDeclaredField("_delegate");
    f.setAccessible(true);
    ActionBar bar = ((AppCompatDelegate) f.get(act)).getSupportActionBar();
    assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
    assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);

    assertEquals("Logged in as alice", summary(act, PrefLogin.S_LOGIN));
    // With no interval stored the summary shows 15 minutes, and it follows a change to the stored
    // value while the screen is open.
    assertEquals("Every 15 minutes", summary(act, ActSettings.S_NOTIFY_MIN));
    sp.edit().putString(ActSettings.S_NOTIFY_MIN, "30").apply();
    assertEquals("Every 30 minutes", summary(act, ActSettings.S_NOTIFY_MIN));
    // Sound, LED and vibration have no entries on this screen.
    assertNull(act.findPreference(ActSettings.S_NOTIFY_SOUND));
    assertNull(act.findPreference(ActSettings.S_NOTIFY_LED));
    assertNull(act.findPreference(ActSettings.S_NOTIFY_VIBRATE));

    // Both entries stay disabled until S_NOTIFY is true and become enabled as soon as it changes.
    assertFalse(act.findPreference(ActSettings.S_NOTIFY_MIN).isEnabled());
    assertFalse(act.findPreference(ActSettings.S_NOTIFY_SETTINGS).isEnabled());
    sp.edit().putBoolean(ActSettings.S_NOTIFY, true).apply();
    assertTrue(act.findPreference(ActSettings.S_NOTIFY_MIN).isEnabled());
    assertTrue(act.findPreference(ActSettings.S_NOTIFY_SETTINGS).isEnabled());

    // Clicking the entry opens the system settings for this package's notification channel.
    act.onPreferenceTreeClick(act.getPreferenceScreen(), act.findPreference(ActSettings.S_NOTIFY_SETTINGS));
    Intent channel = shadowOf(act).getNextStartedActivity();
    assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", channel.getAction());
    assertEquals("mco.prj.srv.bwdgs", channel.getStringExtra("android.provider.extra.APP_PACKAGE"));
    assertEquals(NotificationService.CHANNEL_ID, channel.getStringExtra("android.provider.extra.CHANNEL_ID"));

    AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
    // No alarm is set while the screen is open; pausing and stopping it, with notifications on,
    // sets one.
    assertNull(shadowOf(am).getNextScheduledAlarm());
    ac.pause().stop();
    assertNotNull(shadowOf(am).getNextScheduledAlarm());
  }

  @Test public void noLoginNeedsOne() {
    ActSettings act = Robolectric.buildActivity(ActSettings.class).setup().get();
    assertEquals("Login needed", summary(act, PrefLogin.S_LOGIN));
  }

  /** Clicks the login entry and returns its dialog. */
  private static AlertDialog openLogin(ActSettings act) {
    // The login entry is the first item in the list.
    act.getListView().performItemClick(null, 0, 0);
    return (AlertDialog) ((PrefLogin) act.findPreference(PrefLogin.S_LOGIN)).getDialog();
  }

  private static void press(AlertDialog d, int button) {
    d.getButton(button).performClick();
    // Idling lets the dialog's click handling finish before the preferences are read.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void loginDialogStoresLogin() {
    // The leading 1 stays on save while the live checkbox is hidden, as the stored value below
    // shows.
    sp.edit().putString(PrefLogin.S_LOGIN, "1alice|secret").apply();
    ActSettings act = Robolectric.buildActivity(ActSettings.class).setup().get();
    AlertDialog d = openLogin(act);
    EditText user = d.findViewById(R.id.stUser);
    EditText pass = d.findViewById(R.id.stPass);
    assertEquals("alice", user.getText().toString());
    assertEquals("secret", pass.getText().toString());
    // The live checkbox is hidden for a user other than demo_player.
    assertEquals(View.GONE, d.findViewById(R.id.stLive).getVisibility());
    user.setText("bob");
    pass.setText("bobpw");
    press(d, DialogInterface.BUTTON_POSITIVE);
    assertEquals("1bob|bobpw", sp.getString(PrefLogin.S_LOGIN, null));
    assertEquals("Logged in as bob", summary(act, PrefLogin.S_LOGIN));

    d = openLogin(act);
    ((EditText) d.findViewById(R.id.stUser)).setText("carol");
    // Cancel leaves the stored login as it was.
    press(d, DialogInterface.BUTTON_NEGATIVE);
    assertEquals("1bob|bobpw", sp.getString(PrefLogin.S_LOGIN, null));

    d = openLogin(act);
    ((EditText) d.findViewById(R.id.stUser)).setText("");
    // Saving with an empty user leaves no login, so the summary asks for one.
    press(d, DialogInterface.BUTTON_POSITIVE);
    assertEquals("Login needed", summary(act, PrefLogin.S_LOGIN));
  }

  @Test public void demoUserChoosesServer() {
    sp.edit().putString(PrefLogin.S_LOGIN, "1demo_player|demo").apply();
    ActSettings act = Robolectric.buildActivity(ActSettings.class).setup().get();
    AlertDialog d = openLogin(act);
    CheckBox live = d.findViewById(R.id.stLive);
    // For demo_player the checkbox is shown and checked from the leading 1; unchecking it saves a
    // leading 0.
    assertEquals(View.VISIBLE, live.getVisibility());
    assertTrue(live.isChecked());
    live.setChecked(false);
    press(d, DialogInterface.BUTTON_POSITIVE);
    assertEquals("0demo_player|demo", sp.getString(PrefLogin.S_LOGIN, null));
  }
}
