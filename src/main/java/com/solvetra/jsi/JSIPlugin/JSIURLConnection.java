/*
 * Wraps a URLConnection so that getting the input stream, output stream, response code or response
 * message survives UnknownHostException. Those four calls go through invokeWithRetry. It snapshots
 * the request headers before the first connect. On each such failure it gets a fresh connection
 * from JSIPlugin.openConnection, copies the old settings onto it and swaps the delegate. Other
 * methods act directly on the current delegate, and the HTTP-only ones log a warning and do
 * nothing, or return -1 or null, for a delegate of the wrong type.
 */
package com.solvetra.jsi.JSIPlugin;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class JSIURLConnection {

    private Map<String, List<String>> cachedRequestProperties;
    private URL url;
    private URLConnection connection;

    /**
     * With 2, one operation makes at most three attempts before the last UnknownHostException is
     * rethrown.
     */
    private int maxRetries = 2;

    JSIURLConnection(URL url, URLConnection connection) {
        this.url = url;
        this.connection = connection;
        // getRequestProperties() throws IllegalStateException once connected, so an already
        // connected delegate fails here; the returned map is discarded.
        connection.getRequestProperties();
    }

    private void cacheRequestProperties() {
        // Filled only once, before the first operation connects, since a later
        // getRequestProperties() call would throw on the connected delegate; reconnect copies from
        // this snapshot, so headers set afterwards are not carried over.
        if (cachedRequestProperties == null) {
            cachedRequestProperties = connection.getRequestProperties();
        }
    }

    private enum ConnectionOperation {
        GetResponseCode,
        GetInputStream,
        GetOutputStream, GetResponseMessage,
    }

    private Object invokeWithRetry(ConnectionOperation operation) throws IOException {
        cacheRequestProperties();
        int retry = 0;
        // Only UnknownHostException is retried; any other IOException leaves at once. Trace:
        // failure 1 sets retry 1 and reconnects, failure 2 sets retry 2 and reconnects, failure 3
        // sets retry 3, which exceeds 2, so it rethrows.
        while (true) {
            try {
                switch (operation) {
                    case GetInputStream:
                        return connection.getInputStream();
                    case GetOutputStream:
                        return connection.getOutputStream();
                    case GetResponseCode:
                        return ((HttpURLConnection) connection).getResponseCode();
                    case GetResponseMessage:
                        return ((HttpURLConnection) connection).getResponseMessage();
                }
            } catch (UnknownHostException e) {
                retry++;
                if (retry > maxRetries) {
                    Log.e("JSIURLConnection", "getResponseWithRetry failed. url=" + url, e);
                    e.printStackTrace();
                    throw e;
                }
                Log.w("JSIURLConnection", "Failed to call JSIURLConnection.getResponseWithRetry(), Catched UnknownHostException, retry "+retry);
                reconnect(retry, e);
            }
        }
    }


    private void reconnect(int retry, Exception lastError) throws IOException {
        // Goes through the extension path again with this retry count and error; only the raw
        // delegate is kept from the returned wrapper.
        URLConnection newConnection = JSIPlugin.openConnection(url, retry, lastError).connection;
        URLConnection oldConnection = connection;
        // Zero is the unset default, so timeouts already chosen for the new connection win and
        // only unset ones inherit the old values.
        if (newConnection.getConnectTimeout() == 0) {
            newConnection.setConnectTimeout(oldConnection.getConnectTimeout());
        }
        if (newConnection.getReadTimeout() == 0) {
            newConnection.setReadTimeout(oldConnection.getReadTimeout());
        }
        // Header names already set on the new connection are left alone; for the others every
        // cached value is added, so multi-valued headers keep all values.
        Set<String> headers = newConnection.getRequestProperties().keySet();
        for(Map.Entry<String, List<String>> entry : cachedRequestProperties.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            if (!headers.contains(key)) {
                for (String value : values) {
                    newConnection.addRequestProperty(key, value);
                }
            }
        }

        newConnection.setDoInput(oldConnection.getDoInput());
        newConnection.setDoOutput(oldConnection.getDoOutput());
        newConnection.setUseCaches(oldConnection.getUseCaches());

        // Method and redirect policy move only when both delegates are HTTP; if setRequestMethod
        // throws ProtocolException, the old delegate stays in place.
        if (oldConnection instanceof HttpURLConnection && newConnection instanceof HttpURLConnection) {
            ((HttpURLConnection)newConnection).setRequestMethod(((HttpURLConnection)oldConnection).getRequestMethod());
            ((HttpURLConnection)newConnection).setInstanceFollowRedirects(((HttpURLConnection) oldConnection).getInstanceFollowRedirects());
        }

        this.connection = newConnection;
    }


    public InputStream getInputStream() throws IOException {
        return (InputStream) invokeWithRetry(ConnectionOperation.GetInputStream);
    }

    public OutputStream getOutputStream() throws IOException {
        return (OutputStream) invokeWithRetry(ConnectionOperation.GetOutputStream);
    }

    /**
     * Not retried; -1 when the length is unknown.
     */
    public int getContentLength() {
        return connection.getContentLength();
    }

    public int getResponseCode() throws IOException {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.getResponseCode(), delegate is not HttpURLConnection.");
            return -1;
        }
        return (int) invokeWithRetry(ConnectionOperation.GetResponseCode);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    public void setReadTimeout(int readTimeoutMillis) {
        connection.setReadTimeout(readTimeoutMillis);
    }

    public void setConnectTimeout(int connectTimeoutMillis) {
        connection.setConnectTimeout(connectTimeoutMillis);
    }

    public String getRequestProperty(String field) {
        return connection.getRequestProperty(field);
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    /**
     * Returns null when the stream does not support mark and reset, or when no type is recognized.
     */
    public static String guessContentType(InputStream stream) throws IOException {
        return URLConnection.guessContentTypeFromStream(stream);
    }

    public String getRequestMethod() {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.getRequestMethod(), delegate is not HttpURLConnection.");
            return null;
        }
        return  ((HttpURLConnection) connection).getRequestMethod();
    }

    public void setRequestMethod(String method) throws ProtocolException {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.setRequestMethod(), delegate is not HttpURLConnection.");
            return;
        }
        ( (HttpURLConnection)connection).setRequestMethod(method);
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.setInstanceFollowRedirects(), delegate is not HttpURLConnection.");
            return;
        }
        ((HttpURLConnection) connection).setInstanceFollowRedirects(followRedirects);
    }

    public void setDefaultHostnameVerifier(HostnameVerifier v) {
        if (!(connection instanceof HttpsURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.setDefaultHostnameVerifier(), delegate is not HttpsURLConnection.");
            return;
        }
        // Sets the process-wide static default for later HttpsURLConnections, not just this one;
        // the instance check only decides whether it runs.
        HttpsURLConnection.setDefaultHostnameVerifier(v);
    }

    public void setSSLSocketFactory(SSLSocketFactory v) {
        if (!(connection instanceof HttpsURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.setSSLSocketFactory(), delegate is not HttpsURLConnection.");
            return;
        }
        ((HttpsURLConnection) connection).setSSLSocketFactory(v);
    }

    public void disconnect() {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.disconnect(), delegate is not HttpURLConnection.");
            return;
        }
        ((HttpURLConnection) connection).disconnect();
    }

    public String getResponseMessage() throws IOException {
        if (!(connection instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.getResponseMessage(), delegate is not HttpURLConnection.");
            return null;
        }
        return (String) invokeWithRetry(ConnectionOperation.GetResponseMessage);
    }
}
