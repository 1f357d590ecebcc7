/*
 * Switches the mobile data setting through reflection on the hidden setMobileDataEnabled and
 * getMobileDataEnabled methods of ConnectivityManager, which init looks up once and caches in
 * static fields. Both public calls act only below Lollipop, which matches init's range of API 20
 * and lower. On newer releases the setter does nothing and the getter reports false.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.lang.reflect.Method;

public class MobileDataToggle {
  private static ConnectivityManager connectivityManager = null;
  private static Class connectivityClass = null;
  private static Method setMobileDataMethod = null;
  private static Method getMobileDataMethod = null;
  private static int retryCount=0;

  /**
   * Runs its body only on the first call, because it sets connectivityManager. A failed lookup
   * leaves the method fields null, and later invokes then throw into their own catch blocks
   * instead of crashing.
   */
  public static void init(Context context){
    // API 20以下のみ、リフレクションでモバイルデータ切替用のメソッドを取得する
    if ((connectivityManager == null) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)){
      connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
          connectivityClass = Class.forName(connectivityManager.getClass().getName());
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          setMobileDataMethod = connectivityClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
          setMobileDataMethod.setAccessible(true);
          getMobileDataMethod = connectivityClass.getDeclaredMethod("getMobileDataEnabled");
          getMobileDataMethod.setAccessible(true);
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
  }

  public static void setMobileDataEnabled(boolean enabled){
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
      retryCount = 0;
      // Tries at most three times, 500 ms apart, so a caller can block for about a second. For a
      // state that never takes effect it invokes, sleeps, invokes, sleeps, invokes, and stops at
      // count 3.
      while(true){
        try {
          setMobileDataMethod.invoke(connectivityManager, enabled);
        } catch (Exception e) {
          e.printStackTrace();
        }
        retryCount++;
        // 3回試行するか、設定が反映されたら終わる
        if(retryCount==3 || enabled == isMobileDataEnabled()){
          break;
        }
        try{
          Thread.sleep(500);
        }catch (Exception e){
          e.printStackTrace();
        }
      }
    }
  }

  public static boolean isMobileDataEnabled(){
    boolean enabled=false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
      try{
        Object returnedObject = getMobileDataMethod.invoke(connectivityManager);
        // A null or non-Boolean result, or a failed call, counts as disabled.
        enabled = Boolean.TRUE.equals(returnedObject);
      }catch (Exception e) {
        e.printStackTrace();
      }
    }
    return enabled;
  }
}
