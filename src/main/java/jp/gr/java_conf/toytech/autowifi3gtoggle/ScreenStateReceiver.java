/*
 * Forwards the system screen-off and screen-on broadcasts to onScreenOff and onScreenOn of
 * NetworkToggleController; other actions are ignored, and screenOn only records the last event.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenStateReceiver extends BroadcastReceiver {
  private boolean screenOn;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
      screenOn = false;
      Log.d("ScreenStatReceiver","Screen OFF");
      NetworkToggleController.onScreenOff();
    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
      screenOn = true;
      Log.d("ScreenStatReceiver","Screen ON");
      NetworkToggleController.onScreenOn();
    }
  }
}
