package mco.prj.srv.bwdgs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import mco.prj.srv.bwplugin.IPluginCallback;
import mco.prj.srv.bwplugin.IPluginService;

/**
 * Starts the game server stand-in (stubs/dgs_server.py) on a free port and points the JVM's http
 * proxy at it; binds BWDgsService as a host app in another process does. Shared by the tests and
 * HostExample.
 */
final class StubServer {
  static {
    // With no login stored the code uses its https address; the stand-in answers it over plain http,
    // through the same proxy. The factory can be set once in a JVM.
    try {
      URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL u) throws IOException {
          return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
        }
      });
    } catch (Error alreadySet) {
    }
  }

  static Process start(String seed) throws IOException {
    ProcessBuilder pb = seed == null
        ? new ProcessBuilder("python3", "stubs/dgs_server.py", "--port", "0")
        : new ProcessBuilder("python3", "stubs/dgs_server.py", "--port", "0", "--data", seed);
    Process p = pb.redirectError(ProcessBuilder.Redirect.INHERIT).start();
    String port = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", port);
    return p;
  }

  /** Android creates the service on the bind; the host reaches it through IPluginService's Proxy. */
  static IPluginService bind(ServiceController<BWDgsService> sc) {
    final IBinder service = sc.create().get().onBind(new Intent());
    return IPluginService.Stub.asInterface(new Binder() {
      @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return service.transact(code, data, reply, flags);
      }
    });
  }

  /** A host's callback: keeps each onCmd as "cmd arg text" until the host takes it. */
  static class Callback extends IPluginCallback.Stub {
    final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();

    @Override public void onCmd(int cmd, int arg, String text) {
      got.add(cmd + " " + arg + " " + text);
    }

    /**
     * Idles the main looper, where the service broadcasts, until a result comes (null after 20 s or
     * once an activity has been started).
     */
    String next() throws InterruptedException {
      ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
      for (int i = 0; i < 400 && got.isEmpty() && app.peekNextStartedActivity() == null; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
      }
      return got.poll();
    }
  }
}
