/*
 * Receives the service's timer broadcasts and, by comparing the intent action with four fixed
 * action strings, calls the matching static NetworkToggleController handler. It keeps no state of
 * its own, so each broadcast is handled on its own.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Routes the service's alarm broadcasts to NetworkToggleController. The action strings must match the
 * filter registered in MobileDataComCtlService.onCreate, and any other action is only logged.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
   public void onReceive(Context context, Intent intent) {
		  Log.d("AlarmReceiver", "Alarm Received");
		  // The constant goes first in each equals call, so an intent with a null action falls
		  // through every branch without a NullPointerException.
		  if("jp.gr.java_conf.toytech.autowifi3gtoggle.smswindowclose".equals(intent.getAction())){
			  Log.d("AlarmReceiver", "SMSWINDOWCLOSE_ACTION received!!");
		      NetworkToggleController.resumeDataComControl();
		  } else if("jp.gr.java_conf.toytech.autowifi3gtoggle.datacomclose".equals(intent.getAction())){
			  Log.d("AlarmReceiver", "DATACOMCLOSE_ACTION received!!");
		      NetworkToggleController.onDataCloseTimer();
		  } else if("jp.gr.java_conf.toytech.autowifi3gtoggle.wifichk".equals(intent.getAction())){
			  Log.d("AlarmReceiver", "WIFICHECK_ACTION received!!");
		      NetworkToggleController.onWifiCheckTimer();
		  } else if("jp.gr.java_conf.toytech.autowifi3gtoggle.btdisable".equals(intent.getAction())){
			  Log.d("AlarmReceiver", "BTDISABLE_ACTION received!!");
		      NetworkToggleController.disableBluetooth();
		  }
		
	}
}
