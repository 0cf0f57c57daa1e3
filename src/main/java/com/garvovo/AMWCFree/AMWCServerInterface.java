/*
 * Wraps a plain-text HTTP protocol for the remote media server, where every request is serverURL
 * followed by a fixed path such as /status, /track or /?button=next. Button commands go through
 * queryServerSepThread, which sends the request on a new thread and ignores the reply, while the
 * getters call queryServer on the caller's own thread and turn its text into a number or string.
 * Network and parse failures are swallowed: strings come back empty, numbers as -1 and the artwork
 * as null. serverURL starts empty, so setURL has to be called before any request can reach a
 * server.
 */
package com.garvovo.AMWCFree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class AMWCServerInterface {	
	
	/**
	 * serverType returns the /status number, and AMWCRemoteClient compares it with these two
	 * values.
	 */
	public static final int SERVER_TYPE_PREKITKAT = 0;
	public static final int SERVER_TYPE_POSTKITKAT = 1;
	
	//CONSTANTS - Server Return Codes
	public static final int PLAYSTATE_STOPPED = 1;
	/**
	 * getPlayState passes these numbers through exactly as the server sends them.
	 */
	public static final int PLAYSTATE_PLAYING = 2;
	public static final int PLAYSTATE_PAUSED = 3;
	
	private String serverURL = "";		
	private boolean autoConnect = false;

	//Set the address of the server
	public boolean setURL(String URLString){
		// The string is stored unchecked and the method always returns false; a malformed URL only
		// shows up when a request builds a URL from it and fails.
		serverURL = URLString;	
		return false;		
	}

	//Return the URL string
	public String getURL(){
		return serverURL;
	}

	
	
	
	//Buttons
	//Skip To Next Track
	public boolean next(){		
		// Returns true at once, before the request has been sent or answered.
		queryServerSepThread(serverURL + "/?button=next");
		
		return true;
	}
	//Skip To Previous Track
	public boolean previous(){
		queryServerSepThread(serverURL + "/?button=prev");
				
		return true;
	}
	//Toggle Playback (Play/Pause)
	public boolean togglePlay(){
		queryServerSepThread(serverURL + "/?button=play");
				
		return true;
	}
	
	//Changes the volume: 1 = up, -1 = down
	public boolean volChange(int dir){
		// Any direction other than 1 or -1 sends nothing and returns false.
		boolean status = true;
		
		switch (dir){
		case 1:
			queryServerSepThread(serverURL + "/?button=vol_up");
			break;
		case -1:
			queryServerSepThread(serverURL + "/?button=vol_down");
			break;
		default:
			status = false;
			break;
		}				
		
		return status;
	}
	
	//Determines the up/down status of the server
	public boolean serverStatus(){
		boolean status = false;			
		
		// A failed request returns an empty string, which fails to parse and leaves -1, so only a
		// reply of 0 or more counts as up.
		String retString = queryServer(serverURL + "/status");
		int retInt = -1;
		try{
			retInt = Integer.parseInt(retString);			
		} catch (NumberFormatException nfe){
		}
		if (retInt > -1){
			status = true;
		}
		
		return status;
	}
	
	//Determines the type of server
	public int serverType(){
		int returnValue = -1;
		
		// Sends the same /status request as serverStatus but returns the number itself, or -1 when
		// the reply is not an integer.
		String retString = queryServer(serverURL + "/status");
		try{
			returnValue = Integer.parseInt(retString);			
		} catch (NumberFormatException nfe){
		}
		
		return returnValue;
	}
	
	//Gets the current Playback State
	//	1 = Stopped
	//	2 = Playing
	//	3 = Paused	
	public int getPlayState(){
		int returnValue = -1;
		
		String retString = queryServer(serverURL + "/playstate");
		try{
			returnValue = Integer.parseInt(retString);			
		} catch (NumberFormatException nfe){
		}
		
		return returnValue;
	}	
	
	public String getArtist(){		
		// Returns the reply text unchanged, or an empty string when the request fails.
		return queryServer(serverURL + "/artist");
	}
	
	public int getArtistNum(){
		int returnValue = -1;
		
		String retString = queryServer(serverURL + "/newartistnumcheck");
		try{
			returnValue = Integer.parseInt(retString);			
		} catch (NumberFormatException nfe){
		}
		
		return returnValue;
	}
	
	public String getTitle(){
		return queryServer(serverURL + "/track");
	}
	
	public int getTitleNum(){
		int returnValue = -1;
		
		String retString = queryServer(serverURL + "/newtitlenumcheck");
		try{
			returnValue = Integer.parseInt(retString);			
		} catch (NumberFormatException nfe){
		}
		
		return returnValue;
	}
	
	//Get Album Artwork from the Server
	public Bitmap getArtwork(){
		// Null when the download fails or the bytes cannot be decoded as an image.
		return downloadJPGFromServer(serverURL + "/artwork.jpg");		
	}
	
	//Return the new artwork number
	public int getArtworkNum(){
		int returnValue = -1;
		
		// AMWCRemoteClient compares this number with the last one it saw to decide whether to call
		// getArtwork.
		String retString = queryServer(serverURL + "/newimgnumcheck");
		try{
			returnValue = Integer.parseInt(retString);			
		} catch (NumberFormatException nfe){
		}
		
		return returnValue;
	}
	
	
	/**
	 * Each command starts its own thread and none is joined, so commands sent in quick succession
	 * may reach the server in any order.
	 */
	private void queryServerSepThread(String query){
		QueryServerClass mQSC = new QueryServerClass();
		mQSC.setQueryString(query);
		Thread mQSCThread = new Thread(mQSC);
		mQSCThread.start();
	}
	
	
	//Runnable that sends a query to the server on its own thread
	class QueryServerClass implements Runnable{
		private String query = "";
		
		public void setQueryString(String queryString){
			query = queryString;
		}
		
		/**
		 * Reads one byte so the request is actually sent and answered, then disconnects; the reply
		 * content is discarded and errors are dropped.
		 */
		public void run(){
			try {
				URL url = new URL(query);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();					

				try{
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					in.read();													
				} finally {
					urlConnection.disconnect();
				}
			} catch (MalformedURLException e) {
				//DO NOTHING ON ERROR
				//TODO: Do something on error here?
			} catch (IOException e){
				//DO NOTHING ON ERROR
				//TODO: Do something on error here?
			}
			
		}
		
	}
	
	/**
	 * Blocks until the whole reply has been read, which is why the remote client calls the getters
	 * from its polling thread and not the UI thread.
	 */
	private String queryServer(String query){
		String returnString = "";
		
		try {
			URL url = new URL(query);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();			

			try{
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				returnString = readStream(in);										
				
			} finally {
				urlConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			//DO NOTHING ON ERROR
			//TODO: Do something on error here?
		} catch (IOException e){
			//DO NOTHING ON ERROR
			//TODO: Do something on error here?
		}

		return returnString;
	}
	
	//Reads the stream into a string; on a read error the text read so far is returned
	private String readStream(InputStream is){
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		
		try {
	        reader = new BufferedReader(new InputStreamReader(is));
	        
	        // Reads one character at a time, decoded with the platform default charset, until end
	        // of stream.
	        int currChar = reader.read();	        
	        while (currChar != -1){
	        	sb.append((char)currChar);
	        	currChar = reader.read();
	        }
	    } catch (IOException e) {
	    	//TODO: Do something on error here?
	        e.printStackTrace();
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	            	//TODO: Do something on error here?
	                e.printStackTrace();
	            }
	        }
	    }
		
		return sb.toString();
	}
	
	//Downloads a JPG from the server	
	private Bitmap downloadJPGFromServer(String jpgURLString){
		Bitmap image = null;

		try {
			URL url = new URL(jpgURLString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			try{
				// 8190 is only the buffer size; the whole response is still read byte by byte
				// below.
				InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8190);

				// ByteArrayBuffer grows beyond its initial 50 bytes as needed, so the image size
				// is not limited by this value.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				while ((current = in.read()) != -1){
					baf.append((byte) current);
				}

				/* Decode the Bytes read into a Bitmap. */
				byte[] bytes = baf.toByteArray();
				// decodeByteArray returns null for bytes it cannot decode, and the method then
				// returns that null.
				image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

			} finally {
				urlConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			//DO NOTHING ON ERROR
			//TODO: Do something on error here?
		} catch (IOException e){
			//DO NOTHING ON ERROR
			//TODO: Do something on error here?
		}		

		return image;
	}	
	
	
}
