/*
 * Runs one HTTP or HTTPS request with HttpURLConnection and streams the response body to native
 * code in chunks. performRequest must run first, because it opens and configures the connection,
 * writes any body, sends the request and keeps the connection in a field. readBody, responseCode
 * and HeaderIterator then read from that connection, and disconnect drops it. Another thread may
 * call cancel to stop readBody between chunks.
 */
package com.zf3.network;

import com.platform.core.ZLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpWorker
{
    private HttpURLConnection connection;
    /**
     * Volatile so a cancel from another thread reaches the read loop without locking; nothing
     * resets it, so a cancelled worker stays cancelled.
     */
    private volatile boolean cancelled = false;

    // Used internally to set up the connection's certificate and host-name checks
    // from the platform's default trust store and host-name verifier.
    private static void trustAllCertificates(HttpsURLConnection connection)
    {
        // If one of the three caught exceptions occurs, the connection keeps its previous socket
        // factory and verifier, and the failure is only logged.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), new SecureRandom());
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            connection.setSSLSocketFactory(context.getSocketFactory());
        }
        catch (NoSuchAlgorithmException e) {
            ZLog.errorWithException("Network", "HttpsURLConnection: ", e);
        }
        catch (KeyStoreException e) {
            ZLog.errorWithException("Network", "HttpsURLConnection: ", e);
        }
        catch (KeyManagementException e) {
            ZLog.errorWithException("Network", "HttpsURLConnection: ", e);
        }
    }

    /**
     * Reads into one 2048-byte buffer that is reused for every chunk, so each onChunk call should
     * use only the first bytesRead bytes. The flag is checked before each read and again before
     * delivery, so a chunk read after cancel is dropped. The stream is closed on every exit,
     * including exceptions.
     */
    private void readStream(InputStream inputStream, long nativeHandle) throws IOException {
        byte[] buffer = new byte[2048];
        try {
            while (!cancelled) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                if (!cancelled) {
                    onChunk(nativeHandle, buffer, bytesRead);
                }
            }
        } finally {
            inputStream.close();
        }
    }

    private static native void onChunk(long nativeHandle, byte[] data, int bytes);


    public void cancel() {
        cancelled = true;
    }

    @SuppressWarnings({"unused"})
    public HttpURLConnection connection() {
        return connection;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
        // Set to null even when it was already null, so repeated calls do nothing more.
        connection = null;
    }

    public void performRequest(HttpRequest request) {
        try {
            // Any IOException from here on is logged with the request URL and swallowed, and the
            // method returns no status.
            connection = (HttpURLConnection)request.url().openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(request.timeout());
            connection.setReadTimeout(request.timeout());
            
            switch (request.method()) {
                case GET:
                    connection.setRequestMethod("GET");
                    break;
                case POST:
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    break;
                default:
                    // Any method other than GET or POST ends the request here, before headers or a
                    // body are set.
                    throw new IOException("Unsupported HTTP method.");
            }
            
            // Only HTTPS connections whose request asks to ignore SSL errors get the socket
            // factory built by trustAllCertificates.
            if (connection instanceof HttpsURLConnection && request.ignoreSslErrors()) {
                trustAllCertificates((HttpsURLConnection)connection);
            }

            connection.setInstanceFollowRedirects(request.followRedirects());
            
            if (request.headers() != null) {
                for (Map.Entry<String, List<String>> entry : request.headers().entrySet()) {
                    for (String value : entry.getValue()) {
                        // addRequestProperty keeps every value, so a header with two values is
                        // sent twice rather than overwritten.
                        connection.addRequestProperty(entry.getKey(), value);
                    }
                }
            }

            // When both parameters and data are present, only the parameters are written. For
            // example, {"a":["1","2"],"b c":["x"]} is sent as a=1&a=2&b+c=x, in the map's
            // iteration order. A body needs output enabled, for a GET too; the platform then sends
            // the request as a POST.
            boolean hasParameters = request.parameters() != null && request.parameters().size() > 0;
            if (hasParameters || request.data() != null) {
                connection.setDoOutput(true);
                DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                if (hasParameters) {
                    boolean first = true;
                    StringBuilder parameterBuilder = new StringBuilder();

                    for (Map.Entry<String, List<String>> entry : request.parameters().entrySet()) {
                        for (String value : entry.getValue()) {
                            if (first) {
                                first = false;
                            }
                            else {
                                parameterBuilder.append("&");
                            }
                            parameterBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                            parameterBuilder.append("=");
                            parameterBuilder.append(URLEncoder.encode(value, "UTF-8"));
                        }
                    }

                    // writeBytes writes only the low byte of each char, and URL-encoded text is
                    // plain ASCII, so no characters are lost.
                    writer.writeBytes(parameterBuilder.toString());
                }
                else if (request.data() != null) {
                    writer.write(request.data());
                }
                writer.flush();
                writer.close();
            }

            connection.connect();
            // Waits for the response; for HTTP error statuses this throws, so the failure is
            // logged by the catch below.
            connection.getInputStream();
        }
        catch (IOException ex) {
            ZLog.errorWithException("Network", String.format("HTTP request to %s failed: ", request.url().toString()), ex);
        }
    }

    /**
     * Returns true once the whole body, or whatever arrived before a cancel, has gone to onChunk.
     * If reading the normal stream fails, as it does for error statuses, the error stream is read
     * instead so native code still gets the error body, and the result is false either way.
     */
    public boolean readBody(long nativeHandle) {
        try {
            readStream(connection.getInputStream(), nativeHandle);
            return true;
        }
        catch (IOException ex1) {
            ZLog.errorWithException("Network", "Read of input stream has failed.", ex1);
            try {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    readStream(errorStream, nativeHandle);
                }
            }
            catch (IOException ex2) {
                ZLog.errorWithException("Network", "Read of error stream has failed.", ex2);
            }
            catch (IllegalStateException ex3) {
                ZLog.errorWithException("Network", "Read of error stream has failed.", ex3);
            }
            return false;
        }
    }

    /**
     * Walks the response headers as one flat sequence of key-value pairs: each call to next moves
     * to the current header's next value, or else to the next header's first value. key and value
     * are valid only after next has returned true, and a header with no values yields one pair
     * whose value is null. The headers are fetched from the connection on the first call to next.
     */
    @SuppressWarnings(value={"unused"})
    public class HeaderIterator
    {
        private String currentValue;
        public String key()  { return currentEntry.getKey(); }
        public String value() { return currentValue; }

        private Map.Entry<String, List<String>> currentEntry;
        private Iterator<Map.Entry<String, List<String>>> headerEntries;
        private Iterator<String> valueIterator;

        public boolean next() {
            if (headerEntries == null) {
                Map<String, List<String>> headerFields = connection.getHeaderFields();
                if (headerFields == null) {
                    return false;
                }
                headerEntries = headerFields.entrySet().iterator();
            }

            if (valueIterator != null && valueIterator.hasNext()) {
                currentValue = valueIterator.next();
                return true;
            }
            else if (headerEntries.hasNext()) {
                currentEntry = headerEntries.next();
                valueIterator = currentEntry.getValue().iterator();
                currentValue = valueIterator.hasNext() ? valueIterator.next() : null;
                return true;
            }
            else {
                return false;
            }
        }
    }

    @SuppressWarnings(value={"unused"})
    public int responseCode() {
        try {
            return connection.getResponseCode();
        }
        catch (IOException e) {
            ZLog.errorWithException("Network", "Read of HTTP response code has failed.", e);
            // 0 marks a failed read, because 0 is not a valid HTTP status.
            return 0;
        }
    }
}
