/*
 * Exercises MainActivity, the server screen, with its ServerService bound through Host. It covers
 * the first-start help, starting and stopping on a typed port, port checks, the local media
 * buttons, the menus, the keep-screen-on switch and the ad nag. Setup opens a fresh screen for
 * each test. Teardown stops the server only when serverRunning reports it running. Several tests
 * first take the pending Help intent from the first start, so the next started activity they read
 * is their own.
 */
package com.garvovo.AMWCFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerScreenTest {
	private ActivityController<MainActivity> screen;
	private MainActivity activity;

	@Before
	public void open() throws IOException {
		screen = Host.serverScreen();
		activity = screen.get();
	}

	@After
	public void stopServer() {
		if (Host.service.serverRunning())
			Host.service.stopServer();
	}

	private String text(MainActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String startedClass(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void opensBoundAndOnlyTheFirstStartOpensHelp() {
		assertEquals(activity.getString(R.string.no_server), text(activity, R.id.ipadd));
		assertEquals(activity.getString(R.string.startserver), text(activity, R.id.startserver));
		assertEquals(HelpActivity.class.getName(), startedClass(shadowOf(activity).getNextStartedActivity()));

		// A second screen in the same run finds the first start already done, so it starts
		// nothing.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void startShowsTheAddressAndPressingAgainStops() throws IOException {
		// The service's notification count shows one notification while serving and none after
		// stopping.
		NotificationManager notifications = Host.service.getSystemService(NotificationManager.class);
		Host.pressStart(activity, "18081");
		String address = activity.getString(R.string.ipstring) + "127.0.0.1:18081";
		assertEquals(address, text(activity, R.id.ipadd));
		assertEquals(activity.getString(R.string.stopserver), text(activity, R.id.startserver));
		// /status answers 1 while the server runs.
		assertEquals("1", new String(Host.get("http://127.0.0.1:18081/status")));
		assertEquals(1, shadowOf(notifications).size());

		// A screen opened while the server runs shows it too
		assertEquals(address, text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.ipadd));

		// Pressing the same button again stops the server, puts back the no_server line and the
		// Start text, and removes the notification.
		activity.findViewById(R.id.startserver).performClick();
		assertFalse(Host.service.serverRunning());
		assertEquals(activity.getString(R.string.no_server), text(activity, R.id.ipadd));
		assertEquals(activity.getString(R.string.startserver), text(activity, R.id.startserver));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void badPortsShowTheAllowedPorts() {
		// The boundary values 1024 and 65535 are refused, as are text and an empty field; each
		// shows the allowed_ports message and leaves the server stopped.
		for (String port : new String[] {"1024", "65535", "abc", ""}) {
			Host.pressStart(activity, port);
			assertEquals(port, activity.getString(R.string.allowed_ports), text(activity, R.id.ipadd));
			assertFalse(Host.service.serverRunning());
		}
	}

	@Test
	public void localKeysSendDownAndUp() {
		// Each click of a local button dispatches a down and an up event for its key, in click
		// order.
		AudioManager am = activity.getSystemService(AudioManager.class);
		activity.findViewById(R.id.prevbutt).performClick();
		activity.findViewById(R.id.playbutt).performClick();
		activity.findViewById(R.id.nextbutt).performClick();
		assertEquals(Host.press(KeyEvent.KEYCODE_MEDIA_PREVIOUS) + Host.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
				+ Host.press(KeyEvent.KEYCODE_MEDIA_NEXT), Host.keys(am));
	}

	@Test
	public void menusOpenTheirScreens() {
		// Takes the Help intent from the first start, so the next one read belongs to the menu
		// click.
		shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).clickMenuItem(R.id.action_client);
		assertEquals(AMWCRemoteClient.class.getName(), startedClass(shadowOf(activity).getNextStartedActivity()));
		shadowOf(activity).clickMenuItem(R.id.action_help);
		assertEquals(HelpActivity.class.getName(), startedClass(shadowOf(activity).getNextStartedActivity()));
		shadowOf(activity).clickMenuItem(R.id.action_BTC_pay);
		assertEquals(BTCPayActivity.class.getName(), startedClass(shadowOf(activity).getNextStartedActivity()));

		// The client screen's menu leads back to the server screen and to Help.
		AMWCRemoteClient client = Robolectric.buildActivity(AMWCRemoteClient.class).setup().get();
		shadowOf(client).clickMenuItem(R.id.action_server);
		assertEquals(MainActivity.class.getName(), startedClass(shadowOf(client).getNextStartedActivity()));
		shadowOf(client).clickMenuItem(R.id.action_help);
		assertEquals(HelpActivity.class.getName(), startedClass(shadowOf(client).getNextStartedActivity()));
	}

	@Test
	public void helpShowsItsText() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals(help.getString(R.string.helptext),
				((TextView) help.findViewById(R.id.helptext)).getText().toString());
	}

	@Test
	public void lockScreenOnKeepsTheScreenOn() {
		// Checked through the Start button's keepScreenOn flag, which has to follow each call.
		activity.lockScreenOn(true);
		assertTrue(activity.findViewById(R.id.startserver).getKeepScreenOn());
		activity.lockScreenOn(false);
		assertFalse(activity.findViewById(R.id.startserver).getKeepScreenOn());
	}

	@Test
	public void nagOrAdOnSomeStartsNeverTwoInARowNorOncePaid() {
		// Drops the first-start Help intent, so the store intent read later is the nag's.
		shadowOf(activity).getNextStartedActivity();
		SharedPreferences prefs = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
		// Starting from the stored adShown value means the first restart is also checked against
		// the start before it.
		boolean shownBefore = prefs.getBoolean("adShown", false);
		int shown = 0;
		AlertDialog nag = null;
		// Each stop and restart counts as a new start. Which starts show an ad is up to the app,
		// so the loop retries up to 400 times until a start opens a new dialog.
		for (int i = 0; i < 400 && nag == null; i++) {
			// Remembering the latest dialog tells a newly opened nag apart from one shown earlier.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			screen.stop().restart();
			boolean shownNow = prefs.getBoolean("adShown", false);
			// adShown set on two consecutive starts fails the test, which is the no-two-in-a-row
			// rule.
			assertFalse("two in a row", shownBefore && shownNow);
			if (shownNow) {
				shown++;
				// A start that sets adShown without opening a new dialog is counted but not taken
				// as the nag.
				if (ShadowAlertDialog.getLatestAlertDialog() != before)
					nag = ShadowAlertDialog.getLatestAlertDialog();
			}
			shownBefore = shownNow;
		}
		assertTrue(shown > 0);
		nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's posted handling run, so the store activity has been started before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		// The nag's positive button opens the store listing as a view intent for a play.google.com
		// address.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("play.google.com", store.getData().getHost());

		// commit writes at once, so the very next restart already sees the ads as bought. From
		// then on none of 100 restarts may set adShown.
		prefs.edit().putBoolean("adsRemoved", true).putBoolean("adShown", false).commit();
		for (int i = 0; i < 100; i++) {
			screen.stop().restart();
			assertFalse(prefs.getBoolean("adShown", false));
		}
	}
}
