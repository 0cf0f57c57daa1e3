/*
 * Runs an embedded NanoHTTPD web server inside a bound Android service so that a browser can
 * control media playback and read the current track's details. startServer builds a
 * MediaControlServer, and its setService wires in the asset manager, the outer AudioManager and a
 * RemoteController that feeds an RMUpdateListener. The server is then started and a notification
 * is posted that cannot be cleared. serve answers each request by sending media key events or by
 * returning fields held by the listener. The server, port and running flag are static, so every
 * instance of this service shares them. stopServer relies on the fields that a successful
 * startServer set.
 */
package com.garvovo.AMWCFree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RemoteController;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class ServerService extends Service
{
	/**
	 * Clients in the same process bind to this service and call getService to reach startServer,
	 * stopServer and the status getters directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Gates serve: while this is false, every request gets an empty body even though the socket
	 * stays open.
	 */
	private static boolean serverRunning = false;
	private static String port = "";
	private static MediaControlServer server;
	private AudioManager am;
	private Looper mServiceLooper;
	private Notification noti;
	private final int NOTIFICATION_ID = 121212;
	NotificationManager mNotificationManager;
	/**
	 * Holds the result of registerRemoteController from setService, so it stays false until a
	 * server has been set up.
	 */
	private boolean notificationsEnabled = false;
	/**
	 * JPEG quality on the 0 to 100 scale, applied to both artwork endpoints.
	 */
	private static int JPG_QUALITY = 70;

	public class LocalBinder extends Binder
	{
		ServerService getService()
		{
			// Return this instance of ServerService so clients can call public methods
			return ServerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/**
	 * Reports the shared static flag, which startServer, stopServer and changeServerRunningFlag
	 * write.
	 */
	public boolean serverRunning()
	{
		boolean flag=false;
		try
		{
			flag=serverRunning;
		}
		catch(NullPointerException npe){}
		return flag;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric port, and this method does
	 * not catch it. setService must run before start because serve reads the listener and assets
	 * that it sets. If start throws IOException, the flag stays false, no notification is posted,
	 * and the catch unregisters the controller that setService registered.
	 */
	public void startServer(String currPort)
	{
		try
		{
			port = currPort;
			server = new MediaControlServer(Integer.parseInt(port));
			server.setService(ServerService.this);
			server.start();
			serverRunning = true;
			buildServerNotification();
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(NOTIFICATION_ID, noti);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			am.unregisterRemoteController(server.RM);
		}
	}

	/**
	 * Undoes startServer in reverse: it closes the socket, releases the remote controller, clears
	 * the flag and removes the notification.
	 */
	public void stopServer()
	{
		server.stop();
		am.unregisterRemoteController(server.RM);
		serverRunning = false;
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Changes only the flag that serve checks, without stopping the server or touching the
	 * notification.
	 */
	public void changeServerRunningFlag(Boolean flag)
	{
		serverRunning = flag;
	}

	public String getPort()
	{
		return port;
	}

	public boolean notificationsEnabled()
	{
		return notificationsEnabled;
	}

	@Override
	public void onDestroy(){}

	private class MediaControlServer extends NanoHTTPD
	{
		public static final String MIME_BMP = "image/bmp";
		public static final String MIME_CSS = "text/css";
		public static final String MIME_DEFAULT_BINARY = "application/octet-stream";
		public static final String MIME_HTML = "text/html";
		public static final String MIME_JPEG = "image/jpg";
		public static final String MIME_JS = "application/javascript";
		public static final String MIME_PLAINTEXT = "text/plain";
		public static final String MIME_PNG = "image/png";
		public static final String MIME_XML = "text/xml";

		public MediaControlServer(int port){super(port);}

		@SuppressWarnings("deprecation")
		private RMUpdateListener updateListener;
		private RemoteController RM;
		private Context context;
		private BaseInputConnection bic;
		private AssetManager assetManager;

		/**
		 * Besides its own fields, this sets the outer am and notificationsEnabled. The
		 * RemoteController reports metadata and artwork, limited to at most 555 by 420 pixels, to
		 * updateListener.
		 */
		@SuppressWarnings("deprecation")
		public void setService(Service service)
		{

			assetManager = service.getAssets();
			am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
			updateListener = new RMUpdateListener();
			RM = new RemoteController(service.getBaseContext(), updateListener);
			RM.setArtworkConfiguration(555, 420);
			notificationsEnabled = am.registerRemoteController(RM);

			context = service.getBaseContext();
		}

		/**
		 * Routes are chosen by uri.contains in the order shown, so the first match wins. For
		 * example, "/scripts/img.js" would reach the /img branch because that test comes first.
		 * Unmatched URIs and the text endpoints fall through to the one-argument Response at the
		 * end, carrying msg.
		 */
		@SuppressWarnings("unused")
		@Override
		public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parms, Map<String, String> files)
		{
			String msg = "";
			InputStream input = null;
			KeyEvent eventDown=null, eventUp=null;

			if (serverRunning)
			{
				if (uri.equals("/"))
				{
					
					try
					{
						// The page is read into a buffer sized by available() and appended to msg.
						// If this fails, msg stays empty, but a button parameter still acts.
						input = assetManager.open("index.htm");
						int size = input.available();
						byte[] buffer = new byte[size];
						input.read(buffer);
						input.close();
						msg += new String(buffer);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					// One request both serves the page and carries out the button. vol_up and
					// vol_down change STREAM_MUSIC directly with the system volume UI shown, and
					// they also send the matching key.
					if (parms.get("button") != null)
					{
						if (parms.get("button").equals("next"))
						{
							eventDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
											KeyEvent.KEYCODE_MEDIA_NEXT, 0,
											KeyEvent.META_SYM_ON, 0, 0,
											KeyEvent.FLAG_VIRTUAL_HARD_KEY);
							eventUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP,
									KeyEvent.KEYCODE_MEDIA_NEXT, 0,
									KeyEvent.META_SYM_ON, 0, 0,
									KeyEvent.FLAG_VIRTUAL_HARD_KEY);
						} 
						else if (parms.get("button").equals("play"))
						{
							eventDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
											KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0,
											KeyEvent.META_SYM_ON, 0, 0,
											KeyEvent.FLAG_VIRTUAL_HARD_KEY);
							eventUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP,
									KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0,
									KeyEvent.META_SYM_ON, 0, 0,
									KeyEvent.FLAG_VIRTUAL_HARD_KEY);
						} 
						else if (parms.get("button").equals("prev"))
						{
							eventDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
											KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0,
											KeyEvent.META_SYM_ON, 0, 0,
											KeyEvent.FLAG_VIRTUAL_HARD_KEY);
							eventUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP,
									KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0,
									KeyEvent.META_SYM_ON, 0, 0,
									KeyEvent.FLAG_VIRTUAL_HARD_KEY);
						}
						else if (parms.get("button").equals("vol_up"))
						{
							eventDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
											KeyEvent.KEYCODE_VOLUME_UP, 0,
											KeyEvent.META_SYM_ON, 0, 0,
											KeyEvent.FLAG_VIRTUAL_HARD_KEY);
							eventUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP,
									KeyEvent.KEYCODE_VOLUME_UP, 0,
									KeyEvent.META_SYM_ON, 0, 0,
									KeyEvent.FLAG_VIRTUAL_HARD_KEY);
							am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
									AudioManager.ADJUST_RAISE,
									AudioManager.FLAG_SHOW_UI);
						} 
						else if (parms.get("button").equals("vol_down"))
						{
							eventDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
											KeyEvent.KEYCODE_VOLUME_DOWN, 0,
											KeyEvent.META_SYM_ON, 0, 0,
											KeyEvent.FLAG_VIRTUAL_HARD_KEY);
							eventUp = new KeyEvent(0, 0, KeyEvent.ACTION_UP,
									KeyEvent.KEYCODE_VOLUME_DOWN, 0,
									KeyEvent.META_SYM_ON, 0, 0,
									KeyEvent.FLAG_VIRTUAL_HARD_KEY);
							am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
									AudioManager.ADJUST_LOWER,
									AudioManager.FLAG_SHOW_UI);
						}
					}
					// Only a known button has a key to send; the page alone sends none
					if (eventDown != null)
					{
						// A press is sent as a down event, a 100 ms pause on the request thread,
						// then the up event. An interrupt only cuts the pause short.
						am.dispatchMediaKeyEvent(eventDown);
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						am.dispatchMediaKeyEvent(eventUp);
					}
				}
				else if (uri.contains("/status"))
				{
					msg = "1";
				}
				else if (uri.contains("/img"))
				{
					try
					{
						// Dropping the leading slash turns "/img/x.png" into the asset path
						// "img/x.png". A missing asset gives 404, and any asset that is found is
						// labelled PNG.
						input = assetManager.open(uri.substring(1));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						return new NanoHTTPD.Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
					}
					return new NanoHTTPD.Response(Response.Status.OK,MIME_PNG,input);
				}
				else if (uri.contains("/artwork.jpg"))
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The listener's current bitmap is compressed to JPEG in memory and streamed
					// from the resulting byte array.
					updateListener.returnArtwork().compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, bos);
					byte[] bitmapdata = bos.toByteArray();
					ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
					return new NanoHTTPD.Response(Response.Status.OK, MIME_JPEG,bs);
				}
				else if (uri.contains("/artworkthumb.jpg"))
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Same as the full artwork endpoint, but it uses the listener's thumbnail
					// bitmap.
					updateListener.returnArtworkThumb().compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, bos);
					byte[] bitmapdata = bos.toByteArray();
					ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
					return new NanoHTTPD.Response(Response.Status.OK, MIME_JPEG,bs);
				}
				else if (uri.contains("/artist"))
				{
					msg = updateListener.returnArtist();
					return new NanoHTTPD.Response(Response.Status.OK, MIME_PLAINTEXT, msg);
				}
				else if (uri.contains("/track"))
				{
					msg = updateListener.returnTitle();
					return new NanoHTTPD.Response(Response.Status.OK, MIME_PLAINTEXT, msg);
				}
				else if (uri.contains("/playstate"))
				{
					// Returned as decimal text through the shared response at the end, as are the
					// other check endpoints below.
					msg = Integer.toString(updateListener.playState); 
				}
				else if (uri.contains("/playposition"))
				{
					msg = Long.toString(updateListener.playPosition);
				}
				else if (uri.contains("/scripts"))
				{
					String[] parts = uri.split("/scripts/");
                    try
                    {
                        // Loads the asset the same way as the index page, with a 404 on failure.
                        // On success the text goes out through the shared response at the end.
                        input = assetManager.open(uri.substring(1));
                        int size = input.available();
                        byte[] buffer = new byte[size];
                        input.read(buffer);
                        input.close();
                        msg += new String(buffer);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return new NanoHTTPD.Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
                    }
				}
				else if (uri.contains("/newimgcheck"))
				{
					// Each check endpoint exposes one listener field as plain text, read at the
					// moment of the request.
					msg = Boolean.toString(updateListener.newIMG);
				}
				else if(uri.contains("/newimgthumbcheck"))
				{
					msg = Boolean.toString(updateListener.newThumbIMG);
				}
				else if (uri.contains("/newartistcheck"))
				{
					msg = Boolean.toString(updateListener.newArtist);
				}
				else if(uri.contains("/newtitlecheck"))
				{
					msg = Boolean.toString(updateListener.newTitle);
				}
				else if(uri.contains("/newimgnumcheck"))
				{
					msg = Integer.toString(updateListener.currIMGNum);
				}
				else if(uri.contains("/newartistnumcheck"))
				{
					msg = Integer.toString(updateListener.currArtistNum);
				}
				else if(uri.contains("/newtitlenumcheck"))
				{
					msg = Integer.toString(updateListener.currTitleNum);
				}
			}
			else
			{
				// With the flag off, every URI, including images and artwork, gets an empty body.
				msg = "";
			}
			return new NanoHTTPD.Response(msg);
		}
	}

	/**
	 * The builder's result has its flags replaced outright with FLAG_NO_CLEAR, so the user cannot
	 * dismiss it. Tapping it opens MainActivity through a PendingIntent with request code 0.
	 */
	private void buildServerNotification()
	{
		Notification.Builder notiBuild = new Notification.Builder(getBaseContext())
										.setContentTitle("AMWC Running")
										.setContentText("")
										.setSmallIcon(R.drawable.ic_launcher);
		PendingIntent resultIntent = PendingIntent.getActivity(getBaseContext(), 
																0, 
																new Intent(ServerService.this, MainActivity.class), 
																0);
		notiBuild.setContentIntent(resultIntent);
		noti  = notiBuild.build();
		noti.flags=Notification.FLAG_NO_CLEAR;
	}
}
