package app.media;

import android.webkit.CookieManager;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIPlugin.JSIPlugin;
import com.solvetra.jsi.JSIPlugin.JSIURLConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlClient {

    public static class Request {
        public String url = null;
        public String method = null;
        /**
         * JSON object text mapping header names to string values; null counts as an empty object,
         * and malformed text makes execute throw JSONException, reported as status 1001.
         */
        public String headers = null;
        public byte[] body = null;
        /**
         * Applied as both the connect and the read timeout.
         */
        public int timeout = 0;
        /**
         * When false the whole request runs on the caller's thread and the callback fires before
         * send returns.
         */
        public boolean async = false;
        /**
         * 1 stores the raw body in Response.body; any other value decodes it into Response.text
         * unless the content type is audio, font, image or video.
         */
        public int responseType = 0;
        public boolean encodeUrl = true;
	
        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("URLClient$Request<");
            s.append("method="); s.append(method);
            s.append(",url="); s.append(url);
            s.append(",headers="); s.append(headers);
            // Appending the byte array prints its type and identity hash, not its contents;
            // responseType and encodeUrl are not printed.
            s.append(",body="); s.append(body);
            s.append(",timeout="); s.append(timeout);
            s.append(",async="); s.append(async);
            s.append(">");
            return s.toString();
        }
    }

    public static class Response {
        /**
         * Starts at 1001 in runSafely. It ends as the HTTP status, 200 or 404 for files, or one of
         * the 100x or 502 codes given to failures.
         */
        public int statusCode = 0;
        public String reason = null;
        /**
         * JSON object text with lower-cased header names, each mapped to its first value only.
         */
        public String headers = null;
        /**
         * A read fills either body or text, chosen by responseType and content type.
         */
        public byte[] body = null;
        public String text = null;
        public String contentType = null;

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("URLClient$Response<");
            s.append("status="); s.append(statusCode);
            s.append(",reason="); s.append(reason);
            s.append(",headers="); s.append(headers);
            // As in Request, the array's identity is printed; text and contentType are left out.
            s.append(",data="); s.append(body);
            s.append(">");
            return s.toString();
        }
    }

    public interface Callback {
        /**
         * Called once by runSafely for each started task whose callback is still set, and also
         * directly by send when it rejects a scheme or method.
         */
        public void onResponse(Response response);
        /**
         * Within this class only cancel(true) invokes this.
         */
        public void onFinish();
    }

    public UrlClient(boolean cookiesEnabled) {
        this.cookiesEnabled = cookiesEnabled;
    }

    /**
     * The current task stays set after it finishes and is cleared only by cancel. A second send on
     * the same client therefore returns RepetitionError unless cancel is called first.
     */
    public int send(Request request, Callback callback) {
        if (task != null) {
            return AbstractLayer.ErrCode.RepetitionError;
        }
        if (request.url.toLowerCase().startsWith("http://") || request.url.toLowerCase().startsWith("https://")) {
            task = new HttpTask(callback);
        } else if (request.url.toLowerCase().startsWith("file://")) {
            if (!request.method.startsWith("GET")) {
                android.util.Log.e("JSI", "URLClient.send() Failed to create task, unsupport method=" + request.method + " url: " + request.url);
                Response response = new Response();
                response.statusCode = 1004;
                response.reason = "Method Not Allowed";
                callback.onResponse(response);
                return AbstractLayer.ErrCode.BadArguments;
            }
            task = new FileTask(callback);
        } else {
            android.util.Log.e("JSI", "URLClient.send() Failed to create task, unknown scheme: " + request.url);
            Response response = new Response();
            response.statusCode = 1003;
            response.reason = "S Not Allowed";
            callback.onResponse(response);
            return AbstractLayer.ErrCode.BadArguments;
        }
        task.start(request);
        return 0;
    }
    
    /**
     * Clearing callback means a still-running task finds no callback in runSafely and delivers
     * nothing. Setting aborted makes its next checkAborted throw, and the task keeps running until
     * it reaches such a check.
     */
    public int cancel(boolean invokeCallback) {
        if (task != null) {
            if (invokeCallback && task.callback != null) {
                task.callback.onFinish();
            }
            task.callback = null;
            task.aborted = true;
        }
        task = null;
        return 0;
    }

    /**
     * Reads the whole stream in 32 KiB chunks, checking for abort after each chunk; totalLen only
     * presizes the buffer. Returns the byte count, 0 for an empty stream, or -1 after logging any
     * exception. An abort counts as such an exception, so callers see a failed read rather than
     * AbortException.
     */
    private int readToBytes(InputStream is, BaseTask task, Response response, int totalLen) {
        ByteArrayOutputStream baos = null;
        if (totalLen > 0) {
            baos = new ByteArrayOutputStream(totalLen);
        } else {
            baos = new ByteArrayOutputStream();
        }
        try {
            byte[] buf = new byte[32768];
            int len = -1;
            int bytes = 0;
            while ((len = is.read(buf)) != -1) {
                task.checkAborted();
                baos.write(buf, 0, len);
                bytes += len;
            }
            response.body = baos.toByteArray();
            return bytes;
        } catch (Exception e) {
            android.util.Log.e("JSI", "URLClient.get(): Failed to get data.", e);
        } finally {
            try { baos.close(); } catch (Exception ignored) {}
        }
        return -1;
    }

    /**
     * Same loop as readToBytes, but it decodes into response.text. A null charset falls back to
     * UTF-8, and a charset name the platform does not know throws inside the try and yields -1.
     */
    private int readToText(InputStream is, BaseTask task, Response response, String charset, int totalLen) {
        ByteArrayOutputStream baos = null;
        if (totalLen > 0) {
            baos = new ByteArrayOutputStream(totalLen);
        } else {
            baos = new ByteArrayOutputStream();
        }
        try {
            byte[] buf = new byte[32768];
            int len = -1;
            int bytes = 0;
            while ((len = is.read(buf)) != -1) {
                task.checkAborted();
                baos.write(buf, 0, len);
                bytes += len;
            }
            if (charset == null || charset.equalsIgnoreCase("utf-8")) {
                response.text = new String(baos.toByteArray(), "UTF-8");
            } else {
                response.text = new String(baos.toByteArray(), charset);
            }
            return bytes;
        } catch (Exception e) {
            android.util.Log.e("JSI", "URLClient.get(): Failed to get data.", e);
        } finally {
            try { baos.close(); } catch (Exception ignored) {}
        }
        return -1;
    }

    /**
     * Takes what follows the last "charset=", then removes spaces, everything from the first ";",
     * and commas. For example, "text/html; charset= ISO-8859-1; q=1" gives "ISO-8859-1". Returns
     * null when "charset=" is absent.
     */
    private String parseCharset(String contentType) {
        if (contentType != null && contentType.contains("charset=")) {
            return contentType.replaceAll(".*charset=", "").replaceAll(" *", "").replaceAll(";.*", "").replaceAll(",*", "");
        }
        return null;
    }

    /**
     * Holds the per-request abort flag and callback that cancel reaches through the client's task
     * field, and wraps the subclass's execute with the exception-to-status mapping.
     */
    private abstract class BaseTask {

        public BaseTask(Callback callback) {
            this.callback = callback;
        }

        /**
         * Every exception becomes a status in the Response, so the callback is the only result
         * channel; the starting allowance of 3 redirects is given here.
         */
        private final void runSafely(Request request) {
            Response response = new Response();
            response.statusCode = 1001;
            response.reason = ": Unknown Error";
            try {
                execute(request, response, 3);
            } catch (MalformedURLException e) {
                android.util.Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.statusCode = 1003;
                response.reason = e.getMessage();
            } catch (ProtocolException e) {
                android.util.Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.statusCode = 1005;
                response.reason = e.getMessage();
            } catch (ConnectException e) {
                android.util.Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client. ", e);
                response.statusCode = 502;
                response.reason = e.getMessage();
            }catch (UnknownHostException e) {
                android.util.Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client. " + e.getMessage(), e);
                response.statusCode = 502;
                response.reason = e.getMessage();
            } catch (IOException e) {
                android.util.Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.statusCode = 1002;
                response.reason = e.getMessage();
            } catch (AbortException e) {
                android.util.Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.statusCode = 1006;
                response.reason = e.getMessage();
            } catch (Exception e) {
                android.util.Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.statusCode = 1001;
                response.reason = e.getMessage();
            }
            // Reading the field once keeps a concurrent cancel, which nulls it, from causing a
            // NullPointerException between the check and the call.
            Callback cb = callback;
            if (cb != null) {
                cb.onResponse(response);
            }
        }

        protected abstract void execute(Request request, Response response, int redirectsLeft) throws IOException, URISyntaxException, AbortException,JSONException;

        /**
         * Synchronous requests run on the caller's thread. Async ones get a new thread named
         * "BaseTask", so the callback then runs off the caller's thread.
         */
        public final void start(final Request request) {
            if (!request.async) {
                runSafely(request);
            } else {
                new Thread(new Runnable() {
                    public void run( ) {
                        runSafely(request);
                    }
                }, BaseTask.class.getSimpleName()).start();
            }
        }

        /**
         * Polled after each read chunk and, in sendRequest, before the status and before the body
         * are read.
         */
        protected void checkAborted() throws AbortException {
            if (aborted) {
                throw new AbortException();
            }
        }

        protected class AbortException extends Exception {
        }

        private boolean aborted = false;
        private Callback callback = null;
    }

    private class HttpTask extends BaseTask {

        public HttpTask(Callback callback) {
            super(callback);
        }

        /**
         * Each call opens one connection, and a redirect recurses with one fewer allowed. Starting
         * from 3, up to four redirects are followed and a fifth 3xx is returned as the response;
         * 304 is never followed. The outer connection stays open until the recursive call returns.
         */
        @Override
        protected void execute(Request request, Response response, int redirectsLeft) throws IOException, AbortException,JSONException {
            URL url = null;
            if (request.encodeUrl) {
                url = new URL(android.net.Uri.encode(request.url, "@#&=*+-_.,:!?()[]/~'%;$"));
            } else {
                url = new URL(request.url);
            }
            JSIURLConnection conn = null;
            try {
                conn = JSIPlugin.openConnection(url);
                conn.setRequestMethod(request.method);
                // Set before the caller's headers, which are applied afterwards; User-Agent is set
                // after them.
                conn.setRequestProperty("Accept-Encoding", "identity");
		JSONObject headers = new JSONObject(request.headers != null ? request.headers : "{}");
		Iterator<String> it = headers.keys();
		while ( it.hasNext() ) {
                    String key = it.next();
                    conn.setRequestProperty(key, headers.getString(key));
		}
                conn.setRequestProperty("User-Agent", "Chrome/84.0.4147.105");
                // Cookies come from the WebView CookieManager for the request URL, except when the
                // process runs under the system uid.
                if (cookiesEnabled && android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookie = cookieManager.getCookie(request.url);
                    if (cookie != null && !cookie.isEmpty()) {
                        conn.setRequestProperty("Cookie", cookie);
                    }
                }
		conn.setConnectTimeout(request.timeout);
		conn.setReadTimeout(request.timeout);
                sendRequest(conn, request, response);
		//手工进行redirect
                if(redirectsLeft >=0 && response.statusCode >= 300 && response.statusCode < 400 && response.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED){
				
			JSONObject headersResponse = new JSONObject(response.headers);
			Iterator<String> itHeaders = headersResponse.keys();
			String redirectUrl = null;
			while ( itHeaders.hasNext() ) {
			    String key = itHeaders.next();
			    if(key.equalsIgnoreCase("location")){
			    	redirectUrl = headersResponse.getString(key);
			    	break;
			    }
			}
			android.util.Log.d("JSI", "HttpTask.doSync(): url has been redirected, retry redirect_url=" + redirectUrl);
			// A relative Location is taken against the URL it answered.
			request.url = new URL(url, redirectUrl).toString();
			// The method, headers and body are reused for the redirect. request.url is
			// overwritten, so after send the caller's Request holds the last URL tried.
			execute(request, response,redirectsLeft-1);
			
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void sendRequest(JSIURLConnection conn, Request request, Response response)
            throws IOException, AbortException, JSONException {
            // Automatic redirects are off so the 3xx status and Location header reach execute.
            conn.setInstanceFollowRedirects(false);	//手工进行redirect
            conn.setDoInput(true);

            String method = conn.getRequestMethod();
            // POST and PUT always send a body, empty if none was given. They get charset,
            // Content-Type and Content-Length defaults only where the caller set none; for
            // example, a 5-byte body with no headers sends Content-Length 5.
            if (method.equals("POST") || method.equals("PUT")) {
                conn.setDoOutput(true);
                if (request.body == null) {
                    request.body = new byte[0];
                }
                if (conn.getRequestProperty("charset") == null) {
                    conn.setRequestProperty("charset", "utf-8");
                }
                if (conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                if (conn.getRequestProperty("Content-Length") == null) {
                    conn.setRequestProperty("Content-Length", String.valueOf(request.body.length));
                }
                writeBody(conn, request.body, request.body.length);
            } else if (method.equals("GET") || method.equals("DELETE") || method.equals("HEAD")) {
            } else {
                // Any other method returns before contacting the server, so the callback gets
                // runSafely's default 1001 status.
                android.util.Log.e("JSI", "ERROR: URLClient not supported method: " + method);
                return;
            }
            checkAborted();
            {
                response.headers = "{}";
                response.statusCode = conn.getResponseCode();
                response.reason = conn.getResponseMessage();
                // Starts from the request's own Content-Type and is replaced by the response
                // header when one is present, as is the charset parsed from it.
                response.contentType = conn.getRequestProperty("Content-Type");
                String charset = parseCharset(response.contentType);
                JSONObject headers = new JSONObject();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    String key = entry.getKey();
                    // The status line appears under a null key and is skipped.
                    if (key == null) continue;
                    List<String> value = entry.getValue();
                    // Only the first value of a repeated header is kept in the JSON, though every
                    // Set-Cookie value is stored in the cookie manager.
                    headers.put(key.toLowerCase(), value.get(0));
                    if (cookiesEnabled && key.toLowerCase().equals("set-cookie") && android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        String url = request.url;
                        for (String cookie : value) {
                            cookieManager.setCookie(url, cookie);
                        }
                    }
                    if (key.equalsIgnoreCase("Content-Type")) {
                        response.contentType = value.get(0);
                        String val = parseCharset(value.get(0));
                        if (val != null) {
                            charset = val;
                        }
                    }
                }
                response.headers = headers.toString();
                // Any 2xx answer has its body read.
                if (response.statusCode / 100 != 2) {
                    // Non-2xx answers, including the 3xx that execute follows, keep their status
                    // and headers but get no body.
                    android.util.Log.e("JSI", "URLClient.HttpTask.startSync() failed, reason=" + response.reason );
                    return;
                }
                checkAborted();
                if (method.equals("HEAD")) {
                    // HEAD responses carry no body to read
                } else {
                    // A failed read becomes an IOException, reported as status 1002, even when
                    // cancel caused it.
                    if (readResponse(request, response, conn, charset) < 0) {
                        throw new IOException("read response failed.");
                    }
                }
            }
        }
        
        /**
         * Decompresses only when the server labels the body gzip. Types such as "image/png" match
         * the media pattern and are stored as bytes, while "text/html" is decoded with the charset
         * from sendRequest.
         */
        public int readResponse(Request request, Response response, JSIURLConnection conn, String charset) {
            boolean isGzipEncoding = false;
            InputStream is = null;
            try {
                String encoding = conn.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(conn.getInputStream());
                    isGzipEncoding = true;
                } else {
                    is = conn.getInputStream();
                    isGzipEncoding = false;
                }
                if (request.responseType == 1) {
                    return readToBytes(is, this, response, 0);
                } else if (response.contentType != null && response.contentType.matches(".*(audio|font|image|video)/.*")) {
                    return readToBytes(is, this, response, 0);
                } else {
                    return readToText(is, this, response, charset, 0);
                }
            } catch (Exception e) {
                android.util.Log.e("JSI", "URLClient.get(): Failed to get data.", e);
            } finally {
                // Only the gzip wrapper is closed here; the plain stream is not closed here, and
                // execute disconnects the connection afterwards.
                if(is != null && isGzipEncoding) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        android.util.Log.e("JSI", "", e);
                    }
                }
            }
            return -1;
        }
	
        /**
         * Returns 0 after writing and flushing length bytes, or -1 after logging a failure; the
         * stream is closed either way.
         */
        public int writeBody(JSIURLConnection conn, byte[] body, int length) {
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(conn.getOutputStream());
                dos.write(body, 0, length);
                dos.flush();
                return 0;
            } catch (Exception e) {
                android.util.Log.e("JSI", "URLClient.post(): Failed to post data.", e);
            } finally {
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return -1;
        }

    }

    private class FileTask extends BaseTask {

        public FileTask(Callback callback) {
            super(callback);
        }

        @Override
        protected void execute(Request request, Response response, int redirectsLeft) throws IOException, URISyntaxException {
            URL url = new URL(request.url);
            java.io.File file = new java.io.File(url.toURI());
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                int length = 0;
                if (request.responseType == 1) {
                    // available() only presizes the buffer; the loop still reads to the end of the
                    // stream.
                    length = readToBytes(is, this, response, is.available());
                } else {
                    // A separate stream is opened to sniff the content type, so is is still at its
                    // start for the read.
                    InputStream tmp = new BufferedInputStream(new FileInputStream(file));
                    String contentType = JSIURLConnection.guessContentType(tmp);
                    if (contentType != null && contentType.matches(".*(audio|font|image|video)/.*")) { 
                        length = readToBytes(is, this, response, is.available());
                    } else {
                        length = readToText(is, this, response, "UTF-8", is.available());
                    }
                }
                // An empty file therefore fails with IOException, status 1002, instead of a 200
                // with no content.
                if (length <= 0) {
                    throw new IOException("read file failed.");
                }
                response.statusCode = HttpURLConnection.HTTP_OK;
                response.reason = "OK";
            } catch (FileNotFoundException e) {
                android.util.Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.statusCode = HttpURLConnection.HTTP_NOT_FOUND;
                response.reason = "Not Found";
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

    }

    /**
     * The single current task; set by send and cleared only by cancel.
     */
    private BaseTask task = null;
    private boolean cookiesEnabled = true;
};
