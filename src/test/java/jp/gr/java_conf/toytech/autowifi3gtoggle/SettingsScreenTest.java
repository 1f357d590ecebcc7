/*
 * Checks the settings screen and how it drives the service. The launch intent opens
 * MobileDataComCtlPreferenceActivity, which shows every key in KEYS and an AdView held at the
 * bottom of a LinearLayout. Writing "srv_on" requests a start or stop of MobileDataComCtlService,
 * and each resume makes the same request again. serviceRuns reports the service as running through
 * the ActivityManager shadow, and with it a changed setting takes effect at once.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 3: the settings screen, and the service kept in line with it. */
public class SettingsScreenTest extends AppHost {
  /**
   * Every preference the screen must offer, checked one by one with findPreference.
   */
  private static final String[] KEYS = {"srv_on", "frg_opt", "ctl_data_com", "ctl_data_sync",
      "enable_data_sync_when_wifi_connected_only", "ctl_bg_data", "wappushdetect2",
      "datacom_close_period", "pushwinperiod", "disable_datacom_when_wifi_connected",
      "wifi_sleep_ctl", "wifi_onoff_ctl",
      "wifi_onoff_ctl_opt", "wflk", "wifion_guard_time", "bt_at_disable"};

  @Test
  public void theScreenShowsEverySettingWithTheAdBannerAtItsBottom() {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MobileDataComCtlPreferenceActivity.class.getName(), launch.getComponent().getClassName());
    ActivityController<MobileDataComCtlPreferenceActivity> screen =
        Robolectric.buildActivity(MobileDataComCtlPreferenceActivity.class, launch).setup();
    MobileDataComCtlPreferenceActivity activity = screen.get();
    for (String key : KEYS) {
      assertNotNull(key, activity.findPreference(key));
    }
    AdView ad = findAd(activity.getWindow().getDecorView());
    assertNotNull(ad);
    // Masks off the horizontal bits, so only the vertical gravity is compared with BOTTOM.
    assertEquals(Gravity.BOTTOM, ((LinearLayout) ad.getParent()).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
    // Runs the rest of the lifecycle, passing twice through pause, so the ad's pause, resume and
    // destroy are all reached.
    screen.pause().resume().pause().stop().destroy();
  }

  @Test
  public void playServicesFoundOnlyAtResumeShowNoAdAndDoNotCrash() {
    // A static of GooglePlayServicesUtil; AppHost restores it before each test.
    GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
    ActivityController<MobileDataComCtlPreferenceActivity> screen =
        Robolectric.buildActivity(MobileDataComCtlPreferenceActivity.class).setup().pause();

    // Play services appear only after setup, and the resume that follows must neither add an ad
    // nor crash.
    GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
    screen.resume().pause().stop().destroy();
    assertNull(findAd(screen.get().getWindow().getDecorView()));
  }

  @Test
  public void srvOnStartsAndStopsTheService() {
    Robolectric.buildActivity(MobileDataComCtlPreferenceActivity.class).setup();
    // With "srv_on" still off, opening the screen requests no service.
    assertNull(shadowOf(app).getNextStartedService());

    prefs.edit().putBoolean("srv_on", true).commit();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(MobileDataComCtlService.class.getName(), started.getComponent().getClassName());
    // Robolectric only records the start request, so the service is built from the recorded
    // intent.
    startService(started);
    serviceRuns();

    prefs.edit().putBoolean("srv_on", false).commit();
    assertEquals(MobileDataComCtlService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void eachReturnToTheScreenBringsTheServiceInLine() {
    ActivityController<MobileDataComCtlPreferenceActivity> screen =
        Robolectric.buildActivity(MobileDataComCtlPreferenceActivity.class).setup();
    screen.pause();
    prefs.edit().putBoolean("srv_on", true).commit();
    // Drops any request made by the write, so the assertion sees only the one made at resume.
    shadowOf(app).clearStartedServices();

    screen.resume();
    assertNotNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void aChangedSettingIsAppliedAtOnceWhileTheServiceRuns() {
    Robolectric.buildActivity(MobileDataComCtlPreferenceActivity.class).setup();
    wifi().setWifiEnabled(true);
    startService();
    serviceRuns();
    screen(false);

    prefs.edit().putBoolean("wifi_onoff_ctl", true).commit();
    // With the screen already off, turning on "wifi_onoff_ctl" turns Wi-Fi off at once, without
    // waiting for the close alarm.
    assertFalse(wifi().isWifiEnabled());
  }

  private void serviceRuns() {
    // The ActivityManager shadow lists no running services until setServices is called, so this
    // lists the app's service there.
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, MobileDataComCtlService.class);
    shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
  }

  /**
   * Searches the view tree depth first and returns the first AdView found, or null.
   */
  private static AdView findAd(android.view.View view) {
    if (view instanceof AdView) {
      return (AdView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        AdView ad = findAd(group.getChildAt(i));
        if (ad != null) {
          return ad;
        }
      }
    }
    return null;
  }
}
