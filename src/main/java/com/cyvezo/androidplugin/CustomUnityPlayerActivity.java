/*
 * Bridges a Unity game and Android features inside the activity that hosts the Unity player: the
 * game calls the public methods, and results go back as UnitySendMessage calls to the game object
 * named in unityGameObjectName. Photo picking, camera capture and cropping chain through
 * startActivityForResult, with the request code choosing the next step in onActivityResult and
 * with mImageCaptureUri and callUserID carrying state between steps. An in-game web view is built,
 * loaded, shown and destroyed by the Web_* methods, which run on the UI thread and share mWebView,
 * mWebExit and the static layout. Broadcast receivers and a phone-state listener keep the network
 * name, signal and battery fields current for GetServiceInfo. Tagged strings with "#D:", "#S:" and
 * "#B:" carry the recipients, subject and body for SMS and email.
 */
package com.cyvezo.androidplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.Qualaria.Bixa.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class CustomUnityPlayerActivity extends Activity {

	  	/**
	  	 * Equals the default what of a new Message, so messages built in callTest reach the toast
	  	 * case in handler.
	  	 */
	  	static final int TOAST_TEST = 0;
	    /**
	     * Request code for the browser intent; onActivityResult reports it to the game whatever
	     * the result code.
	     */
	    static final int WEB_ID = 112;
	  	private UnityPlayer mUnityPlayer;
	  	private WebView mWebView;
	  	private String mWebHost;
	  	private ImageButton mWebExit;
        /**
         * Static, so one overlay container is shared by every instance of this activity; Web_Init
         * creates it once and both teardown paths reset it to null.
         */
        private static FrameLayout layout = null;
        private ProgressDialog progressDialog;
        /**
         * Name of the Unity game object that receives the callbacks sent from this class;
         * WebViewPluginInterface keeps its own copy, passed in when it is built.
         */
        private String unityGameObjectName = "JavaCallTest";
        /**
         * Set by GetPictureUri and doTakePhotoAction and used as the file name of the saved
         * cropped image.
         */
        private String callUserID;
    	
    	private TelephonyManager TM;
        /**
         * Holds "x" until a connectivity broadcast runs SetServiceNetworkInfo, and then one of
         * "x", "WIFI", "3G" or "4G".
         */
        private String serviceConnectName = "x";
        /**
         * Set from Wi-Fi RSSI broadcasts, or from the phone listener's asu value while the network
         * name is not "WIFI", so its unit depends on which source wrote last.
         */
        private int serviceConnectRSSI = 0;
        /**
         * The raw "level" extra of the battery broadcast, or 0 if that extra is absent.
         */
        private int serviceBatteryLevel = 0;
        private boolean bCDMA_EVDO = false;
    	 
	  	@Override
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        
	        // The theme and title feature are set before setContentView, because
	        // requestWindowFeature takes effect only when called before content is set.
	        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
	        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	        mUnityPlayer = new UnityPlayer(this);
	        // The player's own setting decides full screen; with no stored value it defaults to
	        // hiding the status bar.
	        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
	            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
	        boolean trueColor8888 = false;
	        // Initialises the player with the stored GLES mode (1 when unset) and without a 32-bit
	        // colour buffer, before its view is taken.
	        mUnityPlayer.init(glesMode, trueColor8888);
	        View playerView = mUnityPlayer.getView();
	        setContentView(playerView);
	        playerView.requestFocus();
        
	        registerReceiver(myConnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	        // The battery broadcast is sticky, so this registration delivers the current level at
	        // once instead of waiting for a change.
	        registerReceiver(myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	        registerReceiver(myWifiRssiChangeReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
	        
	    	TM = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    	// Only signal strength is listened for; the callback updates serviceConnectRSSI while
	    	// not on Wi-Fi.
	    	TM.listen(phoneStateListner, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
	    }
	  	 
	  	@Override protected void onDestroy ()
	    {
	        super.onDestroy();
	        mUnityPlayer.quit();
	        // Each receiver and the phone listener registered in onCreate is released here, so
	        // none outlives the activity.
	        unregisterReceiver(myConnectReceiver);
	        unregisterReceiver(myBatteryReceiver);
	        unregisterReceiver(myWifiRssiChangeReceiver);
	        TM.listen(phoneStateListner, PhoneStateListener.LISTEN_NONE);
	    }
	    
	    @Override protected void onPause()
	    {
	        super.onPause();
	        mUnityPlayer.pause();
	    }
	    
	    @Override protected void onResume()
	    {
	        super.onResume();
	        mUnityPlayer.resume();
	    }
	    
	    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig)
	    {
	        super.onConfigurationChanged(newConfig);
	        mUnityPlayer.configurationChanged(newConfig);
	    }
	    
	    @Override public void onWindowFocusChanged(boolean hasFocus)
	    {
	        super.onWindowFocusChanged(hasFocus);
	        mUnityPlayer.windowFocusChanged(hasFocus);
	    }
	    
	    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	    	// Back presses are handled here only while a web view exists; otherwise every key goes
	    	// straight to the player.
	    	if (mWebView != null)
		    {
		        if(keyCode == KeyEvent.KEYCODE_BACK)
		        {
		            // With no page history, the game is told to close the page and the key is
		            // consumed; after goBack the key still falls through to the player below.
		            if(mWebView.canGoBack() == false)
		            {
		            	UnityPlayer.UnitySendMessage(unityGameObjectName, "WebPageClose", "url : close");
		            	return true;
		            }
		            else
		                mWebView.goBack();
		        }
		    }
	    	
	        return mUnityPlayer.onKeyDown(keyCode, event);
	    }
	    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.onKeyUp(keyCode, event); }
        
	    
        public void callTest(String message)
        {
        	// what stays 0, so handler dispatches to toastTest on the thread that owns handler,
        	// which lets a caller on another thread show a toast.
        	Message msg = new Message();
        	msg.obj = message;
            handler.sendMessage(msg);
        }

        private void toastTest(Message msg)
        {
        	String text = (String)msg.obj;
        	Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }

        public void initActivity(String tagFromUnity, String messageFromUnity)
        {        
        	// Example: tag "Net" and message "ok" send "[Net]ok" to the game's AndroidLog method.
        	String str = "[" + tagFromUnity  + "]" + messageFromUnity;
            UnityPlayer.UnitySendMessage(unityGameObjectName, "AndroidLog", str);           
        }

        /**
         * Starts the gallery path: the chosen image returns under PICK_FROM_FILE, is cropped, and
         * is saved under the given id.
         */
        public void GetPictureUri(String id) 
        {
            callUserID = id;

        	Intent intt = new Intent();
			intt.setAction(Intent.ACTION_GET_CONTENT);
			intt.setType("image/*");							
			startActivityForResult(Intent.createChooser(intt, "Complete action using"), PICK_FROM_FILE);
        }
        
    	public String getRealPathFromURI(Uri contentUri) {
    		String[] proj = { MediaStore.Images.Media.DATA };
    		// managedQuery ties the cursor to the activity lifecycle; the path is read from the
    		// DATA column of the first row.
    		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
    		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    		cursor.moveToFirst();
    		return cursor.getString(column_index);
    	}
    	 
		/**
		 * Request codes that chain the photo flow: a camera shot or file pick leads to a crop, and
		 * the crop result is saved.
		 */
		private final static int PICK_FROM_CAMERA = 120;
		private final static int PICK_FROM_FILE = 121;
        private final static int CROP_FROM_CAMERA = 122;

        @Override public void onActivityResult(final int reqCode, final int resultCode, final Intent intt) {
    		super.onActivityResult(reqCode, resultCode, intt);

    		// WEB_ID is let through even without RESULT_OK, so the game hears that the page closed
    		// whatever result the browser activity returned.
    		if (resultCode == RESULT_OK || reqCode == WEB_ID) {
                String workPath, fullPath;
                File file, wDir;
    			switch (reqCode) {
                case WEB_ID:
                    UnityPlayer.UnitySendMessage(unityGameObjectName, "WebPageClose", "url : ...");
                    break;
    				case PICK_FROM_CAMERA:
    					// The camera wrote to the mImageCaptureUri set in doTakePhotoAction, so
    					// cropping starts from that file.
    					doCrop();
    					break;
    	
    				case PICK_FROM_FILE:
                        // The content URI of the picked image becomes the crop source.
                        mImageCaptureUri = intt.getData();
                        doCrop();
    					break;
                    
                    case CROP_FROM_CAMERA:
                        // The target is <external storage>/ongame/<id>.png; if the folder is
                        // missing and cannot be made, the file goes straight into external storage
                        // instead, e.g. id "u7" gives .../u7.png.
                        workPath = Environment.getExternalStorageDirectory() + "/ongame";
                    fullPath = Environment.getExternalStorageDirectory() + "/ongame/"+callUserID+".png";
                        wDir = new File(workPath);
                        if ( !wDir.exists() ) {
                            if ( !wDir.mkdirs() )
                                fullPath = Environment.getExternalStorageDirectory() + "/"+callUserID+".png";
                        }
                        file = new File(fullPath);
                        // An older image for the same id is deleted before the new one is written.
                        if (file.exists()) file.delete();
                        Bundle extras = intt.getExtras();

                        if (extras != null) {
                            // The crop request set return-data, so the cropped bitmap arrives as
                            // the "data" extra.
                            Bitmap photo = extras.getParcelable("data");
                            saveToFile(photo, fullPath);
                        }
                         file = new File(mImageCaptureUri.getPath());
                        // Only the camera's temporary file, named with the tmp_contact_ prefix, is
                        // removed; a gallery image is left alone.
                        if (file.exists() && file.getName().startsWith("tmp_contact_")) file.delete();
                        // The game receives the path prefixed with "Crop Image :", and it is sent
                        // whether or not a bitmap was saved.
                        UnityPlayer.UnitySendMessage(unityGameObjectName, "SetPicturePath", "Crop Image :"+fullPath);
                        break;
    			}
    			
         	}
    	}
        
        private void saveToFile(Bitmap bitmap, String fullPathfname) {
            try {
                // PNG is lossless, so the quality value 100 has no effect; any exception here is
                // caught and not passed on to the caller.
                FileOutputStream fos = new FileOutputStream(fullPathfname);
                if (fos != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                }
            } catch (Exception e) {
            }
         }
        
        /**
         * Source image for the crop step, set by doTakePhotoAction, the PICK_FROM_FILE result or
         * doCropPhoto, and read again after cropping.
         */
        private Uri mImageCaptureUri;
        private void doCrop() {		
    		 Intent intent = new Intent("com.android.camera.action.CROP");
    		 intent.setType("image/*");
    		
    		 // Finds the activities that handle the crop action; with none, a toast is shown and
    		 // the flow ends without a callback to the game.
    		 List<ResolveInfo> list = this.getPackageManager().queryIntentActivities(intent, 0);
    		
    		 int size = list.size();
    		
    		 if (size == 0) {
				Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
    		 	 return;
    		 } else {
    			intent.setData(mImageCaptureUri);

    		 	// Requests a 170 by 170 square, scaled, and returned as a bitmap in the result
    		 	// extras.
    		 	intent.putExtra("outputX", 170);
    		 	intent.putExtra("outputY", 170);		
    		 	intent.putExtra("aspectX", 1);
    		 	intent.putExtra("aspectY", 1);				
    		 	intent.putExtra("scale", true);
    		 	intent.putExtra("return-data", true);
    			
				// The copy is pinned to the first matching crop activity, so no chooser appears.
				Intent i = new Intent(intent);
				ResolveInfo res = list.get(0);		
				i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				
				startActivityForResult(i, CROP_FROM_CAMERA);
    		 }	
    	}
        public void doTakePhotoAction(String id)
        {
            callUserID = id;

			// Example: a call at time 1700 ms gives tmp_contact_1700.jpg in external storage; the
			// prefix lets the crop step delete the file later.
			String fileName = "tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
			Intent intt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName));
			intt.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			// The camera writes to the EXTRA_OUTPUT file; the PICK_FROM_CAMERA branch then reads
			// mImageCaptureUri rather than the returned intent.
			intt.putExtra("return-data", true);
			
			startActivityForResult(intt, PICK_FROM_CAMERA);
        }
        
        public void doCropPhoto(String data) {
            // The string must parse to a URI the crop activity can open; the result is saved under
            // the last callUserID.
            mImageCaptureUri = Uri.parse(data);
            doCrop();
        }
        
        // Collects every value tagged "#D:" in the message
        private String[] GetOptionDatas(String msg)
        {
        	// Returns null for null or very short input and when no "#D:" tag is present, so
        	// callers must handle null.
        	String[] opStr = null;
        	if ( msg == null || msg.length() < 3 ) return opStr;
        	
        	int count = 0;
        	int i = 0;
        	// The first pass counts "#D:" tags to size the array; e.g. "#D:111#D:222#B:hi" gives
        	// 2.
        	for (i = 0; i < msg.length(); i++)
        	{
        		if ( msg.charAt(i) == ':' ) {
        			if ( i >= 2 ) {
                		if ( msg.charAt(i-1) == 'D' && msg.charAt(i-2) == '#' ) count++;
        			}
        		}
        	}
        	if ( count == 0 ) return opStr;
        	
        	opStr = new String[count];
        	
        	boolean bCheckIn = false;
        	boolean bStartRead = false;
        	int arrayIndex = 0;
        	int length = msg.length();
        	opStr[arrayIndex] = "";
        	// In the second pass, a '#' closes the current value and arms reading only if "D:"
        	// follows it; the ':' two places after that '#' starts reading, and later characters
        	// are appended until the next '#'. The example above yields {"111","222"}, and at "#B"
        	// the index reaches count and the array is returned.
        	for(i=0; i<length; i++)
        	{
        		if ( msg.charAt(i) == '#' )
        		{
        			bCheckIn = false;
        			if ( bStartRead )
        			{
        				arrayIndex++;
                    	if ( arrayIndex >= count ) return opStr;
        				opStr[arrayIndex] = "";
        			}
        			bStartRead = false;
        			// Because of the i+3 bound, a "#D:" that ends the string with nothing after it
        			// does not start a value.
        			if ( i+3 < length )
        			{
                		if ( msg.charAt(i+1) == 'D' && msg.charAt(i+2) == ':' ) bCheckIn = true;
        			}
        		} else if ( msg.charAt(i) == ':' && i >= 2 && msg.charAt(i-2) == '#' )
        		{
        			if ( bCheckIn ) bStartRead = true;
                } else if ( bStartRead )
                {
        			opStr[arrayIndex] += msg.charAt(i);
                }
        	}
            return opStr;
        }
        /**
         * Returns the text after the first "#S:" up to the next '#' or the end of the string, or
         * "" if absent; e.g. "#S:Hi#B:Body" gives "Hi".
         */
        private String GetOptionSubject(String msg)
        {
        	String opStr = "";
        	if ( msg == null || msg.length() <= 3 ) return opStr;
        	boolean checkFlag = false;
        	// The scan starts at index 1, and the append runs before the tag test, so the ':' of
        	// "#S:" is never copied.
        	for(int i=1 ; i<msg.length() ; i++)
        	{
        		if ( msg.charAt(i) == '#' )
        		{
        			if ( checkFlag )return opStr;
        			checkFlag = false;
        		}
        		
        		if ( checkFlag ) opStr += msg.charAt(i);
        		
        		if ( msg.charAt(i) == ':' )
                {
        			if ( i < 2 )continue;
                    if ( msg.charAt(i - 1) == 'S' && msg.charAt(i - 2) == '#' )
        		    {
        			    checkFlag = true;
        		    }
                }
        	}
        	return opStr;
        }
        /**
         * Same scan as GetOptionSubject but for the "#B:" tag; "#S:Hi#B:Body" gives "Body", read
         * to the end because no '#' follows.
         */
        private String GetOptionBodyMessage(String msg)
        {
        	String opStr = "";
        	if ( msg == null || msg.length() <= 3 ) return opStr;
        	boolean checkFlag = false;
        	for(int i=1 ; i<msg.length() ; i++)
        	{
        		if ( msg.charAt(i) == '#' )
        		{
        			if ( checkFlag )return opStr;
        			checkFlag = false;
        		}
        		
        		if ( checkFlag ) opStr += msg.charAt(i);

        		if ( msg.charAt(i) == ':' )
        		{
                    if ( i < 2 )continue;
        			if ( msg.charAt(i-1) == 'B' && msg.charAt(i-2) == '#' )
        			{
        				checkFlag = true;
        			}
        		}
        	}
        	return opStr;
        }
        
        /**
         * The recipients are the "#D:" values joined with commas, e.g. "smsto:111,222", and the
         * body comes from "#B:"; with no recipients the URI is just "smsto:".
         */
        public void runSMS(String msg)
        {
        	String[] toNums = GetOptionDatas(msg);
        	String szData = "";
        	for (int i=0 ; toNums != null && i<toNums.length ; i++)
        	{
        		if ( i == 0 ) szData = toNums[i];
        		else szData += ","+toNums[i];
        	}
			Uri uri = Uri.parse("smsto:" + szData);
			Intent sendIT = new Intent(Intent.ACTION_SENDTO, uri);
			// If no activity can take the intent, the game gets RunError with "SMS".
			try
			{
				sendIT.putExtra("sms_body", GetOptionBodyMessage(msg));
				startActivity(sendIT);
			}catch(Exception  e)
			{
				UnityPlayer.UnitySendMessage(unityGameObjectName, "RunError", "SMS");
			}
        }
    
        /**
         * The "#D:" values are passed as the address array, which is null when none are tagged;
         * the subject and body come from "#S:" and "#B:".
         */
        public void runEMAIL(String msg)
        {
        	String[] toEmails = GetOptionDatas(msg);
        	
			Intent it = new Intent(Intent.ACTION_SEND);
			try
			{
				it.putExtra(Intent.EXTRA_EMAIL, toEmails);
				it.putExtra(Intent.EXTRA_SUBJECT, GetOptionSubject(msg));
				it.putExtra(Intent.EXTRA_TEXT, GetOptionBodyMessage(msg));
				it.setType("text/plain");
				startActivity(Intent.createChooser(it, "Choose Email Client"));
			}catch(Exception  e)
			{
				UnityPlayer.UnitySendMessage(unityGameObjectName, "RunError", "EMAIL");
			}
        }
        
        /**
         * ACTION_DIAL only opens the dialer with the number filled in; a null message does nothing
         * and sends no error.
         */
        public void runCALLING(String msg)
        {
        	if ( msg != null )
        	{
    			try
    			{
                   	Uri uri = Uri.parse("tel:"+msg);
            	    Intent it = new Intent(Intent.ACTION_DIAL, uri);
            	    startActivity(it);
    			}catch(Exception  e)
    			{
    				UnityPlayer.UnitySendMessage(unityGameObjectName, "RunError", "CALL");
    			}
        	}
        }
        
        /**
         * Clears every cookie held for the app's web views; the argument is not read.
         */
        public void cookieReset(String msg)
        {
        	CookieManager.getInstance().removeAllCookie();
        }
        
        /**
         * Opens the URL in whatever app handles ACTION_VIEW, while openWebClient shows it in the
         * in-game overlay.
         */
        public void openWeb(String url)
        {
			initWebViewIntent(url);
        }
        
        public void openWebClient(String url)
        {
			initWebView(url);
        }
        
        public void closeWebClient(String message)
        {
       	 	Web_Destroy();
        }
        
        /**
         * Only the exact string "on" shows the view; any other value, including null, hides it.
         */
        public void ShowWeb(String onOff)
        {
        	if ( "on".equals(onOff) ) Web_SetVisibility ( true );
        	else Web_SetVisibility ( false );
        }

        public void initWebViewIntent(String url)
        {
 		  	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				    Uri.parse(url));
 		  	// Started for a result so that returning from the viewer reaches onActivityResult
 		  	// under WEB_ID.
 		  	startActivityForResult(intent, WEB_ID);
        }
        
        private void launchComponent(String packageName, String name) {
            Intent launch_intent = new Intent(Intent.ACTION_MAIN);
            launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
            launch_intent.setComponent(new ComponentName(packageName, name));
            // NEW_TASK starts the other app in its own task rather than on top of this activity.
            launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch_intent);
        }
        
        /**
         * Matches the package name, ignoring case, against all launcher activities and starts the
         * first match; with none, the game gets "N" on callAppOpenResult.
         */
        public void startApplication(String application_name) 
        {
           Intent intent = new Intent(Intent.ACTION_MAIN);
           intent.addCategory(Intent.CATEGORY_LAUNCHER);
           intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

           final List<ResolveInfo> resolveinfo_list = getPackageManager().queryIntentActivities(intent, 0);
           for (final ResolveInfo info : resolveinfo_list)
           {
               if (info.activityInfo.packageName.equalsIgnoreCase(application_name))
               {
                   launchComponent(info.activityInfo.packageName, info.activityInfo.name);
                   return;
               }
           } 
           UnityPlayer.UnitySendMessage(unityGameObjectName, "callAppOpenResult", "N");
        }
        
        /**
         * The three calls post to the UI thread in order, so the view exists before the URL loads
         * and a load has begun before the view is shown.
         */
        public void initWebView(final String url)
        {
        	Web_Init(unityGameObjectName);
        	Web_LoadURL(url);
        	Web_SetVisibility ( true );
        }
        
        private void Web_Init(final String gameObject)
        {
        	// The work runs on the UI thread because views may only be touched there and the
        	// caller may be on another thread.
        	final Activity activity = UnityPlayer.currentActivity;
        	activity.runOnUiThread(new Runnable() {	
	    			@Override
	    			public void run() {
	    				
	    				// A previous web view is torn down first, together with its container, so
	    				// repeated calls leave a single overlay; the container is rebuilt below.
	    				if(mWebView != null)
	    				{
            				layout.removeView(mWebExit);
            				layout.removeView(mWebView);
            				((ViewGroup) layout.getParent()).removeView(layout);
            				mWebView.destroy();
	    					mWebView = null;
	    					layout = null;
	    				}
	    				
	    				mWebView = new WebView(activity);
	    				// The view starts hidden; Web_SetVisibility shows it.
	    				mWebView.setVisibility(View.GONE);
		    	    	mWebView.setFocusable(true);
		    	    	mWebView.setFocusableInTouchMode(true);
		    		   
		    	    	mWebExit = new ImageButton(activity);
		    	    	mWebExit.setImageResource(R.drawable.ibexit);
		    	    	mWebExit.setBackgroundDrawable(null);
		    	    	mWebExit.setAdjustViewBounds(true);
		    	    	// The exit button only dismisses any loading dialog and tells the game
		    	    	// through "callCloseFromWeb"; the view stays until Web_Destroy runs.
		    	    	mWebExit.setOnClickListener(new View.OnClickListener() {
		    	    		public void onClick(View v)
		    	    		{		    	    			
		    	    			if (progressDialog != null && progressDialog.isShowing()) {
		    	    		        progressDialog.dismiss();
		    	    		        progressDialog = null;
		    	    		    }
		    	    			 UnityPlayer.UnitySendMessage(unityGameObjectName, "callCloseFromWeb", "X");
		    	    		}
		    	    	});
		    	    	
		    	    	if (layout == null ) {
			    	    	layout = new FrameLayout(activity);
			    	    	// The container is added over the Unity view at full-screen size, so
			    	    	// the web view and the button draw on top of the game.
			    	    	activity.addContentView(layout, new ViewGroup.LayoutParams(
				    	    		    ViewGroup.LayoutParams.FILL_PARENT,
				    	    		    ViewGroup.LayoutParams.FILL_PARENT));
			        	    layout.setFocusable(true);
			        	    layout.setFocusableInTouchMode(true);
		    	    	}
		        	    
	            		layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
	            	    FrameLayout.LayoutParams bExitParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            	    bExitParams.gravity = Gravity.RIGHT;
	            	    // The exit button sits at the top right, 40 pixels down.
	            	    bExitParams.setMargins(0, 40, 0, 0);
	            	    layout.addView(mWebExit, bExitParams);

			    	    // Pages load through HelloWebViewClient, and scripts in them reach the
			    	    // game through the object named "Unity".
			    	    mWebView.setWebViewClient(new HelloWebViewClient());
			    	    mWebView.addJavascriptInterface(new WebViewPluginInterface(gameObject), "Unity");
		    	        WebSettings webSettings = mWebView.getSettings();
		    	        webSettings.setBuiltInZoomControls(true);
		    	        webSettings.setSupportZoom(true);
		                webSettings.setJavaScriptEnabled(true);
		                webSettings.setPluginsEnabled(true);
	    			}		
        	});			
        	
        }
        
        /**
         * Removes both views and the container from the screen and frees the web view; it does
         * nothing if no web view exists.
         */
        public void Web_Destroy()
        {
        	final Activity activity = UnityPlayer.currentActivity;
        	activity.runOnUiThread(new Runnable() {		
    			@Override
    			public void run() {
    				
    				if(mWebView != null)
    				{
        				layout.removeView(mWebExit);
        				layout.removeView(mWebView);
        				((ViewGroup) layout.getParent()).removeView(layout);
        				mWebView.destroy();
    					mWebView = null;
    					layout = null;
    					mWebExit = null;
    				}
    			}
        	});
        }
        
        public void Web_LoadURL(final String url )
        {
        	final Activity activity = UnityPlayer.currentActivity;
        	activity.runOnUiThread(new Runnable() {		
    			@Override
    			public void run() {
    				if (mWebView == null) return;
    				// The host is kept so that HelloWebViewClient can tell links to this host from
    				// links to other sites.
    				mWebHost = Uri.parse(url).getHost();
    				mWebView.loadUrl(url);
    			}
        	});
        }

        public void Web_EvaluateJS(final String js )
        {
        	final Activity activity = UnityPlayer.currentActivity;
        	activity.runOnUiThread(new Runnable() {		
    			@Override
    			public void run() {
    				if (mWebView == null) return;
    				// Runs the script in the current page through a javascript: URL; the call is
    				// dropped if no web view exists.
    				mWebView.loadUrl("javascript:" + js);
    			}
        	});
        }
        
        public void Web_SetMargins(int left, int top, int right, int bottom )
        {
        	// The layout params are built on the calling thread and applied on the UI thread; the
        	// margins are in pixels.
        	final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        	params.setMargins(left, top, right, bottom);
         	final Activity activity = UnityPlayer.currentActivity;
        	activity.runOnUiThread(new Runnable() {		
    			@Override
    			public void run() {
    				if (mWebView == null) return;
    				mWebView.setLayoutParams(params);
    			}
        	});
        }
        
        public void Web_SetVisibility(final boolean visibility )
        {
        	final Activity activity = UnityPlayer.currentActivity;
        	activity.runOnUiThread(new Runnable() {		
    			@Override
    			public void run() {
    				if (mWebView == null) return;
    				if ( visibility ) {
    					mWebView.setVisibility(View.VISIBLE);
						// Focus goes to the container and then to the web view, so input goes to
						// the page rather than to the game view.
						layout.requestFocus();
						mWebView.requestFocus();
    				} else {
    					mWebView.setVisibility(View.GONE);
    				}
    			}
        	});
        }

        
        /**
         * Sends the game one message per phone or email data row, ordered by display name and then
         * row id, to the method named by the argument.
         */
        public void GetContactDatas(String callbackFuncName) {
        	
            final String[] projection = new String[] {
            	    ContactsContract.Data.CONTACT_ID,
            	    ContactsContract.Data.DISPLAY_NAME,
            	    ContactsContract.Data.PHOTO_ID,
            	    ContactsContract.Data.MIMETYPE,
            	    ContactsContract.CommonDataKinds.Phone.TYPE,               
            	    ContactsContract.CommonDataKinds.Phone.NUMBER,               
            	 };
             
            	 // Only rows whose MIME type is phone or email are returned.
            	 Cursor cursorContact = getContentResolver().query(
            	   ContactsContract.Data.CONTENT_URI, 
            	   projection, 
            	   ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            	      +"' or "+ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE+"'", 
            	   null, 
            	   ContactsContract.Data.DISPLAY_NAME+","+ContactsContract.Data._ID+" COLLATE LOCALIZED ASC");

            	 cursorContact.moveToFirst();
            	 
            	 // An empty result sends nothing, and the cursor is still closed below.
            	 if(cursorContact.isAfterLast() == false) {
            		 do {
            			 // Example: a phone row for Ann gives "#N:Ann#P:555" and an email row
            			 // gives "#N:Ann#E:" followed by the address, so a contact with both
            			 // arrives as two messages.
            			 String szValue = "#N:"+cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            			 String mimeType = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Data.MIMETYPE));
            			 if(mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)==true) { 
            				 // A phone number is added only when its type column is not null.
            				 if(cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))!=null) {
            					 szValue += "#P:"+cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            				 }
            			 }
            			 if(mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)==true) {
			            	 String value = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
			            	 if ( value != null ) { 
			            		 szValue += "#E:"+value;
			            	 }
            			 }
            			 // Messages holding nothing beyond the "#N:" prefix are not sent.
            			 if ( szValue.length() > 3 ) {
                             UnityPlayer.UnitySendMessage(unityGameObjectName, callbackFuncName, szValue);
            			 }
		             } while (cursorContact.moveToNext());
        	}
        	cursorContact.close();
        }
        
        /**
         * Sends "name/signal/battery", e.g. "WIFI/-55/80", using the values cached by the
         * receivers rather than querying the system now.
         */
        public void GetServiceInfo(String eventFunc)
        {
            String info = serviceConnectName+"/";
            info += Integer.toString(serviceConnectRSSI)+"/";
            info += Integer.toString(serviceBatteryLevel);
            UnityPlayer.UnitySendMessage(unityGameObjectName, eventFunc, info);
        }
        
        /**
         * Maps the active network to "WIFI", to "3G" for any mobile type, or to "4G" for WiMAX;
         * with no active network or another type, it stays "x". The result is also stored in
         * serviceConnectName.
         */
        private String SetServiceNetworkInfo()
        {
        	String name = "x";
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.getActiveNetworkInfo() != null)
            {
				NetworkInfo activeNetwork=cm.getActiveNetworkInfo();

				switch(activeNetwork.getType())
                {
				    case ConnectivityManager.TYPE_WIFI:
				         name = "WIFI";
				         break;
				
				    case ConnectivityManager.TYPE_MOBILE:
				    case ConnectivityManager.TYPE_MOBILE_DUN:
				    case ConnectivityManager.TYPE_MOBILE_HIPRI:
				    case ConnectivityManager.TYPE_MOBILE_MMS:
				    case ConnectivityManager.TYPE_MOBILE_SUPL:
				        name = "3G";
				         // bCDMA_EVDO records whether the mobile link is EVDO revision 0 or A.
				         if (activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_0 || activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_EVDO_A)
				         {
				        	bCDMA_EVDO = true;
				         } else {
					        bCDMA_EVDO = false;
				         }
				         break;
                     case ConnectivityManager.TYPE_WIMAX:
                         name = "4G";
                         break;
				}
            }
            serviceConnectName = name;
            return name;
        }
        
        private BroadcastReceiver myConnectReceiver = new BroadcastReceiver() {
    		public void onReceive(Context context, Intent intent) {
                // Each connectivity change recomputes the network name; the return value is not
                // needed here.
                SetServiceNetworkInfo();
    			}
    		};
    		
    	private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
    		@Override 
    		public void onReceive(Context context, Intent intent) {
				serviceBatteryLevel = intent.getIntExtra("level", 0);
			}
    	};
    	
    	private BroadcastReceiver myWifiRssiChangeReceiver = new BroadcastReceiver() {
    		public void onReceive(Context context, Intent intent) {
    			// The new Wi-Fi RSSI in dBm, or 0 if the extra is missing.
    			serviceConnectRSSI = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
    		}
    	};
    	
        private PhoneStateListener phoneStateListner = new PhoneStateListener() {
        	@Override
         	public void onSignalStrengthChanged(int asu) {
        		super.onSignalStrengthChanged(asu);
        		// The asu value is taken only while not on Wi-Fi, so the Wi-Fi RSSI from the other
        		// receiver is not overwritten.
        		if ( !serviceConnectName.equals("WIFI") ) serviceConnectRSSI = asu;
        	}
        };
    	
        /**
         * Shows a loading dialog while a page loads and decides which links stay in the web view.
         */
        private class HelloWebViewClient extends WebViewClient {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// At most one dialog exists, so a new page start while one is showing creates no
            	// second dialog.
            	if(progressDialog == null)
            	{
            		Activity activity = UnityPlayer.currentActivity;
            		progressDialog = new ProgressDialog(activity);
            		progressDialog.setMessage("Page Loading...");
            		progressDialog.show();
            	}
            }
            
            public void onPageFinished(WebView view, String url) {
            	if (progressDialog != null && progressDialog.isShowing()) {
            		progressDialog.dismiss();
            		progressDialog = null;
            	}
            }
            
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Only pages of the host that the game opened stay in the web view, with the bridge.
            	if (url.contains("rtsp") || mWebHost == null || !mWebHost.equals(Uri.parse(url).getHost())) {
            		Uri uri = Uri.parse(url);
            		Intent intt = new Intent(Intent.ACTION_VIEW, uri);
            		startActivity(intt);
            	} else {
	                view.loadUrl(url);
	            }
                // Returning true tells the web view that the URL was handled here, whichever
                // branch ran.
                return true;
            }
        }

        /**
         * Exposed to page scripts as "Unity"; each method forwards its string to the game object
         * given at construction.
         */
        class WebViewPluginInterface {
            public WebViewPluginInterface(String gameObject) {
                mGameObject = gameObject;
            }

            public void call(String message) {
                UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", message);
            }

            public void callAppOpenResult(String result) {
                UnityPlayer.UnitySendMessage(mGameObject, "callAppOpenResult", result);
            }

            public void close(String message) {
                UnityPlayer.UnitySendMessage(mGameObject, "callCloseFromWeb", message);
            }

            private String mGameObject;
        }
        
        /**
         * Created with the activity, so handleMessage runs on the thread that built the activity;
         * only TOAST_TEST is handled, and other what values are ignored.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case TOAST_TEST:
                    toastTest(msg);
                    break;
                }
            }
        };
    }
