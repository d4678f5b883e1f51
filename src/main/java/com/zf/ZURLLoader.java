/*
 * Fetches HTTP(S) resources and returns the response body as bytes, writing the HTTP status into
 * slot 0 of a caller-supplied int array. GET requests go through _loadURL and POST requests
 * through _postURL. The async entry points post to the main looper and start an AsyncTask whose
 * background step calls one of these methods. Its onPostExecute passes the bytes, request id and
 * status to ThreadManager's runOnGameThread, which then calls the native callback. A null body
 * means failure, and the status slot keeps its previous value if no response code was read.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zf.utils.Base64Coder;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;
import com.zf3.threads.ThreadManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class ZURLLoader {
	static final String TAG = "ZURLLoader";
	
/**
 * The fields are filled by _asyncPostURL before execute and are only read in doInBackground; at
 * most one of params or outputData is non-null.
 */
private class postURLTask extends AsyncTask<String, Void, byte[]> {
    public int asyncrequest;
    public Map<String, String> params;
    public byte[] outputData;
    
    /**
     * One-element out-parameter that doInBackground fills and onPostExecute reads; it stays 0 if
     * no response code was obtained.
     */
    private int [] statusCode = new int[1];
    
		@Override
		protected byte[] doInBackground(String... params_urls) {
			ZLog.info(TAG, "postURLTask::doInBackground");
			
			final String   url = params_urls[0];
			
			 return _postURL(url, params, outputData, statusCode);
		}
		
		@Override
		protected void onPostExecute(byte[] result) 
		{
			asyncLoadingFinished(result, asyncrequest, statusCode[0]);
		}
  }

/**
 * GET counterpart of postURLTask, carrying only the request id.
 */
private class LoadURLTask extends AsyncTask<String, Void, byte[]> {
    public int asyncrequest;
    
    private int [] statusCode = new int[1];
    
	@Override
	protected byte[] doInBackground(String... urls) {
		
		final String   url = urls[0];
		
		return _loadURL(url, statusCode);
	}
	
