/*
 * Reads and sets the system's background data restriction by reflection on the policy manager
 * service obtained from ServiceLocator. initPolicyManager must run first. It caches the service
 * object and its two methods in static fields. The other two calls do nothing, or return false,
 * while that object is null.
 */
package jp.gr.java_conf.toytech.autowifi3gtoggle;

import android.util.Log;

import java.lang.reflect.Method;

public class BackgroundDataUtil {
	// "INetworkPolicyManager"のインスタンス(android.net.NetworkPolicyManagerも同じ)
	private static Object policyManager = null;
	// リフレクションで取得するメソッド
	private static Method setRestrictBackgroundMethod = null;
	private static Method getRestrictBackgroundMethod = null;

	// INetworkPolicyManagerの取得、Methodの取得
	public static void initPolicyManager() {
		// Works only while nothing is cached, so a lookup that reset policyManager to null is
		// retried on the next call.
		if (policyManager == null) {
			// INetworkPolicyManagerの取得
			policyManager = ServiceLocator.getService("netpolicy",
					"android.net.INetworkPolicyManager$Stub");
			Log.d("BGDataComCtlUtil",
					"success to get \"INetworkPolicyManager\"");

			// setRestrictBackground/getRestrictBackgroundメソッドの取得
			Class<?> clazz = null;
			try {
				// If getting the class throws, the catch clears policyManager, so the other
				// methods act as if no manager exists.
				clazz = Class.forName(policyManager.getClass().getName());
			} catch (Exception e) {
				e.printStackTrace();
				policyManager = null;
				return;
			}
			// public void setRestrictBackground (boolean
			// restrictBackground)
			try {
				setRestrictBackgroundMethod = clazz
						.getDeclaredMethod("setRestrictBackground",
								Boolean.TYPE);
				setRestrictBackgroundMethod.setAccessible(true);
				getRestrictBackgroundMethod = clazz
						.getDeclaredMethod("getRestrictBackground");
				getRestrictBackgroundMethod.setAccessible(true);
				Log.d("BGDataComCtlUtil","success to get method of INetworkPolicyManager");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// バックグラウンドデータ制限
	public static void setRestrictBackground(Boolean restrictBackground) {
		if (policyManager != null) {
			try {
				setRestrictBackgroundMethod.invoke(policyManager,
						restrictBackground);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// バックグラウンドデータ制限設定の取得
	public static Boolean getRestrictBackground() {
		if (policyManager == null) {
			// A missing manager reads as unrestricted.
			return false;
		}

		try {
			Object result = getRestrictBackgroundMethod
					.invoke(policyManager);
			// Any result other than Boolean.TRUE, including null, maps to false.
			if (Boolean.TRUE.equals(result)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
