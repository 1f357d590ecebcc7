/*
 * Checks what screen off and screen on do. Screen off takes the Wi-Fi lock at once and schedules
 * "datacomclose". That alarm then turns off mobile data, master sync and Wi-Fi and releases the
 * lock. Screen on undoes these at once, cancels the close, and sets "wifichk" a minute ahead.
 * Other tests cover a close period of "0" or empty, sync that waits for Wi-Fi, external power
 * keeping sync on, and the Wi-Fi guard time.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import org.junit.Test;

/** Jobs 6 and 7: the screen turning off and on, and the rules that they rest on. */
public class ScreenRulesTest extends AppHost {
  @Test
  public void screenOffAppliesTheRulesAfterTheClosePeriod() {
    // All four screen-off rules are on, so one close alarm can be seen applying each of them.
    prefs.edit().putBoolean("ctl_data_com", true).putBoolean("ctl_data_sync", true)
        .putBoolean("wifi_onoff_ctl", true).putString("wflk", "FULL").commit();
    OldConnectivityManager old = useOldMobileDataSwitch();
    ContentResolver.setMasterSyncAutomatically(true);
    wifi().setWifiEnabled(true);
    startService();

    screen(false);
    // The FULL lock is taken as soon as the screen goes off, while the other rules wait for the
    // alarm, 1 minute ahead with no period set.
    assertEquals(1, shadowOf(wifi()).getActiveLockCount());
    assertEquals(1, minutesAhead(alarm("datacomclose")));
    assertTrue(old.mobileData);
    assertTrue(ContentResolver.getMasterSyncAutomatically());
    assertTrue(wifi().isWifiEnabled());

    fire("datacomclose");
    assertFalse(old.mobileData);
    assertFalse(ContentResolver.getMasterSyncAutomatically());
    assertFalse(wifi().isWifiEnabled());
    // The lock is released along with Wi-Fi.
    assertEquals(0, shadowOf(wifi()).getActiveLockCount());
  }

  @Test
  public void screenOnAppliesTheRulesAtOnceAndChecksWifiAMinuteLater() {
    prefs.edit().putBoolean("ctl_data_sync", true).putBoolean("wifi_onoff_ctl", true)
        .putBoolean("wifi_onoff_ctl_opt", true).putString("wflk", "FULL").commit();
    startService();
    screen(false);
    // Sync and Wi-Fi are turned off while the screen is off, so screen on has something to
    // restore.
    ContentResolver.setMasterSyncAutomatically(false);
    wifi().setWifiEnabled(false);

    screen(true);
    assertNull(alarm("datacomclose"));
    assertEquals(0, shadowOf(wifi()).getActiveLockCount());
    assertTrue(ContentResolver.getMasterSyncAutomatically());
    assertTrue(wifi().isWifiEnabled());
    // Wi-Fi came on without a reported connection, so the check alarm is set and firing it turns
    // Wi-Fi back off.
    assertEquals(1, minutesAhead(alarm("wifichk")));

    fire("wifichk");
    assertFalse(wifi().isWifiEnabled());
  }

  @Test
  public void screenOffStopsThePendingWifiCheck() {
    prefs.edit().putBoolean("wifi_onoff_ctl", true).putBoolean("wifi_onoff_ctl_opt", true).commit();
    startService();
    screen(false);
    // The first off and on pair sets "wifichk"; the next screen off must cancel it and the next
    // screen on set it again.
    screen(true);

    screen(false);
    assertNull(alarm("wifichk"));
    screen(true);
    assertEquals(1, minutesAhead(alarm("wifichk")));
  }

  @Test
  public void closePeriodZeroAppliesTheScreenOffRulesAtOnce() {
    prefs.edit().putBoolean("ctl_data_sync", true).putString("datacom_close_period", "0").commit();
    ContentResolver.setMasterSyncAutomatically(true);
    startService();

    screen(false);
    assertNull(alarm("datacomclose"));
    // With "0" no alarm is set and sync goes off as the screen goes off.
    assertFalse(ContentResolver.getMasterSyncAutomatically());
  }

  @Test
  public void anEmptiedClosePeriodCountsAsOneMinute() {
    // An empty string, as left by clearing the field, gives the same 1-minute alarm as no setting
    // at all.
    prefs.edit().putString("datacom_close_period", "").commit();
    startService();

    screen(false);
    assertEquals(1, minutesAhead(alarm("datacomclose")));
  }

  @Test
  public void syncOnlyOnWifiWaitsForWifiAtScreenOn() {
    prefs.edit().putBoolean("ctl_data_sync", true)
        .putBoolean("enable_data_sync_when_wifi_connected_only", true).commit();
    startService();
    ContentResolver.setMasterSyncAutomatically(false);

    screen(true);
    // With the Wi-Fi-only option, screen on leaves sync off; after Wi-Fi connects, sync turns on
    // only when the close alarm fires.
    assertFalse(ContentResolver.getMasterSyncAutomatically());
    onWifi(true);
    fire("datacomclose");
    assertTrue(ContentResolver.getMasterSyncAutomatically());
  }

  @Test
  public void syncStaysOnAtScreenOffOnExternalPower() {
    prefs.edit().putBoolean("ctl_data_sync", true).commit();
    ContentResolver.setMasterSyncAutomatically(true);
    startService();
    // External power arrives before screen off, so even the close alarm leaves sync on.
    broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));

    screen(false);
    fire("datacomclose");
    assertTrue(ContentResolver.getMasterSyncAutomatically());
  }

  @Test
  public void guardTimeKeepsWifiOffUnlessOnExternalPower() {
    // Wi-Fi is turned off by the close alarm; within the guard time a plain screen on leaves it
    // off, while a screen on after external power connects turns it on.
    prefs.edit().putBoolean("wifi_onoff_ctl", true).putString("wifion_guard_time", "60000").commit();
    wifi().setWifiEnabled(true);
    startService();
    screen(false);
    fire("datacomclose");
    assertFalse(wifi().isWifiEnabled());

    screen(true);
    assertFalse(wifi().isWifiEnabled());
    broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    screen(true);
    assertTrue(wifi().isWifiEnabled());
  }
}
