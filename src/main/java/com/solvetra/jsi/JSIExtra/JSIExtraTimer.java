/*
 * Gives script one-shot and repeating timers backed by JsTimer. onPlatformCreate stores a single
 * script function and creates the timer, and every tick of any scheduled timer calls that function
 * with the timer id and a done flag. onPlatformSetTimer returns JsTimer.schedule's result, or
 * ErrCode.ObjectNotFound (-12) before creation, and onPlatformClearTimer cancels by id.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer.ErrCode;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import app.media.CallerInfo;
import app.media.JsTimer;

public class JSIExtraTimer extends JSIExtraAdvance {
	private Extra.Function callback = null;
	private JsTimer timer = null;

	@JavascriptInterface
	public void onPlatformClearTimer(int timer) {
		if(this.timer == null) {
			Log.w("JSI", CallerInfo.describe() + " timer is not ready.");
			return;
		}

		// Negative ids are logged and ignored without reaching JsTimer.
		if(timer < 0) {
			Log.w("JSI", CallerInfo.describe() + " bad timer id.");
			return;
		}
		this.timer.cancel(timer);
	}

	@JavascriptInterface @Override
	public void onPlatformCreate(Object... arguments) {
		super.onPlatformCreate(arguments);
		// The check only logs and execution goes on, so a null or wrong argument then fails with
		// an exception below. getClass() compares exactly, so a subclass of Extra.Function is also
		// logged.
		if(arguments == null || arguments.length != 1 || arguments[0].getClass() != Extra.Function.class) {
			Log.e("JSI", "", new RuntimeException("JSIExtraTimer create with invalid arguments."));
		}

		this.callback = (Extra.Function) arguments[0];
		this.timer = new JsTimer();
	}

	@JavascriptInterface @Override
	public void onPlatformDestroy() {
		// Throws NullPointerException if onPlatformCreate never ran or if destroy is called twice.
		timer.release();
		timer = null;
		callback = null;
		super.onPlatformDestroy();
	}

	@JavascriptInterface
	public int onPlatformSetTimer(int interval, boolean repeat) {
		if(timer == null) {
			Log.w("JSI", CallerInfo.describe() + " timer is not ready.");
			return ErrCode.ObjectNotFound;
		}

		JsTimer.TickListener listener = new JsTimer.TickListener() {
			@Override
			public void onTick(int timer, boolean done) {
				// Sent with AsyncNowaitCallAndRetain (2|1 = 3), keeping the Retain bit because
				// this one function serves every tick of every timer.
				Object[] arguments = new Object[] { timer, done };
				JSIExtraTimer.this.callFunctionWithMode(JSIExtraTimer.this.callback, arguments, Extra.Action.AsyncNowaitCallAndRetain);
			}
		};
		return timer.schedule(interval, repeat, listener);
	}

	public JsTimer getTimer() {
		if(timer == null) {
			Log.e("JSI", "JSIExtraTimer: error: no timer...");
		}
		return timer;
	}

	@CalledByReflect
	public static boolean DeclareInMain() {
		return true;
	}
}
