/*
 * Robolectric tests for AndroidPush and its helpers, following registration, local pushes and
 * remote messages through the broadcasts, alarms, services and notifications that the shadows
 * record. Registration runs through GCMRegistrar, and its request is awaited as a started service.
 * Replies arrive as broadcasts, and the GCMIntentService each one starts is then built and run by
 * hand. LocalPushMgr stores each local push as tab-separated title, message, trigger time and the
 * int cast of that time, and arms it as an alarm. A push fires when the test sends the alarm's
 * pending intent. Messages to the game object are read from UnityPlayer.messages.
 */
package com.pribero.push;

import static com.pelratec.hotrol.Host.onGameThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gcm.GCMConstants;
import com.google.android.gcm.GCMRegistrar;
import com.pelratec.hotrol.Host;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidPushTest {
	private final AndroidPush push = new AndroidPush();
	private UnityPlayerActivity game;
	private Application app;
	private AlarmManager alarms;

	@Before
	public void startGame() {
		game = Host.startGame();
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// A new game process: no push state is left from another run.
		PushUtil.m_bIsPaused = false;
		ReflectionHelpers.setStaticField(GCMRegistrar.class, "sRetryReceiver", null);
	}

	/** Initialize, on a device with or without Google's services; gives the registration request that it sends. */
	private Intent initialize(boolean googleServices) throws Exception {
		// Installing a package under the GSF name makes the device look as if it has the services.
		// Without that package no request is awaited and null is returned.
		if (googleServices) {
			PackageInfo gsf = new PackageInfo();
			gsf.packageName = GCMConstants.GSF_PACKAGE;
			shadowOf(app.getPackageManager()).installPackage(gsf);
		}
		onGameThread(() -> push.Initialize("PushHandler"));
		Intent request = null;
		// The request may appear only after main-looper work runs, so the test idles the looper
		// and waits up to 500 rounds of 10 ms, five seconds in all.
		for (int i = 0; googleServices && (request = shadowOf(app).getNextStartedService()) == null && i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return request;
	}

	/** Android delivers the broadcast to the manifest's receiver and runs the service it starts; gives that service's intent. */
	private Intent deliver(Intent broadcast) {
		// The broadcast is only queued here; runStartedService idles the main looper so the
		// receiver actually runs.
		app.sendBroadcast(broadcast);
		return runStartedService();
	}

	private Intent runStartedService() {
		// Robolectric records started services without running them. After idling, the next
		// started service must be GCMIntentService, which is then created and handed its intent
		// directly.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
		return service;
	}

	private void fireNextAlarm() throws Exception {
		// Takes the earliest scheduled alarm, sends its pending intent as the alarm would, and
		// runs the service that send starts.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		alarm.operation.send();
		runStartedService();
	}

	/** The game's task is the one running, as Android reports it. */
	private void gameInForeground() {
		// A single running task whose base activity is the game's activity, so code asking the
		// activity manager for its tasks sees the game running.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, UnityPlayerActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private List<Notification> shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Map<String, ?> stored() {
		return LocalPushMgr.GetLocalPushList(app);
	}

	@Test
	public void initializeRegistersAndForwardsTheRegistrationId() throws Exception {
		Intent request = initialize(true);
		// The request carries the registration action and AndroidPush's sender id.
		assertEquals(GCMConstants.INTENT_TO_GCM_REGISTRATION, request.getAction());
		assertEquals(AndroidPush.SENDER_ID, request.getStringExtra(GCMConstants.EXTRA_SENDER));

		// The callback broadcast uses the app's package as its category. Its registration id
		// reaches the game object named in Initialize as one OnPushRegistrationID message.
		deliver(new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK).addCategory(app.getPackageName()).putExtra("registration_id", "reg-1"));
		assertEquals(Collections.singletonList("PushHandler.OnPushRegistrationID: reg-1"), UnityPlayer.messages);

		UnityPlayer.messages.clear();
		// Once an id is known, a second Initialize sends it straight to the game object and starts
		// no new registration service.
		onGameThread(() -> push.Initialize("PushHandler"));
		assertEquals(Collections.singletonList("PushHandler.OnPushRegistrationID: reg-1"), UnityPlayer.messages);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void withoutGoogleServicesNothingRegistersAndPushStaysOff() throws Exception {
		initialize(false);
		assertNull(shadowOf(app).getNextStartedService());
		// Without the services, turning push on still leaves it off.
		push.SetActive(true);
		assertEquals(false, PushUtil.IsActivated(app));
	}

	@Test
	public void localPushIsStoredAndNotifiesWhenItsAlarmFires() throws Exception {
		initialize(true);
		long before = System.currentTimeMillis();
		// The delay is 60 seconds, so the stored trigger time must lie between the clock before
		// the call plus 60000 ms and the clock after it plus 60000 ms. The alarm is armed for that
		// same time.
		push.ScheduleLocalPush("Title", "Message", 60, "daily");
		String[] entry = stored().get("daily").toString().split("\t");
		long when = Long.parseLong(entry[2]);
		assertTrue(when >= before + 60000 && when <= System.currentTimeMillis() + 60000);
		assertEquals("Title\tMessage\t" + when + "\t" + (int) when, stored().get("daily"));
		assertEquals(when, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

		// Firing the alarm posts a notification with the stored title, the stored text and the
		// icon_noti drawable, and removes the stored entry.
		fireNextAlarm();
		Notification shown = shown().get(0);
		assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getResources().getIdentifier("icon_noti", "drawable", app.getPackageName()), shown.icon);
		assertTrue(stored().isEmpty());

		// With the game in the foreground nothing shows, and the entry still goes; an empty key is the trigger time.
		gameInForeground();
		push.ScheduleLocalPush("Title", "Later", 30, "");
		String key = stored().keySet().iterator().next();
		assertEquals(key, stored().get(key).toString().split("\t")[2]);
		fireNextAlarm();
		// There is still only one notification: the second alarm posted nothing because the game
		// was in the foreground.
		assertEquals(1, shown().size());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void cancelAllPushCancelsEveryAlarmAndEmptiesTheStore() throws Exception {
		initialize(true);
		push.ScheduleLocalPush("A", "one", 60, "a");
		push.ScheduleLocalPush("B", "two", 120, "b");
		// Two pushes with distinct keys give two alarms, and CancelAllPush clears both the alarms
		// and the store.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		push.CancelAllPush();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(stored().isEmpty());
	}

	@Test
	public void setActiveTurnsNotificationsOffAndOn() throws Exception {
		initialize(true);
		// While push is off, a fired alarm posts nothing; turning it back on lets the next alarm
		// show.
		push.SetActive(false);
		push.ScheduleLocalPush("Title", "Off", 60, "off");
		fireNextAlarm();
		assertTrue(shown().isEmpty());
		push.SetActive(true);
		push.ScheduleLocalPush("Title", "On", 60, "on");
		fireNextAlarm();
		assertEquals(1, shown().size());
	}

	@Test
	public void pausedGameGetsThePushOnItsIntent() throws Exception {
		initialize(true);
		gameInForeground();
		// With the game in the foreground but paused, the push both shows a notification and is
		// written onto the game activity's intent as Push_ extras. Push_IsLocal is "True" for a
		// local push.
		push.OnApplicationPause(true);
		push.ScheduleLocalPush("Title", "Paused", 60, "paused");
		fireNextAlarm();
		assertEquals(1, shown().size());
		Intent intent = game.getIntent();
		assertEquals("paused", intent.getStringExtra("Push_Key"));
		assertEquals("Title", intent.getStringExtra("Push_Title"));
		assertEquals("Paused", intent.getStringExtra("Push_Message"));
		assertEquals("True", intent.getStringExtra("Push_IsLocal"));
	}

	@Test
	public void bootRearmsOnlyFuturePushes() throws Exception {
		long now = System.currentTimeMillis();
		// Two entries are written straight to the store, one a minute in the past and one a minute
		// ahead. The boot broadcast rearms only the future one, at its stored time.
		LocalPushMgr.AddLocalPush(app, "past", "Title", "Gone", now - 60000, (int) (now - 60000));
		LocalPushMgr.AddLocalPush(app, "future", "Title", "Coming", now + 60000, (int) (now + 60000));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, armed.size());
		assertEquals(now + 60000, armed.get(0).triggerAtTime);
	}

	@Test
	public void remoteMessageNotifiesUnlessItsAlertIsEmpty() throws Exception {
		initialize(true);
		Intent message = new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE).addCategory(app.getPackageName());
		// A remote message with an empty alert posts nothing. With a non-empty alert, the
		// notification text is that alert.
		deliver(new Intent(message).putExtra("title", "News").putExtra("alert", ""));
		assertTrue(shown().isEmpty());
		deliver(new Intent(message).putExtra("title", "News").putExtra("alert", "Hello"));
		assertEquals("Hello", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void closeUnregistersTheRegistrarsReceiver() throws Exception {
		initialize(true);
		// Close unregisters exactly one of the receivers present after Initialize.
		int registered = shadowOf(app).getRegisteredReceivers().size();
		push.Close();
		assertEquals(registered - 1, shadowOf(app).getRegisteredReceivers().size());
	}
}
