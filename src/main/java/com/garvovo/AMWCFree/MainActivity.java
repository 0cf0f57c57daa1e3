/*
 * Runs the main screen: the user starts or stops a server hosted by the bound ServerService on a
 * typed port, sees the Wi-Fi IP and port, and can send play/pause, next and previous media keys
 * through AudioManager. onResume binds the service, and mConnection's onServiceConnected stores
 * mService and refreshes the same views, so startServer does nothing until that bind completes.
 * onStart reads the AMWCPrefs flags to open help once and to show a nag dialog or an interstitial
 * now and then. onDestroy unbinds only if mBound is set.
 */
package com.garvovo.AMWCFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;

public class MainActivity extends Activity implements AdListener {

	private final String MY_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Same file name as MyPrefsBackupAgent.PREFS, so the firstRun, adShown and adsRemoved keys
	 * read here live in the file that agent backs up.
	 */
	public static final String PREFS_NAME ="AMWCPrefs";
	AudioManager am;
	private InterstitialAd interstitial;
	private AlertDialog dialog;
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; mBound records
	 * whether onDestroy must call unbindService.
	 */
	ServerService mService;
	boolean mBound = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_control_app_layout);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean adShown = settings.getBoolean("adShown", false);
		
		//Show User How to use the app on first run
		boolean firstRun = settings.getBoolean("firstRun", true);
		// The flag is committed before openHelp, so help opens only once even if the user leaves
		// the help screen at once.
		if (firstRun) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstRun", false);
			editor.commit();
			openHelp();
		}
		
		//Occasionally show a nag dialog or an interstitial ad, never on two runs in a row
		if (adShown){
			// A start right after one that showed or requested an ad only clears the flag, so two
			// starts in a row never both show one.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("adShown", false);
			editor.commit();
		}
		else if(Math.random() < 0.2 && !settings.getBoolean("adsRemoved", false)){
			if (Math.random() < 0.5)
				showNag();
			else{
				interstitial = new InterstitialAd(MainActivity.this, MY_INTERSTITIAL_UNIT_ID);
				AdRequest adRequest = new AdRequest();
				interstitial.loadAd(adRequest);
				// Loading is asynchronous; onReceiveAd shows the ad once it arrives, and a failed
				// load shows nothing.
				interstitial.setAdListener(this);
			}
			// Set whether the nag was shown or an ad was only requested, even if that ad never
			// loads.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("adShown", true);
			editor.commit();		    
		}
	}
	
	//Create a dialogue pointing the user to the Play Store version of the app
	private void showNag() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Opens the store listing of the other app id through ACTION_VIEW; the Close button
			// does nothing but dismiss.
			builder.setPositiveButton(R.string.playstore, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(Intent.ACTION_VIEW); 
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.garvovo.AMWC")); 
					startActivity(i);
				}
			});      
		
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		builder.setTitle("Love AMWC?");
		builder.setMessage(getString(R.string.nagtext));
		
		// The dialog field is shared with showNotificationEnableDialog; whichever ran last holds
		// it.
		dialog = builder.create();
		dialog.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item starts one activity and returns true to consume the click; other ids
		// go to the superclass.
		switch (item.getItemId()) {
		case R.id.action_client: {
			openClient();
			return true;
		}
		case R.id.action_help: {
			openHelp();
			return true;
		}
		case R.id.action_BTC_pay:{
			payBTC();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
			
		}
	}
	
	private void openHelp(){
		Intent intent = new Intent(this, HelpActivity.class);
	    startActivity(intent);
	}
	
	private void openClient(){
		Intent intent = new Intent(this, AMWCRemoteClient.class);
	    startActivity(intent);
	}
	
	private void payBTC(){
		Intent intent = new Intent(this, BTCPayActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		Intent intent = new Intent(this, ServerService.class);
		// Binding is asynchronous and BIND_AUTO_CREATE creates the service if needed, so on the
		// first resume mService is still null here.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		TextView textViewIP = (TextView) findViewById(R.id.ipadd);
		EditText portEditText = (EditText) findViewById(R.id.port);
		Button serverbutt = (Button) findViewById(R.id.startserver);

		try {
			// getLocalIpAddress throws IndexOutOfBoundsException when no Wi-Fi network is
			// configured, which falls back to the error text.
			if (mService.serverRunning()) {
				try {
					textViewIP.setText(getString(R.string.ipstring)
							+ getLocalIpAddress() + ":"
							+ mService.getPort());
					serverbutt.setText(R.string.stopserver);
				} catch (NullPointerException |IndexOutOfBoundsException e) {
					textViewIP.setText(getString(R.string.set_server_err));
					serverbutt.setText(R.string.startserver);
				}
			} else {
				textViewIP.setText(getString(R.string.no_server));
				serverbutt.setText(R.string.startserver);
			}
		} catch (NullPointerException e) {
			// Service not bound yet; onServiceConnected updates the views
		}

	}

	/**
	 * Button click handler. It does nothing until mService is bound.
	 */
	public void startServer(View view) {
		if (mService == null)
			return;

		// Toggles the server: a running server is stopped, otherwise the typed port is checked and
		// the server started.
		Button serverbutt = (Button) findViewById(R.id.startserver);
		TextView ipText = (TextView) findViewById(R.id.ipadd);
		if (mService.serverRunning()){
			try{
				mService.stopServer();
			}catch(NullPointerException e){
				// If stopping throws, the running flag is cleared directly so the service and the
				// button agree the server is stopped.
				mService.changeServerRunningFlag(false);
			}
			serverbutt.setText(R.string.startserver);
			ipText.setText(getString(R.string.no_server));
		}
		else{
			try {
				EditText portEditText = (EditText) findViewById(R.id.port);
				// Empty or non-numeric text throws NumberFormatException and shows the
				// allowed-ports text.
				int portReq = Integer.parseInt(portEditText.getText().toString());
				// Both bounds are exclusive: 8080 and 1025 pass, while 1024, 65535 and 70000 show
				// allowed_ports.
				if((portReq > 1024) && (portReq < 65535)){
					mService.startServer(portEditText.getText().toString());
					// A port that can't be bound, such as one in use, leaves the server stopped
					if (!mService.serverRunning()) {
						ipText.setText(getString(R.string.set_server_err));
						return;
					}
					
					ipText
							.setText(getString(R.string.ipstring)
									+ getLocalIpAddress() + ":"
									+ portEditText.getText());
					
					serverbutt.setText(R.string.stopserver);
					// Without notification access the dialog is offered; the server stays running
					// unless the user picks Enable.
					if(!mService.notificationsEnabled()){
						showNotificationEnableDialog();
					}
				}
				else{
					ipText.setText(getString(R.string.allowed_ports));
				}
			
			}catch(NumberFormatException e){
				ipText.setText(getString(R.string.allowed_ports));
			}catch(NullPointerException e){
				ipText.setText(getString(R.string.set_server_err));
				serverbutt.setText(R.string.startserver);
				// Failures while starting, such as the IP lookup throwing, stop the server again
				// and reset the button.
				mService.stopServer();
			}catch(IndexOutOfBoundsException e){
				mService.stopServer();
				ipText.setText(getString(R.string.set_server_err));
				serverbutt.setText(R.string.startserver);	
			}
		}
	}
	
	private void showNotificationEnableDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Opens the notification-listener settings and stops the server, so it must be
				// started again once access is granted.
				Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				startActivity(i);
				mService.stopServer();
			}
		});      
		
		builder.setNegativeButton(R.string.continu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		builder.setTitle("Problem Enabling Remote Controller");
		builder.setMessage(getString(R.string.enable_notif_text));
		
		dialog = builder.create();
		dialog.show();
	}

	public void playKey(View view) {
		// Down and up events with zero times and the virtual-hard-key flag make one full press;
		// the 100 ms sleep between them runs on the calling thread.
		KeyEvent eventDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0, KeyEvent.META_SYM_ON, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY);
		KeyEvent eventUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0, KeyEvent.META_SYM_ON, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY);
		am.dispatchMediaKeyEvent(eventDown);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		am.dispatchMediaKeyEvent(eventUp);
	}

	public void nextKey(View view) {
		KeyEvent eventDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_NEXT, 0, KeyEvent.META_SYM_ON, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY);
		KeyEvent eventUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_MEDIA_NEXT, 0, KeyEvent.META_SYM_ON, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY);
		am.dispatchMediaKeyEvent(eventDown);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		am.dispatchMediaKeyEvent(eventUp);
	}

	public void prevKey(View view) {
		KeyEvent eventDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0, KeyEvent.META_SYM_ON, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY);
		KeyEvent eventUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0, KeyEvent.META_SYM_ON, 0, 0, KeyEvent.FLAG_VIRTUAL_HARD_KEY);
		am.dispatchMediaKeyEvent(eventDown);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		am.dispatchMediaKeyEvent(eventUp);
	}

	public void lockScreenOn(boolean lockOn) {
		View button = findViewById(R.id.startserver);
		// Keep-screen-on set on any visible view keeps the display awake while this activity is
		// shown.
		button.setKeepScreenOn(lockOn);
	}


	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Unbind from the service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
		
	}
	
	/**
	 * Created with the activity, so it exists before onResume first passes it to bindService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to ServerService, cast the IBinder and get the ServerService instance
            ServerService.LocalBinder binder = (ServerService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            
            //Set these within onServiceConnected after bind is complete
            TextView textViewIP = (TextView) findViewById(R.id.ipadd);
    		EditText portEditText = (EditText) findViewById(R.id.port);
    		Button serverbutt = (Button) findViewById(R.id.startserver);

    		// Same view refresh as onResume, run here because onResume usually finds mService
    		// still null.
    		if (mService.serverRunning()) {
				try {
					textViewIP.setText(getString(R.string.ipstring)
							+ getLocalIpAddress() + ":"
							+ mService.getPort());
					serverbutt.setText(R.string.stopserver);
				} catch (NullPointerException |IndexOutOfBoundsException e) {
					textViewIP.setText(getString(R.string.set_server_err));
					serverbutt.setText(R.string.startserver);
				}
			} else {
				textViewIP.setText(getString(R.string.no_server));
				serverbutt.setText(R.string.startserver);
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// The system calls this when the service's process dies, not on unbindService, so both
        	// fields are reset here.
        	mBound = false;
        	mService = null;
        }
    };

	public String getLocalIpAddress() {
		// Acquire a reference to the system Wifi Manager
		WifiManager wim = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// get(0) throws IndexOutOfBoundsException on an empty list; callers catch it and show
		// set_server_err.
		WifiConfiguration wc = wim.getConfiguredNetworks().get(0);
		// The address int from WifiConnectionInfo is formatted as dotted IPv4; with no Wi-Fi
		// address it is 0, shown as 0.0.0.0.
		String ip = Formatter.formatIpAddress(wim.getConnectionInfo()
				.getIpAddress());
		return  ip;
	}
 
	/**
	 * The other AdListener callbacks need no action.
	 */
	@Override
	public void onDismissScreen(Ad ad) {

	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

	}

	@Override
	public void onLeaveApplication(Ad ad) {

	}

	@Override
	public void onPresentScreen(Ad ad) {

	}
	
	@Override
	public void onReceiveAd(Ad ad) {
		
		// Only the interstitial requested in onStart is shown, as soon as it has loaded.
		if (ad == interstitial){
			interstitial.show();
		}
		
	}

	
}
