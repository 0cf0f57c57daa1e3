/*
 * Checks BTCPayActivity's payment flow. The payment button sends a bitcoin: view intent for a
 * result, and only RESULT_OK sets adsRemoved in its preferences and turns the status view to the
 * unlocked text in green. The wallet is faked through Robolectric's package manager so the intent
 * resolves, and results are fed back by hand with receiveResult. A fresh activity built at the end
 * shows that the unlock is read back from preferences, not kept in the first instance.
 */
package com.garvovo.AMWCFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTCPayActivityTest {

	@Test
	public void onlyAPaidWalletResultRemovesTheAds() throws Exception {
		BTCPayActivity pay = Robolectric.buildActivity(BTCPayActivity.class).setup().get();
		TextView status = (TextView) pay.findViewById(R.id.adStatusView);
		SharedPreferences prefs = pay.getSharedPreferences(BTCPayActivity.PREFS_NAME, Context.MODE_PRIVATE);
		// Before any payment, the status shows the locked text.
		assertEquals(pay.getString(R.string.adStatusLocked), status.getText().toString());

		// A wallet app that takes bitcoin: payments, answering only as this test says
		ComponentName wallet = new ComponentName("wallet.app", "wallet.app.Send");
		IntentFilter payments = new IntentFilter(Intent.ACTION_VIEW);
		payments.addCategory(Intent.CATEGORY_DEFAULT);
		payments.addDataScheme("bitcoin");
		// The wallet activity has to be registered before a filter can be attached to it. The
		// filter matches ACTION_VIEW with CATEGORY_DEFAULT and the bitcoin scheme, which the
		// payment intent needs in order to resolve to this wallet.
		shadowOf(pay.getPackageManager()).addActivityIfNotPresent(wallet);
		shadowOf(pay.getPackageManager()).addIntentFilterForActivity(wallet, payments);

		pay.findViewById(R.id.BTC_sendpayment).performClick();
		// The started request supplies the intent that every later receiveResult call is matched
		// against to reach the activity's result handler.
		IntentForResult request = shadowOf(pay).getNextStartedActivityForResult();
		assertEquals("bitcoin", request.intent.getData().getScheme());
		assertFalse(prefs.getBoolean("adsRemoved", false));

		// A cancel and an unknown code (RESULT_FIRST_USER, which is 1) each toast their own text
		// and leave adsRemoved false.
		shadowOf(pay).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Cancelled.", ShadowToast.getTextOfLatestToast());
		shadowOf(pay).receiveResult(request.intent, Activity.RESULT_FIRST_USER, null);
		assertEquals("Unknown result.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("adsRemoved", false));

		// Only RESULT_OK stores adsRemoved and repaints the status view.
		shadowOf(pay).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("Payment Received, Thanks!", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("adsRemoved", false));
		assertEquals(pay.getString(R.string.adStatusUnlocked), status.getText().toString());
		assertEquals(pay.getColor(R.color.positiveGreen), status.getCurrentTextColor());

		// The second activity takes its status from the stored preference during setup.
		TextView later = (TextView) Robolectric.buildActivity(BTCPayActivity.class).setup().get()
				.findViewById(R.id.adStatusView);
		assertEquals(pay.getString(R.string.adStatusUnlocked), later.getText().toString());
	}
}
