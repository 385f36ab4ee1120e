package mco.prj.srv.bwdgs;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;

import mco.prj.srv.bwplugin.IPluginService;

/**
 * Starts the game server stand-in (stubs/dgs_server.py) on a free port and points the JVM's http
 * proxy at it; binds BWDgsService as a host app in another process does. Shared by the tests and
 * HostExample.
 */
final class StubServer {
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
  static IPluginService bind() {
    final IBinder service = Robolectric.buildService(BWDgsService.class).create().get().onBind(new Intent());
    return IPluginService.Stub.asInterface(new Binder() {
      @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return service.transact(code, data, reply, flags);
      }
    });
  }
}
