/*
 * Runs the network-toggling logic for as long as it is started. onCreate initialises the helper
 * classes and hands the system managers and application context to NetworkToggleController. It
 * then registers receivers for screen, alarm, network, Bluetooth and power broadcasts, plus MMS
 * push when enabled. It may also go foreground with a notification that opens the settings screen.
 * Each onStartCommand reloads preferences and sets userOverride from whether external power is
 * plugged in. onDestroy cancels alarms, unregisters the receivers and clears the static managers,
 * so NetworkToggleController holds them only while the service exists.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Started, non-bound service. It fills the static fields of NetworkToggleController with system managers
 * and registers the broadcast receivers that drive it.
 */
public class MobileDataComCtlService extends Service {
    /**
     * Read in onCreate for the WAP push and foreground options, and handed to
     * NetworkToggleController on each start command.
     */
    private SharedPreferences prefs = null;
    private AlarmManager alarmManager = null;
    private PowerManager powerManager = null;
    private WifiManager wifiManager = null;
    private ConnectivityManager connectivityManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BroadcastReceiver screenReceiver = null;
    private BroadcastReceiver extraReceiver = null;
    private BroadcastReceiver alarmReceiver = null;
    private BroadcastReceiver networkReceiver = null;
    private BroadcastReceiver powerReceiver = null;
    private Notification notification = null;
    private IntentFilter batteryFilter;
    private Intent batteryStatus;
    /**
     * Defaults to true, like the "frg_opt" default in loadOptions. It is read only in onCreate, so
     * a change takes effect only when the service is created again.
     */
    private boolean foregroundEnabled = true;

    private void loadOptions() {
        // prefs is set in onCreate before loadOptions runs. Without it, the default true is kept.
        if (prefs != null) {
            foregroundEnabled = prefs.getBoolean("frg_opt", true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("MobileDataComCtlService", "onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // MobileDataToggleの初期化
        MobileDataToggle.init(this);
        BackgroundDataUtil.initPolicyManager();

        WifiApStateReader.init(this);


        // データ通信状態の監視開始
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // These fields are assigned before any receiver below is registered, so they are set by
        // the time a broadcast reaches NetworkToggleController.
        NetworkToggleController.alarmManager = alarmManager;
        NetworkToggleController.powerManager = powerManager;
        NetworkToggleController.wifiManager = wifiManager;
        NetworkToggleController.connectivityManager = connectivityManager;
        NetworkToggleController.bluetoothAdapter = bluetoothAdapter;


        NetworkToggleController.context = getApplicationContext();
        NetworkToggleController.contentResolver = getContentResolver();

        // ACTION_SCREEN_ON/OFFの受信
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, filter);


        // These four actions must match the strings AlarmReceiver compares. An action missing here
        // would never reach it.
        IntentFilter filterTimer = new IntentFilter("jp.gr.java_conf.toytech.autowifi3gtoggle.smswindowclose");

        filterTimer.addAction("jp.gr.java_conf.toytech.autowifi3gtoggle.datacomclose");
        filterTimer.addAction("jp.gr.java_conf.toytech.autowifi3gtoggle.wifichk");
        filterTimer.addAction("jp.gr.java_conf.toytech.autowifi3gtoggle.btdisable");

        alarmReceiver = new AlarmReceiver();
        registerReceiver(alarmReceiver, filterTimer);


        IntentFilter filterNetwork = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        /* tethering */
        filterNetwork.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filterNetwork.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        /* bluetooth */
        filterNetwork.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filterNetwork.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        networkReceiver = new WifiStateReceiver();
        registerReceiver(networkReceiver, filterNetwork);

        IntentFilter filterPower = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filterPower.addAction(Intent.ACTION_POWER_DISCONNECTED);
        powerReceiver = new PowerReceiver();
        registerReceiver(powerReceiver, filterPower);

        // MMS通知(WAP PUSH)の受信: モバイルデータ通信の一時許可
        if (prefs.getBoolean("wappushdetect2", false)) {
            extraReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("MobileDataComCtlService", "WAP_PUSH_RECEIVED");
                    NetworkToggleController.onWapPushReceived();
                }
            };
            try {
                // The two-argument filter adds a MIME type, so only MMS-type WAP pushes match. A
                // malformed type leaves extraReceiver null, which onDestroy checks before
                // unregistering.
                registerReceiver(extraReceiver, new IntentFilter(
                        "android.provider.Telephony.WAP_PUSH_RECEIVED", "application/vnd.wap.mms-message"));
            } catch (IntentFilter.MalformedMimeTypeException e) {
                extraReceiver = null;
            }
        }

        // Used in onStartCommand with a null receiver, which only returns the last sticky battery
        // broadcast and registers nothing.
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);


        /* foreground option */
        loadOptions();

        notification = new Notification(R.drawable.ic_launcher2, getResources().getString(R.string.ForeGroundNotification), System.currentTimeMillis());

        Intent notificationIntent = new Intent(getApplicationContext(), MobileDataComCtlPreferenceActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        // Tapping the notification opens the settings activity.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        notification.setLatestEventInfo(getApplicationContext(),
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.ForeGroundNotificationContent),
                contentIntent);

        Toast.makeText(getApplicationContext(), getResources().getString(R.string.startsrv), Toast.LENGTH_SHORT).show();
        if (foregroundEnabled) {
            try {
                // Id 1 identifies the notification. If startForeground throws, the service keeps
                // running in the background and the notification is dropped.
                startForeground(1, notification);
                Log.d("MobileDataComCtlService", "setForeground.");
            } catch (Exception e) {
                Log.e("MobileDataComCtlService", "Fail to setForeground.");
                notification = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pending alarms are cancelled before the NetworkToggleController managers below are cleared.
        NetworkToggleController.cancelAllAlarms();

        unregisterReceiver(screenReceiver);
        screenReceiver = null;
        if (extraReceiver != null) {
            unregisterReceiver(extraReceiver);
            extraReceiver = null;
        }

        unregisterReceiver(alarmReceiver);
        alarmReceiver = null;

        unregisterReceiver(networkReceiver);
        networkReceiver = null;

        unregisterReceiver(powerReceiver);

        NetworkToggleController.alarmManager = null;
        NetworkToggleController.powerManager = null;
        NetworkToggleController.wifiManager = null;
        NetworkToggleController.connectivityManager = null;
        NetworkToggleController.context = null;
        NetworkToggleController.bluetoothAdapter = null;
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.endsrv), Toast.LENGTH_SHORT).show();
        super.onDestroy();
        Log.d("MobileDataComCtlService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MobileDataComCtlService", "onStartCommand");

        // プリファレンスの読み出し
        NetworkToggleController.loadPreferences(prefs);

        // 外部電源の接続状態
        batteryStatus = registerReceiver(null, batteryFilter);
        if(batteryStatus != null){
            // EXTRA_PLUGGED is 0 on battery and nonzero for any charger type, so a USB connection,
            // for example, sets userOverride to true. A missing sticky intent counts as unplugged.
            if(batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED,0) == 0){
                NetworkToggleController.userOverride = false;
            } else {
                NetworkToggleController.userOverride = true;
            }
        } else {
            NetworkToggleController.userOverride = false;
        }

        Log.d("MobileDataComCtlService", "Ext Power = " + NetworkToggleController.userOverride);

        // Cleared on every start command, including a restart by the system.
        NetworkToggleController.wifiDisabledAt = 0;

        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // never reads its intent, so the null intent of such a restart does no harm.
        return START_STICKY;
    }

}
