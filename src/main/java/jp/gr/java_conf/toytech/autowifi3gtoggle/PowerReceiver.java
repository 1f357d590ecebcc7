/*
 * Forwards the two power broadcasts to NetworkToggleController.setUserOverride, true when external
 * power is connected and false when it is removed, logging each under the "PowerReceiver" tag;
 * every other action falls through both checks and does nothing.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // External power marks the user as active; unplugging schedules the data-close alarm.
    if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
      Log.d("PowerReceiver","Power Connected");
      // ServiceLifecycleTest shows the effect: connecting reapplies the rules at once with no
      // close alarm pending, and disconnecting sets one about a minute ahead.
      NetworkToggleController.setUserOverride(true);
    } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
      Log.d("PowerReceiver","Power Disconnected");
      NetworkToggleController.setUserOverride(false);
    }
  }
}
