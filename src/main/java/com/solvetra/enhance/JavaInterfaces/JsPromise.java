/*
 * Java side of a script promise identified by id. resolve and reject send a JSON message with
 * status 1 or 0, the id and the value through the manager, and mark the promise acked. A promise
 * collected without an ack sends a removal message for its id from finalize. Strings over 256
 * characters go to TempStringStorage, and only their storage id is sent.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import com.solvetra.enhance.TempStringStorage;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import org.json.JSONException;
import org.json.JSONObject;

public class JsPromise {

	JsPromiseManager manager = null;
	int id = -1;
	boolean acked = false;

	public JsPromise(int id, JsPromiseManager manager) {
		this.id = id;
		this.manager = manager;
	}

	private void sendAck(String msg) {
		if (manager != null && msg != null && msg.length() > 0) {
			manager.sendPromiseAck(msg);
			acked = true;
		}
	}

	@Override
	protected void finalize() {
		try {
			if (!acked) {
				JSONObject msgObj = new JSONObject();
				msgObj.put("id", id);
				msgObj.put("action_remove", 1);
				sendAck(msgObj.toString());
				Log.d("JsPromise", "finalize id="+id);
			}
			super.finalize();
		} catch (Throwable e) {
			Log.e("JsPromise", "JsPromise finalize error", e);
		}
	}

	@CalledByReflect
	public <T> void reject(T value) {
		// reject accepts null, Integer or String, and resolve also accepts Double; any other type
		// is only logged and leaves the promise unacked.
		if (value == null || value instanceof Integer || value instanceof String) {
			sendAck(buildMessage(value, 0));
		} else {
			Log.e("JsPromise", "No support type " + value.getClass());
		}
	}

	@CalledByReflect
	public <T> void resolve(T value) {
		if (value == null || value instanceof Double || value instanceof Integer || value instanceof String) {
			sendAck(buildMessage(value, 1));
		} else {
			Log.e("JsPromise", "No support type " + value.getClass());
		}
	}

	private <T> String buildMessage(T value, int status) {
		JSONObject msgObject = new JSONObject();
		try {
			msgObject.put("status", status);
			msgObject.put("id", id);
			if (value instanceof String) {
				String str = (String) value;
				if (str.length() > 256) {
					// A 300-character string is sent with no inline value and only "value_id" from
					// the store; a 256-character string is still sent inline.
					msgObject.put("value", null);
					msgObject.put("value_id", TempStringStorage.store(str));
				} else msgObject.put("value", value);
			} else {
				msgObject.put("value", value);
			}
		} catch (JSONException e) {
			Log.e("JsPromise", "JSON error:", e);
		}
		return msgObject.toString();
	}
}
