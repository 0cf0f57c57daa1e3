/*
 * Runs the remote client screen against a real server started in the same process on port 18083,
 * while Host posts tracks as a player. Setup starts the server and then a client for every test.
 * Teardown first disconnects the client if its button is not back at Connect, waits for that, and
 * only then stops the server. Connections complete off the main thread, so waitFor polls, sleeping
 * and idling the main looper until the screen shows the expected state.
 */
package com.garvovo.AMWCFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Player.class)
public class RemoteClientTest {
	/**
	 * The port here has to match the one typed in setup.
	 */
	private static final String SERVER = "http://127.0.0.1:18083";
	private ActivityController<AMWCRemoteClient> screen;
	private AMWCRemoteClient client;

	@Before
	public void startServerAndClient() throws IOException {
		Host.pressStart(Host.serverScreen().get(), "18083");
		screen = Robolectric.buildActivity(AMWCRemoteClient.class).setup();
		client = screen.get();
	}

	@After
	public void stopServer() throws InterruptedException {
		// A button showing anything but Connect means a connection is live or being tried, and
		// clicking it drops that.
		if (!text(R.id.connectToServer).equals(client.getString(R.string.connect))) {
			client.findViewById(R.id.connectToServer).performClick();
			waitForButton(R.string.connect);
		}
		Host.service.stopServer();
	}

	private String text(int id) {
		return ((TextView) client.findViewById(id)).getText().toString();
	}

	private void connect(String url) {
		((EditText) client.findViewById(R.id.serverURLEdit)).setText(url);
		client.findViewById(R.id.connectToServer).performClick();
	}

	/**
	 * Polls up to 200 times at 50 ms each, about 10 seconds, idling the main looper every round so
	 * results posted from other threads reach the views. The final assert fails the test if the
	 * condition never held.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void waitForButton(int text) throws InterruptedException {
		waitFor(() -> text(R.id.connectToServer).equals(client.getString(text)));
	}

	/**
	 * Samples the background's centre pixel. Host.post's artwork is pure red (255, 0, 0), and red
	 * above 200 with green below 60 keeps a margin around that while rejecting other images.
	 */
	private boolean showsRedArtwork() {
		Bitmap background = ((BitmapDrawable) client.findViewById(R.id.backgroundview).getBackground()).getBitmap();
		int pixel = background.getPixel(background.getWidth() / 2, background.getHeight() / 2);
		return Color.red(pixel) > 200 && Color.green(pixel) < 60;
	}

	@Test
	public void followsWhatTheServerPlays() throws InterruptedException {
		Host.post(Host.player(), "Song", "Band", true, PlaybackState.STATE_PLAYING, 0);

		// No server is started on 18099, so the client stays at Connecting, and pressing the
		// button again must cancel back to Connect.
		connect("http://127.0.0.1:18099");
		waitForButton(R.string.connecting);
		client.findViewById(R.id.connectToServer).performClick();
		waitForButton(R.string.connect);

		connect(SERVER);
		ImageButton play = (ImageButton) client.findViewById(R.id.playbutt);
		// The connected button, the track texts, the pause icon for a playing track and the red
		// background must all come through from the server.
		waitFor(() -> text(R.id.connectToServer).equals(client.getString(R.string.disconnect))
				&& text(R.id.titletextview).equals("Song") && text(R.id.artisttextview).equals("Band")
				&& shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.pause_button
				&& showsRedArtwork());

		// Pausing stores the URL and a connecting flag in preferences and drops the connection,
		// seen as the button returning to Connect.
		screen.pause();
		SharedPreferences prefs = client.getSharedPreferences(AMWCRemoteClient.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(SERVER, prefs.getString("serverURL", ""));
		assertTrue(prefs.getBoolean("serverConnecting", false));
		waitForButton(R.string.connect);
		((EditText) client.findViewById(R.id.serverURLEdit)).setText("");
		// The field was just cleared, so the restored URL and the reconnect below can only come
		// from the stored preferences.
		screen.resume();
		assertEquals(SERVER, text(R.id.serverURLEdit));
		waitForButton(R.string.disconnect);

		client.findViewById(R.id.connectToServer).performClick();
		waitForButton(R.string.connect);
		// After disconnecting, the play button falls back to its play icon.
		waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.play_button);
	}

	@Test
	public void buttonsSendTheirKeysToTheServerOnlyWhileConnecting() throws InterruptedException {
		// The server dispatches keys through the service's AudioManager, so that is the one read.
		AudioManager am = Host.service.getSystemService(AudioManager.class);
		int[] buttons = {R.id.prevbutt, R.id.playbutt, R.id.nextbutt, R.id.volupbutt, R.id.voldownbutt};
		((EditText) client.findViewById(R.id.serverURLEdit)).setText(SERVER);
		for (int button : buttons)
			client.findViewById(button).performClick();
		// With no connection the clicks must send nothing. The fixed 500 ms gives any stray
		// request time to land before the check.
		Thread.sleep(500);
		assertEquals("", Host.keys(am));

		connect(SERVER);
		waitForButton(R.string.disconnect);
		for (int button : buttons)
			client.findViewById(button).performClick();
		// Five presses make 20 tokens; only that each code went down and up is checked, not the
		// order in which they arrived.
		waitFor(() -> Host.keys(am).split(" ").length == 20);
		for (int code : new int[] {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
				KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN}) {
			assertTrue(Host.keys(am).contains("down " + code + " "));
			assertTrue(Host.keys(am).contains("up " + code + " "));
		}
	}
}
