package com.talbedor.swimcontent;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

//*-----------------------------------------------------------------------------------------------------------*/
//*																											  */
//*	SwimContent class																						  */
//*																										      */
//*-----------------------------------------------------------------------------------------------------------*/
public class SwimContent
{
	// in what state is the file
	public static final int SwimFileStatusUnknown		= 0;
	public static final int SwimFileStatusDownloading	= 1;
	public static final int SwimFileStatusLocal			= 2;
	public static final int SwimFileStatusRemote		= 3;
	public static final int SwimFileStatusLocalRemote	= 4;
	
	// error code reported downloading file
	public static final int SwimContentErrorCodeNone			= 0;
	public static final int SwimContentErrorCodeConnection		= 1;
	public static final int SwimContentErrorCodeFile			= 2;
	public static final int SwimContentErrorCodeLowSpace		= 3;
	public static final int SwimContentErrorCodeUnknown			= 4;

	// /*----------------------- Static Methods ----------------------*/
	
	public static SwimContent getInstance(Activity aActivity)
	{
		// One instance is kept per process. The activity is replaced on every call, so storage
		// paths follow the most recent activity.
		if( staticInstance == null )
			staticInstance = new SwimContent();
		staticInstance.appActivity = aActivity;
		return staticInstance;
	}

	// /*----------------------- Instance Methods ----------------------*/
	
	public boolean initWith(SwimContentDelegate aDelegate){
		SwimDebug(2, "initWithDelegate()");
		
		// set delegate
		appDelegate = aDelegate;
		
		// set up the http client
		privateHttpParams = new BasicHttpParams();
		// The 10000 ms limits cover connection setup and each wait for response data.
		HttpConnectionParams.setConnectionTimeout(privateHttpParams, 10000);
		HttpConnectionParams.setSoTimeout(privateHttpParams, 10000);
		privateHttpClient = new DefaultHttpClient(privateHttpParams);
		
		// start worker thread if not running yet
		if( swimWorker == null ){
			// The worker is created once per instance. Later initWith calls replace the delegate
			// and the http client but keep the running thread. 250 ms is the pause between
			// JNIDoWork calls.
			swimWorker = new SwimContentWorker(250);
			swimThread = new Thread(swimWorker);
			// As a daemon, the worker does not keep the process alive.
			swimThread.setDaemon(true);
			swimThread.start();
		}
		
		return true;
	}

	public boolean setConfiguration(String domain, String cfgName, String appId, String appVersion, String release, boolean forceRefresh)
	{
		SwimDebug(1, "setConfiguration(" + domain + "," + cfgName + "," + appId + "," + appVersion + "," + release + "," + forceRefresh + ")");
		// The native call returns nothing, so this always reports true.
		JNISetConfiguration(domain, cfgName, appId, appVersion, release, forceRefresh);
		return true;
	}

	public void setDebugLevel(int aDebugLevel)
	{
		debugLevel = aDebugLevel;
		// The Java and native debug levels are set together and stay in step.
		JNISetDebugLevel (aDebugLevel);
	}
	
	public boolean isReadyToUse()
	{
		return JNIIsReadyToUse();
	}

	public int getFileStatus(String aName)
	{
		return JNIGetFileStatus(aName);
	}

	public String getLocalFilePath(String aName)
	{
		return JNIGetLocalFilePath(aName);
	}

	public boolean getRemoteFile(String aName, boolean force)
	{
		return JNIGetRemoteFile(aName, force);
	}

	public boolean isDirectoryEmpty(String aName)
	{
		return JNIIsDirectoryEmpty(aName);
	}

	public boolean clearWorkingState(String aName)
	{
		return JNIClearWorkingState(aName);
	}

	public boolean cleanDiskFiles(boolean forceAll)
	{
		return JNICleanDiskFiles(forceAll);
	}

	public boolean removeDirectory(String aName)
	{
		return JNIRemoveDirectory(aName);
	}

