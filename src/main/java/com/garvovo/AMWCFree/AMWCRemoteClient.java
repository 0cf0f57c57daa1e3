/*
 * Drives a remote-control screen for a media server reached over HTTP. The buttons call through a
 * shared AMWCServerInterface, while a ServerConn loop on its own thread polls the server every 300
 * ms and hands view changes back to the UI thread through each view's post method. The
 * serverConnecting flag is the shared switch: connectToServer sets it and starts a polling thread,
 * the key handlers send commands only while it is true, and clearing it (or calling endLoop) lets
 * the loop finish. onPause saves the URL and the flag to the AMWCPrefs preferences and stops the
 * loop, and onResume restores the URL and reconnects if the saved flag was true.
 */
package com.garvovo.AMWCFree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AMWCRemoteClient extends Activity {

	//Defined constant to set the preference variables file to be used
	public static final String PREFS_NAME = "AMWCPrefs";    	
	//Preference Variable Shared Preference Object
	private SharedPreferences AMWCPrefs;	

	//Server Interface
	private static AMWCServerInterface serverInterface;
	//Connection to the Server Threads
	private static ServerConn serverConn;
	//Connection to the Server variable
	private boolean serverConnected = false;
	//Connecting to Server variable
	private boolean serverConnecting = false; 
	//Connection to the Server Thread
	private Thread serverConnThread;
	//Handler for UI thread
	private final Handler mHandler = new Handler();
	//String for title Updating
	private String titleText = "";
	//String for artist Updating
	private String artistText = "";

	/**
	 * Both objects are held in static fields, so each new instance of this activity replaces them;
	 * connectToServer later swaps in a fresh ServerConn for every connect.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_client_layout);

		//Create a new server interface
		serverInterface = new AMWCServerInterface();
		//Create a new serverConn execution
		serverConn = new ServerConn();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns true for the two handled menu ids and hands any other id to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {

		case R.id.action_server:
			openServer();
			break;
		case R.id.action_help:
			openHelp();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	private void openHelp(){
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	/**
	 * The server menu item opens MainActivity rather than reloading this screen.
	 */
	private void openServer(){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}	

	/**
	 * Preferences are reread on every resume, and the field shows an empty string when no URL has
	 * been saved.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		//Get the saved preferences, and store the setting variable
		AMWCPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	    	    	

		//Set the serverURL from last execution
		EditText serverAddress = (EditText) findViewById(R.id.serverURLEdit);
		serverAddress.setText(AMWCPrefs.getString("serverURL", ""));

		// onPause saved true and then cleared serverConnecting, so this call takes the connect
		// branch and starts polling again instead of toggling it off.
		if (AMWCPrefs.getBoolean("serverConnecting", false)){
			connectToServer(null);
		}
	}

	@Override
	protected void onPause() {			
		super.onPause();		

		//Save the Server URL into Preferences
		EditText serverAddress = (EditText) findViewById(R.id.serverURLEdit);
		//Get the saved preferences, and store the setting variable
		AMWCPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	    	
		//Create a new editor 
		SharedPreferences.Editor ed = AMWCPrefs.edit();
		//Set the value to the new saved value
		ed.putBoolean("serverConnecting", serverConnecting);
		// The flag is written before it is cleared below, so the saved value records whether
		// polling was running when the screen left.
		ed.putString("serverURL", serverAddress.getText().toString());
		//Save the value into the preferences
		ed.commit();

		if (serverConnecting){
			// endLoop only clears the loop flag; the thread finishes its current pass and sleep,
			// then posts the Connect label itself.
			serverConn.endLoop();
			//Stopped here so onResume reconnects instead of toggling off
			serverConnecting = false;
		}
	}


	/**
	 * Works as a toggle: while polling, a tap stops the loop; otherwise it reads the URL field,
	 * points serverInterface at it and starts a new polling thread. The View argument is never
	 * read, which is why onResume can pass null.
	 */
	public void connectToServer(View v){
		if (serverConnecting){
			serverConn.endLoop();
			serverConnecting = false;
		} else {
			//Set the serverURL from last execution
			EditText serverURLView = (EditText) findViewById(R.id.serverURLEdit);			
			serverInterface.setURL(serverURLView.getText().toString());
			serverConnecting = true;

			// A new ServerConn starts with artworkNum at -1, so the first connected pass always
			// asks for the artwork again.
			serverConn = new ServerConn();
			serverConnThread = new Thread(serverConn);
			serverConnThread.start();
		}

	}

	/**
	 * These handlers check serverConnecting, not serverConnected, so a command is sent as soon as
	 * polling starts, before the server has answered a status request.
	 */
	public void prevKey(View v){
		if (serverConnecting){
			serverInterface.previous();
		}
	}

	public void nextKey(View v){
		if (serverConnecting){
			serverInterface.next();
		}
	}

	public void playKey(View v){
		if (serverConnecting){
			serverInterface.togglePlay();
		}
	}

	public void volUpKey(View v){
		if (serverConnecting){
			// 1 and -1 are the only directions volChange acts on.
			serverInterface.volChange(1);
		}
	}

	public void volDownKey(View v){
		if (serverConnecting){
			serverInterface.volChange(-1);
		}
	}


	/**
	 * Polling loop run on its own thread. cont is volatile so that endLoop, called from the UI
	 * thread, is seen at the next loop check, and every view change is posted to run on the UI
	 * thread.
	 */
	private class ServerConn implements Runnable {
		private volatile boolean cont = true;
		private Button serverButt;
		private ImageButton playButt;
		private LinearLayout backgroundView;
		private LinearLayout infoView;
		private TextView titleTextView;
		private TextView artistTextView;

		private int currPlayState = AMWCServerInterface.PLAYSTATE_PLAYING; //Default to the playing state
		/**
		 * -1 makes the first artwork check differ from any other number the server sends, forcing
		 * the first download.
		 */
		private int artworkNum = -1;
		private Bitmap artworkBMP = null;


		public void run (){
			//Reference the needed UI elements		
			serverButt = (Button) findViewById(R.id.connectToServer);
			playButt = (ImageButton) findViewById(R.id.playbutt);

			backgroundView = (LinearLayout) findViewById(R.id.backgroundview);
			infoView = (LinearLayout) findViewById(R.id.infoview);
			titleTextView = (TextView) findViewById(R.id.titletextview);
			artistTextView = (TextView) findViewById(R.id.artisttextview);

			while (cont){
				// Any /status reply that parses as an integer of 0 or more counts as up; an empty
				// reply from a failed request does not.
				if (serverInterface.serverStatus()){
					serverConnected = true;

					Runnable changeStateRun = new Runnable() {
						public void run() {
							serverButt.setText(getString(R.string.disconnect));
						}
					};
					serverButt.post(changeStateRun);


					// The same /status number picks the update path: 1 refreshes play state, text
					// and artwork, while 0 and every other value leave the views as they are.
					switch (serverInterface.serverType()){
					case AMWCServerInterface.SERVER_TYPE_PREKITKAT:
						//TODO: Set this up
						break;
					case AMWCServerInterface.SERVER_TYPE_POSTKITKAT:
						postKitKatUpdate();
						break;
					default:
						break;
					}


				} else {
					Runnable changeStateRun = new Runnable() {
						public void run() {
							playButt.setImageResource(R.drawable.play_button);	
						}
					};
					playButt.post(changeStateRun);

					if (serverConnecting){
						changeStateRun = new Runnable() {
							public void run() {
								serverButt.setText(getString(R.string.connecting));
							}
						};							
					} else {
						changeStateRun = new Runnable() {
							public void run() {
								serverButt.setText(getString(R.string.connect));
							}
						};
						cont = false;
					}
					serverButt.post(changeStateRun);
					serverConnected = false;
				}
				//Pause before trying again
				try {
					// Each pass makes up to seven HTTP requests, so a full cycle takes 300 ms plus
					// the time those requests take.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// After the loop the buttons are reset to their idle look, and cont is set back to
			// true so this object could be run again.
			Runnable changeStateRun = new Runnable() {
				public void run() {
					playButt.setImageResource(R.drawable.play_button);
				}
			};
			playButt.post(changeStateRun);

			changeStateRun = new Runnable() {
				public void run() {
					serverButt.setText(getString(R.string.connect));
				}
			};
			serverButt.post(changeStateRun);

			cont = true;
			serverConnected = false;
		}

		/**
		 * Runs on the polling thread: every network call happens here and only view changes are
		 * posted. Results are kept in fields that the posted runnables read when they run, so each
		 * runnable shows whatever the field holds at that moment.
		 */
		private void postKitKatUpdate(){
			//Updated Play Button
			currPlayState = serverInterface.getPlayState();			
			playButt.post(new Runnable() {
				public void run() {
					switch (currPlayState){
					// Paused shows pause_button; every other value, including -1 from a failed
					// read, shows play_button.
					case AMWCServerInterface.PLAYSTATE_PAUSED:
						playButt.setImageResource(R.drawable.pause_button);
						break;
					default:
						//AKA: AMWCServerInterface.PLAYSTATE_PLAYING
						playButt.setImageResource(R.drawable.play_button);
						break;
					}
				}
			});

			infoView.post(new Runnable() {
				public void run() {
					infoView.setAlpha(0.85f);
				}
			});

			//Update the Title TextView
			titleText = serverInterface.getTitle();
			Runnable titleTextRun = new Runnable() {
				public void run() {
					titleTextView.setText(titleText);
				}
			};
			titleTextView.post(titleTextRun);

			//Update the Artist TextView
			artistText = serverInterface.getArtist();
			Runnable artistTextRun = new Runnable() {
				public void run() {
					artistTextView.setText(artistText);	
				}
			};
			artistTextView.post(artistTextRun);


			//Update the Album Artwork if changed
			int newArtworkNum = serverInterface.getArtworkNum();
			// The image is fetched only when the server's artwork number changes; for example,
			// numbers 4, 4, 5 on three passes download at 4 and again at 5, not on the second
			// pass.
			if (newArtworkNum!= artworkNum){
				artworkNum = newArtworkNum;
				artworkBMP = serverInterface.getArtwork();

				Runnable backgroundIMGPos = new Runnable() {
					public void run() {
						//Set the background image
						backgroundView.setBackground(new BitmapDrawable(getResources(), artworkBMP));					
					}
				};
				backgroundView.post(backgroundIMGPos);
			}

		}

		/**
		 * Only clears the flag and always returns true; a thread in its 300 ms sleep is not
		 * interrupted and stops at its next loop check.
		 */
		public boolean endLoop(){
			cont = false;	

			return true;
		}
	}
}
