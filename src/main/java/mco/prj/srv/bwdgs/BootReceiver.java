/*
 * Re-arms or cancels the check alarm from stored settings whenever this receiver gets a broadcast.
 */
package mco.prj.srv.bwdgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent) {
    AlarmReceiver.setAlarm(context);
  }
}
