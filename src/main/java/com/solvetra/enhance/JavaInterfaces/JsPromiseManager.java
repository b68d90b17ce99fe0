/*
 * Creates promise objects for invoked methods and delivers their acknowledgements.
 * createWrapPromise builds a JsPromise and passes it to the given wrapper constructor.
 * sendPromiseAck posts each ack to the main thread, where it is sent as a "PromiseAck"
 * notification if a message subject is set.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import java.lang.reflect.Constructor;

public class JsPromiseManager {
	static final String TAG = "JsPromiseManager";
	public static String sPromiseClazzName;

	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	JSIMessageSubject mJSIMessageSubject = null;

	@CalledByReflect
	public static void setPromiseClass(Class<?> promise_class) {
		sPromiseClazzName = promise_class.getName();
	}

	public Object createWrapPromise(int id, Constructor constructor) {
		JsPromise promise = new JsPromise(id, this);
		try {
			return constructor.newInstance(promise);
		} catch (Exception e) {
			Log.e(TAG, "createWrapPromise:", e);
		}

		// A failed construction returns null, and invokeMethod passes that null to the target as
		// the argument.
		return null;
	}

	public void sendPromiseAck(final String ack) {
		mMainThreadHandler.post(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, "Send promise ack=" + ack);
					if (mJSIMessageSubject != null) {
						// An ack that runs before a subject is set is logged but not sent or
						// queued.
						mJSIMessageSubject.notifyNow("PromiseAck", ack);
					}
				} catch (Exception e) {
					Log.e(TAG, "Send promise ack failed:", e);
				}
			}
		});
	}

	public void setJSIMessageSubject(JSIMessageSubject msgSubject) {
		mJSIMessageSubject = msgSubject;
	}

}
