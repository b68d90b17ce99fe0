/*
 * Bridges one script WebSocket to a java_websocket client. onPlatformCreate stores a script
 * function, open builds and connects a SocketClient, and the client's open, message, close and
 * error events reach that function as arrays led by an event name. Sending works only while the
 * client reports open, and both close and onPlatformDestroy drop the client. Static counters,
 * shared by all instances, count instances and opened and closed clients and feed only log lines.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import java.net.ConnectException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import app.media.CallerInfo;
import app.media.WsClient;

public class JSIExtraWebSocket extends JSIExtraAdvance {
	private Extra.Function callback = null;
	private SocketClient client = null;
	/**
	 * Kept for log lines, including those written from SocketClient.
	 */
	private String url;

	public JSIExtraWebSocket() {
		Log.d("JSI", CallerInfo.describe());
		createdCount++;
		Log.d("JsvWs", "JSIExtraWebSocket.JSIExtraWebSocket() CreatedWebSocketCount=" + createdCount);
	}
	
    private SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		// Default trust managers, so server certificates are verified.
		sslContext.init(null, null, null);

		return sslContext.getSocketFactory();
    }

	@Override
	public void finalize() {
		Log.d("JSI", CallerInfo.describe());
	}

	@JavascriptInterface
	public int close(int code, String reason) {
		Log.d("JSI", "JSIExtraWebSocket.close() url=" + this.url);
		// Decremented on every call, including the close issued from onPlatformDestroy.
		openedCount--;
		Log.d("JsvWs", "JSIExtraWebSocket.close() OpenedWebSocketCount=" + openedCount);
		if(client != null) {
			// Calls the client's onWebsocketClose directly with a null connection and
			// remote=false, which also increments closedClientCount.
			client.onWebsocketClose(null, code, reason, false);
			Log.d("JSI", "JSIExtraWebSocket.close() reset.");
		}
		// Cleared even when no client existed; close always returns 0.
		client = null;
		return 0;
	}

	@JavascriptInterface
	@Override
	public void onPlatformCreate(Object... arguments) {
		Log.d("JSI", CallerInfo.describe());
		// Calls the parent without arguments, so the parent's onPlatformCreate does not receive
		// the callback.
		super.onPlatformCreate();

		// As in the timer, this check only logs, and a bad argument then fails in the cast or on
		// arguments[0].
		if (arguments == null || arguments.length != 1 || arguments[0].getClass() != Extra.Function.class) {
			Log.e("JSI", "", new RuntimeException("JSIExtraWebSocket create with invalid arguments."));
		}

		callback = (Extra.Function) arguments[0];
	}

	@JavascriptInterface @Override
	public void onPlatformDestroy() {
		Log.d("JSI", CallerInfo.describe());
		// Cleared before close, so any event raised while closing is sent with a null function.
		callback = null;
		// 1006 is the RFC 6455 code for abnormal closure.
		close(1006, null);
		super.onPlatformDestroy();
	}

	@JavascriptInterface
	public int open(String url, String protocolNames) {
		Log.d("JSI", "JSIExtraWebSocket.open() url=" + url);
		// Incremented before the URI is parsed, so failed opens are counted too.
		openedCount++;
		Log.d("JsvWs", "JSIExtraWebSocket.open() OpenedWebSocketCount=" + openedCount);
		this.url = url;
		URI uri = null;
		try {
			uri = new URI(url);
			client = new SocketClient(uri, protocolNames);
		} catch(Exception ex) {
			Log.w("JSI", CallerInfo.describe(), ex);
			// A bad URI or a failed client construction returns 1002 without touching the
			// callback. Later failures return 0 and reach script through the callback instead.
			return 1002;
		}

		// Only the "wss" scheme installs a TLS socket factory; other schemes skip this step.
		if("wss".equals(uri.getScheme())) {
			SSLSocketFactory factory = null;
			try {
				factory = createSslSocketFactory();
				client.setSocketFactory(factory);
			} catch (Exception ex) {
				// Reports the failure as an error event, then closes with 1015, the RFC 6455 TLS
				// handshake failure code.
				client.onError(ex);
				this.close(1015, ex.getMessage());
				client = null;
				return 0;
			}
		}
		
		try {
			client.connect();
		} catch(Exception ex) {
			// A failed connect becomes an error event followed by a close with 1006, and the
			// method still returns 0.
			client.onError(ex);
			this.close(1006, ex.getMessage());
			client = null;
		}
		
		return 0;
	}

	@JavascriptInterface
	public int sendBinary(byte[] data) {
		// Returns -1 when there is no client or it is not open, and 0 once the data is handed to
		// the client.
		if(client == null || !client.isOpen()) {
			Log.e("JSI", CallerInfo.describe() + ", webSocket is not opening.");
			return -1;
		}

		client.send(data);
		return 0;
	}

	@JavascriptInterface
	public int sendString(String data) {
		if(client == null || !client.isOpen()) {
			Log.e("JSI", CallerInfo.describe() + ", webSocket is not opening.");
			return -1;
		}

		client.send(data);
		return 0;
	}

	@CalledByReflect
	public static boolean DeclareInMain() {
		return true;
	}

	private static int openedCount = 0;
	private static int createdCount = 0;
	private static int openClientCount = 0;
	private static int closedClientCount = 0;

	private class SocketClient extends WsClient {
		public SocketClient(URI url, String protocolNames) {
			super(url, new Draft_6455(), null, 10000);
			openClientCount++;
			Log.d("JsvWs", "JSIExtraWebSocket.Client() OpenedWebSocketClientCount=" + openClientCount);
		}

		@Override
		public void onWebsocketClose(WebSocket connection, int code, String reason, boolean remote) {
			super.onWebsocketClose(connection, code, reason, remote);
			closedClientCount++;
			Log.d("JsvWs", "JSIExtraWebSocket.onWebsocketClose() ClosedWebSocketClientCount=" + closedClientCount);
		}

		@Override
		public void onOpen(ServerHandshake serverhandshake) {
			Log.d("JSI", "JSIExtraWebSocket.onOpen() url=" + url);
			// Every event uses AsyncNowaitCallAndRetain (2|1 = 3), so the one script function
			// stays available for later events.
			JSIExtraWebSocket.this.callFunctionWithMode(JSIExtraWebSocket.this.callback, new Object[] { "open" }, Extra.Action.AsyncNowaitCallAndRetain);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			Log.d("JSI", "JSIExtraWebSocket.onClose() url=" + url);
			// The close event is ["close", code, reason, remote], and a code of -1 is reported as
			// 1006.
			Object[] object = new Object[] {"close", code == -1 ? 1006 : code, reason, remote };
			JSIExtraWebSocket.this.callFunctionWithMode(JSIExtraWebSocket.this.callback, object, Extra.Action.AsyncNowaitCallAndRetain);
		}

		@Override
		protected void onSetSSLParameters(SSLParameters sslParameters) {
			super.onSetSSLParameters(sslParameters);
		}

		@Override
		public void onError(Exception ex) {
			Log.e("JSI", CallerInfo.describe(), ex);
			// 1011 is the RFC 6455 internal-error code and the default here. ConnectException and
			// IllegalStateException map to 1006 instead, so a refused connection sends ["error",
			// 1006, message].
			int code = 1011;
			if(ex instanceof ConnectException || ex instanceof IllegalStateException)
				code = 1006;
			Object[] object = new Object[] {"error", code, ex.getMessage() };
			JSIExtraWebSocket.this.callFunctionWithMode(JSIExtraWebSocket.this.callback, object, Extra.Action.AsyncNowaitCallAndRetain);
		}

		@Override
		public void onMessage(String message) {
			Object[] object = new Object[] {"message", message };
			JSIExtraWebSocket.this.callFunctionWithMode(JSIExtraWebSocket.this.callback, object, Extra.Action.AsyncNowaitCallAndRetain);
		}

		@Override
		public void onMessage(ByteBuffer message) {
			// array() returns the whole backing array, whatever the position and limit, and throws
			// for a buffer without an accessible array.
			Object[] object = new Object[] {"message", message.array() };
			JSIExtraWebSocket.this.callFunctionWithMode(JSIExtraWebSocket.this.callback, object, Extra.Action.AsyncNowaitCallAndRetain);
		}
	}
}
