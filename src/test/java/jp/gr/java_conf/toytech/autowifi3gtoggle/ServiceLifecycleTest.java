/*
 * Checks the service's life: start, stop and restart, and what external power does while it runs.
 * Starting fills NetworkToggleController's context and wifiManager and registers the screen and
 * power receivers. It also shows the startsrv toast, runs in the foreground and reads the power
 * state. Destroying cancels alarms, unregisters receivers, clears those fields and shows endsrv.
 * Power connecting applies the rules at once; power leaving schedules the close alarm.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.BatteryManager;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5 and 13: the service starting and stopping, and external power. */
public class ServiceLifecycleTest extends AppHost {
  @Test
  public void startFillsTheControllerRegistersReceiversAndRunsInTheForeground() {
    // A sticky battery broadcast reporting AC power is sent before start; userOverride is then
    // expected true.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    // Set to a non-zero value so the assertion below shows that start puts it back to 0.
    NetworkToggleController.wifiDisabledAt = 5;
    MobileDataComCtlService service = startService().get();

    assertEquals(wifi(), NetworkToggleController.wifiManager);
    assertNotNull(NetworkToggleController.context);
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)));
    assertEquals(app.getString(R.string.startsrv), ShadowToast.getTextOfLatestToast());
    // frg_opt is not set here; the next test turns it off and gets no foreground notification.
    assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(NetworkToggleController.userOverride);
    assertEquals(0, NetworkToggleController.wifiDisabledAt);
  }

  @Test
  public void withoutTheForegroundOptionTheServiceStaysInTheBackground() {
    prefs.edit().putBoolean("frg_opt", false).commit();
    MobileDataComCtlService service = startService().get();
    assertNull(shadowOf(service).getLastForegroundNotification());
    // No battery broadcast is sent in this test, and userOverride stays false.
    assertFalse(NetworkToggleController.userOverride);
  }

  @Test
  public void stopCancelsAlarmsUnregistersReceiversAndClearsTheController() {
    ServiceController<MobileDataComCtlService> service = startService();
    screen(false);
    // An alarm is made pending first, so destroy can be seen cancelling it.
    assertNotNull(alarm("datacomclose"));

    service.destroy();
    assertNull(alarm("datacomclose"));
    assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)));
    assertNull(NetworkToggleController.context);
    assertNull(NetworkToggleController.wifiManager);
    assertEquals(app.getString(R.string.endsrv), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aServiceStartedAgainChecksWifiAgain() {
    prefs.edit().putBoolean("wifi_onoff_ctl", true).putBoolean("wifi_onoff_ctl_opt", true).commit();
    startService().destroy();

    // The second start after a destroy must still schedule "wifichk" at the next screen on.
    startService();
    screen(false);
    screen(true);
    assertNotNull(alarm("wifichk"));
  }

  @Test
  public void externalPowerReappliesTheRulesAtOnceAndItsLossSchedulesTheClose() {
    prefs.edit().putBoolean("ctl_data_sync", true).commit();
    startService();
    ContentResolver.setMasterSyncAutomatically(false);

    broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    assertTrue(ContentResolver.getMasterSyncAutomatically());
    assertNull(alarm("datacomclose"));
    broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    // Connected power applies sync at once with no close alarm pending; disconnection sets one 1
    // minute ahead.
    assertEquals(1, minutesAhead(alarm("datacomclose")));
  }
}
