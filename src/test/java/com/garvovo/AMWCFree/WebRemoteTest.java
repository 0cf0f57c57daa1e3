/*
 * Tests the HTTP interface that ServerService serves on port 18082. It covers the page and its
 * assets, the ?button= commands that become media key presses and volume changes, and the
 * now-playing endpoints that follow the player session posted through Host. Every test starts the
 * server from a fresh screen and stops it afterwards. Bodies are compared as text or bytes against
 * the app's own assets.
 */
package com.garvovo.AMWCFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Player.class)
public class WebRemoteTest {
	private static final String SERVER = "http://127.0.0.1:18082";
	private MainActivity activity;

	@Before
	public void startServer() throws IOException {
		activity = Host.serverScreen().get();
		Host.pressStart(activity, "18082");
	}

	@After
	public void stopServer() {
		Host.service.stopServer();
	}

	private String get(String path) throws IOException {
		return new String(Host.get(SERVER + path));
	}

	/**
	 * Reads a file from the app's assets, to compare against what the server returns.
	 */
	private byte[] asset(String name) throws IOException {
		try (InputStream in = activity.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void pageAndItsButtonsSendKeys() throws IOException {
		AudioManager am = Host.service.getSystemService(AudioManager.class);
		String page = get("/");
		assertEquals(new String(asset("index.htm")), page);
		// An unknown button name still returns the page and dispatches no key.
		assertEquals(page, get("/?button=stop"));
		assertEquals("", Host.keys(am));

		// Volume starts at 5 so each step shows: vol_up takes it to 6, vol_down brings it back to
		// 5, and the media buttons leave it alone.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		String[] buttons = {"prev", "play", "next", "vol_up", "vol_down"};
		int[] codes = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
				KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};
		int[] volumes = {5, 5, 5, 6, 5};
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(buttons[i], page.contains("send('" + buttons[i] + "')"));
			assertEquals(page, get("/?button=" + buttons[i]));
			assertTrue(Host.keys(am).endsWith(Host.press(codes[i])));
			assertEquals(volumes[i], am.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
		// Five presses, at four tokens each, make 20.
		assertEquals(20, Host.keys(am).split(" ").length);
	}

	@Test
	public void nowPlayingFollowsThePlayersSession() throws IOException {
		MediaController player = Host.player();
		Host.post(player, "Song", "Band", true, PlaybackState.STATE_PLAYING, 1500);

		// Play state 3 is PlaybackState.STATE_PLAYING, sent as its number; the position is the
		// 1500 ms posted.
		assertEquals("1", get("/status"));
		assertEquals("3", get("/playstate"));
		assertEquals("1500", get("/playposition"));
		String[][] flags = {{"title", "/track", "Song"}, {"artist", "/artist", "Band"}};
		// Each field has a change counter and a flag. The flag reads true until the field itself
		// is fetched and false after that.
		for (String[] flag : flags) {
			assertEquals("1", get("/new" + flag[0] + "numcheck"));
			assertEquals("true", get("/new" + flag[0] + "check"));
			assertEquals(flag[2], get(flag[1]));
			assertEquals("false", get("/new" + flag[0] + "check"));
		}
		assertEquals("1", get("/newimgnumcheck"));
		for (String img : new String[] {"img", "imgthumb"}) {
			String path = img.equals("img") ? "/artwork.jpg" : "/artworkthumb.jpg";
			assertEquals("true", get("/new" + img + "check"));
			byte[] jpeg = Host.get(SERVER + path);
			// Both images start with the bytes FF D8, the JPEG start-of-image marker.
			assertEquals(0xFF, jpeg[0] & 0xFF);
			assertEquals(0xD8, jpeg[1] & 0xFF);
			assertEquals("false", get("/new" + img + "check"));
		}

		// A new title without artwork keeps the image; the same artist counts no change
		Host.post(player, "Next song", "Band", false, PlaybackState.STATE_PAUSED, 0);
		assertEquals("2", get("/newtitlenumcheck"));
		assertEquals("Next song", get("/track"));
		assertEquals("1", get("/newartistnumcheck"));
		assertEquals("1", get("/newimgnumcheck"));
		// The paused state comes through as 2, PlaybackState.STATE_PAUSED.
		assertEquals("2", get("/playstate"));

		// With the running flag cleared, every endpoint, the artwork included, answers an empty
		// body while the connection itself still succeeds.
		Host.service.changeServerRunningFlag(false);
		for (String path : new String[] {"/status", "/track", "/artist", "/playstate", "/newtitlenumcheck", "/artwork.jpg"})
			assertEquals(path, "", get(path));
	}

	@Test
	public void servesTheImagesAndScriptThePageUses() throws IOException {
		String page = get("/");
		// Every button image the page references must be served byte for byte as in the assets,
		// and so must the script.
		for (String img : new String[] {"prev", "play", "next", "voldown", "volup"}) {
			assertTrue(img, page.contains("/img/" + img + ".png"));
			assertArrayEquals(img, asset("img/" + img + ".png"), Host.get(SERVER + "/img/" + img + ".png"));
		}
		assertTrue(page.contains("/scripts/remote.js"));
		assertEquals(new String(asset("scripts/remote.js")), get("/scripts/remote.js"));
	}
}
