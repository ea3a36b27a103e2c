/*
 * Runs stubs/PushServer.java in a second JVM with one message, then checks that PushService
 * registers the device id with it and shows the message as a notification that opens Darkworld.
 * The server's stdout lines tell the test when it listens and what it received.
 */
package com.prisario.yijie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	@Test
	public void pushedMessageIsShownAsANotificationThatOpensTheGame() throws Exception {
		// Launches the single-file source with this JVM's java; the relative path needs the
		// project root as working directory.
		Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "stubs/PushServer.java", "Your castle is ready").start();
		PushService service = null;
		try {
			BufferedReader said = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
			// Blocks until the socket on 8888 is bound, so registration cannot come before the
			// server listens.
			assertEquals("listening on 8888", said.readLine());
			Robolectric.buildActivity(Darkworld.class).setup();
			String deviceId = GameSDKAnstract.sdkDeviceId();
			GameSDKAnstract.startPushService();
			// Robolectric records startService instead of running the service, so the intent is
			// taken and checked here.
			final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
			assertEquals(deviceId, intent.getStringExtra("deviceId"));

			final PushService running = service = Robolectric.buildService(PushService.class, intent).create().get();
			// onHandleIntent is called directly on a daemon thread so the test can poll meanwhile,
			// and a call that blocks cannot keep the JVM alive.
			Thread thread = new Thread(() -> running.onHandleIntent(intent));
			thread.setDaemon(true);
			thread.start();
			NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
			List<Notification> shown = shadowOf(manager).getAllNotifications();
			for (int i = 0; i < 500 && shown.isEmpty(); i++) {
				Thread.sleep(20);
				shown = shadowOf(manager).getAllNotifications();
			}
			assertFalse(shown.isEmpty());
			assertEquals("register " + deviceId, said.readLine());
			Notification notification = shown.get(0);
			assertEquals("魔法纪元", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Your castle is ready", notification.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(R.drawable.mt_icon, notification.getSmallIcon().getResId());
			assertEquals(Darkworld.class.getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		} finally {
			if (service != null) {
				service.onDestroy();
			}
			server.destroy();
		}
	}
}
