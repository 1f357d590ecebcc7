/*
 * Shows the preferences screen, with an AdMob banner pinned to the bottom when Google Play
 * services are available. onCreate builds the screen and registers the activity as a preference
 * listener. onResume and each "srv_on" change call updateServiceState, which asks ActivityManager
 * whether the service runs and acts only when that differs from the preference. The ad view
 * follows the activity through pause, resume and destroy.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

/**
 * Settings screen that keeps MobileDataComCtlService running or stopped to match "srv_on". While
 * the service runs, it also passes every other preference change on to NetworkToggleController.
 */
public class MobileDataComCtlPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate, and read by updateServiceState and onSharedPreferenceChanged, which only
     * run after onCreate.
     */
    SharedPreferences prefs = null;

    /* AdMob Access */
    private AdView adView = null;
    private AdRequest adRequest = null;
    private boolean adsAvailable = false;


    /**
     * Starting is skipped when the service already runs, so a running service does not get another
     * onStartCommand on every resume. Stopping is skipped when it is not running.
     */
    private void updateServiceState() {
        boolean servicePref = prefs.getBoolean("srv_on", false);
        String serviceClass = MobileDataComCtlService.class.getCanonicalName();
        if (servicePref == true) {
            if (isServiceRunning(serviceClass) == false) {
                Intent intent = new Intent(getBaseContext(),
                        MobileDataComCtlService.class);
                startService(intent);
            }
        } else {
            if (isServiceRunning(serviceClass) == true) {
                Intent intent = new Intent(getBaseContext(),
                        MobileDataComCtlService.class);
                stopService(intent);
            }
        }
    }

    /**
     * Compares the canonical name of the service class with each running service's class name. For
     * a top-level class the two forms are equal, so the match works. Integer.MAX_VALUE keeps the
     * list from being cut short.
     */
    private boolean isServiceRunning(String className) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo service : services) {
            if (className.equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }


    /* for AdMob */
    private void checkPlayServices() {
        int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any other result, such as Play services missing or needing an update, turns ads off.
        if (ret == ConnectionResult.SUCCESS) {
            adsAvailable = true;
        } else {
            adsAvailable = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MobileDataComCtlPreferenceActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        // プリファレンスの呼び出し
		addPreferencesFromResource(R.xml.preferences1);

        // adView is created only when Play services are available here, and adsAvailable is checked
        // again on resume, so every later adView call is guarded by both.
        checkPlayServices();
        /* init admob */
        if(adsAvailable){
            adView = new AdView(this);
            adRequest = new AdRequest.Builder()
                    .tagForChildDirectedTreatment(true)
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("C0F385CC3F36F7CDF1C8AB19823F2E14")
                    .addTestDevice("F195F562F3429AAD821BCC33D16FF308")
                    .addTestDevice("F8DFFAB15843C3B6786965204334C158")
                    .build();
            adView.setVisibility(View.VISIBLE);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.BANNER);
            adView.setBackgroundColor(Color.BLACK);
            LayoutParams adLayoutParams = new LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(adLayoutParams);
            LinearLayout adLayout = new LinearLayout(this);
            adLayout.addView(adView);
            adLayout.setGravity(Gravity.BOTTOM);
            this.addContentView(
                    adLayout,
                    new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            adView.loadAd(adRequest);
        }

        // Registered after setup and unregistered in onDestroy, so no change reaches a destroyed
        // activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    protected void onDestroy() {
        Log.d("MobileDataComCtlPreferenceActivity", "onDestroy()");
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        if(adsAvailable && adView != null){
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        if(adsAvailable && adView != null){
            adView.pause();
        }
        super.onPause();
    }
    @Override
    protected void onResume() {
        Log.d("MobileDataComCtlPreferenceActivity","onResume()");
        super.onResume();
        // Play services can change while the activity is in the background, so availability is
        // checked again before the ad view resumes.
        this.checkPlayServices();
        if(adsAvailable && adView != null){
            adView.resume();
        }
        // Brings the service in line with "srv_on" each time the screen returns, for example if
        // the service stopped while the preference stayed true.
        updateServiceState();
    }

	/*
     * (非 Javadoc)
	 * @see
	 * android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged
	 * (android.content.SharedPreferences, java.lang.String)
	 */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only "srv_on" starts or stops the service. Any other key is reloaded only while the
        // service runs, because the service's onCreate is what fills NetworkToggleController's managers
        // and context.
        if (key.equals("srv_on")) {
            // Starting the service runs its onStartCommand, which loads the preferences itself, so
            // no loadPreferences call is needed on this path.
            updateServiceState();
        } else {
            String serviceClass = MobileDataComCtlService.class.getCanonicalName();
            if (isServiceRunning(serviceClass) == true) {
                NetworkToggleController.loadPreferences(prefs);
            }
        }
    }
}
