/*
 * Hosts the Cocos2d-x game in a landscape, full-screen activity and connects it to the
 * SFOnlineHelper channel SDK for login, role data, payment and exit. The static sdk* and loginQQWX
 * entry points move onto the UI thread and forward to instance methods on mainDarworld, so
 * onCreate must have run first to set both mainDarworld and the inherited instance. Lifecycle
 * events are passed on to SFOnlineHelper, and the login listener is registered only after SDK init
 * reports success. Results go back through the inherited callbackForLoginSucc, callbackChangeLogin
 * and callbackForExit, with loginType and ChannelUserId as static state shared between the login
 * requests and the listener.
 */
package com.prisario.yijie;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineInitListener;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.json.JSONException;
import org.json.JSONObject;

public class Darkworld extends GameSDKAnstract {
	static {
		// Runs once when the class is first loaded, so the native game code is available before
		// any activity instance exists.
		System.loadLibrary("game");
	}

	protected static Darkworld mainDarworld = null;
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Holds the login variant last requested through doSdkLoginQQWX. It is reset to empty in
	 * onCreate and read by onLoginFailed to decide between reporting the failure and retrying.
	 */
	private static String loginType = "";
	/**
	 * Holds the channel user id of the last successful login. It stays empty until the first
	 * success and is compared against each new login to detect an account switch.
	 */
	private static String ChannelUserId = "";

	// 反转 '_' 之前的部分，字母转成 10 起的数字
	private static String hexToNumber(String hex) {
		// Scans backwards from just before the first '_', or from the end when there is none. It
		// stops at the first character that is not a letter or digit. For example "a1_x" gives "1"
		// then "10", so the result is "110". An empty input yields "".
		int len = hex.indexOf('_');
		if (len < 0)
			len = hex.length();
		StringBuilder result = new StringBuilder();
		for (int i = len - 1; i >= 0; i--) {
			char digit = hex.charAt(i);
			if (digit >= '0' && digit <= '9') {
				result.append(digit);
			} else if (digit >= 'a' && digit <= 'z') {
				result.append(10 + (digit - 'a'));
			} else if (digit >= 'A' && digit <= 'Z') {
				result.append(10 + (digit - 'A'));
			} else
				break;
		}
		return result.toString();
	}

