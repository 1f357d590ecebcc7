/*
 * Checks the ten-minute Bluetooth disable with "bt_at_disable" on. An adapter turning on, or its
 * last profile connection dropping, must schedule the "btdisable" alarm ten minutes out, which
 * turns the adapter off when fired. A new connection or the adapter going off must cancel it. Each
 * helper sets the shadow adapter first and then broadcasts, so the new state is in place when the
 * app receives the broadcast.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import org.junit.Test;

/** Job 12: Bluetooth turned off ten minutes after it is left with no connection. */
public class BluetoothRulesTest extends AppHost {
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

  @Test
  public void idleBluetoothIsTurnedOffTenMinutesLater() {
    prefs.edit().putBoolean("bt_at_disable", true).commit();
    shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
    startService();
    // The adapter is off when the service starts, so no disable is pending yet.
    assertNull(alarm("btdisable"));

    adapterState(BluetoothAdapter.STATE_ON);
    assertEquals(10, minutesAhead(alarm("btdisable")));
    fire("btdisable");
    assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
  }

  @Test
  public void aConnectionOrTheAdapterGoingOffCancelsTheDisable() {
    prefs.edit().putBoolean("bt_at_disable", true).commit();
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    startService();

    // A connected A2DP profile cancels the alarm; dropping it sets the alarm again for another ten
    // minutes.
    connection(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
    assertNull(alarm("btdisable"));
    connection(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
    assertEquals(10, minutesAhead(alarm("btdisable")));

    adapterState(BluetoothAdapter.STATE_OFF);
    assertNull(alarm("btdisable"));
  }

  private void adapterState(int state) {
    shadowOf(adapter).setState(state);
    // The broadcast carries no state extra; the new state is held only by the shadow adapter.
    broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  private void connection(int profile, int state) {
    shadowOf(adapter).setProfileConnectionState(profile, state);
    broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
  }
}
