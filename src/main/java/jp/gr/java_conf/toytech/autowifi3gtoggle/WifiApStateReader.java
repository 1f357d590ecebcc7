/*
 * Reads the Wi-Fi hotspot state by calling the hidden getWifiApState of WifiManager through
 * reflection; init caches the manager and the method once, before any reads.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiApStateReader{
  private static WifiManager wifiManager = null;
  private static Class wifiManagerClass = null;
  private static Method getWifiApStateMethod = null;

  // テザリングの状態を返す。取得できない場合は-1
  public static int getWifiApState(){
    // Stays -1 if init never ran or the call fails, since a null method or a non-numeric result
    // throws into the catch below.
    int returnVal = -1;  
    try{
      Object returnedObject = getWifiApStateMethod.invoke(wifiManager);
      returnVal = new Integer(returnedObject.toString());
    }catch (Exception e){
      e.printStackTrace();
    }
    return returnVal;
  }

  public static void init(Context context){
    // Runs its body only once, with no API-level limit.
    if (wifiManager == null){
      wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      try {
        wifiManagerClass = Class.forName(wifiManager.getClass().getName());
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        getWifiApStateMethod = wifiManagerClass.getDeclaredMethod("getWifiApState");
        getWifiApStateMethod.setAccessible(true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
