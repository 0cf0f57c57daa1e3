/*
 * Takes a Bitcoin payment through the BitcoinIntegration wallet library and, when it succeeds,
 * stores an adsRemoved flag in the same AMWCPrefs preferences file the remote client uses.
 * onCreate reads that flag to show the unlocked status, sendBTCPayment starts the wallet request,
 * and onActivityResult handles the reply that carries REQUEST_CODE.
 */
package com.garvovo.AMWCFree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.schildbach.wallet.integration.android.BitcoinIntegration;

public class BTCPayActivity extends Activity {

	//Defined constant to set the preference variables file to be used
	public static final String PREFS_NAME = "AMWCPrefs";    	
	//Preferences shared data
	private SharedPreferences settings;
	
	//Ad status label
	private TextView adStatusView;

	//Request code for calling Payment Activity	
	private static final int REQUEST_CODE = 0x60;

	//BTC Address to use
	private final String BTC_ADDRESS = "YOUR_BTC_ADDRESS";	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_btcpay);

		//Get the saved preferences, and store the setting variable
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// When the flag is unset the label keeps its layout text, and adStatusView stays null
		// until a successful payment looks it up.
		if (settings.getBoolean("adsRemoved", false)) {
			adStatusView = (TextView) findViewById(R.id.adStatusView);
			adStatusView.setText(getResources().getString(R.string.adStatusUnlocked));				
			adStatusView.setTextColor(getResources().getColor(R.color.positiveGreen));
		}
	}

	//Button Click Handler
	public void sendBTCPayment(View view) {
		// The wallet's answer arrives later in onActivityResult, tagged with REQUEST_CODE.
		BitcoinIntegration.requestForResult(this, REQUEST_CODE, BTC_ADDRESS);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for any other request code are ignored.
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				// The flag is saved before the label changes, so the unlock is kept even if the
				// screen closes right after.
				removeAds();
				adStatusView = (TextView) findViewById(R.id.adStatusView);
				adStatusView.setText(getResources().getString(R.string.adStatusUnlocked));				
				adStatusView.setTextColor(getResources().getColor(R.color.positiveGreen));
				Toast.makeText(this, "Payment Received, Thanks!", Toast.LENGTH_LONG).show();				

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Cancelled.", Toast.LENGTH_LONG).show();
			} else {
				// Any result code other than OK or cancelled only shows a message and leaves the
				// saved flag as it was.
				Toast.makeText(this, "Unknown result.", Toast.LENGTH_LONG).show();
			}				    
		}
	}	
	
	/////////////////////////////////////////////////////
	//	Ad Code ////////////////////////////////////////
	/////////////////////////////////////////////////////	
	private void removeAds(){
		//Save the ads removed flag into Preferences		
		//Create a new editor 
		SharedPreferences.Editor ed = settings.edit();
		// commit writes the change synchronously, so the flag is stored before the log line runs.
		ed.putBoolean("adsRemoved", true);
		ed.commit();
		
		Log.d("myTag", "Ads Removed");
		
	}		

}