	@Override
	protected void onPostExecute(byte[] result) 
	{
		asyncLoadingFinished(result, asyncrequest, statusCode[0]);
	}
}	
	
	/**
	 * Called only from the game-thread Runnable in asyncLoadingFinished, with the request id
	 * echoed back unchanged so the result can be matched to its request.
	 */
	private native void nativeAsyncLoadFinished(byte[] data, int asyncrequest, int statusCode);
	
	/**
	 * Accepts 200 directly and follows at most one redirect (301, 302 or 303) by hand; any other
	 * code disconnects and returns null with the code already in statusCode[0]. Example: a 302
	 * whose target answers 200 leaves 200 in the slot and returns the target's body.
	 */
	protected byte[] _loadURL(String url, int[] statusCode) {
		byte[]   data = null;
		
		try {
			
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)u.openConnection();
			
			conn.connect();
			final int   resultCode = conn.getResponseCode();
			statusCode[0] = resultCode;
			ZLog.info(TAG, "_loadURL url: " + url + ", responseCode: " + resultCode );
			boolean    needsFollow = false;
			
			switch (resultCode) {
				case HttpURLConnection.HTTP_OK:
					needsFollow = false;
				break;
				
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_SEE_OTHER:
					needsFollow = true;
				break;
				
				default:
					conn.disconnect();
					return	data;
			}
			
			// A second connection is opened to the URL that the Location header names, resolved
			// against the request's URL. Its response code replaces the first one in
			// statusCode[0], and the body below is read from this second connection.
			if (needsFollow) {
				
				
				URL newUrl = new URL(u, conn.getHeaderField("Location"));
				final String newUrlStr = newUrl.toString();
				conn.disconnect();
				
				u = new URL(newUrlStr);
				conn = (HttpURLConnection)u.openConnection();				
				statusCode[0] = conn.getResponseCode();
				
				ZLog.info(TAG, "Original url \"" + url + "\" was redirected to \"" + newUrlStr  +"\"");
			}
			
			// getInputStream throws IOException for a 4xx or 5xx code, and the outer catch turns
			// that into a null result.
			final InputStream in = conn.getInputStream();	
			
			DataInputStream reader = new DataInputStream(new BufferedInputStream(in));
			
			ByteArrayOutputStream   bytesBuffer = new ByteArrayOutputStream();
			
			int nextByte = -1;
			
			try {
				
				// Reads one byte per call; the BufferedInputStream keeps each read() from reaching
				// the socket.
				while ( -1 != (nextByte = reader.read())) {
					
					bytesBuffer.write(nextByte);
				}
			}
			catch (Exception e)	{
				e.printStackTrace();
				
				return null;
			}
			finally {			
				in.close();			
				conn.disconnect();				
			}
			
			// After a redirect, getURL reports the followed URL rather than the original one.
			ZLog.info(TAG, "_loadURL url: " + conn.getURL() + ", bytes read: " + bytesBuffer.size());
			data = bytesBuffer.toByteArray();
		}
		catch (MalformedURLException exc)
		{
			exc.printStackTrace();
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Runs on the thread that called it (the main thread from onPostExecute) and hops to the game
	 * thread before calling native code, so the native side always receives results there.
	 */
	void asyncLoadingFinished(final byte[] data, final int asyncrequest, final int statusCode){
		ServiceRegistry.getInstance().get(ThreadManager.class).runOnGameThread(new Runnable() {
			
			@Override
			public void run() {
				
				nativeAsyncLoadFinished(data, asyncrequest, statusCode);
			}
		});
	}
	
	/**
	 * Sends the params as a form-encoded body or the raw bytes as is, accepts only 200, and
	 * returns the body or null. Only MalformedURLException and IOException are caught, so
	 * unchecked exceptions reach the caller.
	 */
	protected byte[] _postURL(String url, Map<String,String> postParams, byte[] bytes, int[] statusCode) {
		byte []   result = null;
		
		try {
			
			ZLog.info(TAG, "_postURL url: " + url);
			
			URL urlToPost = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)urlToPost.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// Opening the output stream connects implicitly, so the later connect() call has no
			// effect.
			OutputStream os = conn.getOutputStream();
			
			try {
				
				// Example: {a: "x y", b: "1"} encodes to "a=x%20y&b=1", with pairs in the map's
				// iteration order.
				if (postParams != null && !postParams.isEmpty()) {	
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					Uri.Builder builder = new Uri.Builder();
					Set<Entry<String, String>> entries = postParams.entrySet();
					
					for(Iterator<Entry<String,String>> it=entries.iterator(); it.hasNext();) {
						Entry<String,String> entry=it.next();
						builder.appendQueryParameter(entry.getKey(), entry.getValue());				
					}
					
					String query = builder.build().getEncodedQuery();
					
					writer.write(query);
					writer.flush();
					// Closing the writer also closes os; the shown callers pass either params or
					// bytes, never both, so the raw write below does not follow this close.
					writer.close();	
				}
				
				if (bytes != null) {
					
					os.write(bytes);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			finally 
			{
				os.close();
				
			}
			
			conn.connect();
			int resultCode = conn.getResponseCode();
			statusCode[0] = resultCode;
			ZLog.info(TAG, "_postURL url: " + url + ", responseCode: " + resultCode);
			// Any other code, 201 or 204 included, returns null while statusCode[0] still holds
			// the code.
			if ( resultCode != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return result;
			}
			
			InputStream in = conn.getInputStream();	
			
			DataInputStream reader = new DataInputStream(new BufferedInputStream(in));
			
			ByteArrayOutputStream   bytesBuffer = new ByteArrayOutputStream();
			
			int nextByte = -1;
			
			try {
				
				while ( -1 != (nextByte = reader.read())) {
					bytesBuffer.write(nextByte);
				}
			}
			catch (Exception e)	
			{
				e.printStackTrace();
				return null;
			}
			finally 
			{			
				in.close();			
			}
			
			ZLog.info(TAG,"_postURL url: " + url + ", bytes read: " + bytesBuffer.size());
			
			result = bytesBuffer.toByteArray();
		}
		catch (MalformedURLException exc)
		{
			exc.printStackTrace();
		}
		catch (IOException exc)
		{
			exc.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The request goes out when the response code is read. That code is only logged, and failures
	 * are only printed, so the caller gets no result.
	 */
	public static void sendPostRequest(String urlString, String contentType,byte[] postdata)
	{
	    try
	    {	        
	        URL								url = new URL(urlString);
	        URLConnection					conn = url.openConnection();
	        conn.setDoOutput(true);     

	        conn.setRequestProperty("Content-Type", contentType);
	        OutputStream stOut = null;
	        try
	        {
	            stOut = conn.getOutputStream();	            
	            stOut.write(postdata);
	        } catch(Exception e) {
	        	e.printStackTrace();
	        } finally {
	        	if(stOut != null)
					try {
						stOut.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
	        }
	        // The cast holds only for http and https URLs; any other scheme throws
	        // ClassCastException, which the outer catch absorbs.
	        ZLog.info(TAG, "sendPostRequest url: " + urlString + ", responseCode: " + ((HttpURLConnection) conn).getResponseCode());
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();	  
	    }
	}
	
	/**
	 * Builds a TLS SSLContext with the default key and trust managers (the null arguments) and
	 * installs its socket factory as the process-wide default for every HttpsURLConnection opened
	 * afterwards.
	 */
	@SuppressLint("TrulyRandom")
	public void acceptAllCertificates() {

		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			ZLog.error(TAG, "Could not get SSLContext for TLS");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			ZLog.error(TAG, "Could init SSLContex");
			e.printStackTrace();
		}

		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	
	/**
	 * Performs a GET with Basic authentication and writes the status to statusCodeOut[0] when that
	 * array is non-null; it returns the body, or null on any failure.
	 */
	public byte[]   loadAuthURLWithStatusCode(String _url, String userName, String password, int[] statusCodeOut) {

		byte[] data = null;

		try {
			
			ZLog.info(TAG,"loadAuthURLWithStatusCode url: "+_url);
			//////////////// Request authentication ////////////////////

			URL url = new URL(_url);
			// Only https URLs can be used: for http, this cast throws ClassCastException, which
			// the outer catch turns into null.
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				
				final String credential = userName+ ":"+ password;
				// Basic scheme: "user:password" is Base64-encoded into the header.
				conn.setRequestProperty("Authorization", "Basic "+ Base64Coder.encodeString(credential));
				
				// StrictHostnameVerifier rejects a certificate whose names do not match the host
				// strictly, and the request then fails.
				conn.setHostnameVerifier(new StrictHostnameVerifier());
				
				conn.connect();
				int resultCode = conn.getResponseCode();
				ZLog.info(TAG,"loadAuthURLWithStatusCode url: "+_url+" responseCode: "+resultCode);
				// The status is stored before the body is read, so a 401 still reaches the caller
				// even though the read below throws and data stays null.
				if(statusCodeOut!= null)
				  statusCodeOut[0] = resultCode;
				
				InputStream in = conn.getInputStream();

				DataInputStream reader = new DataInputStream(
						new BufferedInputStream(in));
				ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();

				int nextByte = -1;

				while (-1 != (nextByte = reader.read())) {
					bytesBuffer.write(nextByte);
				}
				
				
				
				ZLog.info(TAG,"loadAuthURLWithStatusCode url: "+_url+" bytesRead: "+Integer.toString(bytesBuffer.size()));
				
				data = bytesBuffer.toByteArray();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				conn.disconnect();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return data;
	}	
	
	public byte[] loadURLWithStatusCode(final String url, final int[] statusCode)
	{
		return _loadURL(url, statusCode);
	}
	
	/**
	 * AsyncTask.execute must be called on the main thread, so the task is started from a Runnable
	 * posted to the main looper. This method returns at once, and the result arrives later through
	 * nativeAsyncLoadFinished with the same asyncrequest.
	 */
	public void    loadURLAsync(final String   url, final int asyncrequest) {
		Runnable   r = new Runnable() {
			
			@Override
			public void run() {
				
				LoadURLTask   task = new LoadURLTask();
				task.asyncrequest = asyncrequest;
				
				task.execute(url);
			}
		};
		
		Handler   h = new Handler(Looper.getMainLooper());
		h.post(r);
	}
	
	/**
	 * Uses the same main-looper hand-off as loadURLAsync; the public wrappers below always set one
	 * of params or outputData to null.
	 */
	private    void _asyncPostURL(final String url, final Map<String,String> params, 
		final byte[] outputData, final int asyncrequest){
		
		Runnable   r = new Runnable() {
			
			@Override
			public void run() {
				
				postURLTask   task = new postURLTask();
				task.params = params;
				task.outputData = outputData;
 				task.asyncrequest = asyncrequest;
				
				task.execute(url);
			}
		};

		// Set the arguments and hand-off to UI thread
		Handler   h = new Handler(Looper.getMainLooper());
		h.post(r);
	}
	
	/**
	 * Sends params as a form-encoded body with no raw bytes.
	 */
	public void    postUrlWithParamsAsync(final String url, final Map<String, String> params, final int asyncrequest){
		_asyncPostURL(url, params, null, asyncrequest);		
	}
	
	/**
	 * Sends raw bytes with no params and no Content-Type header.
	 */
	public void     postUrlWithDataAsync(final String url, final byte[] outputData, int asyncrequest) {
		_asyncPostURL(url, null, outputData, asyncrequest);		
	}

	public byte[] postUrlWithParamsAndStatusCode(String url, Map<String, String> params, int[] statusCode) {
		return _postURL(url, params, null, statusCode);
	}

	public byte[] postUrlWithDataAndStatusCode(String url, byte[] data, int[] statusCode) {
		return _postURL(url, null, data, statusCode);
	}
}
