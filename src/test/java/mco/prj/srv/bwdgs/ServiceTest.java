/*
 * Tests the service's own duties against a stub game server started, with a login stored, for each
 * test. These are delivering results to every registered callback, the games list and what listing
 * resets, opening the settings screen, stopping, keeping move ids across instances, and converting
 * an old stored login. bind() wraps StubServer.bind and registers the shared callback cb, so tests
 * read their results from it.
 */
package mco.prj.srv.bwdgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import mco.prj.srv.bwplugin.IPluginService;

/** The service's own jobs: callbacks, the games list, the settings screen, stop and persistence. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  /**
   * The list text for the server's starting data, with sections split by "||": four game ids, a
   * string of one character per game, the opponents, the descriptions and a second
   * one-character-per-game string.
   */
  static final String RUNNING = "101|102|103|105||0001||bob [2d]|carol [12k]|bob [2d]|carol [12k]"
      + "||B19x19 - Move 2 - Time left 12d 3h|W9x9 - H2 - Move 1 - Time left 4d"
      + "|W13x13 - Move 3 - Time left 1d 5h|B9x9 - Move 22 - Time left 5d||1011";

  private Process server;
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
  private final StubServer.Callback cb = new StubServer.Callback();

  @Before public void startServer() throws Exception {
    server = StubServer.start(null);
    sp.edit().putString(PrefLogin.S_LOGIN, "0alice|secret").apply();
  }

  @After public void stopServer() {
    server.destroy();
  }

  private IPluginService bind(ServiceController<BWDgsService> sc) throws Exception {
    IPluginService s = StubServer.bind(sc);
    s.registerCallback(cb);
    return s;
  }

  @Test public void callbacksGetResultsUntilUnregistered() throws Exception {
    IPluginService s = bind(Robolectric.buildService(BWDgsService.class));
    StubServer.Callback other = new StubServer.Callback();
    s.registerCallback(other);
    s.startCmd(2, "102");
    // Command 2 on game 102 gives the same record each time, so both callbacks are compared to one
    // string.
    String sgf = "2 0 102|(;FF[4]GM[1]SZ[9]HA[2]PB[carol]PW[alice];W[ee])";
    assertEquals(sgf, cb.next());
    assertEquals(sgf, other.next());
    s.unregisterCallback(other);
    s.startCmd(2, "102");
    assertEquals(sgf, cb.next());
    assertTrue(other.got.isEmpty());
  }

  @Test public void listsGamesAfterLoggingIn() throws Exception {
    sp.edit().putBoolean(ActSettings.S_NOTIFY, true).apply();
    IPluginService s = bind(Robolectric.buildService(BWDgsService.class));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // A notification posted before listing lets the check below show that listing games clears it.
    nm.notify(0, new Notification());
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Alarms are cleared, so the alarm found afterwards was set by listing with notifications on.
    alarms.getScheduledAlarms().clear();
    s.startCmd(3, null);
    assertEquals("3 0 " + RUNNING, cb.next());
    assertEquals(0, shadowOf(nm).size());
    assertNotNull(alarms.getNextScheduledAlarm());
  }

  @Test public void appendsObservedGames() throws Exception {
    // With observed games on, game 104 comes after alice's own, its two players joined by a
    // newline, and each per-game section gains a fifth entry.
    sp.edit().putBoolean(ActSettings.S_GET_OBSERVED, true).apply();
    IPluginService s = bind(Robolectric.buildService(BWDgsService.class));
    s.startCmd(3, null);
    assertEquals("3 0 101|102|103|105|104||00010||bob [2d]|carol [12k]|bob [2d]|carol [12k]|bob [2d]\ncarol [12k]"
        + "||B19x19 - Move 2 - Time left 12d 3h|W9x9 - H2 - Move 1 - Time left 4d"
        + "|W13x13 - Move 3 - Time left 1d 5h|B9x9 - Move 22 - Time left 5d|B19x19 - Last move: 12-10 18:42||10110",
        cb.next());
    // A failed list reaches the host too.
    server.destroy();
    // Waiting for the process to exit makes sure the port is closed, so the next list cannot
    // connect and the failure reaches the callback with arg 1.
    server.waitFor();
    s.startCmd(3, null);
    assertTrue(cb.next().startsWith("3 1 Connection error: "));
  }

  @Test public void failedLoginGivesItsReason() throws Exception {
    sp.edit().putString(PrefLogin.S_LOGIN, "0alice|wrong").apply();
    bind(Robolectric.buildService(BWDgsService.class)).startCmd(3, null);
    // The server's login error is passed on as the text.
    assertEquals("3 1 #Error: wrong_userid_or_password", cb.next());
  }

  @Test public void opensSettings() throws Exception {
    // Command 1 opens the settings activity.
    bind(Robolectric.buildService(BWDgsService.class)).startCmd(1, null);
    assertEquals(ActSettings.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    sp.edit().remove(PrefLogin.S_LOGIN).apply();
    bind(Robolectric.buildService(BWDgsService.class)).startCmd(3, null);
    // With no stored login, command 3 opens the settings screen instead, and next returns null
    // once that activity has started.
    assertNull(cb.next());
    assertEquals(ActSettings.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void stopsAndKeepsMoveIds() throws Exception {
    ServiceController<BWDgsService> sc = Robolectric.buildService(BWDgsService.class);
    IPluginService s = bind(sc);
    s.startCmd(3, null);
    assertEquals("3 0 " + RUNNING, cb.next());
    // stop makes the service stop itself; destroying it afterwards lets the test read what it
    // kept.
    s.stop();
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    sc.destroy();
    // Move ids are kept in their own preferences file; game 101 appears there with 2, matching
    // Move 2 in RUNNING.
    assertTrue(app.getSharedPreferences("persist_bwdgs", Context.MODE_PRIVATE).getString("m", "").contains("101,2,"));

    // A fresh instance that has not listed games still plays a move in 101.
    bind(Robolectric.buildService(BWDgsService.class)).startCmd(4, "101|qq|");
    assertEquals("4 0 ", cb.next());
  }

  @Test public void translatesOldLogin() {
    // On create the old USER, PASS and LIVE keys become one login: LIVE false gives the leading 0,
    // then the user and password joined by a bar.
    sp.edit().remove(PrefLogin.S_LOGIN).putString("USER", "bob").putString("PASS", "bobpw").putBoolean("LIVE", false).apply();
    Robolectric.buildService(BWDgsService.class).create();
    assertEquals("0bob|bobpw", sp.getString(PrefLogin.S_LOGIN, null));
    // The old keys are removed once converted.
    assertFalse(sp.contains("USER"));
  }
}
