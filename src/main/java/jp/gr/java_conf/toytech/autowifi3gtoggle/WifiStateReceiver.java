/*
 * Routes Wi-Fi, connectivity, hotspot and Bluetooth broadcasts to the static event handlers of
 * NetworkToggleController, keeping the latest parsed values in instance fields. Network-state
 * broadcasts are only logged; connection decisions come from connectivity broadcasts instead.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

public class WifiStateReceiver extends BroadcastReceiver {
  String action;
  NetworkInfo networkInfo;
  int wifiState;
  int networkType;
  int apState;
  Bundle extras;

  @Override
  public void onReceive(Context context, Intent intent) {
    action = intent.getAction();
    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
      // WIFIの有効化通知を受け取る
      Log.d("WiFiStatReceiver", "WIFI_STATE_CHANGED_ACTION received!!");
      wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                     WifiManager.WIFI_STATE_UNKNOWN);
      // Only the enabled state is passed on, so the configured Wi-Fi lock can be taken once the
      // radio is up; all other states are ignored.
      if(wifiState == WifiManager.WIFI_STATE_ENABLED){
        NetworkToggleController.onWifiEnabled();
      }
    } else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
      // ネットワークの接続状態変化を受け取る（ログ出力のみ）
      Log.d("WiFiStatReceiver", "NETWORK_STATE_CHANGED_ACTION received!!");
      extras = intent.getExtras();
      if (extras != null) {
        networkInfo = extras
            .getParcelable(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
          if (networkInfo.isConnected()) {
            Log.d("WiFiStatReceiver", "WiFi Connected!!");
          } else {
            Log.d("WiFiStatReceiver", "WiFi Disconnected!!");
          }
        }
      }
    } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
      Log.d("WiFiStatReceiver", "CONNECTIVITY_ACTION received!!");
      // networkType is only logged. The Wi-Fi decision below asks the controller for the current
      // active network, so any connectivity change while off Wi-Fi, mobile ones included, goes to
      // onWifiDisconnected.
      networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE,
                      ConnectivityManager.TYPE_DUMMY);
      Log.d("WiFiStatReceiver", "NWTYPE:"+networkType);
      if(NetworkToggleController.isOnWifi()){
        Log.d("WiFiStatReceiver", "WiFi Connected!!");
        NetworkToggleController.onWifiConnected();
      } else {
        Log.d("WiFiStatReceiver", "WiFi Disconnected!!");
        NetworkToggleController.onWifiDisconnected();
      }
    }  else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)){ 
      // テザリングの状態遷移を受け取る
      Log.d("WiFiStatReceiver", "WIFI_AP_STATE_CHANGED_ACTION received!!");
      // The action, the extra key and the value 11 are written literally here. 11 is the value
      // that isHotspotActive of the controller treats as disabled; other states are only logged.
      apState = intent.getIntExtra("wifi_state", -1);
      Log.d("WiFiStatReceiver", "WIFI AP STATE(Extra)="+apState);
      if(apState == 11){
        // テザリングが無効(11)になったら再評価する
        NetworkToggleController.onHotspotDisabled();
      }
    }  else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
      Log.d("WiFiStatReceiver", "android.bluetooth.adapter.action.STATE_CHANGED received!!");
      // Both Bluetooth broadcasts re-read the adapter and profile states instead of using the
      // intent extras.
      NetworkToggleController.updateBluetoothState();
    }  else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
      Log.d("WiFiStatReceiver", "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED received!!");
      NetworkToggleController.updateBluetoothState();
    }
  }
}