	// /*----------------------- Private Methods ---------------------*/
	
	private SwimContent()
	{
		// this constructor should only be called by getInstance(), as a private constructor to force only one instance
		// allocates native internal object through JNI
		JNIAlloc();
	}

	/**
	 * Level 0 messages are always logged. Higher levels show only when debugLevel is at least that
	 * high.
	 */
	private void SwimDebug(int aLevel, String aText) {
		if( aLevel <= debugLevel )
			Log.d(SWIM_TAG, aText);
	}

	// /*----------------------- Worker Methods (JNI : call to native) --------------------------*/

    private native void JNIAlloc();
    private native int JNIGetFileStatus(String aName);
    private native void JNISetConfiguration(String domain, String cfgName, String appId, String appVersion, String release, boolean forceRefresh);
    private native void JNISetDebugLevel(int aDebugLevel);
    private native boolean JNIIsReadyToUse();
    private native String JNIGetLocalFilePath(String aName);
    private native boolean JNIGetRemoteFile(String aName, boolean force);
    private native boolean JNIIsDirectoryEmpty(String aName);
    private native boolean JNIClearWorkingState(String aName);
    private native boolean JNICleanDiskFiles(boolean forceAll);
    private native boolean JNIRemoveDirectory(String aName);
    
    // returns true if data was accepted
    private native boolean JNIRequestRespond(int aRequestId, int aRespondType, int aResponseCode, byte[] aData, int aDataSize);

    private native void JNIDoWork();

	// worker thread - polls the native core at a fixed interval
	class SwimContentWorker implements Runnable {

		private int stepInterval = 250;
		private boolean shouldRun = true;
		
		SwimContentWorker(int aInterval){
			SwimDebug(1, "SwimContentWorker(" + aInterval + ")");
			stepInterval = aInterval;
		}
		@Override
		public void run() {
			SwimDebug(1, "SwimContentWorker()::run()");

			// The first JNIDoWork runs only after one full interval. An interrupt just ends that
			// sleep early, and polling goes on.
			try {
				Thread.sleep(stepInterval);
			} catch (InterruptedException e) {
				if( debugLevel > 0 )
					Log.e(SWIM_TAG, "SwimContentWorker InterruptedException = " + e.getMessage(), e);
			}

			while(shouldRun){
				JNIDoWork();
				
				try {
					Thread.sleep(stepInterval);
				} catch (InterruptedException e) {
					if( debugLevel > 0 )
						Log.e(SWIM_TAG, "SwimContentWorker InterruptedException = " + e.getMessage(), e);
				}
			}
		}
	}

	// /*----------------------- Native Interface Methods (JNI : call from native) --------------------------*/
	
	private void JAVADoSendRequest(int aRequestId, String URL, String HTTPMethod, String[] HTTPHeaders, String HTTPBody) {
		// prepare run variables in the localRequest varable of the class
		localRequest = new SwimURLRequest(aRequestId, URL, HTTPMethod, HTTPHeaders, HTTPBody);
		final SwimURLRequest request = localRequest;
		
		// AsyncTask.execute must be called on the UI thread, so the task start is posted to the
		// main looper.
		swimHandler.post(new Runnable() {
			@Override
			public void run() {
				// send the request in a AsyncTask
				new SwimContentTask().execute(request);
			}
		});
	}

	private void JAVADoCloseConnection() {
		if( privateHttpClient != null ){
			// Shutting down the manager closes all open connections. The new client reuses
			// privateHttpParams, so later requests keep the 10-second connect timeout.
			privateHttpClient.getConnectionManager().shutdown();
			
			// reallocate the http client
			privateHttpClient = new DefaultHttpClient(privateHttpParams);
		}
	}
	
	private void JAVAIsInitialized(boolean success) {
		SwimDebug(1, "JAVAIsInitialized(" + success + ")");
		if( appDelegate != null )
			appDelegate.swimContentIsInitialized(success);
	}

