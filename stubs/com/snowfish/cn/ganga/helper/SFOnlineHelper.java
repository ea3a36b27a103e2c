// Stand-in for the channel SDK (sign-in and pay), not the SDK: init answers "success"; login signs in
// the player set with setUser, answering later on the main looper like a login window (no player: it
// fails); logout answers onLogout; role data is written to the log; pay always answers unpaid; the
// channel has no exit window. Each call is written to the log under the tag "SFOnlineHelper".
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SFOnlineHelper {

	private static final String TAG = "SFOnlineHelper";
	private static SFOnlineLoginListener loginListener;
	private static SFOnlineUser user;

	// the player that the next login window signs in; null: nobody signs in
	public static void setUser(SFOnlineUser player) {
		user = player;
	}

	public static void onCreate(Activity activity, SFOnlineInitListener listener) {
		Log.i(TAG, "onCreate");
		listener.onResponse("success", "");
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause");
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "onStop");
	}

	public static void onRestart(Activity activity) {
		Log.i(TAG, "onRestart");
	}

	public static void onDestroy(Activity activity) {
		Log.i(TAG, "onDestroy");
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
		loginListener = listener;
	}

	public static void login(Activity activity, String customParams) {
		Log.i(TAG, "login " + customParams);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (user != null) {
					loginListener.onLoginSuccess(user, null);
				} else {
					loginListener.onLoginFailed("nobody signed in", null);
				}
			}
		});
	}

	public static void logout(Activity activity, String customParams) {
		Log.i(TAG, "logout " + customParams);
		loginListener.onLogout(customParams);
	}

	public static void setData(Context context, String key, String value) {
		Log.i(TAG, "setData " + key + " " + value);
	}

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName) {
		Log.i(TAG, "setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
	}

	public static void pay(Context context, int unitPrice, String itemName, int count, String orderNo,
			String callBackUrl, SFOnlinePayResultListener listener) {
		Log.i(TAG, "pay " + unitPrice + " " + itemName + " " + count + " " + orderNo + " " + callBackUrl);
		listener.onFailed("unpaid");
	}

	public static void exit(Activity activity, SFOnlineExitListener listener) {
		listener.onNoExiterProvide();
	}
}