	@SuppressLint("InlinedApi")
	private void hideVirtualButtons() {

		Window window = getWindow();
		// Makes the status and navigation bars translucent so the layout can extend under them
		// before the immersive flags below hide them.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		View mDecorView = getWindow().getDecorView();
		// IMMERSIVE_STICKY with HIDE_NAVIGATION and FULLSCREEN hides both bars. They reappear only
		// briefly when the user swipes from an edge. The LAYOUT_* flags keep the GL view sized to
		// the full screen.
		mDecorView
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both static references must be set before initSDK, because the SDK listeners and every
		// static sdk* method reach the activity through them.
		Darkworld.instance = this;
		mainDarworld = this;
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		PSNative.init(this);
		PSNetwork.init(this);
		hideVirtualButtons();
		// Clearing loginType means a plain login failure after startup goes to the automatic retry
		// branch in onLoginFailed.
		loginType = "";
		initSDK();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SFOnlineHelper.onDestroy(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unlike the other lifecycle callbacks, the resume notification to the SDK is posted to
		// the GL thread rather than made directly on the UI thread.
		this.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				SFOnlineHelper.onResume(mainDarworld);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		SFOnlineHelper.onPause(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		SFOnlineHelper.onStop(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		SFOnlineHelper.onRestart(this);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// The arguments are red, green, blue, alpha, depth and stencil sizes: an RGB565 surface
		// with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}


	public static void sdkSubmitExt(final String subType, final String roleId,
			final String roleName, final String roleLevel,
			final String vipLevel, final String zoneId, final String balance,
			final String zoneName, final String unionName,
			final String roleCTime, final String roleLevelMTime) {
		// The call is moved to the UI thread because the SDK and addPlayerInfo need it. A
		// JSONException from building the payload is only logged.
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mainDarworld.addPlayerInfo(subType, roleId, roleName,
							roleLevel, vipLevel, zoneId, balance, zoneName,
							unionName, roleCTime, roleLevelMTime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 登陆
	 */
	public static void sdkLogin() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainDarworld.doSdkLogin();
			}
		});
	}

	/**
	 *
	 * @param money
	 *            金钱
	 * @param productName
	 *            产品名称
	 * @param orderNo
	 *            订单号
	 * @param url
	 *            cp服回调地址
	 */
	public static void sdkPay(final float money, final String productName,
			final String orderNo, final String url) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The amount is truncated to whole units before reaching the SDK, so 6.99 becomes
				// 6.
				mainDarworld.pay((int) money, productName,
						orderNo, url);
			}
		});
	}

	public static void sdkExit() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainDarworld.exit();
			}
		});
	}

	// 登出当前账号
	public static void sdkChangeAccount() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SFOnlineHelper.logout(mainDarworld, "LoginOut");
			}
		});
	}

	// 初始化SDK

	private void initSDK() {
		SFOnlineHelper.onCreate(this, new SFOnlineInitListener() {
			@Override
			public void onResponse(String status, String msg) {
				// The login listener is registered only on success. On "fail" or any other status
				// nothing is registered, and later login calls get no callbacks.
				if (status.equalsIgnoreCase("success")) {
					setLoginListener();
				} else if (status.equalsIgnoreCase("fail")) {
					
				}
			}
		});
	}


	// 设置登录监听，只需一次调用，会完成账号相关各种回调。

	private void setLoginListener() {
		SFOnlineHelper.setLoginListener(mainDarworld,
				new SFOnlineLoginListener() {
					// 调用login登陆成功回调

					public void onLoginSuccess(SFOnlineUser sfOnlineUser,
							Object arg1) {
						// 登陆成功，请检测渠道号和渠道用户id，进行帐号注册/登陆
						Log.d("getProductCode", sfOnlineUser.getProductCode());
						Log.d("getChannelId", sfOnlineUser.getChannelId());
						Log.d("getChannelUserId",
								sfOnlineUser.getChannelUserId());
						Log.d("ChannelUserId==",ChannelUserId);
						JSONObject jo = new JSONObject();
						try {
							// An account switch is reported with "0" only when a previous login
							// exists and the new channel user id differs. The id is then recorded,
							// so repeat logins of the same user don't trigger it.
							if (!"".equals(ChannelUserId) && !ChannelUserId.equals(sfOnlineUser.getChannelUserId())) {
								instance.callbackChangeLogin("0");
							}
							ChannelUserId = sfOnlineUser.getChannelUserId();
							// The payload sent to the game looks like
							// {"idType":"60","extras":{"app":productCode,"sdk":channelId},"umid":channelUserId,"token":token}.
							jo.put("idType", "60");
							JSONObject jo2 = new JSONObject();
							jo2.put("app", sfOnlineUser.getProductCode());
							jo2.put("sdk", sfOnlineUser.getChannelId());
							jo.put("extras", jo2);
							jo.put("umid", sfOnlineUser.getChannelUserId());
							jo.put("token", sfOnlineUser.getToken());
							instance.callbackForLoginSucc(jo.toString());
						} catch (JSONException e) {
							Toast.makeText(Darkworld.this, "参数出错", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

					}

					public void onLoginFailed(String loginFailedInfo, Object arg1) {
						// 登陆失败 loginFailedInfo为返回失败信息
						if("Loginwx".equals(loginType)){
							instance.callbackChangeLogin("");
						} else if ("Login".equals(loginType)) {
							instance.callbackChangeLogin("");
						} else {
							SFOnlineHelper.login(mainDarworld, "Login");
						}
					}

					public void onLogout(Object arg0) {
						// 登出后的回调，请将游戏重新登陆 ，切换账号
						instance.callbackChangeLogin("0");
					}
				});
	}
	/**
	 * 登陆
	 */
	public static void loginQQWX(final String str) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainDarworld.doSdkLoginQQWX(str);
			}
		});
	}
	// 调用登录接口

	protected void doSdkLoginQQWX(String logintypestr) {
		// Recording the type before calling login makes it available when the asynchronous
		// onLoginFailed callback fires.
		loginType = logintypestr;
		SFOnlineHelper.login(mainDarworld, logintypestr);
	}
	// 调用登录接口

	protected void doSdkLogin() {
		// loginType is left unchanged here, so a failure follows whatever branch the last
		// doSdkLoginQQWX or onCreate left in place.
		SFOnlineHelper.login(mainDarworld, "Login");
	}

	protected void InitaddPlayerInfo(final String roleId, String roleName,
			String roleLevel, String vip, String zoneId, String zoneName,
			String partyName) {
		// Receives the raw roleId and converts it itself, so both SDK calls get the same number
		// that addPlayerInfo sent.
		SFOnlineHelper.setRoleData(this, hexToNumber(roleId), roleName,
				roleLevel, zoneId, zoneName);
	}

	// 角色信息上传

	protected void addPlayerInfo(String subType, String roleId,
			String roleName, String roleLevel, String vipLevel, String zoneId,
			String balance, String zoneName, String unionName,
			String roleCTime, String roleLevelMTime) throws JSONException {

		// 此处需要收集的字段( roleId,roleName,roleLevel,zoneId,zoneName,balance,vip,
		// partyName,roleCTime,roleLevelMTime)为必填项
		JSONObject data = new JSONObject();
		// The role id is sent in its converted numeric form, e.g. "a1" becomes "110".
		data.put("roleId", hexToNumber(roleId));
		data.put("roleName", roleName);
		data.put("roleLevel", roleLevel);
		data.put("zoneId", zoneId);
		data.put("zoneName", zoneName);
		data.put("balance", balance);
		data.put("vip", vipLevel);
		data.put("partyName", unionName);
		data.put("roleCTime", roleCTime);
		data.put("roleLevelMTime", roleLevelMTime);
		// Every subType is reported through setData. Only "enterServer" also registers the role
		// through setRoleData.
		SFOnlineHelper.setData(this, subType, data.toString());
		if ("enterServer".equals(subType)) {
			InitaddPlayerInfo(roleId, roleName, roleLevel, vipLevel, zoneId,
					zoneName, unionName);
		}
	}

	// 支付

	protected void pay(int consumePoint, String itemName, String orderno,
			String url) {
		// The purchase is always a quantity of 1, priced at the truncated amount from sdkPay. The
		// order number and callback URL come from the game side.
		SFOnlineHelper.pay(this, consumePoint, itemName, 1, orderno,
				url, new SFOnlinePayResultListener() {
					@Override
					public void onSuccess(String message) {
					}

					@Override
					public void onFailed(String message) {
					}

					@Override
					public void onOderNo(String oderno) {
					}
				});
	}


	public void LoginCheck(SFOnlineUser user) {
	}

	// 注销

	protected void loginout() {
		SFOnlineHelper.logout(this, "LoginOut");
	}

	protected void exit() {
		SFOnlineHelper.exit(this, new SFOnlineExitListener() {
			@Override
			public void onSDKExit(boolean b) {
				// The game is told to exit only when the SDK's own exit flow confirms it. If b is
				// false, the game keeps running.
				if (b) {
					instance.callbackForExit();
				}
			}

			// Used when the channel has no exit dialog of its own. The exit then depends on the
			// user pressing the positive button. The negative button only closes the dialog.
			public void onNoExiterProvide() {
				// 渠道无退出框时显示自定义确认框
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Darkworld.instance);
				builder.setTitle("下次再来哦~");
				builder.setMessage("您确定要退出游戏吗？");
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 退出游戏
								instance.callbackForExit();
							}
						});
				builder.show();
			}

		});

	}
}
