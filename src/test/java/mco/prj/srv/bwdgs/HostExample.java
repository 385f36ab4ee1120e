/*
 * Runs the host's side by hand: starts the stub game server, on the data file named by the seed
 * property if one is given, stores the login property, binds the service and prints its version,
 * strings and bitmap sizes. Each command from the cmds property then runs in turn, printing either
 * its callback result or the class of an activity it started. The server is destroyed in the
 * finally block even when a step throws.
 */
package mco.prj.srv.bwdgs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mco.prj.srv.bwplugin.IPluginService;

/**
 * The host app's part and no more: starts the game server stand-in, stores the login as the login
 * dialog does, binds BWDgsService, prints its answers, sends the commands and prints each onCmd.
 * mvn -B test -Dtest=HostExample -Dlogin='0alice|secret' -Dcmds='3;2:101' [-Dseed=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  @Test public void run() throws Exception {
    Process server = StubServer.start(System.getProperty("seed"));
    try {
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
          .putString(PrefLogin.S_LOGIN, System.getProperty("login", "")).apply();
      IPluginService s = StubServer.bind(Robolectric.buildService(BWDgsService.class));
      System.out.println("ver() = " + s.ver());
      for (int id = -2; id <= 3; id++) {
        System.out.println("get(" + id + ") = " + s.get(id));
      }
      for (int id = 0; id <= 2; id++) {
        Bitmap b = s.getBmp(id);
        System.out.println("getBmp(" + id + ") = " + (b == null ? null : b.getWidth() + "x" + b.getHeight()));
      }
      StubServer.Callback cb = new StubServer.Callback();
      s.registerCallback(cb);
      for (String item : System.getProperty("cmds", "").split(";")) {
        // Skips empty items, such as the single empty string that split gives when cmds is unset.
        if (item.isEmpty()) {
          continue;
        }
        int c = item.indexOf(':');
        System.out.println("startCmd(" + item + ")");
        // An item "2:101" runs command 2 with argument 101; an item with no colon, such as "3",
        // runs with a null argument.
        s.startCmd(Integer.parseInt(c < 0 ? item : item.substring(0, c)), c < 0 ? null : item.substring(c + 1));
        String result = cb.next();
        // When the command started an activity, next stopped waiting as soon as it started, so the
        // activity is printed instead of the result.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println(started != null ? "started " + started.getComponent().getClassName()
            : "onCmd " + result);
      }
      s.stop();
    } finally {
      server.destroy();
    }
  }
}
