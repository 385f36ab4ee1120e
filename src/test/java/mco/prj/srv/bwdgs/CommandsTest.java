/*
 * Exercises the service's game commands against the stub game server, reading each result from the
 * registered callback as "cmd arg text", where arg 0 marks success and 1 a refusal or failure.
 * Before every test a fresh server process starts, the login is stored and command 3 lists the
 * games, so each later command runs on a service that has logged in. Tests that change a game run
 * command 3 again through games() to see the server's new state.
 */
package mco.prj.srv.bwdgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mco.prj.srv.bwplugin.IPluginService;

/** The game commands, each after the games list that logs in and stores the move ids. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
  private Process server;
  private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  private final StubServer.Callback cb = new StubServer.Callback();
  private IPluginService s;

  @Before public void listGames() throws Exception {
    // A null seed starts the server without a data file; the list it gives holds games 101, 102,
    // 103 and 105 for alice.
    server = StubServer.start(null);
    sp.edit().putString(PrefLogin.S_LOGIN, "0alice|secret").apply();
    s = StubServer.bind(Robolectric.buildService(BWDgsService.class));
    s.registerCallback(cb);
    s.startCmd(3, null);
    assertTrue(cb.next().startsWith("3 0 101|102|103|105||"));
  }

  @After public void stopServer() {
    // Runs after every test, so the next test gets a fresh process whose games start from the same
    // state.
    server.destroy();
  }

  /**
   * Lists the games again and returns that result, so a test can see what its earlier commands
   * changed on the server.
   */
  private String games() throws Exception {
    s.startCmd(3, null);
    return cb.next();
  }

  @Test public void getsGameRecord() throws Exception {
    // Command 2 takes a game id and answers with that id, a bar and the game's SGF record.
    s.startCmd(2, "103");
    assertEquals("2 0 103|(;FF[4]GM[1]SZ[13]HA[0]PB[bob]PW[alice];B[dd];W[jj];B[dj])", cb.next());
  }

  @Test public void playsMovesAndPasses() throws Exception {
    // Set to 3 so that the drop to 1 after the two accepted moves below can be checked.
    sp.edit().putInt(ActSettings.S_LAST_NGAMES, 3).apply();
    s.startCmd(4, "101|qq|hello");
    // Empty move and message fields for game 103 are still accepted; the list below shows 103 at
    // move 4 afterwards.
    s.startCmd(4, "103||");
    s.startCmd(2, "101");
    // Results arrive in the order the commands were started: two moves answered with empty text,
    // then the record of 101, now ending in B[qq] with the comment.
    assertEquals("4 0 ", cb.next());
    assertEquals("4 0 ", cb.next());
    assertEquals("2 0 101|(;FF[4]GM[1]SZ[19]HA[0]PB[alice]PW[bob];B[pd];W[dp];B[qq]C[hello])", cb.next());
    assertEquals(1, sp.getInt(ActSettings.S_LAST_NGAMES, 0));
    // The turn has passed: move 3 of 101 and move 4 of 103 are the opponents'.
    String list = games();
    assertTrue(list, list.contains("|B19x19 - Move 3 - Time left 9d|W9x9 - H2 - Move 1 - Time left 4d"
        + "|W13x13 - Move 4 - Time left 3d|") && list.endsWith("||0001"));
  }

  @Test public void refusedMoveGivesReason() throws Exception {
    // Game 102 is not alice's turn, so the server refuses the move and its reason becomes the
    // text.
    s.startCmd(4, "102|aa|");
    assertEquals("4 1 not_your_turn", cb.next());
    // Point pd already holds Black's first move in game 101 (its record starts B[pd];W[dp]), so
    // the server rejects it as invalid.
    s.startCmd(4, "101|pd|");
    assertEquals("4 1 invalid_move", cb.next());
  }

  /** A server in the stand-in's place that answers one request with the given body. */
  private static ServerSocket answerOnce(String body) throws IOException {
    // Port 0 takes any free port, a backlog of 1 is enough for the one request, and binding to
    // loopback keeps it local.
    final ServerSocket once = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (Socket c = once.accept(); InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
        // One read takes in the request, up to 8192 bytes, before replying; its content is never
        // checked.
        in.read(new byte[8192]);
        // A status line, an empty header block and the body; closing the socket at the end of the
        // try block marks the body's end.
        out.write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes("ISO-8859-1"));
      } catch (IOException ignored) {
      }
    }).start();
    // The service's next HTTP request goes through this proxy port, so this socket answers it; the
    // port is not restored, and the next test's setup points it at a new server.
    System.setProperty("http.proxyPort", String.valueOf(once.getLocalPort()));
    return once;
  }

  @Test public void unreadableAnswers() throws Exception {
    // An HTML body where the service expects its usual answer gives arg 1 with a readable message.
    ServerSocket broken = answerOnce("<html>busy</html>");
    s.startCmd(4, "101|qq|");
    assertEquals("4 1 The server's answer could not be read", cb.next());
    // With the only listener closed and the proxy still pointing at it, the resign cannot connect
    // and the text carries the connection error.
    broken.close();
    s.startCmd(7, "101|");
    assertTrue(cb.next().startsWith("7 1 Connection error: "));
  }

  @Test public void listsMessages() throws Exception {
    // Listing messages also updates the stored count of waiting games, here from 0 to 3.
    sp.edit().putInt(ActSettings.S_LAST_NGAMES, 0).apply();
    s.startCmd(5, null);
    assertEquals("5 0 201|202||bob|||Rematch?|Tournament", cb.next());
    assertEquals(3, sp.getInt(ActSettings.S_LAST_NGAMES, 0));
  }

  @Test public void readsMessages() throws Exception {
    // Both reads are started before either result is taken; the results come back in the same
    // order.
    s.startCmd(6, "201");
    s.startCmd(6, "202");
    String fromPlayer = cb.next();
    int reply = fromPlayer.indexOf("message.php?mode=ShowMessage&mid=201");
    // Adding 9 skips the nine characters of the anchor opening, so base is the text between it and
    // the reply path; the server's address is taken from the answer rather than fixed here.
    String base = fromPlayer.substring(fromPlayer.lastIndexOf("<a href=\"", reply) + 9, reply);
    assertTrue(base, base.startsWith("http://"));
    // Relative links get the base in front, and a message from a player ends with an extra link to
    // reply in the browser; message 202 below gets none.
    assertEquals("6 0 201|Good game! See <a href=\"" + base + "game.php?gid=101\">our game</a>.<br><br><a href=\""
        + base + "message.php?mode=ShowMessage&mid=201\">Reply in the browser</a><br>", fromPlayer);
    assertEquals("6 0 202|<br>You are invited<br> to <a href=\"" + base
        + "tournaments/view_tournament.php?tid=3\">the autumn cup</a>.", cb.next());
    // A link that is never closed runs to the end of the text.
    answerOnce("{\"error\":\"\",\"id\":\"9\",\"text\":\"See <a href=\\\"x.php\",\"user_from\":{\"id\":0}}");
    // The one-shot answer sends a sender id of 0 and a text that ends inside an href; the result
    // has the base in front and no reply link.
    s.startCmd(6, "9");
    assertEquals("6 0 9|See <a href=\"" + base + "x.php", cb.next());
  }

  @Test public void resigns() throws Exception {
    // Command 7 takes the game id, a bar and a message; the resigned game 103 then leaves the
    // list.
    s.startCmd(7, "103|thanks");
    assertEquals("7 0 ", cb.next());
    assertTrue(games().startsWith("3 0 101|102|105||"));
  }

  @Test public void marksDeadStonesInScoring() throws Exception {
    s.startCmd(8, "105");
    // substring(4) drops the "8 0 " prefix, and the -1 limit keeps trailing empty fields, so five
    // fields come back.
    String[] before = cb.next().substring(4).split(",", -1);
    // Command 9 with a point and a word marks that point, and its result is reported under command
    // 4.
    s.startCmd(9, "105|ab|dead");
    assertEquals("4 0 ", cb.next());
    s.startCmd(8, "105");
    String[] after = cb.next().substring(4).split(",", -1);
    assertEquals(5, before.length);
    assertEquals("", before[0] + before[1] + before[3]);
    // 36 characters are 18 two-letter points.
    assertEquals(18 * 2, before[2].length());
    // After marking, field 0 lists 18 points with ab among them, field 3 holds ab alone, field 2
    // is unchanged and field 4 no longer has ab.
    assertEquals("aaabacadaeafagahaibabbbcbdbebfbgbhbi", after[0]);
    assertEquals("ab", after[3]);
    assertEquals(before[2], after[2]);
    assertFalse(after[4].contains("ab"));
  }

  @Test public void agreeingEndsScoring() throws Exception {
    // An empty point and word after the game id agree to the score, after which game 105 leaves
    // the list.
    s.startCmd(9, "105||");
    assertEquals("4 0 ", cb.next());
    assertTrue(games().startsWith("3 0 101|102|103||"));
  }
}
