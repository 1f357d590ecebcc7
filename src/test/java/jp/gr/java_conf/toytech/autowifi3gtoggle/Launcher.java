/*
 * Drives one start-up end to end and prints what came of it. The launch intent found through the
 * package manager picks the activity class. Writing "srv_on" makes that screen request the
 * service, and the recorded request is the intent the service is built from. Only log entries
 * whose tag is in APP_TAGS are printed, so framework and library lines are left out.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric (the README's start command, not part of the tests): opens the
 * launcher activity, turns "srv_on" on, creates the service from the intent that the screen sent,
 * and prints the app's own log lines, its notification and its toast.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  /**
   * Tags are matched exactly; a class logging under any other tag is not printed.
   */
  private static final List<String> APP_TAGS = Arrays.asList("MobileDataComCtlPreferenceActivity",
      "MobileDataComCtlService", "MobileDataComCtlLogic", "AlarmReceiver", "ScreenStatReceiver",
      "WiFiStatReceiver", "PowerReceiver", "BGDataComCtlUtil", "ServiceLocator");

  @Test
  @SuppressWarnings("unchecked")
  public void launch() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The class name comes from the manifest's launch intent rather than a literal, hence the
    // unchecked cast.
    Robolectric.buildActivity(
        (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch)
        .setup();
    // Written after setup, so the open screen sees the change and requests the service;
    // SettingsScreenTest checks that same step.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("srv_on", true).commit();
    MobileDataComCtlService service = Robolectric.buildService(MobileDataComCtlService.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();

    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (APP_TAGS.contains(item.tag)) {
        System.out.println(item.tag + ": " + item.msg);
      }
    }
    // The notification that ServiceLifecycleTest expects under id 1; its ticker and EXTRA_TEXT are
    // printed.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    System.out.println("Foreground notification: " + notification.tickerText + " / "
        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    // ServiceLifecycleTest expects this to be the startsrv string.
    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
  }
}
