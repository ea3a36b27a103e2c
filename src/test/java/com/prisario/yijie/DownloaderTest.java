/*
 * Tests the device id and the downloader reached through GameSDKAnstract against a local HTTP
 * server that the fields steer. corrupted turns the first answers into zeros of the zip's length,
 * rangeIgnored drops the Range header, and ranges records each request's header. start builds a
 * zip holding a/b.txt and ../evil.txt, plus its MD5, before each test. download fetches pack.zip
 * into store and polls the Lua log for the completion call.
 */
package com.prisario.yijie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Darkworld activity;
	private HttpServer server;
	private byte[] zip;
	private String md5;
	private File store;
	private int corrupted; // how many first answers are not the zip
	private boolean rangeIgnored; // the server answers the whole file whatever Range asks
	private final List<String> ranges = new CopyOnWriteArrayList<>(); // each request's Range header, "" for none

	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(Darkworld.class).setup().get();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("a/b.txt"));
			out.write("hello".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write("outside".getBytes("UTF-8"));
		}
		zip = bytes.toByteArray();
		// BigInteger with signum 1 reads the digest as unsigned, and %032x keeps leading zeros,
		// giving 32 lowercase hex digits. Without the width, a digest starting 0x0a would print
		// without its first 0.
		md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
		store = folder.newFolder("store");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler runs on the server's thread while tests read ranges, hence the copy-on-write
		// list.
		server.createContext("/files/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range == null ? "" : range);
			range = rangeIgnored ? null : range;
			// ranges already holds this request, so with corrupted = 1 the first answer is zeros
			// and the second is the zip. The zeros' digest differs from md5.
			byte[] body = ranges.size() <= corrupted ? new byte[zip.length] : zip;
			// Keeps only the digits of the header, so bytes=10- gives offset 10.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// An offset at or past the end, such as bytes=<zip length>- for a complete file, gets
			// 416 with no body.
			if (from >= body.length) {
				exchange.sendResponseHeaders(416, -1);
			} else {
				exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
				exchange.getResponseBody().write(body, from, body.length - from);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	// downloads pack.zip as the game's Lua does and waits for Lua to hear that it is done
	private List<String> download(String md5) throws Exception {
		return download(md5, "onFileDownLoadSucc");
	}

	private List<String> download(String md5, String done) throws Exception {
		ShadowLog.clear();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
		// The %s takes the file name, and Lua is expected to hear the filled-in URL, url plus
		// pack.zip.
		GameSDKAnstract.download(url + "%s", "pack.zip", store.getPath(), md5);
		// Polls up to 1000 times 20 ms, about 20 seconds, before failing.
		for (int i = 0; i < 1000; i++) {
			List<String> lua = DarkworldTest.log("Lua");
			if (lua.contains(done + "(" + url + "pack.zip)")) {
				if (done.equals("onFileDownLoadSucc")) {
					assertEquals("hello", new String(Files.readAllBytes(new File(store, "a/b.txt").toPath()), "UTF-8"));
					assertFalse(new File(store, "pack.zip").exists());
				}
				return lua;
			}
			Thread.sleep(20);
		}
		fail("no " + done + ": " + DarkworldTest.log("Lua"));
		return null;
	}

	@Test
	public void deviceIdIsTheMd5OfImeiAndMacKeptOnceMade() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setDeviceId("356938035643809");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:00:44:55:66");
		shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		GameSDKAnstract.deviceId = "";
		assertEquals("E7A3C1B8CD632400A1BBB2D087171C3B", GameSDKAnstract.sdkDeviceId());
		// The telephony id now differs, yet the same result is expected, so the id made first is
		// kept.
		shadowOf(telephony).setDeviceId("0");
		assertEquals("E7A3C1B8CD632400A1BBB2D087171C3B", GameSDKAnstract.sdkDeviceId());
	}

	@Test
	public void downloadUnzipsIntoStoreRootAndTellsLua() throws Exception {
		List<String> lua = download("");
		assertEquals(Arrays.asList(""), ranges);
		assertTrue(lua.get(0).startsWith("onFileDownloadProgress("));
		assertTrue(lua.contains("onFileDownloadProgress(1)"));
		// store lies inside the temporary root, so ../evil.txt would resolve to this file, which
		// the test expects not to exist.
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());
	}

	@Test
	public void fileFailingTheMd5IsDeletedAndFetchedAgain() throws Exception {
		// The first answer is zeros. Both requests lack Range, so the bad file was not kept to
		// resume but fetched again whole.
		corrupted = 1;
		download(md5);
		assertEquals(Arrays.asList("", ""), ranges);
		ranges.clear();
		corrupted = 0;
		// An upper-case MD5 is expected to match the digest, with a single request.
		download(md5.toUpperCase());
		assertEquals(Arrays.asList(""), ranges);
		ranges.clear();
		// Every answer is zeros, so every check fails, and the test expects 52 requests in all
		// before onFileDownLoadFail.
		corrupted = Integer.MAX_VALUE;
		download(md5, "onFileDownLoadFail");
		assertEquals(52, ranges.size());
	}

	@Test
	public void partOfTheFileAlreadyThereIsResumed() throws Exception {
		// 10 bytes leaves part of the file and zip.length leaves all of it. In the second case,
		// the bytes=<length>- request gets 416 yet must still end in success.
		for (int have : new int[] {10, zip.length}) {
			ranges.clear();
			try (FileOutputStream out = new FileOutputStream(new File(store, "pack.zip"))) {
				out.write(zip, 0, have);
			}
			download(md5);
			assertEquals(Arrays.asList("bytes=" + have + "-"), ranges);
		}
		// a server that ignores Range sends the whole file, which takes the part's place
		rangeIgnored = true;
		ranges.clear();
		try (FileOutputStream out = new FileOutputStream(new File(store, "pack.zip"))) {
			out.write(zip, 0, 10);
		}
		// After a Range request is answered 200 with the whole file, progress must still reach 1.
		assertTrue(download("").contains("onFileDownloadProgress(1)"));
		assertEquals(Arrays.asList("bytes=10-"), ranges);
	}
}
