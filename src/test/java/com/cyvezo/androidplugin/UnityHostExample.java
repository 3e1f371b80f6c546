/*
 * Runs one launch of the Unity host activity and one app's push service in sequence, printing
 * instead of asserting. Each message Unity receives appears on standard output, and the
 * notifications posted by the push are listed by title at the end.
 */
package com.cyvezo.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) launches the activity, this plays Unity's and GCM's part, and
 * every message that Unity receives is printed under the tag "Unity", then the push's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		// Set before anything runs, so every log line from here on, including each Unity message,
		// is printed as it is logged.
		ShadowLog.stream = System.out;
		CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
		activity.initActivity("Example", "game scene loaded");
		activity.runSMS("#D:0101#D:0202#B:meet at noon");
		activity.GetServiceInfo("OnServiceInfo");

		// The Cotuong service is built and its intents handled directly, as GCM would deliver
		// them: first a registration, then a push.
		com.Qualaria.Cotuong.GCMIntentService push = Robolectric.buildService(com.Qualaria.Cotuong.GCMIntentService.class).create().get();
		push.onHandleIntent(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "example-registration-id"));
		push.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Daily bonus").putExtra("message", "Your bonus is ready").putExtra("ticker", "Bonus"));
		for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
			System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
		}
	}
}