	private void JAVAUpdateFileDownloadProgress(String aName, float aProgress) {
		SwimDebug(2, "JAVAUpdateFileDownloadProgress(" + aName + ") = " + aProgress);
		if( appDelegate != null )
			appDelegate.swimContentUpdateFileDownloadProgress(aName, aProgress);
	}

	private void JAVAFileDownloadFinished(String aName, int errorCode) {
		SwimDebug(1, "JAVAFileDownloadFinished(" + aName + ", " + errorCode + ")");
		if( appDelegate != null )
			appDelegate.swimContentFileDownloadFinished(aName, errorCode);
	}

	// request to remove all files in a folder
	private void JAVARemoveDir(String aName){
		File filePath = null;

		// The debug level also picks the storage root. Below 2 it is internal files; at 2 or more
		// it is the OBB dir. Changing the level therefore moves where files are looked up.
		if( debugLevel < 2 )
			filePath = new File(appActivity.getFilesDir().getAbsolutePath(), aName);
		else
			filePath = new File(appActivity.getObbDir().getAbsolutePath(), aName);
		SwimDebug(0, "JAVARemoveDir(" + filePath.getPath() + " )");
		if (filePath.exists())
		{
			SwimDebug(0, "JAVARemoveDir(" + aName + " )");
			// Only the direct entries are deleted. A subdirectory that still holds files is left,
			// and then the folder itself stays too.
			String[] entries = filePath.list();
			for (String s : entries)
			{
				SwimDebug(0, "JAVARemoveDir file(" + s + " )");
				File currentFile = new File(filePath.getPath(), s);
				currentFile.delete();
			}
			filePath.delete();
		}
	}

	private String JAVAGetSaveFileDir(){
		String filePathStr = "";
		File filePath = null;

		// The storage root is chosen the same way as in JAVARemoveDir, so both work on one tree.
		if( debugLevel < 2 )
			filePath = new File(appActivity.getFilesDir().getAbsolutePath(), "SwimContent2");
		else
			filePath = new File(appActivity.getObbDir().getAbsolutePath(), "SwimContent2");
		
		if( filePath.exists() == false )
			filePath.mkdirs();
		
		// mkdirs can fail, or the path may be a plain file. In both cases an empty string is
		// returned instead of a path.
		if( filePath.exists() == true && filePath.isDirectory() == true ){
			filePathStr = filePath.getAbsolutePath();
		}else{
			SwimDebug(1, "JAVAGetSaveFilePath error - storage path cannot be created.");
		}

		return filePathStr;
	}

	private String JAVAGetSaveDir(){
		SwimDebug(0, "JAVAGetSaveFilePath getAbsolutePath =" + appActivity.getFilesDir().getAbsolutePath());

		if( debugLevel < 2 )
			return appActivity.getFilesDir().getAbsolutePath();
		else
			return appActivity.getObbDir().getAbsolutePath();
	}

	// /*----------------------- Private Class --------------------------*/

	// class AsyncTask that does the actual work of the http client
	class SwimContentTask extends AsyncTask <SwimURLRequest, Integer,Long>{

		/**
		 * This stays -1 until a status line is read.
		 */
		private int localResponseCode = -1;
		private SwimURLRequest localRequest;

