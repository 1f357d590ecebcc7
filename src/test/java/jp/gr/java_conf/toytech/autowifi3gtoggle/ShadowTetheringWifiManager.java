/*
 * Answers WifiManager's hidden getWifiApState in Robolectric from the static apState. Tests write
 * apState directly, and AppHost sets it to 11 before each test.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.net.wifi.WifiManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** Lets a test set the AP (tethering) state that the hidden WifiManager.getWifiApState answers. */
@Implements(WifiManager.class)
public class ShadowTetheringWifiManager extends ShadowWifiManager {
  static int apState;

  @Implementation
  protected int getWifiApState() {
    return apState;
  }
}
