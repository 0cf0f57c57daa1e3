/*
 * Plays Android's part for the server and client under Robolectric. serverScreen binds a real
 * ServerService to the server screen and fakes a Wi-Fi link at 127.0.0.1. It keeps that service in
 * a static field that the other helpers and the tests read. player and post act as a music app,
 * publishing a media session and then its track and play state; the Player shadow lets that
 * session take transport controls. keys reads back the media key events dispatched through an
 * AudioManager, and press builds the string one press should produce, so tests compare the two.
 * serverScreen must run before player, which uses the service's context.
 */
package com.garvovo.AMWCFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowWifiInfo;

/** Does Android's part for the app on its host, as a phone on a Wi-Fi network at 127.0.0.1 would. */
final class Host {
	/**
	 * Set by every serverScreen call, so it holds the service of the latest one; it stays null
	 * before the first call.
	 */
	static ServerService service;

	/** The server screen, with ServerService bound as Android binds it. */
	static ActivityController<MainActivity> serverScreen() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not start bound services by itself. Registering this service's binder
		// for its component makes the screen's bindService receive this very instance.
		service = Robolectric.setupService(ServerService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ServerService.class), service.onBind(null));
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.addNetwork(new WifiConfiguration());
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs what setup posted to the main looper, such as the service connection callback,
		// before the screen is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Types the port and presses the Start button. */
	static void pressStart(MainActivity activity, String port) {
		((EditText) activity.findViewById(R.id.port)).setText(port);
		activity.findViewById(R.id.startserver).performClick();
	}

	/** A playing app's media session, which RemoteController finds as the notification listener. */
	static MediaController player() {
		// Uses the service's context, so the controller is added to the MediaSessionManager seen
		// from the service. serverScreen must have run first, since service is null before that.
		Context context = service.getBaseContext();
		MediaController player = new MediaController(context, new MediaSession(context, "player").getSessionToken());
		shadowOf(context.getSystemService(MediaSessionManager.class)).addController(player);
		return player;
	}

	/** The player posts a track, with red artwork when withArt, and its play state. */
	static void post(MediaController player, String title, String artist, boolean withArt, int state, long position) {
		MediaMetadata.Builder track = new MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_TITLE, title)
				.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
		if (withArt) {
			Bitmap art = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			art.eraseColor(Color.RED);
			track.putBitmap(MediaMetadata.METADATA_KEY_ART, art);
		}
		// Both executeOn calls invoke the callbacks registered on the controller directly. The
		// state carries the given position in milliseconds at speed 1.
		shadowOf(player).executeOnMetadataChanged(track.build());
		shadowOf(player).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(state, position, 1f).build());
		// Lets anything those callbacks posted to the main thread run before the caller queries
		// the server.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A player's session handles transport controls, a flag that the host's session binder drops. */
	@Implements(MediaController.class)
	public static class Player extends ShadowMediaController {
		@Implementation
		protected long getFlags() {
			return MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
		}
	}

	/** The media keys sent through this AudioManager, as "down 87 up 87 " for a press of key code 87. */
	static String keys(AudioManager am) {
		// Any action other than ACTION_DOWN is written as "up". Each press yields four
		// space-separated tokens, so split(" ") on five presses gives 20 items, because the
		// trailing empty item is dropped.
		StringBuilder keys = new StringBuilder();
		for (KeyEvent event : shadowOf(am).getDispatchedMediaKeyEvents())
			keys.append(event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ").append(event.getKeyCode()).append(' ');
		return keys.toString();
	}

	/**
	 * Builds the text keys produces for one full press, e.g. press(88) gives "down 88 up 88 ", so
	 * a sequence of presses concatenates and compares directly.
	 */
	static String press(int keyCode) {
		return "down " + keyCode + " up " + keyCode + " ";
	}

	/**
	 * Returns the whole body of a plain GET. An unreachable server or an error status surfaces as
	 * an IOException from openStream.
	 */
	static byte[] get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
