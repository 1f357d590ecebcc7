/*
 * Decides, from the screen, Wi-Fi, hotspot and Bluetooth states, whether to switch mobile data,
 * master auto-sync, background data restriction, the Wi-Fi sleep policy, Wi-Fi itself and
 * Bluetooth. All state lives in static fields shared by every caller, and the manager and context
 * fields are filled from outside; most handlers do nothing while context is null. Handlers cancel
 * or arm AlarmManager timers and then call applyNetworkState, with 0 only from screen-on and -1
 * from reevaluate. Each pending timer is held as a PendingIntent field so it can be cancelled, and
 * the handler for a fired timer nulls that field.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;
import java.util.Set;

// 画面・WiFi・テザリング・Bluetoothの状態に応じて
// モバイルデータ通信、自動同期、WiFi、Bluetoothを制御する。
// - 各イベントからはタイマーの設定/解除後にreevaluate()が呼ばれる
// - applyNetworkState()が現在の状態から何をすべきかを判断する
public class NetworkToggleController {
  public static AlarmManager alarmManager = null;
  public static PowerManager powerManager = null;
  public static WifiManager wifiManager = null;
  private static WifiManager.WifiLock wifiLock = null;
  private static String wifiLockMode = null;
  public static BluetoothAdapter bluetoothAdapter = null;
  public static ConnectivityManager connectivityManager = null;
  public static Context context = null;
  public static ContentResolver contentResolver = null;

  // WifiCheckTimer関連
  private static boolean wifiCheckTimerRunning = false;
  private static boolean wifiJustEnabled = false; // 画面ON時にWiFiを有効化した場合のみtrue

  // プリファレンス対応
  private static boolean ctlDataCom = false;
  private static boolean ctlDataSync = false;
  public static boolean useWapPushDetector = false;
  /**
   * Minutes between screen-off or a Wi-Fi change and the delayed re-evaluation; 0 makes those
   * events re-evaluate at once.
   */
  private static int dataComClosePeriod = 1;
  /**
   * Minutes that mobile data stays allowed after an MMS notification.
   */
  public static int pushWindowPeriod = 3;
  private static boolean disableDataComWhenWifiConnected = true;
  private static boolean skipScreenOnCheck = false;
  private static boolean syncOnlyOnWifi = false;
  private static boolean ctlBackgroundData = false;
  private static boolean ctlWifiSleep = false;
  private static boolean ctlWifiOnOff = false;
  private static boolean ctlWifiOnOffOpt = false;
  private static boolean btAutoDisable = false;

  // ユーザ操作対応
  public static boolean userOverride = false;

  // PendingIntent関連
  private static PendingIntent dataComPendingIntent = null;
  private static PendingIntent dataCloseIntent = null;
  private static PendingIntent wifiCheckIntent = null;
  private static PendingIntent btDisableIntent = null;

  // Wifiを無効化してから再度有効化するまでのガード時間
  private static long wifiOnGuardTime = 0;
  /**
   * SystemClock.elapsedRealtime() in milliseconds when disableWifi last ran; while it is still 0
   * the guard in enableWifi is measured from boot.
   */
  public static long wifiDisabledAt = 0L;
  private static long nowElapsed = 0;
  
  /**
   * Becomes true only after updateBluetoothState has seen the adapter fully on, so the first
   * on-state check with no device connected can arm the disable timer.
   */
  public static boolean btOn = false;
  public static boolean reserveFlag = false;
  private static int btState = 0;

  public static boolean spareFlag = false;
  private static Set spareSet = null;

  /**
   * Previous profile-connected result, so updateBluetoothState reacts to changes rather than to
   * the current level.
   */
  private static boolean btWasConnected = false;
  private static boolean btConnected = false;
  /**
   * Minutes before the adapter is switched off once no profile is connected.
   */
  private static int btDisableDelayMinutes = 10;

  private static NetworkInfo activeNetworkInfo = null;

  private static int wifiApState = 0;
  private static int currentSleepPolicy = 0;
  private static int targetSleepPolicy = 0;
  private static int healthConnState = 0;
  private static int a2dpConnState = 0;
  private static int headsetConnState = 0;

  // 登録済みのアラームをすべて解除する
  public static void cancelAllAlarms(){
    if(dataComPendingIntent != null){
      alarmManager.cancel(dataComPendingIntent);
      dataComPendingIntent = null;
    }
    if(dataCloseIntent != null){
      alarmManager.cancel(dataCloseIntent);
      dataCloseIntent = null;
    }
    if(wifiCheckIntent != null){
      alarmManager.cancel(wifiCheckIntent);
      wifiCheckIntent = null;
      // The check flag is cleared together with its intent so that applyNetworkState can arm a new
      // check later.
      wifiCheckTimerRunning = false;
    }
    if(btDisableIntent != null){
      alarmManager.cancel(btDisableIntent);
      btDisableIntent = null;
    }
  }

  // ネットワーク状態に基づいて何をすべきかを判断し、設定を変更する
  // triggerが0のとき（画面ON時）はWiFiが無効なら有効化する
  private static void applyNetworkState(int trigger){
    // Read once per pass; an active hotspot blocks the screen-off data cut, the sleep policy and
    // Wi-Fi switching below.
    boolean hotspotActive = isHotspotActive();

    // モバイルデータ通信の強制的なDisable/Enableの制御
    if (ctlDataCom
        || disableDataComWhenWifiConnected)
    {
      // Data goes off when connected to Wi-Fi with that option set, or, under ctlDataCom, while
      // the screen is off with no hotspot and no MMS window open; every other case turns it back
      // on. Example: ctlDataCom set, screen off, no Wi-Fi and restorePending true give enable;
      // once resumeDataComControl clears the flag, the next pass disables data.
      if((disableDataComWhenWifiConnected && isOnWifi())
         || (ctlDataCom && !powerManager.isScreenOn()
             && !hotspotActive
             && !restorePending)
        )
      {
        // Checking first avoids the setter, which may retry and sleep for up to about a second,
        // when the state already matches.
        if (MobileDataToggle.isMobileDataEnabled()){
          MobileDataToggle.setMobileDataEnabled(false);
          Log.d("MobileDataComCtlLogic", "Mobile Data Communication Disabled!!");
        }
      }else{
        // 上記以外の場合、モバイルデータの強制無効化を解除する
        if (!MobileDataToggle.isMobileDataEnabled()){
          MobileDataToggle.setMobileDataEnabled(true);
          Log.d("MobileDataComCtlLogic", "Mobile Data Communication Enabled!!");
        }
      }
    }

    // Wi-Fi is kept up during sleep only while it is the active network; otherwise the default
    // policy is restored.
    if(ctlWifiSleep && !hotspotActive){
      if(isOnWifi()){
        targetSleepPolicy=Settings.System.WIFI_SLEEP_POLICY_NEVER;
      }else{
        targetSleepPolicy=Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
      }
      try{
        // If the setting does not exist, SettingNotFoundException is thrown and nothing is
        // written.
        currentSleepPolicy = Settings.System.getInt(
          contentResolver
          , Settings.System.WIFI_SLEEP_POLICY
          );
        Log.d("MobileDataComCtlLogic", "Current WiFi Sleep Policy=" + currentSleepPolicy);
        // 設定値の変更が必要な時だけ書き込む
        if (currentSleepPolicy != targetSleepPolicy) {
          Settings.System.putInt(
            contentResolver
            , Settings.System.WIFI_SLEEP_POLICY
            , targetSleepPolicy
            );
          Log.d("MobileDataComCtlLogic", "Change WiFI Sleep Policy to " + targetSleepPolicy);
        }
      }catch (Settings.SettingNotFoundException e) {;}
    }

    // Screen state is read live rather than taken from trigger, so a re-evaluation with the screen
    // on also takes this branch, only without switching Wi-Fi on.
    if(powerManager.isScreenOn()){
      // 画面ON時の処理
      // 自動同期制御が有効で、自動同期状態がOFFだったらONにする（WiFi接続時のみの設定ならWiFi接続中に限る）。
      if(ctlDataSync
        && (!syncOnlyOnWifi || isOnWifi())
        && !ContentResolver.getMasterSyncAutomatically()
        ){
        ContentResolver.setMasterSyncAutomatically(true);
        Log.d("MobileDataComCtlLogic", "Master Sync Setting Enabled!!");
        Log.d("MobileDataComCtlLogic", "   Sync Setting=" + ContentResolver.getMasterSyncAutomatically());
      }
      // バックグランドデータ制御が有効で、制限がかかっていたら解除する。
      if(ctlBackgroundData
        && BackgroundDataUtil.getRestrictBackground()
       ){
        BackgroundDataUtil.setRestrictBackground(false);
        Log.d("MobileDataComCtlLogic", "Background Data Restriction Disable!!");
      }
      // Wifi状態の制御
      if(ctlWifiOnOff && !hotspotActive){
        // Re-takes the lock that onScreenOn releases just before it calls this method.
        if(wifiManager.isWifiEnabled()){
          acquireWifiLock();
        }
        // WIFIが切れていたら制御のためON
        if( !wifiManager.isWifiEnabled() &&
          trigger == 0
          ){
          // setWifiEnabled works asynchronously, so isWifiEnabled may still report false in the
          // check below; wifiJustEnabled marks the attempt for that check.
          enableWifi();
          wifiJustEnabled = true;
        }
        // WiFiが有効なのに接続されていなければ、1分後に接続状態をチェックする
        if(ctlWifiOnOffOpt
         && !wifiCheckTimerRunning
         && ( wifiManager.isWifiEnabled() || wifiJustEnabled )
         && !isOnWifi()
        ){
          // The one-minute check is armed only on screen-on passes where Wi-Fi is on or being
          // turned on but not connected, and only if no check is pending; onWifiCheckTimer then
          // turns an unconnected Wi-Fi off.
          Log.d("MobileDataComCtlLogic", "Wifi active check timer start!!");
          Intent i = new Intent("jp.gr.java_conf.toytech.autowifi3gtoggle.wifichk");
          wifiCheckIntent = PendingIntent.getBroadcast(context, 0, i, 0);
          Calendar c = Calendar.getInstance();
          c.setTimeInMillis(System.currentTimeMillis());  
          c.add(Calendar.MINUTE, 1);
          // AlarmManager.RTC does not wake the device, so an alarm that falls due during sleep is
          // delivered at the next wake.
          alarmManager.set(AlarmManager.RTC, c.getTimeInMillis(), wifiCheckIntent);
          wifiCheckTimerRunning = true;
        }
        // Cleared on every pass, so the mark only reaches the check within the same call.
        wifiJustEnabled = false;
      }
    }else{
      // 画面OFF時の処理
      // 自動同期制御が有効で、自動同期状態がONだったらOFFにする（ユーザ操作中を除く）。
      if(ctlDataSync
        && ContentResolver.getMasterSyncAutomatically()
        && !userOverride
        ){
        // userOverride keeps sync on while the user is operating the device.
        ContentResolver.setMasterSyncAutomatically(false);
        Log.d("MobileDataComCtlLogic", "Master Sync Setting Disabled!!");
        Log.d("MobileDataComCtlLogic", "   Sync Setting=" + ContentResolver.getMasterSyncAutomatically());
      }
      // バックグランドデータ制御が有効で、制限がかかっていなければ制限する。
      if(ctlBackgroundData
        && !BackgroundDataUtil.getRestrictBackground()
       ){
        BackgroundDataUtil.setRestrictBackground(true);
        Log.d("MobileDataComCtlLogic", "Background Data Restriction Enabled!!");
      }
      // Wifi状態の制御
      if(ctlWifiOnOff && !hotspotActive){
        // WiFiが有効なのに接続されていなければWiFiをオフにする
        if (wifiManager.isWifiEnabled() && !isOnWifi()){
          // Only an enabled but unconnected Wi-Fi is switched off; a connected one stays on
          // through screen-off.
          disableWifi();
        }
      }
    }
  }

  /**
   * Reads every preference into the static fields, rebuilds the Wi-Fi lock and, when context is
   * set, applies the result at once.
   */
  public static void loadPreferences(SharedPreferences prefs){
    ctlDataCom = prefs.getBoolean("ctl_data_com", false);
    Log.d("MobileDataComCtlLogic", "ctl_data_com=" + ctlDataCom);
    ctlDataSync = prefs.getBoolean("ctl_data_sync", false);
    Log.d("MobileDataComCtlLogic", "ctl_data_sync=" + ctlDataSync);
    ctlBackgroundData = prefs.getBoolean("ctl_bg_data", false);
    Log.d("MobileDataComCtlLogic", "ctl_bg_data=" + ctlBackgroundData );
    useWapPushDetector = prefs.getBoolean("wappushdetect2", false);
    Log.d("MobileDataComCtlLogic", "use_wappushdetector2=" + useWapPushDetector);
    // These settings are stored as strings. A value that is no number, such as an emptied field,
    // counts as the default.
    try{
      dataComClosePeriod = Integer.parseInt(prefs.getString("datacom_close_period", Integer.toString(1))); // Default 1
    }catch (NumberFormatException e){dataComClosePeriod = 1;}
    Log.d("MobileDataComCtlLogic", "datacom_close_period=" + dataComClosePeriod);
    try{
      pushWindowPeriod = Integer.parseInt(prefs.getString("pushwinperiod", Integer.toString(3)));
    }catch (NumberFormatException e){pushWindowPeriod = 3;}
    Log.d("MobileDataComCtlLogic", "com_window_by_sms_period=" + pushWindowPeriod);
    disableDataComWhenWifiConnected = prefs.getBoolean("disable_datacom_when_wifi_connected", true);
    Log.d("MobileDataComCtlLogic", "disable_datacom_when_wifi_connected=" + disableDataComWhenWifiConnected );
    syncOnlyOnWifi = prefs.getBoolean("enable_data_sync_when_wifi_connected_only", false);
    Log.d("MobileDataComCtlLogic", "enable_data_sync_when_wifi_connected_only=" + syncOnlyOnWifi );
    ctlWifiSleep = prefs.getBoolean("wifi_sleep_ctl", false);
    Log.d("MobileDataComCtlLogic", "wifi_sleep_ctl=" + ctlWifiSleep );
    ctlWifiOnOff = prefs.getBoolean("wifi_onoff_ctl", false);
    Log.d("MobileDataComCtlLogic", "wifi_onoff_ctl=" + ctlWifiOnOff );
    ctlWifiOnOffOpt = prefs.getBoolean("wifi_onoff_ctl_opt", false);
    Log.d("MobileDataComCtlLogic", "wifi_onoff_ctl_opt=" + ctlWifiOnOffOpt );
    if(wifiLock != null){
      releaseWifiLock(); // 作り直す前に既存のロックを解放する
    }
    wifiLock = null;
    // Any other mode value, including the default OFF, leaves wifiLock null, so acquire and
    // release do nothing. A new lock is not taken here but on the next acquireWifiLock call.
    wifiLockMode = prefs.getString("wflk", "OFF") ;
    Log.d("MobileDataComCtlLogic", "wifilock=" + wifiLockMode );
    if(wifiLockMode.equals("FULL")){
      try{
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDataComCtlLogic:WifiLock full");
      }catch (Exception e){;}
    }else if(wifiLockMode.equals("FULL_HIGH")){
      try{
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MobileDataComCtlLogic:WifiLock full_high");
      }catch (Exception e){;}
    }else if(wifiLockMode.equals("SCAN_ONLY")){
      try{
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "MobileDataComCtlLogic:WifiLock scan_only");
      }catch (Exception e){;}
    }
    try{
      // Milliseconds, compared with elapsedRealtime differences in enableWifi.
      wifiOnGuardTime = Long.parseLong(prefs.getString("wifion_guard_time", Long.toString(0))); // Default 0
    }catch (NumberFormatException e){wifiOnGuardTime = 0;}
    Log.d("MobileDataComCtlLogic", "wifion_guard_time=" + wifiOnGuardTime);
    
    btAutoDisable = prefs.getBoolean("bt_at_disable", false);
    Log.d("MobileDataComCtlLogic", "bt_auto_disable=" + btAutoDisable );
    // プリファレンス変更時にその設定で動作を合わせるために、
    // 一度reevaluate()をコールしておく。
    // contextがnullの状態で呼ばれるケースがあるので、
    // contextがnullでない場合のみコールする。
    if(context != null){
      reevaluate();
    }

    // Bluetoothの状態を改めてチェックする
    if (context != null){
      // Resetting btOn turns a check with the adapter on and no device connected into a falling
      // edge: (btWasConnected || !btOn) && !btConnected is true, so the disable timer is armed.
      NetworkToggleController.btOn = false;
      updateBluetoothState();
    }
  }

  // ユーザ操作中か否かを設定する
  public static void setUserOverride(boolean override){
    userOverride = override;
    // Ending an override does not re-evaluate at once. The data-close alarm applies the rules
    // after dataComClosePeriod minutes, or right away when that period is 0.
    if(userOverride == true){
      // ユーザ操作状態になったら再評価を行う。
      reevaluate();
    }else{
      // ユーザ操作状態が解除された時はスケジュールを設定する
      scheduleDataClose();
    }
  }

  // ◆MMS通知(WAP PUSH)受信で着火
  // pushWindowPeriod分だけモバイルデータ通信を許可し、smswindowcloseで元に戻す
  public static void onWapPushReceived(){
    // A second notification cancels the pending window alarm and restarts the full period. With
    // pushWindowPeriod 3, pushes at minute 0 and minute 2 keep data allowed until minute 5.
    if(context != null && useWapPushDetector){
      if(dataComPendingIntent != null){
        alarmManager.cancel(dataComPendingIntent);
      }
      // Set before reevaluate, so that pass sees the window open and enables data even with the
      // screen off.
      restorePending = true;
      Intent i = new Intent("jp.gr.java_conf.toytech.autowifi3gtoggle.smswindowclose");
      dataComPendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(System.currentTimeMillis());
      c.add(Calendar.MINUTE, pushWindowPeriod);
      alarmManager.set(AlarmManager.RTC, c.getTimeInMillis(), dataComPendingIntent);
      Log.d("MobileDataComCtlLogic", "MMS received: data window opened!!");
      reevaluate();
    }
  }

  // PendingIntentで呼ばれるケース
  public static void resumeDataComControl(){
    if(context != null){
      // Acts only while a window is open, so an alarm arriving after the flag was cleared changes
      // nothing.
      if( restorePending == true){
        restorePending = false;
        dataComPendingIntent = null;
        reevaluate();
      }
    }
  }

  // ◆スクリーンOnで着火
  public static void onScreenOn(){
    if(context != null){
      // データ通信切断のタイマーが動いていたら止める
      if(dataCloseIntent != null){
        alarmManager.cancel(dataCloseIntent);
        dataCloseIntent = null;
      }
      // Releasing first lets applyNetworkState re-take the lock only when Wi-Fi control is on and
      // Wi-Fi is enabled.
      releaseWifiLock();
      if(!skipScreenOnCheck){
        applyNetworkState(0);
      }
    }
  }

  // ◆スクリーンOffで着火
  public static void onScreenOff(){
    if(context != null){
      // WifiCheckTimerが画面Off後にWifiOffを実行しないように止める
      cancelWifiCheckTimer();
      // Holds the configured lock while the screen is off; onScreenOn and disableWifi release it.
      acquireWifiLock(); 
      // With a period of 0 the screen-off rules apply now; otherwise mobile data and Wi-Fi stay as
      // they are until the data-close alarm fires.
      if(dataComClosePeriod == 0){
        reevaluate();
      }else{
        scheduleDataClose();
      }
    }
  }

  public static void onDataCloseTimer(){
    if(context != null){
      // IMPORTANT!
      dataCloseIntent = null;
      reevaluate();
    }
  }

  // ◆WifiCheckTimerを停止する
  // スクリーンOff時や、Wifi接続時にWifiCheckTimerを停止する
  public static void cancelWifiCheckTimer(){
    if(wifiCheckIntent != null){
      Log.d("MobileDataComCtlLogic", "wificheck_pintent canceld");
      alarmManager.cancel(wifiCheckIntent);
      wifiCheckIntent = null;
      wifiCheckTimerRunning = false;
    }
  }

  // ◆WifiCheckTimerにより着火
  public static void onWifiCheckTimer(){
    // IMPORTANT!
    wifiCheckIntent = null;
    // Clearing both lets the next screen-on pass arm a new check. Unlike the other handlers, this
    // one does not test context.
    wifiCheckTimerRunning = false;
    // オプションが指定されていてWifi接続状態でなければ
    // Wifiを落とす。
    if(ctlWifiOnOffOpt
       && wifiManager.isWifiEnabled() 
       && !isOnWifi())
    {
      // Wi-Fi that connected during the minute is left on.
      disableWifi();
    }
  }

  // ◆WifiConnectで着火
  public static void onWifiConnected(){
    if(context != null){
      // A connection ends the need for the one-minute check.
      cancelWifiCheckTimer();
      if(dataComClosePeriod == 0){
        // すぐにやる場合はreeval
        reevaluate();
      }else{
        scheduleDataClose();
      }
    }
  }

  // ◆WifiEnableで着火
  public static void onWifiEnabled(){
    acquireWifiLock(); 
  }

  // ◆WifiDisconnectで着火
  public static void onWifiDisconnected(){
    if(context != null){
      if(dataComClosePeriod == 0){
        reevaluate();
      }else{
        // With the screen on, mobile data is restored at once after Wi-Fi is lost; with it off,
        // the change waits for the data-close alarm.
        if(!powerManager.isScreenOn()){
          // ◆スクリーンOffだったらdataCloseのスケジュールを実行する
          scheduleDataClose();
        }else{
          reevaluate();
        }
      }
    }
  }

  // ◆テザリング操作で着火
  // WIFI_AP_STATE_CHANGED通知時に着火
  public static void onHotspotDisabled(){
    if(context != null){
      // The hotspot no longer blocks the rules in applyNetworkState, so they are applied again.
      reevaluate();
    }
  }

  /**
   * Also caches the queried NetworkInfo in activeNetworkInfo; a null active network counts as not
   * on Wi-Fi.
   */
  public static boolean isOnWifi(){
    // Activeなネットワーク情報を取得する
    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // WIFIアクセスポイントに接続状態か否かを返す
    return (activeNetworkInfo != null && activeNetworkInfo.getType()==ConnectivityManager.TYPE_WIFI);
  }

  public static void acquireWifiLock(){
    if(wifiLock != null){
      try{
        // The isHeld check avoids stacking acquisitions, because WifiLocks are reference-counted
        // by default.
        if(!wifiLock.isHeld()){
          Log.d("MobileDataComCtlLogic", "WifiLock:"+wifiLockMode+" acquired");
          wifiLock.acquire();
        }
      }catch (Exception e){;} 
    }
  }

  public static void releaseWifiLock(){
    if(wifiLock != null){
      try{
        if(wifiLock.isHeld()){
          Log.d("MobileDataComCtlLogic", "WifiLock:"+wifiLockMode+" released");
          wifiLock.release();
        }
      }catch (Exception e){;}
    }
  }

  public static void enableWifi(){
    // ユーザ操作中はすぐにEnableし、
    // それ以外は無効化からガード時間が経過した場合のみEnableする
    nowElapsed = SystemClock.elapsedRealtime();
    // Example with a guard of 60000 ms: disabled at elapsed 100000 and now at 130000 gives 30000,
    // which is below the guard, so Wi-Fi stays off. A guard of 0 always passes.
    if(userOverride == true
       ||  nowElapsed-wifiDisabledAt >= wifiOnGuardTime)
    {
      wifiManager.setWifiEnabled(true);
      Log.d("MobileDataComCtlLogic", "WiFi Enabled!!");
    }
  }

  public static void disableWifi(){
    // Wifiを無効化する前にWifiLockを解放する
    releaseWifiLock();
    wifiManager.setWifiEnabled(false);
    // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
    wifiDisabledAt = SystemClock.elapsedRealtime();
    Log.d("MobileDataComCtlLogic", "WiFi Disabled!!");
  }

  public static void updateBluetoothState(){
    // bt_auto_disableオプションがOffで
    // タイマーがONだったら，タイマを停止する
    if (!btAutoDisable && btDisableIntent != null){
      Log.d("MobileDataComCtlLogic", "btdisable timer canceled!!");
      alarmManager.cancel(btDisableIntent);
      btDisableIntent = null;
    }
    if (bluetoothAdapter != null){
      btState = bluetoothAdapter.getState();
      switch (btState){
        case BluetoothAdapter.STATE_ON:
          Log.d("MobileDataComCtlLogic", "Bluetooth: ON");
          if (btAutoDisable){
            healthConnState = bluetoothAdapter.getProfileConnectionState(
                           BluetoothProfile.HEALTH);
            a2dpConnState = bluetoothAdapter.getProfileConnectionState(
                          BluetoothProfile.A2DP);
            headsetConnState = bluetoothAdapter.getProfileConnectionState(
                          BluetoothProfile.HEADSET);
            Log.d("MobileDataComCtlLogic", " BT device conn stat[HEALTH]  = " + healthConnState);
            Log.d("MobileDataComCtlLogic", " BT device conn stat[A2DP]    = " + a2dpConnState);
            Log.d("MobileDataComCtlLogic", " BT device conn stat[HEADSET] = " + headsetConnState);
            // Any state other than disconnected counts as connected, so a connecting device also
            // stops the timer.
            if( healthConnState == BluetoothProfile.STATE_DISCONNECTED
              && a2dpConnState == BluetoothProfile.STATE_DISCONNECTED
              && headsetConnState == BluetoothProfile.STATE_DISCONNECTED){
              btConnected = false;
            }else{
              btConnected = true;
            }
            // Only a change from no device to some device cancels the timer. Only a change to no
            // device, or the first check after the adapter came on, arms it, and re-arming
            // replaces a pending timer so the delay restarts.
            if(btWasConnected==false && btConnected==true){
              Log.d("MobileDataComCtlLogic", "BT device all disconnected->BT device connected!!");
              if  (btDisableIntent != null){
                // タイマー起動中にプロファイルが接続されたらキャンセルする
                Log.d("MobileDataComCtlLogic", "btdisable timer canceled!!");
                alarmManager.cancel(btDisableIntent);
                btDisableIntent = null;
              }
            }else if((btWasConnected==true || btOn==false) && btConnected==false){
              Log.d("MobileDataComCtlLogic", "BT device connected->BT device all disconnected!!");
              // Bluetoothを無効化するタイマを設定する
              if (btDisableIntent != null){
                Log.d("MobileDataComCtlLogic", "bt disable timer canceled!!");
                alarmManager.cancel(btDisableIntent);
                btDisableIntent = null;
              }
              Intent i = new Intent("jp.gr.java_conf.toytech.autowifi3gtoggle.btdisable");
              btDisableIntent = PendingIntent.getBroadcast(context, 0, i, 0);
              Calendar c = Calendar.getInstance();
              c.setTimeInMillis(System.currentTimeMillis());  
              c.add(Calendar.MINUTE, btDisableDelayMinutes);
              alarmManager.set(AlarmManager.RTC, c.getTimeInMillis(), btDisableIntent);
              Log.d("MobileDataComCtlLogic", "bt disable timer set!!");
            }
            // 今回の接続状態を保存
            btWasConnected = btConnected;
            Log.d("MobileDataComCtlLogic", " BT device connection = " + btWasConnected );
          }
          // Set after the checks, so btOn is still false during the first on-state check.
          btOn = true;
          break;
        case BluetoothAdapter.STATE_OFF:
          btOn = false;
          Log.d("MobileDataComCtlLogic", "Bluetooth: OFF");
          if  (btDisableIntent != null){
            Log.d("MobileDataComCtlLogic", "btdisable timer canceled!!");
            alarmManager.cancel(btDisableIntent);
            btDisableIntent = null;
          }
          break;
        case BluetoothAdapter.STATE_TURNING_ON:
          btOn = false;
          Log.d("MobileDataComCtlLogic", "Bluetooth: TURNING ON");
          if  (btDisableIntent != null){
            Log.d("MobileDataComCtlLogic", "btdisable timer canceled!!");
            alarmManager.cancel(btDisableIntent);
            btDisableIntent = null;
          }
          break;
        // Only the flag changes here; a pending disable timer is left in place.
        case BluetoothAdapter.STATE_TURNING_OFF:
          btOn = false;
          Log.d("MobileDataComCtlLogic", "Bluetooth: TURNING OFF");
          break;
      }
    }
  }

  /**
   * Switches the adapter off unless it is already off, ignores any failure, and clears the timer
   * field in every case.
   */
  public static void disableBluetooth(){
    if (bluetoothAdapter != null){
      if(bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF){
        try{bluetoothAdapter.disable();}catch (Exception e){;}
      }
    }
    btDisableIntent = null;
  }

  private static boolean restorePending = false; // データ通信復帰のスケジュールがあることを示すフラグ
  /**
   * Replaces any pending close alarm, so repeated events push the deadline to dataComClosePeriod
   * minutes after the last one. It needs context and alarmManager to be set.
   */
  private static void scheduleDataClose() {
    // 既存のタイマーをキャンセルしてからセットし直す
    if(dataCloseIntent != null){
      alarmManager.cancel(dataCloseIntent);
      dataCloseIntent = null;
    }
    Intent i = new Intent("jp.gr.java_conf.toytech.autowifi3gtoggle.datacomclose");
    dataCloseIntent = PendingIntent.getBroadcast(context, 0, i, 0);
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(System.currentTimeMillis());  
    c.add(Calendar.MINUTE, dataComClosePeriod);
    alarmManager.set(AlarmManager.RTC, c.getTimeInMillis(), dataCloseIntent);
  }

  private static void reevaluate(){
    // -1 marks a pass that screen-on did not cause, so it never turns Wi-Fi on.
    applyNetworkState(-1);
  }

  // テザリングが無効(11)以外の状態ならtrueを返す
  private static boolean isHotspotActive(){
      // Any value other than 11, including the -1 that WifiApStateReader returns when it cannot
      // read the state, counts as active.
      wifiApState = WifiApStateReader.getWifiApState();
      if(wifiApState != 11){
        return true;
      }else{
        return false;
      }
  }

}
