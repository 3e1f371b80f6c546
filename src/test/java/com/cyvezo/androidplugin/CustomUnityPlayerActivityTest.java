/*
 * Drives the Unity host activity under Robolectric by calling the public methods Unity would call.
 * It checks two kinds of output: the intents and views the activity creates on Android, and the
 * messages it sends back to Unity, which the UnityPlayer stub logs under the tag "Unity". Each
 * test gets a freshly set-up activity from start(). The phone state the activity depends on is
 * arranged through Robolectric shadows before each call: installed apps, media store rows, content
 * providers, and network and battery broadcasts. Answers from started activities are fed back with
 * receiveResult to reach the activity's result handling.
 */
package com.cyvezo.androidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {

	/**
	 * Kept from start() so tests can drive later lifecycle steps, such as a configuration change
	 * or destroy, on the same activity.
	 */
	private ActivityController<CustomUnityPlayerActivity> controller;
	private CustomUnityPlayerActivity activity;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so it is already running,
		// with its receivers and phone listener registered, when a test begins.
		controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
		activity = controller.get();
	}

	/** What Unity received, as "gameObject.method(text)". */
	private static List<String> unity() {
		// Returns the lines that UnitySendMessage logged, in the order sent. For object
		// JavaCallTest, method AndroidLog and text [Scene]loaded, the entry is
		// JavaCallTest.AndroidLog([Scene]loaded).
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	private static ResolveInfo app(String packageName, String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = name;
		return info;
	}

	private void installCropApp() {
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.camera.action.CROP").setType("image/*"), app("com.example.crop", "com.example.crop.Crop"));
	}

	private Uri insertImage(String name) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		// The returned content URI stands for what a gallery pick would hand back.
		return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Plays the crop app on the image: returns a bitmap and gives the path that Unity is told. */
	private String cropAndSave(Uri image) {
		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(new ComponentName("com.example.crop", "com.example.crop.Crop"), crop.intent.getComponent());
		assertEquals(image, crop.intent.getData());
		// Answers the crop with a 170 by 170 bitmap under the extra "data", as a crop app
		// returning its image inline would.
		Intent result = new Intent().putExtra("data", Bitmap.createBitmap(170, 170, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, result);
		List<String> messages = unity();
		// The last Unity message reads JavaCallTest.SetPicturePath(Crop Image :<path>); stripping
		// the prefix and the closing parenthesis leaves the path, for example the external storage
		// directory followed by /ongame/7.png.
		String path = messages.get(messages.size() - 1).replace("JavaCallTest.SetPicturePath(Crop Image :", "").replace(")", "");
		// A non-empty file shows the bitmap was actually written, not just named.
		assertTrue(new File(path).length() > 0);
		return path;
	}

	@Test
	public void startHostsTheUnityPlayerFullScreenAndListens() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The first content child must be exactly UnityPlayer, not a subclass, and the player's
		// constructor has made this activity currentActivity.
		assertSame(UnityPlayer.class, content.getChildAt(0).getClass());
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		List<String> actions = new ArrayList<>();
		// Only the first action of each registered filter is collected, so a receiver whose filter
		// lists one of these actions later would not count.
		for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
			actions.add(receiver.getIntentFilter().getAction(0));
		}
		assertTrue(actions.containsAll(List.of(ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_BATTERY_CHANGED, WifiManager.RSSI_CHANGED_ACTION)));
		assertNotNull(shadowOf(activity.getSystemService(TelephonyManager.class)).getListener());

		RecordingPlayer player = new RecordingPlayer(activity);
		// The recorder is swapped in after setup, so the resume that setup performed is not
		// recorded; the list below holds only the calls made from here on.
		ReflectionHelpers.setField(activity, "mUnityPlayer", player);
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Getting the same instance after the change shows the activity handled the rotation
		// itself instead of being recreated. The player sees it as configuration 2, the value of
		// ORIENTATION_LANDSCAPE.
		controller.configurationChange(turned);
		assertSame(activity, controller.get());
		controller.windowFocusChanged(false);
		// The key is passed on and the player's true is returned; 82 in the list below is
		// KEYCODE_MENU.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		// pause, resume, pause, stop and destroy produce pause, resume, pause and quit: stop never
		// reaches the player, and destroy quits it.
		controller.pause().resume().pause().stop().destroy();
		assertTrue(activity.isDestroyed());
		assertEquals(List.of("configuration 2", "focus false", "key up 82", "pause", "resume", "pause", "quit"), player.calls);
	}

	/** A player that notes each call that the activity passes on to it. */
	private static class RecordingPlayer extends UnityPlayer {
		final List<String> calls = new ArrayList<>();

		/**
		 * The stub's constructor also points currentActivity at the given activity.
		 */
		RecordingPlayer(Activity activity) { super(activity); }

		@Override public void configurationChanged(Configuration newConfig) { calls.add("configuration " + newConfig.orientation); }
		@Override public void windowFocusChanged(boolean hasFocus) { calls.add("focus " + hasFocus); }
		@Override public boolean onKeyUp(int keyCode, KeyEvent event) { calls.add("key up " + keyCode); return true; }
		@Override public void pause() { calls.add("pause"); }
		@Override public void resume() { calls.add("resume"); }
		@Override public void quit() { calls.add("quit"); }
	}

	@Test
	public void callTestToastsTheText() {
		activity.callTest("hello from Unity");
		// Runs what the call queued on the main looper, so the toast exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello from Unity", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void initActivityLogsTheTaggedText() {
		activity.initActivity("Scene", "loaded");
		assertEquals(List.of("JavaCallTest.AndroidLog([Scene]loaded)"), unity());
	}

	@Test
	public void runSmsComposesToEveryNumberOrReportsNoSmsApp() {
		// #D: entries are numbers, joined by commas into the smsto: URI, and #B: is the body; with
		// no #D:, as in the second call, the URI is an empty smsto:.
		activity.runSMS("#D:0101#D:0202#B:meet at noon");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:0101,0202"), sms.getData());
		assertEquals("meet at noon", sms.getStringExtra("sms_body"));
		activity.runSMS("#B:meet at noon");
		assertEquals(Uri.parse("smsto:"), shadowOf(activity).getNextStartedActivity().getData());

		// checkActivities(true) makes startActivity fail when nothing handles the intent. No SMS
		// app is installed here, so the activity reports RunError(SMS) to Unity instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.runSMS("#D:0101#B:meet at noon");
		assertEquals(List.of("JavaCallTest.RunError(SMS)"), unity());
	}

	@Test
	public void runEmailOffersAChooserWithAddressesSubjectAndText() {
		// Uses the same tag scheme as runSMS, plus #S: for the subject; the addresses keep their
		// order in EXTRA_EMAIL.
		activity.runEMAIL("#D:a@x.org#D:b@x.org#S:Scores#B:I won");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Scores", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I won", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void runCallingDialsTheNumberAndNullStartsNothing() {
		// A null number starts nothing rather than dialing an empty tel: URI.
		activity.runCALLING(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.runCALLING("0212345678");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0212345678"), dial.getData());
	}

	@Test
	public void cookieResetRemovesTheCookies() {
		CookieManager.getInstance().setCookie("https://x.org", "session=1");
		// Called with an empty argument; afterwards the cookie set above is gone.
		activity.cookieReset("");
		assertNull(CookieManager.getInstance().getCookie("https://x.org"));
	}

	@Test
	public void openWebShowsTheBrowserAndReportsTheReturn() {
		activity.openWeb("https://x.org/news");
		IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
		assertEquals(Uri.parse("https://x.org/news"), browser.intent.getData());
		// An OK result and a CANCELED result from the browser each send the same WebPageClose(url
		// : ...) message, so Unity hears of the return either way.
		shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("JavaCallTest.WebPageClose(url : ...)", "JavaCallTest.WebPageClose(url : ...)"), unity());
	}

	@Test
	public void webClientLaysAPageOverTheGameAndAnswersUnity() {
		// ShowWeb and Web_SetMargins are called before openWebClient and do not fail, even though
		// no page exists yet.
		activity.ShowWeb("on");
		activity.Web_SetMargins(1, 2, 3, 4);
		activity.openWebClient("https://x.org/event");
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The web client is the second content child, after the Unity player: a FrameLayout
		// holding the WebView first and a clickable close view second.
		FrameLayout layout = (FrameLayout) content.getChildAt(1);
		WebView web = (WebView) layout.getChildAt(0);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("https://x.org/event", shadowOf(web).getLastLoadedUrl());
		activity.ShowWeb("off");
		assertEquals(View.GONE, web.getVisibility());
		activity.ShowWeb("on");
		assertEquals(View.VISIBLE, web.getVisibility());
		// Web_EvaluateJS runs code by loading it as a javascript: URL.
		activity.Web_EvaluateJS("start()");
		assertEquals("javascript:start()", shadowOf(web).getLastLoadedUrl());
		// Now that the page exists, the margins reach it; the second argument, 2, ends up as
		// topMargin.
		activity.Web_SetMargins(1, 2, 3, 4);
		assertEquals(2, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A progress dialog shows while a page starts and hides once it finishes; a resource
		// loaded afterwards does not bring it back.
		client.onPageStarted(web, "https://x.org/event", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		client.onPageFinished(web, "https://x.org/event");
		assertFalse(progress.isShowing());
		client.onLoadResource(web, "https://x.org/later.png");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// An rtsp link goes to an outside app. A link on the page's own host, x.org, stays in the
		// WebView. A link to another host opens outside, and the WebView keeps its last URL.
		client.shouldOverrideUrlLoading(web, "rtsp://x.org/clip");
		assertEquals(Uri.parse("rtsp://x.org/clip"), shadowOf(activity).getNextStartedActivity().getData());
		client.shouldOverrideUrlLoading(web, "https://x.org/next");
		assertEquals("https://x.org/next", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "https://y.org/ad");
		assertEquals(Uri.parse("https://y.org/ad"), shadowOf(activity).getNextStartedActivity().getData());
		assertEquals("https://x.org/next", shadowOf(web).getLastLoadedUrl());

		// Clicking the close view sends callCloseFromWeb(X), the first entry in the list below.
		layout.getChildAt(1).performClick();
		// The page reaches Unity through the JavaScript interface named Unity: call sends
		// CallFromJS, close sends callCloseFromWeb with its text, and callAppOpenResult passes its
		// result through.
		CustomUnityPlayerActivity.WebViewPluginInterface page = (CustomUnityPlayerActivity.WebViewPluginInterface) shadowOf(web).getJavascriptInterface("Unity");
		page.call("score=3");
		page.close("done");
		page.callAppOpenResult("Y");
		// Back steps back in the WebView while it can, which sends nothing to Unity; once it
		// cannot, the page is closed and Unity gets WebPageClose(url : close).
		shadowOf(web).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("JavaCallTest.callCloseFromWeb(X)", "JavaCallTest.CallFromJS(score=3)", "JavaCallTest.callCloseFromWeb(done)",
				"JavaCallTest.callAppOpenResult(Y)", "JavaCallTest.WebPageClose(url : close)"), unity());

		// closeWebClient removes every view from the layout.
		activity.closeWebClient("");
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void startApplicationLaunchesAnInstalledAppOrReportsN() {
		// Only one launcher app is installed, and the mixed-case name still finds it, so the
		// package name is matched without regard to case.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app("com.example.game", "com.example.game.Main"));
		activity.startApplication("COM.Example.Game");
		Intent launch = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), launch.getComponent());
		// A missing package sends callAppOpenResult(N); the successful launch above sends no
		// message, since the list holds only this one.
		activity.startApplication("com.example.missing");
		assertEquals(List.of("JavaCallTest.callAppOpenResult(N)"), unity());
	}

	/** A content provider that answers nothing but what a test overrides. */
	public static class Provider extends ContentProvider {
		/**
		 * onCreate returns true so the provider counts as started; every other call answers null
		 * or zero unless a subclass overrides it.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The contacts that the phone holds: one number and one address. */
	public static class Contacts extends Provider {
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// MatrixCursor takes its columns from the activity's projection and each row holds six
			// values, so that projection must have six columns in matching order. The fourth
			// value, the MIME type, makes Ann's row a phone number and Bob's an e-mail address.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {1, "Ann", null, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "2", "0101"});
			cursor.addRow(new Object[] {2, "Bob", null, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, null, "bob@x.org"});
			return cursor;
		}
	}

	/** The media scanner that Android asks about the camera's output file: it keeps the file's URI. */
	public static class MediaScanner extends Provider {
		/**
		 * Whatever method is called, the reply puts a file URI built from the argument string
		 * under EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
	}

	@Test
	public void getContactDatasSendsEachNumberAndAddress() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// The argument names the Unity method, here OnContact, on the object JavaCallTest. Each
		// row gives one message: #N: with the name, then #P: for a number or #E: for an address.
		activity.GetContactDatas("OnContact");
		assertEquals(List.of("JavaCallTest.OnContact(#N:Ann#P:0101)", "JavaCallTest.OnContact(#N:Bob#E:bob@x.org)"), unity());
	}

	@Test
	public void getServiceInfoReportsNetworkSignalAndBattery() {
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// Broadcasts reach the receivers only when the main looper runs, hence the idle before
		// each GetServiceInfo. With level 80 and no active network the report is x/0/80, that is
		// network/signal/battery.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		activity.GetServiceInfo("OnInfo");

		// On Wi-Fi the signal part is the RSSI from the broadcast, -55, not the telephony strength
		// of 12 set just after.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -55));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity.getSystemService(TelephonyManager.class)).getListener().onSignalStrengthChanged(12);
		activity.GetServiceInfo("OnInfo");

		// On mobile of type UMTS the network shows as 3G and the signal as the telephony strength,
		// 12; the battery stays at 80 from the first broadcast.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity.getSystemService(TelephonyManager.class)).getListener().onSignalStrengthChanged(12);
		activity.GetServiceInfo("OnInfo");

		assertEquals(List.of("JavaCallTest.OnInfo(x/0/80)", "JavaCallTest.OnInfo(WIFI/-55/80)", "JavaCallTest.OnInfo(3G/12/80)"), unity());
	}

	@Test
	public void getPictureUriCropsThePickedImageAndSavesItUnderTheId() throws Exception {
		Uri picked = insertImage("cat.jpg");
		activity.GetPictureUri("7");
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// With no crop app installed, the pick ends in a toast instead of a crop.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("Can not find image crop app", ShadowToast.getTextOfLatestToast());

		installCropApp();
		// Replaying the same pick result after installing the crop app saves the crop as
		// ongame/7.png under external storage.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(Environment.getExternalStorageDirectory() + "/ongame/7.png", cropAndSave(picked));

		// A picked plain file URI is cropped too, and unlike the camera's temporary file it is
		// left in place.
		File own = new File(Environment.getExternalStorageDirectory(), "own.jpg");
		new FileOutputStream(own).close();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(own)));
		cropAndSave(Uri.fromFile(own));
		assertTrue(own.exists());
	}

	@Test
	public void doTakePhotoActionCropsThePhotoAndDeletesTheTemporaryFile() throws Exception {
		installCropApp();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		activity.doTakePhotoAction("8");
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is asked to write to the EXTRA_OUTPUT file, so the test creates that empty
		// file, as a camera would, before answering.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new FileOutputStream(photo.getPath()).close();

		// An OK result with an empty intent is enough: the photo is cropped and saved as
		// ongame/8.png, then its temporary file is deleted.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(Environment.getExternalStorageDirectory() + "/ongame/8.png", cropAndSave(photo));
		assertFalse(new File(photo.getPath()).exists());
	}

	@Test
	public void doCropPhotoCropsThatImage() {
		installCropApp();
		Uri image = insertImage("dog.jpg");
		// Takes the image as a URI string and starts the crop on that same image.
		activity.doCropPhoto(image.toString());
		cropAndSave(image);
	}

	@Test
	public void getRealPathFromUriGivesTheMediaStorePath() {
		String path = activity.getRealPathFromURI(insertImage("cat.jpg"));
		// Only the Pictures folder and the start of the file name are checked, not the full name
		// the store assigns.
		assertTrue(path.contains("/Pictures/cat"));
	}
}
