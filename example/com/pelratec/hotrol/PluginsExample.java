/*
 * Runs each plug-in once, in turn, the way the game would use it: keyboard, billing, push,
 * protector, web view, then the SDK server client and the installed-app list. Game calls go
 * through onGameThread, which runs them on a separate thread while draining the main looper, so
 * work a plug-in posts to the UI thread finishes before the call returns. All steps share the one
 * Robolectric application, whose shadow records started activities, services, bound services,
 * alarms and notifications. The test takes those records out and completes each by hand. Results
 * are printed rather than asserted.
 */
package com.pelratec.hotrol;

import static com.pelratec.hotrol.Host.onGameThread;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.vending.billing.InAppBillingStandIn;
import com.pribero.billing.BillingResultActivity;
import com.pribero.billing.InAppPurchase;
import com.pribero.keyboard.AndroidKeyboard;
import com.pribero.keyboard.CustomEditText;
import com.pribero.protector.AndroidProtector;
import com.pribero.push.AndroidPush;
import com.pribero.push.GCMIntentService;
import com.pribero.webview.AndroidWebView;
import com.veldavik.applist.AppListBuilder;
import com.veldavik.sdk.SDKServer;
import com.veldavik.server.SDKServerStandIn;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: Android starts the game, and the game calls each plug-in from its game thread. */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
	/**
	 * Runs every task queued on the main looper. It is needed wherever the test thread itself
	 * waits for work a plug-in has posted, since no onGameThread call is draining the looper then.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playTheGame() throws Exception {
		// Starts the game activity before any plug-in is touched, as the host would; this also
		// clears UnityPlayer.messages.
		Host.startGame();
		Application app = RuntimeEnvironment.getApplication();

		System.out.println("== Keyboard");
		AndroidKeyboard keyboard = new AndroidKeyboard();
		keyboard.Initialize();
		System.out.println("Open: " + onGameThread(() -> keyboard.Open("hello", 0, false, false, false, false, "name", false)));
		// Reads the private static edit box that Open created, so the test can type into it like a
		// user; this depends on the field keeping the name m_pEditText.
		CustomEditText edit = ReflectionHelpers.getStaticField(AndroidKeyboard.class, "m_pEditText");
		onGameThread(() -> edit.append(" world"));
		// IME_ACTION_DONE through onEditorAction stands for pressing the action button; the
		// printed flags show how a done completion is recorded, for comparison with the back key
		// below.
		onGameThread(() -> edit.onEditorAction(edit, EditorInfo.IME_ACTION_DONE, null));
		System.out.println("Done: IsDone=" + keyboard.IsDone() + " WasCanceled=" + keyboard.WasCanceled() + " GetText=" + keyboard.GetText());
		// Reopens with the same starting text, so the back-key case begins from the same state as
		// the done case.
		onGameThread(() -> keyboard.Open("hello", 0, false, false, false, false, "name", false));
		onGameThread(() -> edit.append("!!"));
		onGameThread(() -> edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		System.out.println("Back: IsDone=" + keyboard.IsDone() + " WasCanceled=" + keyboard.WasCanceled() + " GetText=" + keyboard.GetText());

		System.out.println("== Billing (Google Play's stand-in, unpaid)");
		InAppBillingStandIn store = new InAppBillingStandIn(app);
		store.addItem("sku_gems", "$0.99", "Gems", "A bag of gems");
		store.addItem("sku_gold", "$1.99", "Gold", "A pile of gold");
		// Makes binding the vending billing service return the store's binder, so
		// IabHelper.startSetup connects to the store instead of finding no service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
		InAppPurchase billing = new InAppPurchase();
		onGameThread(() -> billing.Initialize("BillingHandler"));
		// The SKUs are joined by '#' in one string.
		onGameThread(() -> billing.GetItemInfo("sku_gems#sku_gold"));
		// sku_unsold was never added to the store, so its purchase screen may not open; the null
		// check on purchase covers both outcomes.
		for (String sku : new String[] { "sku_gems", "sku_unsold" }) {
			onGameThread(() -> billing.BuyItem(sku, 1001, "payload"));
			// BuyItem only starts BillingResultActivity, and Robolectric does not launch it, so
			// the test builds it from the recorded intent.
			Activity screen = Robolectric.buildActivity(BillingResultActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			ShadowActivity.IntentForResult purchase = shadowOf(screen).getNextStartedActivityForResult();
			// Answers RESULT_CANCELED with an empty intent, so nothing is ever paid and
			// GetConsumableCount reflects no purchases from this loop.
			if (purchase != null)
				shadowOf(screen).receiveResult(purchase.intent, Activity.RESULT_CANCELED, new Intent());
		}
		System.out.println("GetConsumableCount: " + onGameThread(billing::GetConsumableCount));

		System.out.println("== Push");
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
		AndroidPush push = new AndroidPush();
		// Clears earlier records so that the next started service read below can only come from
		// push Initialize.
		shadowOf(app).clearStartedServices();
		onGameThread(() -> push.Initialize("PushHandler"));
		Intent request = null;
		// Polls up to 500 times, 10 ms apart (about 5 seconds), draining the main looper each
		// time. If nothing is started, request stays null and the next line throws.
		for (int i = 0; (request = shadowOf(app).getNextStartedService()) == null && i < 500; i++) {
			idle();
			Thread.sleep(10);
		}
		System.out.println("Registration request: " + request.getAction() + " sender=" + request.getStringExtra("sender"));
		// Answers the registration request with a REGISTRATION broadcast in the app's package
		// category, carrying registration_id reg-0001.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName()).putExtra("registration_id", "reg-0001"));
		idle();
		// Handling the broadcast starts GCMIntentService; the test creates the service itself and
		// handles that intent, because Robolectric does not run started services.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		push.ScheduleLocalPush("Energy full", "Come back and play", 3600, "energy");
		push.ScheduleLocalPush("Daily gift", "Your gift is waiting", 86400, "");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the next scheduled local-push alarm's PendingIntent, then handles the service
		// intent it starts the same way as the registration. Notifications posted by either step
		// are listed below.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle();
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
		push.CancelAllPush();
		System.out.println("Alarms after CancelAllPush: " + shadowOf(alarms).getScheduledAlarms().size());
		push.Close();

		System.out.println("== Protector");
		// Gives the app's own package a signature before the protector initializes, so Initialize
		// finds one on the package info.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("30820122") };
		AndroidProtector protector = new AndroidProtector();
		System.out.println("Initialize: " + onGameThread(protector::Initialize).trim());
		System.out.println("IsDebuggerPresent: " + onGameThread(protector::IsDebuggerPresent));
		System.out.println("GetInfoType: 0x" + Integer.toHexString(onGameThread(protector::GetInfoType)));

		System.out.println("== Web view");
		AndroidWebView web = new AndroidWebView();
		// All four web view calls run in one game-thread call, so the view is created, loaded,
		// placed and shown before the next line reads it.
		onGameThread(() -> {
			web.Create();
			web.Browse("https://example.com/");
			web.SetMargins(0, 100, 0, 0);
			web.SetVisible(true);
		});
		// The WebView is read back as the first child of the private static FrameLayout named
		// layout.
		WebView view = (WebView) ((FrameLayout) ReflectionHelpers.getStaticField(AndroidWebView.class, "layout")).getChildAt(0);
		System.out.println("Loaded: " + shadowOf(view).getLastLoadedUrl() + " visible=" + view.isShown());
		onGameThread(web::Destroy);

		System.out.println("== SDK (the server's stand-in on loopback)");
		// The server is given two in-app messages: welcome-1 in group welcome with an empty
		// condition, and buy-1 in group shop whose condition is event = purchase.
		SDKServerStandIn standIn = new SDKServerStandIn(3, new JSONArray()
				.put(new JSONObject().put("msg_serial", "welcome-1").put("msg_serial_grp", "welcome").put("condition", new JSONObject()))
				.put(new JSONObject().put("msg_serial", "buy-1").put("msg_serial_grp", "shop").put("condition", new JSONObject("{\"condition\":\"=\",\"field\":\"event\",\"data\":\"purchase\"}"))));
		BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		// Callbacks are posted through a Handler on the main looper, so they only land in answers
		// when the test idles that looper.
		SDKServer server = new SDKServer(new Handler(Looper.getMainLooper()), new SDKServer.Callback() {
			public void onSDKServerFailed(Exception e) {
				answers.add("failed: " + e);
			}

			public void onSDKServerGetConfigResponsed(int config) {
				answers.add("config: " + config);
			}

			public void onSDKServerGetIAMResponsed(JSONObject iams) {
				answers.add("in-app messages: " + iams);
			}
		});
		server.setServerURL(standIn.url());
		server.start();
		server.getConfig();
		server.getIAM("user-1");
		// Waits for two answers, one for getConfig and one for getIAM, in whatever order they
		// arrive, at most about 5 seconds each. poll prints null if one never comes.
		for (int i = 0; i < 2; i++) {
			for (int n = 0; n < 500 && answers.isEmpty(); n++) {
				idle();
				Thread.sleep(10);
			}
			System.out.println(answers.poll());
		}
		// Logs a purchase event so buy-1's condition can match. The loop then polls checkIAM for
		// up to about 5 seconds without idling the main looper.
		server.getIAMHandler().logEvent("purchase", Collections.<String, String>emptyMap());
		for (int n = 0; n < 500 && !server.getIAMHandler().checkIAM().contains("buy-1"); n++)
			Thread.sleep(10);
		System.out.println("checkIAM: " + server.getIAMHandler().checkIAM());
		// Turns off the welcome group; checkIAM is printed again to show its effect.
		server.disableAction("welcome");
		System.out.println("checkIAM after disableAction(welcome): " + server.getIAMHandler().checkIAM());
		// Stops the client before its server so no request is left pointing at a closed port.
		server.quit();
		standIn.stop();
		System.out.println("Installed apps: " + AppListBuilder.buildJSONString(app));
	}
}
