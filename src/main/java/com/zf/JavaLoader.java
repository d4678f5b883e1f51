/*
 * Fetches HTTP and HTTPS resources for native code, either synchronously, returning the body bytes
 * and writing the status into a caller-supplied one-element array, or asynchronously. The async
 * entry points post to the main looper, where an AsyncTask runs _loadURL or _postURL on a
 * background thread. onPostExecute then hands the bytes, the caller's request id and the status to
 * asyncLoadingFinished, which queues the native callback on the GL view's render thread. The
 * constructor pulls that view and the activity from the service registry, so the async paths
 * depend on it having found them.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zf.utils.Base64Coder;
import com.platform.core.ZLog;
import com.platform.core.ServiceRegistry;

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
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class JavaLoader {
	
	static final String TAG = "JavaLoader";
	/**
	 * Target thread for native callbacks; it stays null if the registry was missing or held no
	 * view, and asyncLoadingFinished dereferences it without a check.
	 */
	GLSurfaceView mView = null;
	Activity mActivity = null;
	
	/**
	 * Failures are only logged, so the object is still created with whichever fields could be
	 * filled, possibly neither.
	 */
	public JavaLoader() {
        ServiceRegistry registry = ServiceRegistry.getInstance();
        if (registry == null)
        {
			ZLog.error(TAG, "Platform services are not ready!");
			return;
        }
        mView = registry.get(GLSurfaceView.class);
        mActivity = registry.getActivity();
        if (mView == null || mActivity == null)
        {
        	ZLog.error(TAG, "Either GLSurface or App Activity is not ready!");
    	}		
	}
	

	/**
	 * Builds a TLS context with the default key managers and the default trust manager (the null
	 * arguments) plus a fresh SecureRandom. Its socket factory then becomes the process-wide
	 * default for every HttpsURLConnection created afterwards, including the one in
	 * loadAuthURLWithStatusCode.
	 */
	@SuppressLint("TrulyRandom")
	public void acceptAllCertificates() {
	    // Get a SSL context for the TLS protocol
        // ---------------------------------
        SSLContext SslCtx = null;
        try
        {    
	        SslCtx = SSLContext.getInstance("TLS");
	    }
	    catch(NoSuchAlgorithmException e)
	    {
	    	ZLog.error(TAG, "Could not get SSLContext for TLS");
	    	e.printStackTrace();
	    }
	 
	    try
	    {
		    // Initialize a secure socket layer context
	        // ----------------------------------------
	    	SslCtx.init(null,                // Key Manager
		                null,                // Trust Manager (platform default)
		                new SecureRandom()); // Random Number Generator
		}
		catch(KeyManagementException e)
		{
			ZLog.error(TAG, "Could init SSLContex");
			e.printStackTrace();
		}
	    
	    // Finally, install it as the default socket factory for https connections
	    // ----------------------------------
	    HttpsURLConnection.setDefaultSSLSocketFactory(SslCtx.getSocketFactory());
	}

    /**
     * Receives the body, which is null on any failure or rejected status, the id the caller passed
     * in, and the last status stored, which is 0 if no response arrived because the task's array
     * starts zeroed.
     */
    private native void nativeAsyncLoadFinished(byte[] data, int asyncrequest, int responseCode);
    
    /**
     * Runs from onPostExecute on the UI thread; queueEvent moves the native call onto the GL
     * render thread.
     */
    void asyncLoadingFinished(final byte[] data, final int asyncrequest, final int responseCode) {
    	mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeAsyncLoadFinished(data, asyncrequest, responseCode);
            }
        });    	
    }
    
    /**
     * Performs a GET, storing the status in responseCode[0] and returning the body. It returns
     * null for any first status other than 200, 301, 302 or 303, and for any exception. A redirect
     * is followed once: the second request's status overwrites responseCode[0] and its body is
     * then read.
     */
    protected byte[] _loadURL(String path, int[] responseCode) {
        int bytesRead = 0;

        try {
            URL url = new URL(path);
            URLConnection ucon = url.openConnection();
            HttpURLConnection httpcon = (HttpURLConnection)ucon;
            httpcon.connect();
            
            // getResponseCode blocks until the response headers arrive.
            responseCode[0] = httpcon.getResponseCode();
            ZLog.info(TAG, "_loadURL url: " + path + ", responseCode: " + responseCode[0]);
            boolean redirect = false;
            switch(responseCode[0]){
		    	
			case HttpURLConnection.HTTP_OK:
				break;
				
				case HttpURLConnection.HTTP_MOVED_PERM:
			    case HttpURLConnection.HTTP_MOVED_TEMP:
			    case HttpURLConnection.HTTP_SEE_OTHER:
				redirect = true;
				break;
			
				default:
				httpcon.disconnect();
				return null;
			}

            if(redirect){
            	// Follow the redirect manually with a new connection to the URL that the Location
            	// header names, resolved against the request's URL
            	String redirectURL = new URL(url, httpcon.getHeaderField("Location")).toString();
            	httpcon.disconnect();
                url = new URL(redirectURL);
                ucon = url.openConnection();
 		        httpcon = (HttpURLConnection)ucon;
                // No explicit connect() is needed, because getResponseCode opens the connection
                // itself.
                responseCode[0] = httpcon.getResponseCode();
                ZLog.info(TAG, "Original url \"" + path + "\" was redirected to \"" + redirectURL + "\"");
            }
            
            InputStream is = httpcon.getInputStream();            
            DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int letter = 0;
            try {
            	// The loop reads one byte per call; the BufferedInputStream keeps each read from
            	// reaching the socket.
            	while((letter = dis.read()) != -1)
            		baos.write(letter);
                bytesRead = baos.size();
            }
            catch (Exception e) {
            	e.printStackTrace();
            	// Returning from inside the try still runs the finally, so the stream is closed
            	// and the connection dropped.
            	return null;
            }
            finally {
            	is.close();
                httpcon.disconnect();
            }
        
            // httpcon.getURL() reports the final URL, which differs from path after a redirect.
            ZLog.info(TAG, "_loadURL url: " + httpcon.getURL() + ", bytes read: " + bytesRead);
            return baos.toByteArray();
        }
        
        catch (MalformedURLException e) {
        	e.printStackTrace();
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Sends a POST whose body is either params as a URL-encoded query string or the raw data
     * bytes; the public wrappers pass exactly one of them and null for the other. It returns the
     * response body only for status 200 and null otherwise, with the status left in
     * responseCode[0].
     */
    protected byte[] _postURL(String path, Map<String, String> params, byte[] data, int[] responseCode) {
        int bytesRead = 0;

        try {
            ZLog.info(TAG, "_postURL url: " + path);
            URL url = new URL(path);
            URLConnection ucon = url.openConnection();
            HttpURLConnection httpcon = (HttpURLConnection)ucon;
            httpcon.setRequestMethod("POST");
            httpcon.setDoInput(true);
            httpcon.setDoOutput(true);
            // The body has to be written before the response is requested; getResponseCode later
            // sends the request.
            OutputStream os = httpcon.getOutputStream();
            try {
            	// see if we have parameters
            	if (params != null && !params.isEmpty()) {            	
	            	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	            	// Uri.Builder percent-encodes keys and values, so {a: "x y", b: "1"} becomes
	            	// a=x%20y&b=1, joined in the map's iteration order.
	            	Uri.Builder builder = new Uri.Builder();
	            	for (Map.Entry<String, String> entry : params.entrySet()) {
	            		builder.appendQueryParameter(entry.getKey(), entry.getValue());
	            	}
	            	String query = builder.build().getEncodedQuery();
	            	writer.write(query);
		            writer.flush();
		            writer.close();
            	}
            	// see if we have data
            	if (data != null) {
            		os.write(data);
            	}
            }
            catch (IOException e) {
            	e.printStackTrace();
            	return null;
            }
            finally {
            	os.close();
            }
            
            httpcon.connect();
            responseCode[0] = httpcon.getResponseCode();
            ZLog.info(TAG, "_postURL url: " + path + ", responseCode: " + responseCode[0]);
            // Unlike _loadURL, no redirect status is accepted here.
            if (responseCode[0] != HttpURLConnection.HTTP_OK) {
            	httpcon.disconnect();
            	return null;
            }
            
            InputStream is = httpcon.getInputStream();            
            DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int letter = 0;
            try {
            	while((letter = dis.read()) != -1)
            		baos.write(letter);
                bytesRead = baos.size();
            }
            catch (Exception e) {
            	e.printStackTrace();
            	return null;
            }
            finally {
            	is.close();
            	httpcon.disconnect();
            }
        
            ZLog.info(TAG, "_postURL url: " + path + ", bytes read: " + bytesRead);
            return baos.toByteArray();
        }
        
        catch (MalformedURLException e) {
        	e.printStackTrace();
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
                
        return null;
    }
    
    /**
     * The public fields are set on the main thread before execute. responseCode is written in
     * doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private class postURLTask extends AsyncTask<String, Void, byte[]> {
        public int asyncrequest;
        public Map<String, String> params;
        public byte[] outputData;
    	private int[] responseCode = new int[1];
    	
        @Override
        protected byte[] doInBackground(String... inputURL) {
    		ZLog.info(TAG, "postURLTask::doInBackground");
            String url = inputURL[0];
            return _postURL(url, params, outputData, responseCode);
        }
        
        @Override
        protected void onPostExecute(byte[] data) {
    		asyncLoadingFinished(data, asyncrequest, responseCode[0]);
        }
    }
    
    /**
     * Same handoff as postURLTask, but for GET requests; each instance runs once, since an
     * AsyncTask cannot be executed twice.
     */
    private class LoadURLTask extends AsyncTask<String, Void, byte[]> {
        public int asyncrequest;
        private int[] responseCode = new int[1];
        
        @Override
        protected byte[] doInBackground(String... inputURL) {
            String url = inputURL[0];
            return _loadURL(url, responseCode);
        }
        
        @Override
        protected void onPostExecute(byte[] data) {
    		asyncLoadingFinished(data, asyncrequest, responseCode[0]);
        }
    }
    
    /**
     * Posting to the main looper means the task is created and executed on the UI thread, so this
     * method can be called from any thread. It returns before the request starts.
     */
    private void _asyncPostURL(final String url, final Map<String, String> params, final byte[] postData, final int asyncrequest) {
    	Handler handler = new Handler(Looper.getMainLooper());
    	handler.post(new Runnable() {
    	      @Override
    	      public void run() {
    	    	  postURLTask task = new postURLTask();
    	    	  task.params = params;
    	    	  task.outputData = postData;
    	    	  task.asyncrequest = asyncrequest;
    	    	  task.execute(url);
    	      }
    	});
    }
    
    /**
     * Results arrive later through asyncLoadingFinished, tagged with asyncrequest so native code
     * can match them to this call.
     */
    public void loadURLAsync(final String url, final int asyncrequest) {
    	Handler handler = new Handler(Looper.getMainLooper());
    	handler.post(new Runnable() {
    	      @Override
    	      public void run() {
    	    	  	LoadURLTask task = new LoadURLTask();
    	    	  	task.asyncrequest = asyncrequest;
    	    	  	task.execute(url);
    	    	  	
    	      }
    	});
    }    
    
    /**
     * The synchronous entry points block the calling thread for the whole request, and Android
     * refuses network access on the main thread.
     */
    public byte[] loadURLWithStatusCode(String url, int[] statusCode) {
    	return _loadURL(url, statusCode);
    }
    
    public byte[] postUrlWithParamsAndStatusCode(String url, Map<String, String> params, int[] statusCode) {
    	return _postURL(url, params, null, statusCode);
    }

    public void postUrlWithParamsAsync(String url, Map<String, String> params, int asyncrequest) {
    	_asyncPostURL(url, params, null, asyncrequest);
    }
    
    public byte[] postUrlWithDataAndStatusCode(String url, byte[] data, int[] statusCode) {
    	return _postURL(url, null, data, statusCode);
    }

    public void postUrlWithDataAsync(String url, byte[] data, int asyncrequest) {
    	_asyncPostURL(url, null, data, asyncrequest);
    }
    
    /**
     * Fetches an HTTPS URL with Basic authentication, putting login:password, encoded by
     * Base64Coder, into the Authorization header. It returns the body or null, and statusCode may
     * be null here, unlike the other methods.
     */
    public byte[] loadAuthURLWithStatusCode(String address, String login,  String password, int[] statusCode) {
        int bytesRead = 0;
    	
        try{
        	ZLog.info(TAG, "loadAuthURLWithStatusCode url: " + address);
            URL url = new URL(address);
            // A non-https address makes this cast throw, and the outer catch then returns null.
            HttpsURLConnection httpcon = (HttpsURLConnection)url.openConnection();
            try {
                String authString = login + ":" + password;
                String authStringEnc = Base64Coder.encodeString(authString);
                httpcon.setRequestProperty("Authorization", "Basic " + authStringEnc);

                // Applies strict hostname checking on top of the certificate validation done by
                // the default socket factory.
                httpcon.setHostnameVerifier(new StrictHostnameVerifier());
                httpcon.connect();
                int responseCode = httpcon.getResponseCode();
                ZLog.info(TAG, "loadAuthURLWithStatusCode url: " + address + " responseCode: " + responseCode);
                if(statusCode != null)
                	statusCode[0] = responseCode;
                // The body is read for any status. For error statuses getInputStream throws, so
                // the catch yields null while statusCode keeps the code already stored.
                InputStream is = httpcon.getInputStream();            
                DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int letter = 0;
                while((letter = dis.read()) != -1)
                    baos.write(letter);
                bytesRead = baos.size();
            
                ZLog.info(TAG, "loadAuthURLWithStatusCode url: " + address + " bytesRead: " + Integer.toString(bytesRead));
                return baos.toByteArray();
            } catch (Exception e) {
            	e.printStackTrace();
            }finally{
                // The finally runs after the return value is built, so the connection is dropped
                // on both paths.
                httpcon.disconnect();
            }
        } catch(Exception e){
        	e.printStackTrace();
        }
        
        return null;
    }
}