		// this function is run in a separate thread
		protected Long doInBackground (SwimURLRequest... request){
			SwimDebug(1, "SwimContentTask URL=" + request[0].URL + ",HTTPMethod=" + request[0].HTTPMethod + ",HTTPBody=" + request[0].HTTPBody);
			localRequest = request[0];
			InputStream iStream = null;

			if( localRequest.HTTPMethod.equals("POST") ){
				HttpPost newRequest = new HttpPost(localRequest.URL);
				// An empty body adds no entity, so the POST goes out without content.
				if( localRequest.HTTPBody.length() > 0 ){
					try {
						newRequest.setEntity(new ByteArrayEntity(localRequest.HTTPBody.getBytes("UTF-8")));
					} catch (UnsupportedEncodingException e) {
						if( debugLevel > 0 )
							Log.e(SWIM_TAG, "UnsupportedEncodingException = " + e.getMessage(), e);
					}
				}
				// HTTPHeaders is a flat list of pairs: the name at an even index and its value at
				// the next index.
				for( int h = 0; h < localRequest.HTTPHeaders.length; h += 2 ){
					SwimDebug(2, "SwimContentTask add header = " + localRequest.HTTPHeaders[h] + " v = " + localRequest.HTTPHeaders[h+1]);
					newRequest.addHeader(localRequest.HTTPHeaders[h], localRequest.HTTPHeaders[h+1]);
				}

				try{
					HttpResponse response = privateHttpClient.execute(newRequest);
					
					// get the HTTP Response
					localResponseCode = response.getStatusLine().getStatusCode();
					SwimDebug(1, "SwimContentTask responseCode = " + localResponseCode);
					
					
					HttpEntity rEntity = response.getEntity();
					// get the data stream; an answer without a body, such as 204, has no entity
					if (rEntity != null) {
						iStream = rEntity.getContent();
						if (iStream != null) 
							swimReadInputStream(iStream);
						
						// Consuming the entity releases the connection back to the client's connection
						// manager.
						rEntity.consumeContent();
					}
					
				}catch (IOException | IllegalStateException e) {
					if( debugLevel > 0 )
						Log.e(SWIM_TAG, "catch Exception = " + e.getMessage(), e);
					// Type 2 carries the exception message as bytes, "null" when it has none.
					// localResponseCode stays -1 if execute failed before a status line arrived.
					JNIRequestRespond(localRequest.RequestId, 2, localResponseCode, String.valueOf(e.getMessage()).getBytes(), String.valueOf(e.getMessage()).getBytes().length);
				} finally {
					if (iStream != null) {
						try {
							iStream.close();
						} catch (IOException e) {
							if( debugLevel > 0 )
								Log.e(SWIM_TAG, "finally IOException = " + e.getMessage(), e);
						}
					}
				}
				
			}else if( localRequest.HTTPMethod.equals("GET") ){
				HttpGet newRequest = new HttpGet(localRequest.URL);
				for( int h = 0; h < localRequest.HTTPHeaders.length; h += 2 ){
					SwimDebug(2, "SwimContentTask add header = " + localRequest.HTTPHeaders[h] + " v = " + localRequest.HTTPHeaders[h+1]);
					newRequest.addHeader(localRequest.HTTPHeaders[h], localRequest.HTTPHeaders[h+1]);
				}

				try{
					HttpResponse response = privateHttpClient.execute(newRequest);
					
					// get the HTTP Response
					localResponseCode = response.getStatusLine().getStatusCode();
					SwimDebug(1, "SwimContentTask responseCode = " + localResponseCode);
					
					
					HttpEntity rEntity = response.getEntity();
					// get the data stream; an answer without a body, such as 204, has no entity
					if (rEntity != null) {
						iStream = rEntity.getContent();
						if (iStream != null) 
							swimReadInputStream(iStream);
						
						rEntity.consumeContent();
					}
					
				}catch (IOException | IllegalStateException e) {
					if( debugLevel > 0 )
						Log.e(SWIM_TAG, "catch Exception = " + e.getMessage(), e);
					JNIRequestRespond(localRequest.RequestId, 2, localResponseCode, String.valueOf(e.getMessage()).getBytes(), String.valueOf(e.getMessage()).getBytes().length);
				} finally {
					if (iStream != null) {
						try {
							iStream.close();
						} catch (IOException e) {
							if( debugLevel > 0 )
								Log.e(SWIM_TAG, "finally IOException = " + e.getMessage(), e);
						}
					}
				}
			}
			
			// The result is passed to onPostExecute but is not used there.
			return 0L;
		}	

