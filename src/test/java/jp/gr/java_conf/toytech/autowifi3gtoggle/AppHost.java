/*
 * Gives each Robolectric test of the app a common base. Before every test it puts the mutable
 * statics of the app's classes back to the values first recorded and turns tethering off. It then
 * offers helpers that start the service, send broadcasts, switch the screen and Wi-Fi, and find
 * and fire the app's alarms. Every helper that sends or fires something drains the main looper
 * afterwards, so receivers and posted work have run before the test asserts.
 * useOldMobileDataSwitch replaces the connectivity service and SDK level, so it must come before
 * startService.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as Android would: the service built from its intent, its receivers reached by
 * broadcasts and its alarms fired. The app keeps its state in static fields, which outlive a test
 * in Robolectric's shared class loader, so each test starts them again from their first values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
  /**
   * Prefix of the app's own intent actions; alarm and fire take only the last part and add this
   * prefix before matching.
   */
  static final String ACTION = "jp.gr.java_conf.toytech.autowifi3gtoggle.";
  private static final Map<Field, Object> FIRST_VALUES = new HashMap<>();

  protected Application app;
  protected SharedPreferences prefs;

  @Before
  public void startAppState() throws IllegalAccessException {
    // The classes whose statics carry state between calls; GooglePlayServicesUtil is here because
    // tests set its availability field directly.
    for (Class<?> c : new Class<?>[] {NetworkToggleController.class, BackgroundDataUtil.class,
        WifiApStateReader.class, MobileDataToggle.class, GooglePlayServicesUtil.class}) {
      for (Field f : c.getDeclaredFields()) {
        // Instance fields belong to objects that each test builds anew, and static finals cannot
        // be written through Field.set even after setAccessible, so both are skipped.
        if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
          continue;
        }
        f.setAccessible(true);
        // The first sighting records the value; later tests write it back, so for example
        // wifiDisabledAt set to 5 by one test is restored before the next runs.
        if (FIRST_VALUES.containsKey(f)) {
          f.set(null, FIRST_VALUES.get(f));
        } else {
          FIRST_VALUES.put(f, f.get(null));
        }
      }
    }
    // Reset here rather than through FIRST_VALUES because apState lives in a test class that the
    // list above does not include.
    ShadowTetheringWifiManager.apState = 11; // tethering off
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
  }

  protected ServiceController<MobileDataComCtlService> startService() {
    return startService(new Intent(app, MobileDataComCtlService.class));
  }

  /**
   * create then startCommand with flags 0 and start id 1 follows Android's onCreate then
   * onStartCommand order; the idle lets anything those posted run before the test continues.
   */
  protected ServiceController<MobileDataComCtlService> startService(Intent intent) {
    ServiceController<MobileDataComCtlService> service =
        Robolectric.buildService(MobileDataComCtlService.class, intent).create().startCommand(0, 1);
    idle();
    return service;
  }

  protected void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    idle();
  }

  protected void screen(boolean on) {
    // The interactive state is set before the broadcast, so the power manager and the screen
    // action agree for any code that checks either.
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
    broadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
  }

  /** Sets the default network to Wi-Fi or to none, and sends the connectivity broadcast. */
  protected void onWifi(boolean connected) {
    // newInstance takes the detailed state, network type, subtype 0, availability true and state;
    // passing null instead leaves no active network at all.
    shadowOf(connectivity()).setActiveNetworkInfo(connected
        ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        : null);
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /** The alarm pending for the app's action (its last part, "datacomclose"), or null. */
  protected ScheduledAlarm alarm(String action) {
    // Returns the first scheduled alarm whose PendingIntent holds exactly ACTION plus the given
    // part, so "btdisable" matches only ACTION + "btdisable".
    for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
      if ((ACTION + action).equals(shadowOf(a.operation).getSavedIntent().getAction())) {
        return a;
      }
    }
    return null;
  }

  protected void fire(String action) {
    // The alarm must be pending: alarm returns null otherwise, and that null is what fireAlarm
    // receives.
    shadowOf(alarmManager()).fireAlarm(alarm(action));
    idle();
  }

  protected long minutesAhead(ScheduledAlarm alarm) {
    // Adds half a minute before the integer division to round to the nearest minute: 59,990 ms
    // ahead gives (59,990 + 30,000) / 60,000 = 1, 89,999 ms also gives 1, and 90,000 ms gives 2.
    return (alarm.triggerAtTime - System.currentTimeMillis() + 30_000) / 60_000;
  }

  protected AlarmManager alarmManager() {
    return app.getSystemService(AlarmManager.class);
  }

  protected WifiManager wifi() {
    return app.getSystemService(WifiManager.class);
  }

  protected ConnectivityManager connectivity() {
    return app.getSystemService(ConnectivityManager.class);
  }

  /**
   * Broadcasts and posted work reach their receivers through the main looper, so this runs
   * everything due there before an assertion.
   */
  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Makes this host an Android 4.4W system, the last on which the app switches mobile data, with
   * the hidden switch that it reaches. Call before the service starts.
   */
  protected OldConnectivityManager useOldMobileDataSwitch() {
    OldConnectivityManager old = new OldConnectivityManager(app);
    ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.CONNECTIVITY_SERVICE, old);
    // SDK_INT is a static final, so it is written by reflection; 20 is the 4.4W level that the
    // method comment names.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
    return old;
  }

  /**
   * Holds the mobile-data switch in one field that starts true; tests read mobileData directly to
   * see what the app asked for.
   */
  public static class OldConnectivityManager extends ConnectivityManager {
    boolean mobileData = true;

    OldConnectivityManager(Context context) {
      // IConnectivityManager.Default is the generated binder class whose methods return default
      // values, so calls not overridden here reach no real service.
      super(context, new android.net.IConnectivityManager.Default());
    }

    public void setMobileDataEnabled(boolean enabled) {
      mobileData = enabled;
    }

    @Override
    public boolean getMobileDataEnabled() {
      return mobileData;
    }
  }
}
