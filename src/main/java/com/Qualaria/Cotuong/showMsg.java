/*
 * Shows a pushed title and message in an alert dialog that can appear over the lock screen and
 * wake the display. GCMIntentService starts it only when the screen is off, passing the text as
 * extras "title" and "msg". Close finishes the activity, and Play starts CustomUnityPlayerActivity
 * in a new task before finishing.
 */
package com.Qualaria.Cotuong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import com.cyvezo.androidplugin.CustomUnityPlayerActivity;

public class showMsg extends Activity 
{
	public PowerManager.WakeLock wl=null;
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// These window flags let the dialog show on top of the keyguard and turn the screen on, so
		// they are added before the dialog is built.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD           
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED             
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				
		// The launching intent must carry extras, since getExtras returns null when it has none.
		Bundle bun = getIntent().getExtras();
		String title = bun.getString("title");
		String msg = bun.getString("msg");
				
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{	
				finish();
			}
		});
		
		alertDialog.setNegativeButton("Play", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent popupIntent = new Intent(getApplicationContext(), CustomUnityPlayerActivity.class);      
                popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                PendingIntent p_intent = PendingIntent.getActivity(getApplicationContext() , 0 , popupIntent, 0);
                try { p_intent.send(); } catch (CanceledException e) {}  
                finish();
        	}
		});
		
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.setIcon(R.drawable.app_icon);
		
		alertDialog.show();
	}
}
