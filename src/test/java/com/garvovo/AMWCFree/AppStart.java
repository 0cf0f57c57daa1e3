/*
 * Drives the real server from a Robolectric run. Host builds the bound server screen, and
 * pressStart types the port and clicks Start. The screen's texts are then printed so the address
 * can be read off the console.
 */
package com.garvovo.AMWCFree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host, not a test: opens the server screen, starts the server on the port
 * given as -Dport and serves until stopped. The README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void serve() throws Exception {
		MainActivity activity = Host.serverScreen().get();
		Host.pressStart(activity, System.getProperty("port", "8080"));
		for (int id : new int[] {R.id.portdescriptor, R.id.port, R.id.startserver, R.id.ipadd, R.id.serverhostedtext})
			System.out.println(((TextView) activity.findViewById(id)).getText());
		// idleFor moves Robolectric's main-looper clock on by 100 ms and runs what was posted in
		// that time; without it, work the server posts to the main thread would wait forever.
		while (true) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
