/*
 * Stand-in for Unity's player, the engine that hosts this plug-in; Unity itself is not rebuilt.
 * It holds only the members that the plug-in calls. UnitySendMessage logs what Unity would
 * receive under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	private final Bundle settings = new Bundle();

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}

	public Bundle getSettings() { return settings; }

	public void init(int glesMode, boolean trueColor8888) {}

	public View getView() { return this; }

	/**
	 * Empty here; the real player quits, pauses and resumes the engine.
	 */
	public void quit() {}

	public void pause() {}

	public void resume() {}

	public void configurationChanged(Configuration newConfig) {}

	public void windowFocusChanged(boolean hasFocus) {}
}
