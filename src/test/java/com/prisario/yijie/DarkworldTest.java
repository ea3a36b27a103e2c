/*
 * Drives the Darkworld activity under Robolectric and checks its static SDK entry points through
 * the Android log, where the SFOnlineHelper stub records each SDK call and the
 * Cocos2dxLuaJavaBridge stub records each Lua call. start launches the activity from the package's
 * launch intent before each test. Every read goes through log, which first runs pending
 * main-looper tasks, such as the stub's login answers. Tests that check one step clear ShadowLog
 * before it.
 */
package com.prisario.yijie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DarkworldTest {

	private ActivityController<Darkworld> controller;

	// what reached the game's Lua side (the bridge stand-in logs each call under "Lua"), or the SDK's
	static List<String> log(String tag) {
		// Runs tasks the SDK stub posted, such as a login answer, so their Lua calls are logged
		// before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * With nothing logged under tag, get(-1) throws IndexOutOfBoundsException.
	 */
	private static String last(String tag) {
		List<String> messages = log(tag);
		return messages.get(messages.size() - 1);
	}

	@Before
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.prisario.yijie");
		assertEquals(Darkworld.class.getName(), launch.getComponent().getClassName());
		// setup runs create, start and resume, so the SDK log begins onCreate, onResume. The stub
		// has no onStart, so a later restart shows only as onRestart.
		controller = Robolectric.buildActivity(Darkworld.class, launch).setup();
	}

	@Test
	public void startShowsTheEngineViewInFullScreenAndHandsTheLifecycleToTheSDK() {
		Darkworld activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		controller.pause().stop().restart().resume().destroy();
		assertEquals(Arrays.asList("onCreate", "onResume", "onPause", "onStop", "onRestart", "onResume", "onDestroy"),
				log("SFOnlineHelper"));
	}

	@Test
	public void loginSendsThePlayerToLuaAndAnotherPlayerLogsTheFirstOut() {
		// The arguments are product code, channel id, channel user id and token. The expected JSON
		// puts p1 at extras.app, c1 at extras.sdk, u1 at umid and t1 at token.
		SFOnlineHelper.setUser(new SFOnlineUser("p1", "c1", "u1", "t1"));
		Darkworld.sdkLogin();
		assertEquals("onSDKLoginSucc({\"idType\":\"60\",\"extras\":{\"app\":\"p1\",\"sdk\":\"c1\"},\"umid\":\"u1\",\"token\":\"t1\"})",
				last("Lua"));
		ShadowLog.clear();
		// Only the user id and token change, and a logout is expected in Lua before the new login.
		SFOnlineHelper.setUser(new SFOnlineUser("p1", "c1", "u2", "t2"));
		Darkworld.sdkLogin();
		assertEquals(Arrays.asList("onSDKLogout(0)",
				"onSDKLoginSucc({\"idType\":\"60\",\"extras\":{\"app\":\"p1\",\"sdk\":\"c1\"},\"umid\":\"u2\",\"token\":\"t2\"})"),
				log("Lua"));
	}

	@Test
	public void failedLoginByTypeLogsOutOrAsksForTheLoginWindowAgain() {
		// With no player, every login the stub posts answers onLoginFailed.
		SFOnlineHelper.setUser(null);
		for (String type : new String[] {"Loginwx", "Login"}) {
			ShadowLog.clear();
			Darkworld.loginQQWX(type);
			assertEquals(Arrays.asList("onSDKLogout()"), log("Lua"));
		}
		ShadowLog.clear();
		Darkworld.loginQQWX("qq");
		// Runs only the posted failure of the qq login. That failure is expected to start a login
		// of type Login, whose answer is still queued.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Set between the two answers, so the queued Login succeeds with u3 when log idles the
		// looper.
		SFOnlineHelper.setUser(new SFOnlineUser("p1", "c1", "u3", "t3"));
		assertEquals(Arrays.asList("login qq", "login Login"), log("SFOnlineHelper"));
		assertTrue(last("Lua").startsWith("onSDKLoginSucc("));
	}

	@Test
	public void changeAccountLogsOutInLua() {
		// There is no clear first, so setup must have sent nothing to Lua.
		Darkworld.sdkChangeAccount();
		assertEquals(Arrays.asList("onSDKLogout(0)"), log("Lua"));
	}

	@Test
	public void roleDataGoesToTheSDKWithTheRoleIdAsNumber() {
		String data = "{\"roleId\":\"211110\",\"roleName\":\"Hero\",\"roleLevel\":\"10\",\"zoneId\":\"5\","
				+ "\"zoneName\":\"Zone5\",\"balance\":\"100\",\"vip\":\"2\",\"partyName\":\"Guild\","
				+ "\"roleCTime\":\"1600000000\",\"roleLevelMTime\":\"1600000100\"}";
		for (String subType : new String[] {"enterServer", "levelUp"}) {
			ShadowLog.clear();
			// The values map to the expected JSON: Hero to roleName, 10 to roleLevel, 2 to vip, 5
			// to zoneId, 100 to balance, Zone5 to zoneName, Guild to partyName, then the two
			// times. Role id a1b2_3 is expected as 211110.
			Darkworld.sdkSubmitExt(subType, "a1b2_3", "Hero", "10", "2", "5", "100", "Zone5", "Guild",
					"1600000000", "1600000100");
			List<String> expected = new ArrayList<>(Arrays.asList("setData " + subType + " " + data));
			// Only enterServer also calls setRoleData.
			if (subType.equals("enterServer")) {
				expected.add("setRoleData 211110 Hero 10 5 Zone5");
			}
			assertEquals(expected, log("SFOnlineHelper"));
		}
	}

	@Test
	public void payAsksTheSDKForTheWholePriceAndStaysUnpaid() {
		ShadowLog.clear();
		// 6.0f is expected as unit price 6 with count 1, and the stub's immediate onFailed must
		// reach no Lua call.
		Darkworld.sdkPay(6.0f, "Gems", "order-1", "http://cp.example/pay");
		assertEquals(Arrays.asList("pay 6 Gems 1 order-1 http://cp.example/pay"), log("SFOnlineHelper"));
		assertTrue(log("Lua").isEmpty());
	}

	@Test
	public void exitAsksInTheGamesOwnDialog() {
		// The stub's exit only calls onNoExiterProvide, so this dialog is the game's own.
		Darkworld.sdkExit();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(log("Lua").isEmpty());
		Darkworld.sdkExit();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The log is not cleared after the negative click, which logged nothing, so only the
		// positive click's call is here.
		assertEquals(Arrays.asList("onSDKExitGame()"), log("Lua"));
	}
}
