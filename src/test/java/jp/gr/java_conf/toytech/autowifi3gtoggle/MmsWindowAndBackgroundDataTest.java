/*
 * Checks the MMS data window and the background-data restriction. With "wappushdetect2" on, a WAP
 * push of MMS type turns mobile data back on after the screen-off close. It also sets
 * "smswindowclose" three minutes out, and firing that alarm takes data off again. Without the
 * setting, the same push changes nothing. The background-data test plants a working "netpolicy"
 * service and asserts that screen off and the close alarm restrict background data, and that
 * screen on frees it.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.INetworkPolicyManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

/** Job 14, the MMS data window, and background data restricted at screen off (jobs 6 and 7). */
public class MmsWindowAndBackgroundDataTest extends AppHost {
  private static final String WAP_PUSH = "android.provider.Telephony.WAP_PUSH_RECEIVED";
  /**
   * The MIME type that marks the push as an MMS notice.
   */
  private static final String MMS = "application/vnd.wap.mms-message";

  @Test
  public void anMmsNoticeLetsMobileDataOnForThePushWindow() {
    prefs.edit().putBoolean("ctl_data_com", true).putBoolean("wappushdetect2", true).commit();
    OldConnectivityManager old = useOldMobileDataSwitch();
    startService();
    screen(false);
    // Screen off and the close alarm take data off first, so the push has something to restore.
    fire("datacomclose");
    assertFalse(old.mobileData);

    broadcast(new Intent(WAP_PUSH).setType(MMS));
    assertTrue(old.mobileData);
    // Rounded by minutesAhead to 3 minutes, with no "pushwinperiod" set.
    assertEquals(3, minutesAhead(alarm("smswindowclose")));
    fire("smswindowclose");
    assertFalse(old.mobileData);
    // After it fires, no window alarm remains pending.
    assertNull(alarm("smswindowclose"));
  }

  @Test
  public void withoutTheSettingAnMmsNoticeChangesNothing() {
    prefs.edit().putBoolean("ctl_data_com", true).commit();
    OldConnectivityManager old = useOldMobileDataSwitch();
    startService();
    screen(false);
    fire("datacomclose");

    broadcast(new Intent(WAP_PUSH).setType(MMS));
    assertFalse(old.mobileData);
    assertNull(alarm("smswindowclose"));
  }

  @Test
  public void backgroundDataIsRestrictedAtScreenOffAndFreedAtScreenOn() {
    PolicyManager policy = new PolicyManager();
    // Registered under "netpolicy", so the app's lookup of that service reaches this object
    // instead of the empty default.
    ShadowServiceManager.addBinderService("netpolicy", INetworkPolicyManager.class, policy);
    prefs.edit().putBoolean("ctl_bg_data", true).commit();
    startService();

    screen(false);
    fire("datacomclose");
    assertTrue(policy.restricted);
    screen(true);
    assertFalse(policy.restricted);
  }

  /** A working "netpolicy" service in the host, which has only an empty one. */
  public static class PolicyManager extends INetworkPolicyManager.Default {
    /**
     * Changed only by setRestrictBackground; the test reads it to see what the app last asked for.
     */
    boolean restricted;

    @Override
    public void setRestrictBackground(boolean restrictBackground) {
      restricted = restrictBackground;
    }

    @Override
    public boolean getRestrictBackground() {
      return restricted;
    }
  }
}
