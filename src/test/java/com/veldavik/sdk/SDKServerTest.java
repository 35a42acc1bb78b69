/*
 * Robolectric tests for SDKServer. It runs requests on its own looper thread against a local HTTP
 * server and reports results through a Callback whose calls arrive on the main-looper handler. The
 * server answers with config 7 and two in-app messages: m1 in group welcome with an empty
 * condition, and m2 in group levels, which needs a level above 9.5. Callback results go into a
 * queue that answer() takes from while idling the main looper. drainWorker waits until the worker
 * thread has caught up, so checks after logEvent or disableAction see finished work.
 */
package com.veldavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.veldavik.server.SDKServerStandIn;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKServerTest {
	private SDKServerStandIn standIn;
	private SDKServer server;
	/** What the callback heard, on the caller's (main) thread. */
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

	@Before
	public void start() throws Exception {
		JSONArray msgs = new JSONArray()
				.put(new JSONObject().put("msg_serial", "m1").put("msg_serial_grp", "welcome").put("condition", new JSONObject()))
				.put(new JSONObject().put("msg_serial", "m2").put("msg_serial_grp", "levels").put("condition",
						new JSONObject("{\"condition\":\">\",\"field\":\"c.level\",\"data\":9.5}")));
		standIn = new SDKServerStandIn(7, msgs);
		// Callbacks are posted through a handler on the main looper, so they run only when the
		// test idles that looper.
		server = new SDKServer(new Handler(Looper.getMainLooper()), new SDKServer.Callback() {
			public void onSDKServerFailed(Exception e) {
				answers.add(e);
			}

			public void onSDKServerGetConfigResponsed(int config) {
				answers.add(config);
			}

			public void onSDKServerGetIAMResponsed(JSONObject iams) {
				answers.add(iams);
			}
		});
		// The URL is set before start so every request goes to the local server; teardown ends
		// both the worker thread and the server.
		server.setServerURL(standIn.url());
		server.start();
	}

	@After
	public void stop() {
		server.quit();
		standIn.stop();
	}

	private Object answer() throws Exception {
		// Polls up to 1000 times, 10 ms apart, running main-looper work each round. remove throws
		// if nothing has arrived by then.
		for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return answers.remove();
	}

	/** Waits until the worker thread has handled every request made so far. */
	private void drainWorker() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// A marker posted to the worker's looper runs only after everything queued before it, so
		// the latch opening shows that earlier requests have been handled.
		new Handler(server.getLooper()).post(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void appStartKeepsTheContext() {
		Application app = RuntimeEnvironment.getApplication();
		// The test application is a SwayApplication, and Analytics holds that same object as its
		// context.
		assertTrue(app instanceof SwayApplication);
		assertSame(app, Analytics.getAppContext());
	}

	@Test
	public void getConfigAnswersOnTheCallersHandler() throws Exception {
		server.getConfig();
		// The config request carries package, app version, language, country, time zone, sdk
		// version, gamelang none and an empty sub_user_id, in that order.
		assertEquals(7, answer());
		String request = standIn.requests.get(0);
		assertTrue(request, request.startsWith("GET /api/v1/sdk/getConfig/?pkg=com.pelratec.hotrol&app_v=1.0&lang="));
		assertTrue(request, request.matches(".*&country=.*&tz=.*&sdk_v=2\\.10&gamelang=none&sub_user_id=$"));
	}

	@Test
	public void inAppMessagesFollowTheirRules() throws Exception {
		server.getIAM("user-1");
		// Both messages arrive. m1's empty condition is already met, so checkIAM shows it, and a
		// second check still gives exactly one entry.
		assertEquals(2, ((JSONObject) answer()).getJSONArray("msgs").length());
		IAMHandler iam = server.getIAMHandler();
		assertEquals("m1", new JSONArray(iam.checkIAM()).getJSONObject(0).getString("msg_serial"));
		assertEquals(1, new JSONArray(iam.checkIAM()).length());

		// Level 9 fails the > 9.5 rule, so only m1 stays. Level 10 passes and adds m2 as the
		// second entry, and level 11 adds no second copy of it.
		iam.logEvent("level_up", Collections.singletonMap("level", "9"));
		drainWorker();
		assertEquals(1, new JSONArray(iam.checkIAM()).length());
		iam.logEvent("level_up", Collections.singletonMap("level", "10"));
		drainWorker();
		assertEquals("m2", new JSONArray(iam.checkIAM()).getJSONObject(1).getString("msg_serial"));
		iam.logEvent("level_up", Collections.singletonMap("level", "11"));
		drainWorker();
		assertEquals(2, new JSONArray(iam.checkIAM()).length());
	}

	@Test
	public void disableAndEnableActionTellTheServer() throws Exception {
		server.getIAM("user-1");
		answer();
		// Disabling welcome takes m1 off at once, before the worker runs. The worker then sends
		// disableAction for user-1 as the second request.
		server.disableAction("welcome");
		assertEquals("[]", server.getIAMHandler().checkIAM());
		drainWorker();
		assertTrue(standIn.requests.get(1).startsWith("POST /api/v1/sdk/disableAction/user-1/welcome?"));

		// The server then returns one message. After enableAction is sent as the fourth request,
		// both messages come back.
		server.getIAM("user-1");
		assertEquals(1, ((JSONObject) answer()).getJSONArray("msgs").length());
		server.enableAction("welcome");
		drainWorker();
		assertTrue(standIn.requests.get(3).startsWith("POST /api/v1/sdk/enableAction/user-1/welcome?"));
		server.getIAM("user-1");
		assertEquals(2, ((JSONObject) answer()).getJSONArray("msgs").length());
	}

	@Test
	public void disablingGroupsQueuedTogetherTakesAllTheirMessagesOff() throws Exception {
		IAMHandler iam = server.getIAMHandler();
		JSONObject onX = new JSONObject("{\"condition\":\"=\",\"field\":\"event\",\"data\":\"x\"}");
		JSONArray msgs = new JSONArray();
		for (String serial : new String[] { "a1", "a2", "b1" })
			msgs.put(new JSONObject().put("msg_serial", serial).put("msg_serial_grp", serial.substring(0, 1)).put("condition", onX));
		iam.setIAM(new JSONObject().put("msgs", msgs));
		iam.logEvent("x", Collections.<String, String>emptyMap());
		drainWorker();
		assertEquals(3, new JSONArray(iam.checkIAM()).length());

		// Blocking the worker thread on a latch lets both disableAction calls queue before either
		// runs.
		CountDownLatch hold = new CountDownLatch(1);
		new Handler(server.getLooper()).post(() -> {
			try {
				hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		iam.disableAction("a");
		iam.disableAction("b");
		hold.countDown();
		drainWorker();
		// Both groups end up disabled, and a further x event brings none of their messages back.
		assertEquals("[]", iam.checkIAM());
		iam.logEvent("x", Collections.<String, String>emptyMap());
		drainWorker();
		assertEquals("[]", iam.checkIAM());
	}

	@Test
	public void aMissingVersionIsSentEmpty() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With versionName null, app_v is sent with an empty value.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
		server.getConfig();
		assertEquals(7, answer());
		assertTrue(standIn.requests.get(0).contains("&app_v=&lang="));
	}

	@Test
	public void serverErrorsReachOnSDKServerFailed() throws Exception {
		// An unknown path gives an error whose text includes code 404, and an unreachable port
		// gives an IOException; both arrive through onSDKServerFailed.
		server.setServerURL(standIn.url() + "/unknown");
		server.getConfig();
		assertTrue(answer().toString().contains("Server error code [404]"));

		server.setServerURL("http://127.0.0.1:1");
		server.getIAM("user-1");
		assertTrue(answer() instanceof java.io.IOException);
	}
}
