/*
 * Checks each app's GCMIntentService by handing GCM intents straight to onHandleIntent under
 * Robolectric and reading what the service leaves behind: Unity messages logged under the tag
 * "Unity", posted notifications, custom toasts and started showMsg activities. Each test first
 * sets the device state through the helpers: which task is on top and whether the screen is
 * interactive. The service chooses between notification, toast and popup from that state, so
 * inFront and screenOn must come before deliver. Every test runs once per row of apps(), and the
 * second value of a row only changes the expected toasts when the game is in front.
 */
package com.Qualaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvezo.androidplugin.CustomUnityPlayerActivity;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The push code of both apps, as GCM delivers to it; only a push while the game is in front differs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GCMIntentServiceTest {

	/**
	 * The name pattern {0} labels each run with the package, so a failure shows which app broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> apps() {
		// Each row holds the app package, whose GCMIntentService and showMsg classes are loaded by
		// name, and whether that app still toasts a push while the game is in front: CatsRush does
		// not, Cotuong does.
		return List.of(new Object[] {"com.Qualaria.CatsRush", false}, new Object[] {"com.Qualaria.Cotuong", true});
	}

	private final String app;
	private final boolean toastsInFront;

	public GCMIntentServiceTest(String app, boolean toastsInFront) {
		this.app = app;
		this.toastsInFront = toastsInFront;
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	private void deliver(Intent... intents) throws Exception {
		// Loading by name lets the same test body reach either app's service; an app without that
		// class fails here with ClassNotFoundException.
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(app + ".GCMIntentService");
		// create() runs the service's onCreate; the intents are then handled one after another on
		// this thread by the same instance, bypassing the IntentService queue, so whatever the
		// service does on this thread is finished when deliver returns.
		GCMBaseIntentService service = (GCMBaseIntentService) Robolectric.buildService(type).create().get();
		for (Intent intent : intents) service.onHandleIntent(intent);
	}

	private static Intent push(String title, String message) {
		// The ticker is "New " plus the title, so push("Bonus", …) gives "New Bonus", as checked
		// against tickerText below.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title).putExtra("message", message).putExtra("ticker", "New " + title);
	}

	/** Puts a task of that package in front, or none. */
	private void inFront(String... packageNames) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		// Each package becomes one task whose top activity is package/.Main, in argument order;
		// with no arguments the list stays empty, which the tests use for a game that is not
		// running.
		for (String packageName : packageNames) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(packageName, packageName + ".Main");
			tasks.add(task);
		}
		shadowOf(context.getSystemService(ActivityManager.class)).setTasks(tasks);
	}

	private void screenOn(boolean on) {
		shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(on);
	}

	private List<Notification> notifications() {
		return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** The texts of the custom toasts, once the thread that posts them has. */
	private static List<String> toasts(int expected) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Polls up to 100 times, sleeping 10 ms and running the main looper's queue each time, so
		// it waits about one second at most. If fewer toasts than expected arrive, it returns what
		// there is, as when CatsRush shows none with the game in front.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() < expected; i++) {
			Thread.sleep(10);
			main.idle();
		}
		List<String> texts = new ArrayList<>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Relies on the custom toast layout being a LinearLayout whose second child is the
			// message TextView; any other toast view would fail these casts.
			texts.add(((TextView) ((LinearLayout) toast.getView()).getChildAt(1)).getText().toString());
		}
		return texts;
	}

	/** The most recent activity started, consumed. */
	private Intent nextStarted() {
		// Each call removes one start; after two starts the first call gives the later one, the
		// next call the earlier, and then null once none remain.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void registrationIsReportedToUnity() throws Exception {
		// The three REGISTRATION intents take the three branches of the base class: a
		// registration_id, an unregistered extra and an error extra. The unregistered case reaches
		// Unity as the fixed word Unregistered, not as the package it carries.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"),
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.Qualaria.Bixa"),
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		assertEquals(List.of("JavaCallTest.PushRegistered(reg-1)", "JavaCallTest.PushUnRegistered(Unregistered)",
				"JavaCallTest.PushRegError(SERVICE_NOT_AVAILABLE)"), messages);
	}

	@Test
	public void pushBehindAnotherAppNotifiesAndToastsOrPopsUpOverTheLockScreen() throws Exception {
		// With another app on top and the screen on, the push must be notified and toasted, and no
		// popup started.
		inFront("com.example.other");
		screenOn(true);
		deliver(push("Bonus", "Your daily bonus is ready"));
		Notification notification = notifications().get(0);
		assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your daily bonus is ready", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Your daily bonus is ready", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
		assertEquals("New Bonus", notification.tickerText);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification opens the game's Unity activity.
		assertEquals(CustomUnityPlayerActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(List.of("Your daily bonus is ready"), toasts(1));
		assertNull(nextStarted());

		// With the screen off, the same push starts the app's showMsg activity instead, which
		// carries the message under the extra "msg" rather than "message".
		screenOn(false);
		deliver(push("Bonus", "Your daily bonus is ready"));
		Intent popup = nextStarted();
		assertEquals(app + ".showMsg", popup.getComponent().getClassName());
		assertEquals("Bonus", popup.getStringExtra("title"));
		assertEquals("Your daily bonus is ready", popup.getStringExtra("msg"));
	}

	@Test
	public void pushWhileTheGameIsInFront() throws Exception {
		inFront("com.Qualaria.Bixa");
		screenOn(true);
		deliver(push("Bonus", "Your daily bonus is ready"));
		// With the game on top nothing is posted; only the toast depends on the app, and for
		// CatsRush toasts(1) waits out its full second and gives an empty list.
		assertEquals(0, notifications().size());
		assertEquals(toastsInFront ? List.of("Your daily bonus is ready") : List.of(), toasts(1));
	}

	@Test
	public void popupShowsThePushAndPlaysOrCloses() throws Exception {
		// showMsg is built directly with the intent a popup push would carry, so this test does
		// not go through the service.
		Class<? extends Activity> type = Class.forName(app + ".showMsg").asSubclass(Activity.class);
		Intent intent = new Intent(context, type).putExtra("title", "Bonus").putExtra("msg", "Your daily bonus is ready");
		Activity popup = Robolectric.buildActivity(type, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bonus", shadowOf(dialog).getTitle());
		assertEquals("Your daily bonus is ready", shadowOf(dialog).getMessage());
		// The negative button plays: it starts the game activity and finishes the popup. Idling
		// the main looper lets anything the click posted run before the checks.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CustomUnityPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(popup.isFinishing());

		// A fresh popup is built for the positive button, which only closes. The earlier start was
		// consumed above, so null here means this click started nothing.
		popup = Robolectric.buildActivity(type, intent).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void pushWhileTheGameIsNotRunningIsNotified() throws Exception {
		inFront();
		screenOn(false); // no toast thread to outlive the test
		deliver(push("Bonus", "Your daily bonus is ready"));
		assertEquals(1, notifications().size());
	}

	@Test
	public void anotherPackageNamedLikeTheGameIsNotTheGame() throws Exception {
		// A package whose name only begins with the game's package counts as another app, so the
		// push is still notified.
		inFront("com.Qualaria.Bixa.helper");
		screenOn(false); // no toast thread to outlive the test
		deliver(push("Bonus", "Your daily bonus is ready"));
		assertEquals(1, notifications().size());
	}

	@Test
	public void eachPopupShowsItsOwnPush() throws Exception {
		inFront("com.example.other");
		screenOn(false);
		// Two pushes with the screen off start two popups, and each keeps its own title and
		// message rather than the last push's.
		deliver(push("Bonus", "Your daily bonus is ready"), push("Event", "The weekend event starts"));
		Intent second = nextStarted();
		assertEquals("Event", second.getStringExtra("title"));
		assertEquals("The weekend event starts", second.getStringExtra("msg"));
		assertEquals("Bonus", nextStarted().getStringExtra("title"));
	}

	@Test
	public void eachToastShowsItsOwnPush() throws Exception {
		inFront("com.example.other");
		screenOn(true);
		deliver(push("Bonus", "Your daily bonus is ready"), push("Event", "The weekend event starts"));
		// Two pushes give two toasts in delivery order, each with its own text; toasts(2) waits
		// for both.
		assertEquals(List.of("Your daily bonus is ready", "The weekend event starts"), toasts(2));
	}
}
