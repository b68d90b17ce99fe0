/*
 * Turns an unhandled back key into a wildcard event with reason "backKey" and comment "keyDown" or
 * "keyUp", posted only when some listener is registered for "*".
 */
package com.solvetra.jsview.core;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import app.media.WildcardEventPump;

public class UnhandledBackHandler extends WildcardEventPump {
	public void onUnhandledBackKeyEvent(int action) {
		Log.d("UnhandledExit", "onUnhandledBackKeyEvent happen...");
		if (hasListeners("*")) {
			Bundle b = new Bundle();
			b.putString("reason", "backKey");
			// Any action other than ACTION_DOWN is reported as "keyUp".
			if (action == KeyEvent.ACTION_DOWN)
				b.putString("comment", "keyDown");
			else
				b.putString("comment", "keyUp");
			post("*", b);
		}
	}
}
