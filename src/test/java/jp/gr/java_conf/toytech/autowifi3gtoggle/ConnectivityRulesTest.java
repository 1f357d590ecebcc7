/*
 * Checks the rules that follow Wi-Fi: mobile data and the "wifichk" alarm as Wi-Fi connects and
 * drops, with the screen on and off. It also covers the Wi-Fi sleep policy, the Wi-Fi lock taken
 * when Wi-Fi is enabled, and tethering holding those rules back until it ends. Each test writes
 * its settings keys, sets the host state and starts the service. It then drives broadcasts and
 * alarms through AppHost and asserts on the old mobile-data switch, the WifiManager shadow,
 * Settings.System and the scheduled alarms.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 8 to 11 and 15: Wi-Fi connectivity, sleep policy, lock and tethering. */
public class ConnectivityRulesTest extends AppHost {
  /**
   * Written out because WifiManager keeps this action hidden from the SDK.
   */
  private static final String AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";

  @Test
  public void onWifiMobileDataGoesOffAfterTheClosePeriodAndComesBackWhenItIsLost() {
    prefs.edit().putBoolean("wifi_onoff_ctl", true).putBoolean("wifi_onoff_ctl_opt", true).commit();
    OldConnectivityManager old = useOldMobileDataSwitch();
    wifi().setWifiEnabled(true);
    startService();
    // Wi-Fi is enabled but not connected at start, so the check alarm is expected to be pending.
    assertNotNull(alarm("wifichk"));

    // Connecting cancels the check, yet mobile data stays on until the close alarm fires.
    onWifi(true);
    assertNull(alarm("wifichk"));
    assertTrue(old.mobileData);
    fire("datacomclose");
    assertFalse(old.mobileData);

    // The screen is never turned off in this test, and losing Wi-Fi restores data at once.
    onWifi(false);
    assertTrue(old.mobileData);
  }

  @Test
  public void withTheScreenOffLostWifiBringsDataBackOnlyAfterTheClosePeriod() {
    OldConnectivityManager old = useOldMobileDataSwitch();
    startService();
    screen(false);
    onWifi(true);
    // With the screen off, the close period works both ways: data goes off at the first close
    // alarm and comes back only at the second.
    fire("datacomclose");

    onWifi(false);
    assertFalse(old.mobileData);
    fire("datacomclose");
    assertTrue(old.mobileData);
  }

  @Test
  public void sleepPolicyIsNeverOnlyWhileOnWifi() {
    prefs.edit().putBoolean("wifi_sleep_ctl", true).commit();
    // The policy starts at DEFAULT; being on Wi-Fi when the service starts turns it to NEVER, and
    // leaving Wi-Fi puts DEFAULT back.
    Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
        Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
    onWifi(true);
    startService();
    assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, sleepPolicy());

    onWifi(false);
    assertEquals(Settings.System.WIFI_SLEEP_POLICY_DEFAULT, sleepPolicy());
  }

  @Test
  public void wifiLockIsTakenWhenWifiIsEnabledAndReleasedAtScreenOn() {
    prefs.edit().putString("wflk", "FULL").commit();
    startService();
    // No lock yet, because Wi-Fi has not been reported enabled.
    assertEquals(0, shadowOf(wifi()).getActiveLockCount());

    // The state arrives in EXTRA_WIFI_STATE, and ENABLED is what takes the lock; screen on then
    // releases it.
    broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
    assertEquals(1, shadowOf(wifi()).getActiveLockCount());
    screen(true);
    assertEquals(0, shadowOf(wifi()).getActiveLockCount());
  }

  @Test
  public void tetheringLeavesWifiDataAndSleepPolicyAloneUntilItTurnsOff() {
    prefs.edit().putBoolean("ctl_data_com", true).putBoolean("wifi_onoff_ctl", true)
        .putBoolean("wifi_sleep_ctl", true).commit();
    Settings.System.putInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
        Settings.System.WIFI_SLEEP_POLICY_NEVER);
    OldConnectivityManager old = useOldMobileDataSwitch();
    wifi().setWifiEnabled(true);
    ShadowTetheringWifiManager.apState = 13; // enabled
    startService();
    screen(false);
    // While tethering is on, the screen-off close leaves Wi-Fi, mobile data and the NEVER policy
    // unchanged.
    fire("datacomclose");
    assertTrue(wifi().isWifiEnabled());
    assertTrue(old.mobileData);
    assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, sleepPolicy());

    ShadowTetheringWifiManager.apState = 11;
    // Both the shadow and the "wifi_state" extra say 11; the last test shows that a broadcast
    // lacking the extra changes nothing.
    broadcast(new Intent(AP_STATE_CHANGED).putExtra("wifi_state", 11));
    assertFalse(wifi().isWifiEnabled());
    assertFalse(old.mobileData);
    assertEquals(Settings.System.WIFI_SLEEP_POLICY_DEFAULT, sleepPolicy());
  }

  @Test
  public void unknownActionsAndAnApBroadcastWithoutItsStateChangeNothing() {
    prefs.edit().putBoolean("wifi_onoff_ctl", true).putBoolean("wifi_onoff_ctl_opt", true)
        .putString("datacom_close_period", "0").commit();
    wifi().setWifiEnabled(true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    ShadowTetheringWifiManager.apState = 13;
    startService();
    screen(false);
    ShadowTetheringWifiManager.apState = 11;

    // Delivers the unknown action straight to every registered receiver, since no intent filter
    // would let a broadcast through.
    for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
      BroadcastReceiver receiver = w.getBroadcastReceiver();
      receiver.onReceive(app, new Intent(ACTION + "unknown"));
    }
    // The shadow now reports tethering off, but the broadcast has no "wifi_state" extra; Wi-Fi,
    // Bluetooth and the empty alarm list are expected to stay as they were.
    broadcast(new Intent(AP_STATE_CHANGED));
    assertTrue(wifi().isWifiEnabled());
    assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
    assertEquals(BluetoothAdapter.STATE_ON, BluetoothAdapter.getDefaultAdapter().getState());
  }

  private int sleepPolicy() {
    // Gives -1 when the setting is absent.
    return Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1);
  }
}
