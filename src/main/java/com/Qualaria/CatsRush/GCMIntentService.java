package com.Qualaria.CatsRush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvezo.androidplugin.CustomUnityPlayerActivity;
import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
	
	public GCMIntentService() {
		// Please enter a project number in the function below!
		super("YOUR_GCM_SENDER_ID"); // Project number
	}
	
	@Override
	public void onRegistered(Context context, String registrationId) {
		UnityPlayer.UnitySendMessage("JavaCallTest", "PushRegistered", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		UnityPlayer.UnitySendMessage("JavaCallTest", "PushUnRegistered", "Unregistered");
	}

	@Override
	public void onError(Context context, String errorId) {
		UnityPlayer.UnitySendMessage("JavaCallTest", "PushRegError", errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {	
		showMessage(context, intent);
	}
	
	private void showMessage (Context context, Intent intent){
		boolean isAppRunning = false;
		
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runList = am.getRunningTasks(10);
        
        // The first task is the one in front; none (the game isn't running) means not in front.
        ComponentName name = runList.isEmpty() ? null : runList.get(0).topActivity;
        String packageName = name == null ? "" : name.getPackageName();
        
        if (packageName.equals(this.getPackageName()))
        {
            isAppRunning = true;   // App is running 
        }
        // When the game is in front, nothing is shown at all; the payload is dropped.
        if (isAppRunning == false)
        {
            String titleMessage = intent.getStringExtra("title");
            String message      = intent.getStringExtra("message");
            String tickerMessage= intent.getStringExtra("ticker");
            
             

            //current time
            long when = System.currentTimeMillis();

            //Holds most of the data from the notification form.
            Notification notification = null;

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            //Tapping the notification opens the game activity.
            Intent notificationIntent = new Intent(context, CustomUnityPlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //This is where the explicit activity is called.
            PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, notificationIntent,0);

            //Build the notification bar
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder
            // The small icon displayed on the extended notification drawer view 
            .setSmallIcon(R.drawable.app_icon)    
            //The ticker is the text scrolling under the status bar when the notification form pops up.
            .setTicker(tickerMessage)
            //Getting the time in for setWhen needs to be in a long format.
            .setWhen(when)
            //The title in the notification form
            .setContentTitle(titleMessage)
            // The message in the notification form
            .setContentText(message)
            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
            // Set the pending intent
            .setContentIntent(pendingIntent)
            //Once tapped in the notification drawer, the notification will delete itself.
            .setAutoCancel(true)
            
                        
            ;



            //Build layout of extened notification drawer
             NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);
             bigTextStyle.setBigContentTitle(titleMessage);
             bigTextStyle.bigText(message);
             
             mBuilder.setStyle(bigTextStyle);
             
             mBuilder.setPriority(Notification.PRIORITY_MAX);
             
             notification = mBuilder.build();

            //adding notification to notification manager
            notificationManager.notify(0, notification);
            
            PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // With the screen off, a dialog activity is launched on top of the lock screen as well
            // as posting the notification.
            if ( !pw.isScreenOn() )
            {
            	Intent popupIntent = new Intent(context, showMsg.class);
                popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                popupIntent.putExtra("title", titleMessage);
                popupIntent.putExtra("msg", message);
                
                // FLAG_CANCEL_CURRENT makes a new PendingIntent for each push, with its own extras.
                PendingIntent p_intent = PendingIntent.getActivity(context , 0 , popupIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // A cancelled PendingIntent is ignored, so the popup silently does not appear.
                try { p_intent.send(); } catch (CanceledException e) {}
            }
            else
            {
            	SET_TOAST(message);
            }
            
            
        }
	}
	
	/**
	 * The Handler is created on the service's construction thread and Toast work runs there, not
	 * on the worker thread.
	 */
	private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
            
            LinearLayout ll = new LinearLayout(getApplicationContext());
            ll.setLayoutParams( new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
 
            
            TextView tv = new TextView (getApplicationContext());
            tv.setText((String) msg.obj); 
            tv.setTextSize(15);
            tv.setTextColor(Color.BLACK);
            tv.setPadding(5,5,5,5);
            
            ImageView image = new ImageView (ll.getContext());
            image.setImageResource(R.drawable.app_icon);
            
            ll.setBackgroundResource(R.drawable.push_toast);
            
            ll.setGravity(Gravity.CENTER);
            ll.addView(image);
            ll.addView(tv); 
            // The empty text is replaced by the custom view set below.
            Toast t= Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.setView(ll);
            t.show();
        }
    };

     
    /**
     * A thread is started only to post message 0 with the text; the toast itself is built in
     * handleMessage on the handler's thread.
     */
    public void SET_TOAST(final String text)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendMessage(handler.obtainMessage(0, text));
            }
        });
        thread.start();
    }
}
