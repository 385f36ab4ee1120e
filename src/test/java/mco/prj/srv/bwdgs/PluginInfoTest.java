/*
 * Checks what the bound service reports about itself with no server running: version 4, the
 * strings get returns for ids -2 to 3 and null for 4, and bitmaps for ids 0 to 2 with null for 3.
 */
package mco.prj.srv.bwdgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mco.prj.srv.bwplugin.IPluginService;

@RunWith(RobolectricTestRunner.class)
public class PluginInfoTest {
  @Test public void describesThePlugin() throws Exception {
    IPluginService s = StubServer.bind(Robolectric.buildService(BWDgsService.class));
    assertEquals(4, s.ver());
    assertEquals("1.0", s.get(-2));
    assertFalse(s.get(-1).isEmpty());
    // The status address and the game address format come from ConnTB; the format has a %s for the
    // game id.
    assertEquals(new ConnTB().getURL(), s.get(0));
    assertTrue(s.get(0).endsWith("status.php"));
    assertFalse(s.get(1).isEmpty());
    assertFalse(s.get(2).isEmpty());
    assertEquals(new ConnTB().getGameURLFmt(), s.get(3));
    assertTrue(s.get(3).endsWith("game.php?gid=%s"));
    assertNull(s.get(4));
    for (int id = 0; id < 3; id++) {
      Bitmap b = s.getBmp(id);
      assertNotNull(b);
      assertTrue(b.getWidth() > 0);
    }
    assertNull(s.getBmp(3));
  }
}
