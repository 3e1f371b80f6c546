package com.cyvezo.androidplugin;

import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {

	@Test
	public void startMakesTheUnityPlayerItsContent() {
		CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(UnityPlayer.class, content.getChildAt(0).getClass());
		assertSame(activity, UnityPlayer.currentActivity);
	}
}
