/*
 * Keeps the latest media session state from RemoteController callbacks: artwork with a 50×50
 * thumbnail, artist, title, play state and position, all in public fields. Each change sets a new*
 * flag and increments a counter, and each return* getter clears its flag, so a reader polling the
 * flags gets every change once. Notification callbacks are left empty.
 */
package com.garvovo.AMWCFree;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class RMUpdateListener extends NotificationListenerService implements
		RemoteController.OnClientUpdateListener {

	public String currArtist = "";
	public String currTrack = "";

	/**
	 * Blank bitmaps, so the getters return a non-null image before any metadata arrives.
	 */
	public Bitmap artwork = Bitmap.createBitmap(100, 100,
			Bitmap.Config.ARGB_8888);
	public Bitmap artworkThumb = Bitmap.createBitmap(50, 50,
			Bitmap.Config.ARGB_8888);
	public int playState = RemoteControlClient.PLAYSTATE_STOPPED;
	/**
	 * Stays -1 until the first update with a position.
	 */
	public int playPosition = -1;
	public boolean newIMG = false;
	public boolean newThumbIMG = false;
	public boolean newTitle = false;
	public boolean newArtist = false;
	/**
	 * Start at 0 and increase by one per change.
	 */
	public int currIMGNum;
	public int currArtistNum;
	public int currTitleNum;

	public Bitmap returnArtwork() {
		newIMG = false;
		return artwork;
	}

	public Bitmap returnArtworkThumb() {
		newThumbIMG = false;
		return artworkThumb;
	}

	public String returnTitle() {
		newTitle = false;
		return currTrack;
	}

	public String returnArtist() {
		newArtist = false;
		return currArtist;
	}

	@Override
	public void onClientChange(boolean clearing) {

	}

	@Override
	public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {

		Bitmap tempArtwork = metadataEditor.getBitmap(
				RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null);
		// Tracks without artwork keep the previous image
		if (tempArtwork != null && !artwork.equals(tempArtwork)) {
			artwork = tempArtwork;
			// Scaled without filtering, so 100×100 artwork halves to 50×50 by sampling.
			artworkThumb = Bitmap
					.createScaledBitmap(artwork, 50, 50, false);
			newIMG = true;
			newThumbIMG = true;
			currIMGNum++;
		}
		String tempArtist = metadataEditor.getString(
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "No Artist");
		if (!tempArtist.equals(currArtist)) {
			currArtist = tempArtist;
			newArtist = true;
			currArtistNum++;
		}
		String tempTrack = metadataEditor.getString(
				MediaMetadataRetriever.METADATA_KEY_TITLE, "No Song");
		if (!tempTrack.equals(currTrack)) {
			currTrack = tempTrack;
			newTitle = true;
			currTitleNum++;
		}
	}

	@Override
	public void onClientPlaybackStateUpdate(int state) {

		updatePlayState(state);
	}

	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs,
			float speed) {

		updatePlayState(state);
		updatePlayPosition(currentPosMs);
	}

	@Override
	public void onClientTransportControlUpdate(int transportControlFlags) {

	}

	/**
	 * Other states, such as buffering, are ignored and the last accepted state stays.
	 */
	private void updatePlayState(int state) {
		if (state == RemoteControlClient.PLAYSTATE_PLAYING
				|| state == RemoteControlClient.PLAYSTATE_PAUSED
				|| state == RemoteControlClient.PLAYSTATE_STOPPED)
			playState = state;
	}

	private void updatePlayPosition(long position) {
		// Truncates to int, so positions above 2,147,483,647 ms (about 24.8 days) overflow.
		playPosition = (int) position;
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {

	}

}