		// reads the input stream and sends the data to the native layer
		protected void swimReadInputStream(InputStream iStream) throws IOException {
			byte[] rBuffer = new byte[16192];
			int rBufferSize = 0;
			int rSize = 0;
			
			// read the stream until it ends
			while((rSize = iStream.read(rBuffer, rBufferSize, rBuffer.length-rBufferSize)) != -1){
				rBufferSize += rSize;
				// once the buffer is at least 50% full send data to native side
				if( 2*rBufferSize >= rBuffer.length ){
					// Response type 1 is a data chunk. A false return means native refused it. The
					// thrown IOException ends the read, and the catch in doInBackground then sends
					// a type 2 error.
					if( JNIRequestRespond(localRequest.RequestId, 1, localResponseCode, rBuffer, rBufferSize) == false ){
						// time to cancel reading the input stream
						throw new IOException("JNIRequestRespond error");
					}else{
						rBufferSize = 0;
					}
				}
			}
			// finish off writing the data
			if( rBufferSize > 0 ){
				// The tail smaller than half a buffer is sent here. An empty body sends no type 1
				// chunk at all.
				if( JNIRequestRespond(localRequest.RequestId, 1, localResponseCode, rBuffer, rBufferSize) == false ){
					// time to cancel reading the input stream
					throw new IOException("JNIRequestRespond error");
				}
			}
		}
		
		// this function is run in the ui thread
		protected void onPreExecute(){}

		protected void onProgressUpdate(Integer... progress) {}

		// run in the ui thread again to tell the native core that the task is finished
		protected void onPostExecute(Long result) {
			// Type 3 is always sent last, on the UI thread, even after a type 2 error. It is also
			// sent when the method was neither POST nor GET, with code -1.
			JNIRequestRespond(localRequest.RequestId, 3, localResponseCode, null, 0);
		}

	}

	// /*----------------------- Private Instance Variables --------------------------*/
	private SwimContentDelegate appDelegate = null;
	private Activity appActivity = null;
	private int debugLevel = 0;
	private Thread swimThread = null;
	private SwimContentWorker swimWorker = null;
	private Handler swimHandler = new Handler(Looper.getMainLooper());
	
	HttpParams privateHttpParams = null;
	HttpClient privateHttpClient = null;
	
	/**
	 * This holds the request that JAVADoSendRequest prepared last; the posted runnable starts its
	 * own.
	 */
	private SwimURLRequest localRequest = null;

	// /*----------------------- Private Class --------------------------*/
	private class SwimURLRequest {
		/**
		 * RequestId comes from native and is echoed in every JNIRequestRespond call for this
		 * request.
		 */
		public int RequestId = 0;
		public String URL =  "";
		public String HTTPMethod = "";
		public String HTTPBody = "";
		public String[] HTTPHeaders;
		
		SwimURLRequest(int aRequestId, String aURL, String aHTTPMethod, String[] aHTTPHeaders, String aHTTPBody)
		{
			RequestId = aRequestId;
			URL = aURL;
			HTTPMethod = aHTTPMethod;
			HTTPHeaders = aHTTPHeaders;
			HTTPBody = aHTTPBody;
		}
	}

	// /*----------------------- Static Variables --------------------------*/
	static {
		// The library has to load before any native method runs, including JNIAlloc in the
		// constructor.
		System.loadLibrary("SwimContent");
	} // static

	private static SwimContent staticInstance = null;
	
	private static final String SWIM_TAG = "SWIM_JAVA";

	// /*----------------------- Delegate Interface --------------------------*/
	
	public interface SwimContentDelegate {
		void swimContentIsInitialized(boolean aSuccess);
		void swimContentUpdateFileDownloadProgress(String aName, float aProgress);
		void swimContentFileDownloadFinished(String aName, int aErrorCode);
	} 
	
} // class SwimContent
