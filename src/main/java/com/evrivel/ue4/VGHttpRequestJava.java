/*
 * Runs one HTTP request on HttpURLConnection in a background thread and keeps the response bytes
 * in memory. SetURL opens the connection and must come first, because SetVerb, SetHeader and
 * SetContent act only on an existing connection. ProcessRequest then starts one of two Runnables,
 * picked by the verb. The Runnable sends any body, reads the whole response into ContentBuffer,
 * and marks this request's entry in the parent's HttpRequestMap as ready with a success flag. The
 * getters read from the connection and from ContentBuffer, and Dispose stops the worker and clears
 * the fields.
 */
package com.evrivel.ue4;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VGHttpRequestJava {

	/**
	 * Static, so shared by every instance; each constructor call overwrites it and Dispose clears
	 * it for all of them.
	 */
	public static GameActivity ApplicationContext = null;
	public static VGHTTP HttpParent = null;
	/**
	 * Key into HttpParent.HttpRequestMap, which the worker uses to report completion.
	 */
	int Index = -1;

	URL CurrentURL = null;
	HttpURLConnection URLConnection = null;
    /**
     * Written by the worker thread once the response is fully read; its array length then equals
     * the number of body bytes received.
     */
    ByteBuffer ContentBuffer = null;
	ByteBuffer PostContentBuffer = null;

	BufferedInputStream  InputStream = null;
	BufferedOutputStream OutputStream = null;

    /**
     * Set by SetVerb and read by ProcessRequest to choose between the post thread and the download
     * thread.
     */
    boolean bIsPOST = false;
	private Thread WorkerThread = null;
	private HttpContentDownloadThread ContentDownloadThread = null;
	private HttpContentPostThread ContentPostThread = null;

	/**
	 * Used for requests without a body: connects, reads the status, drains the body or error
	 * stream into memory, then reports through ProcessRequestComplete.
	 */
	public class HttpContentDownloadThread implements Runnable {

		/**
		 * Checked once per chunk read, so a stop takes effect only after the current read returns.
		 */
		private Boolean bStop = false;

		public void StopThread(){
			bStop = true;
		}

		@Override
		public void run() {
			try {
				int Count;
				byte Buffer[] = new byte[256 * 1024];
				int LengthOfContent = 0;
				try {
					DebugLog("URLConnection.connect");
					URLConnection.connect();
					int ResponseCode = URLConnection.getResponseCode();
					// Only the status's first digit is checked: 204 gives "204" and the normal
					// stream, while 404 gives the error stream. A 404 whose body reads fully is
					// still reported as success, so callers need GetResponseCode.
					if (Integer.toString(ResponseCode).startsWith("2")) {
						InputStream = new BufferedInputStream(URLConnection.getInputStream());
					} else {
						InputStream = new BufferedInputStream(URLConnection.getErrorStream());
					}
					ByteArrayOutputStream ReadStreamBuffer = new ByteArrayOutputStream();
					ContentBuffer = ByteBuffer.allocate(LengthOfContent);
					// Reads up to 256 KiB per call; a 600 KiB body needs at least three reads (256
					// + 256 + 88).
					while ((Count = InputStream.read(Buffer)) != -1) {
						if (bStop) break;
						ReadStreamBuffer.write(Buffer, 0, Count);
						LengthOfContent += Count;
					}
					ContentBuffer = ByteBuffer.wrap(ReadStreamBuffer.toByteArray());
					InputStream.close();
					if (URLConnection != null) {
						URLConnection.disconnect();
					}
					// Checked after the stream and connection are closed, so a stop reports
					// failure even if every byte arrived.
					if (bStop) {
						DebugLog("StopThread is called!");
						ProcessRequestComplete(Index, false);
						return;
					}
					ProcessRequestComplete(Index, true);
				} catch (IOException e) {
					DebugLog("Failed ProcessRequest by IOException ");
					if (URLConnection != null) {
						URLConnection.disconnect();
					}
					ProcessRequestComplete(Index, false);
				}
			} catch (Exception e) {
				DebugLog("HttpContentDownloadThread run: exc");
				if (URLConnection != null) {
					URLConnection.disconnect();
				}
				ProcessRequestComplete(Index, false);
			}

		}
	}

	/**
	 * Used for POST, PUT and PATCH: writes PostContentBuffer's whole backing array, then reads the
	 * response as the download thread does.
	 */
	public class HttpContentPostThread implements Runnable {

		private Boolean bStop = false;
		public void StopThread(){
			bStop = true;
		}

		@Override
		public void run() {
			try {
				int Count;
				byte Buffer[] = new byte[256 * 1024];
				int LengthOfContent = 0;
				try {

					URLConnection.connect();
					OutputStream = new BufferedOutputStream(URLConnection.getOutputStream());
					if (OutputStream != null) {

						if (PostContentBuffer != null) {
							// Writes the whole backing array, so the byte count matches the fixed
							// length set by SetContent or SetContentAsString.
							OutputStream.write(PostContentBuffer.array(), 0, PostContentBuffer.array().length);
							OutputStream.flush();
						}
						// Closing the output ends the request body before getResponseCode waits
						// for the reply.
						OutputStream.close();

						int ResponseCode = URLConnection.getResponseCode();
						if (Integer.toString(ResponseCode).startsWith("2")) {
							InputStream = new BufferedInputStream(URLConnection.getInputStream());
						}
						else {
							InputStream = new BufferedInputStream(URLConnection.getErrorStream());
						}

						ByteArrayOutputStream ReadStreamBuffer = new ByteArrayOutputStream();
						ContentBuffer = ByteBuffer.allocate(LengthOfContent);
						while ((Count = InputStream.read(Buffer)) != -1) {
							if (bStop) break;
							ReadStreamBuffer.write(Buffer, 0, Count);
							LengthOfContent += Count;
						}

						ContentBuffer = ByteBuffer.wrap(ReadStreamBuffer.toByteArray());
						InputStream.close();

						if (URLConnection != null) {
							URLConnection.disconnect();
						}
						if (bStop) {
							DebugLog("StopThread is called!");
							ProcessRequestComplete(Index, false);
							return;
						}
						ProcessRequestComplete(Index, true);
						return;
					}
					else {
						DebugLog("ProcessRequest OutputStream is null!");
	            	}
				}
				catch (IOException e) {
	            	DebugLog("Failed ProcessRequest by IOException ");
					if (URLConnection != null) {
						URLConnection.disconnect();
					}
					ProcessRequestComplete(Index, false);
				}
			} catch (Exception e) {
				DebugLog("HttpContentDownloadThread run - except");
				if (URLConnection != null) {
					URLConnection.disconnect();
				}
				ProcessRequestComplete(Index, false);
			}
		}
	}

	/**
	 * Polled by the owner; ProcessRequestComplete sets both fields on the map entry from the
	 * worker thread. After isReady is true, success is false on an exception or a stop.
	 */
	public boolean isReady = false;
	public boolean success = false;

	/**
	 * Opens no connection; SetURL must be called before the request can run.
	 */
	public VGHttpRequestJava(int InIndex, VGHTTP InHttpParent ) {
		Index = InIndex;
		HttpParent = InHttpParent;
		ApplicationContext = VGHTTP.gameActivity;
		DebugLog("New request");

	}

	/**
	 * Marks the map entry for Index rather than this object. If the entry was removed, nothing is
	 * marked, and exceptions such as a null HttpParent are logged and swallowed.
	 */
	private void ProcessRequestComplete(int Index, boolean Success) {
		try {
			if(HttpParent.HttpRequestMap.get(Index) != null) {
				HttpParent.HttpRequestMap.get(Index).isReady = true;
				HttpParent.HttpRequestMap.get(Index).success = Success;
			}
		}
		catch( Exception e ) {
			DebugLog("Exception at ProcessRequestComplete");
		}
	}

	private boolean DebugLogEnabled = false;
	/**
	 * DebugLogEnabled is false, so nothing is logged unless it is changed; logging also needs the
	 * static ApplicationContext, which Dispose clears.
	 */
	private void DebugLog(String Text){
		if (DebugLogEnabled && ApplicationContext != null) {
			GameActivity.Log.debug("[HTTP_IMPL] " + Text);
		}
	}

	/**
	 * Returns null when no connection exists or the header is absent.
	 */
	public String GetHeader(String InHeaderName){
		if (URLConnection != null){
			return URLConnection.getHeaderField(InHeaderName);
		}
		return null;
	}

	/**
	 * Returns only header names, not values; HttpURLConnection keys the status line under null, so
	 * the array may hold a null entry.
	 */
	public String[] GetHeaders() {
		List<String> HeaderList = new ArrayList<String>();
		if (URLConnection != null) {
			DebugLog("Trying to get headers");
			Map<String, List<String>> Headerfields = URLConnection.getHeaderFields();
			for (String Key : Headerfields.keySet()){
				HeaderList.add(Key);
			}
		}
		return HeaderList.toArray(new String[0]);
	}

	/**
	 * Scans the raw query of CurrentURL; pieces with no "=" are skipped, and null comes back when
	 * there is no URL, no query or no match.
	 */
	public String GetURLParameter(String InParameterName){
		if (CurrentURL != null) {
			String StrQuery = CurrentURL.getQuery();
			if (StrQuery == null) return null;
			String[] Parameters = StrQuery.split("&");
			for(String str : Parameters){
				// Values are not URL-decoded and split at the first "=" only: "a=b=c" gives
				// "b=c". The first matching key wins.
				String[] ParameterTemp = str.split("=", 2);
				if (ParameterTemp.length >= 2) {
					String ParamKey = ParameterTemp[0];
					String ParamValue = ParameterTemp[1];
					if (ParamKey.equals(InParameterName)){
						return ParamValue;
					}
				}
			}
		}
		return null;
	}

	public String GetContentType(){
		if (URLConnection != null){
			return URLConnection.getContentType();
		}
		return null;
	}

	/**
	 * -1 both when there is no connection and when the server sent no length.
	 */
	public int GetContentLength(){
		if (URLConnection != null){
			return URLConnection.getContentLength();
		}
		return -1;
	}

	public String GetURL(){
		if (CurrentURL == null) return null;
		return CurrentURL.toString();
	}

	/**
	 * Returns the buffer's backing array itself, so changes to it show up in later calls.
	 */
	public byte[] GetContent(){
		if (ContentBuffer == null) return null;
		return ContentBuffer.array();
	}

	public String GetVerb(){
		if (URLConnection != null) {
			return URLConnection.getRequestMethod();
		}
		return null;
	}

	public int GetResponseCode() {
		if (URLConnection != null) {
			try {
				return URLConnection.getResponseCode();
			} catch (IOException e) {
				DebugLog("Failed GetResponseCode by IOException");
			}
		}
		return -1;
	}

	/**
	 * Decodes with the platform default charset.
	 */
	public String GetContentAsString(){
		if (ContentBuffer != null){
			return new String(ContentBuffer.array());
		}
		return null;
	}

	/**
	 * Needs SetURL first; if setRequestMethod throws, bIsPOST and doOutput keep their previous
	 * values.
	 */
	public void SetVerb(String InVerb){
		if (URLConnection != null){
			try {
				URLConnection.setRequestMethod(InVerb);
				// POST, PUT and PATCH enable output and take the post thread; every other verb
				// is sent without a body.
				if (InVerb.equalsIgnoreCase("POST") || InVerb.equalsIgnoreCase("PUT") || InVerb.equalsIgnoreCase("PATCH")) {
					bIsPOST = true;
					URLConnection.setDoOutput(true);
				}
				else{
					bIsPOST = false;
					URLConnection.setDoOutput(false);
				}

			} catch (ProtocolException e) {
				DebugLog("Failed SetVerb by IOException");
			}
		}
	}

	/**
	 * Each call opens a new connection in place of the last; on a malformed URL both fields keep
	 * their prior values.
	 */
	public void SetURL(String InURL){
		try {
			CurrentURL = new URL(InURL);
			URLConnection =  (HttpURLConnection) CurrentURL.openConnection() ;
			URLConnection.setConnectTimeout(10 * 1000);
			URLConnection.setReadTimeout(10 * 1000);
			URLConnection.setDoInput(true);

		} catch (MalformedURLException e) {
			DebugLog("Failed SetURL by MalformedURLException");
		}
		catch (IOException e) {
			DebugLog("Failed SetURL by IOException");
		}
		catch(IllegalArgumentException e){
			DebugLog("Failed SetURL by IllegalArgumentException");
		}
		catch(UnsupportedOperationException e) {
			DebugLog("Failed SetURL by UnsupportedOperationException");
		}
	}

	public void SetContent(byte[] InContentPayload){
		if (InContentPayload != null){
			PostContentBuffer = ByteBuffer.wrap(InContentPayload);
			// Must run before the connection starts. After SetURL a 5-byte payload sends
			// Content-Length 5; before it, the connection sends the buffered payload.
			if (URLConnection != null) URLConnection.setFixedLengthStreamingMode(PostContentBuffer.array().length);
		}
	}

	public void SetContentAsString(String InContentString) {
		if (InContentString != null) {
			// Encodes with the platform default charset, so "abc" becomes 3 bytes and a fixed
			// length of 3.
			PostContentBuffer = ByteBuffer.wrap(InContentString.getBytes());
			if (URLConnection != null) URLConnection.setFixedLengthStreamingMode(PostContentBuffer.array().length);
		}
	}

	/**
	 * A later call with the same name replaces the earlier value.
	 */
	public void SetHeader(String InHeaderName, String InHeaderValue){
		if (URLConnection != null){
			URLConnection.setRequestProperty(InHeaderName, InHeaderValue);
		}
	}

	/**
	 * Returns true as soon as the thread starts, not when the request succeeds; the outcome
	 * arrives through isReady and success. Returns false if SetURL never succeeded.
	 */
	public boolean ProcessRequest() {
		if (CurrentURL == null || URLConnection == null) {
			DebugLog("ProcessRequest failed!");
			return false;
		}

		// Make sure that the connection is not persistent.
		System.setProperty("http.keepAlive", "false");

		try {
			if (bIsPOST == true) {
				ContentPostThread = new HttpContentPostThread();
				WorkerThread = new Thread(ContentPostThread, "HttpContentPostThread");
				WorkerThread.start();
			} else {
				ContentDownloadThread = new HttpContentDownloadThread();
				WorkerThread = new Thread(ContentDownloadThread, "HttpContentDownloadThread");
				WorkerThread.start();
			}
		}
		catch(Exception e){
			DebugLog("ProcessRequest Exc");
			return false;
		}
		return true;
	}

	/**
	 * Turns each byte into one char, consumes and closes the stream; size only presizes the
	 * builder.
	 */
	private void PrintStream(InputStream is, int size){
		String isVal;

		try {
			StringBuilder isBuilder = new StringBuilder(size);

			int character;
			while ( (character = is.read()) != -1) {
				isBuilder.append( (char) character);
			}
			isVal = isBuilder.toString();
			is.close();
			DebugLog("Got string from stream");
			DebugLog("VAL: " + isVal);
		} catch (IOException e) {
			DebugLog("Something wrong with getting straam to string");
		}

	}

	/**
	 * Sets the stop flag on whichever Runnable exists and interrupts its thread. Clearing the
	 * static ApplicationContext turns off logging for every instance.
	 */
	public void Dispose(){
		ApplicationContext = null;
		if (WorkerThread != null) {
			if (ContentPostThread != null) {
				ContentPostThread.StopThread();
			}
			if (ContentDownloadThread != null) {
				ContentDownloadThread.StopThread();
			}
			WorkerThread.interrupt();
		}
		// Closes the socket here, as the worker cannot once the fields below are cleared.
		if (URLConnection != null) {
			URLConnection.disconnect();
		}

		CurrentURL = null;
		URLConnection = null;
		ContentBuffer = null;
		PostContentBuffer = null;

		InputStream = null;
		OutputStream = null;

		ContentPostThread = null;
		ContentDownloadThread = null;
		WorkerThread = null;
		DebugLog("VGHTTPRequestJava disposing");

	}

}
