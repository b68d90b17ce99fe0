/*
 * Declares the Java side of a native JavaScript engine bridge, grouping native entry points for
 * logging, startup presets, error codes, engine contexts and calls between Java extras and script.
 * JSCore.NativeCreateGlobalContext yields a long context handle that the other JSCore and Extra
 * natives take as their first argument. Native code calls back into Java through the four
 * @CalledByNative methods in Extra, and each one forwards to the ExtraRegistry singleton with the
 * same context handle.
 */
package com.solvetra.jsi.AbstractLayer;

import app.media.ExtraRegistry;

public abstract class AbstractLayer {
	public static abstract class Log {
		public static native void NativeSetLevel(int level);
	}

	public static abstract class Initiator {
		public static native void NativePreset(String root, String dbname, String exroot);
		public static native void NativeSetV8Cache(boolean enable);
		public static native void NativeSetInspectorInfo(String info);
	}

	/**
	 * Failure codes are negative ints. NativeToString turns a code into text and is
	 * package-private, so only code in this package can reach it.
	 */
	public static abstract class ErrCode {
		public static final int Unknown           = -1;
		public static final int NotFound          = -2;
		public static final int BadArguments      = -3;
		public static final int ExceptionThrew    = -4;
		public static final int InstantiationFailed = -5;
		public static final int InstantiationRepeat = -6;
		public static final int FunctionNotFound  = -7;
		public static final int FunctionInvokeFailed = -8;
		public static final int ClassNotFound     = -9;
		public static final int EvaluateFailed    = -10;
		public static final int ContextNotFound   = -11;
		public static final int ObjectNotFound    = -12;
		public static final int RepetitionError   = -13;
		public static final int UserCanceled      = -14;
		public static final int IOFailed          = -15;
		public static final int BadStatus         = -16;
		public static final int NetFailed         = -17;
		public static final int IndexEnd          = -999;

		static native String NativeToString(int errcode);
	}

	public static abstract class JSCore {
		/**
		 * Returns the native context as a long. Callers keep it and pass it to every method here
		 * and in Extra that takes nativeContext.
		 */
		public static native long NativeCreateGlobalContext(String root, int debugPort, String args);
		public static native void NativeDestroyGlobalContext(long nativeContext);
		public static native int NativeGetCurrDebugPort(long nativeContext);

		public static native int NativeRunJavaScript(long nativeContext, String code, String readable);
		public static native int NativeRunJavaScriptFromFile(long nativeContext, String uri, String readable);
		public static native long NativeGetV8ContextHandle(long nativeContext);

		public static native int NativeEnterLoop(long nativeContext);
		public static native void NativeExitLoop(long nativeContext);

	}

	public static abstract class Extra {
		/**
		 * Lets Java hand a script function back to NativeCallFunction. The native handle is fixed
		 * at construction.
		 */
		public static class Function {
			public final long handle;

			public Function(long handle) {
				this.handle = handle;
			}
		}

		/**
		 * Mutable slot carried through NativeCallFunction and PlatformDispatch. data starts as
		 * null.
		 */
		public static class Argument {
			public Object data = null;
		}

		/**
		 * Composite actions are ORs of the bit flags below: Call=1, Retain=2, Sync=4, Wait=8,
		 * Cancel=16. For example, AsyncWaitCallAndRetain is 8|2|1 = 11, SyncCallAndRelease is 4|1
		 * = 5 and SyncCancleAndRetain is 0x16 = 16|4|2. A value without the Retain bit, such as
		 * AsyncNowaitCallAndRelease = 1, is the Release form.
		 */
		public static class Action {
			public static final int AsyncNotcallAndRelease = 0;
			public static final int AsyncNowaitCallAndRelease = 1;
			public static final int AsyncNowaitCallAndRetain = 3;
			public static final int AsyncWaitCallAndRelease = 9;
			public static final int AsyncWaitCallAndRetain = 11;

			public static final int SyncCallAndRelease = 5;
			public static final int SyncCallAndRetain = 7;

			public static final int Retain = 2;
			public static final int Call = 1;
			public static final int Sync = 4;
			public static final int Wait = 8;
			public static final int Cancel = 16;

			public static final int SyncCancleAndRelease = 0x14;
			public static final int SyncCancleAndRetain = 0x16;
		}

		public static native int NativeEvaluate(long nativeContext, String varname, String varvalue, int varcount);
		public static native int NativeDeclareGlobalProperty(long nativeContext, String varname, String varvalue);
		public static native int NativeDisclaimGlobalProperty(long nativeContext, long varhandle);
		public static native int NativeDeclareGlobalClass(long nativeContext, String stackinfo, String classname, String[] valuenames);
		/**
		 * action takes a value from Action. The callers in JSIExtraAdvance pass their stored
		 * context and engine handles as the first two arguments.
		 */
		public static native int NativeCallFunction(long nativeContext, long nativeArg, Function function, Object[] arguments, Argument argument, int action);

		/**
		 * The int result is whatever ExtraRegistry.declareAll returns for this context and
		 * inspector setting.
		 */
		@CalledByNative
		public static int PlatformInitGlobal(long nativeContext, boolean inspectorEnabled) {
			return ExtraRegistry.getInstance().declareAll(nativeContext, inspectorEnabled);
		}

		@CalledByNative
		public static int PlatformDeinitGlobal(long nativeContext) {
			return ExtraRegistry.getInstance().destroyScope(nativeContext);
		}

		@CalledByNative
		public static Object PlatformGetJSIExtraByHandle(long nativeContext, long nativeArg) {
			return ExtraRegistry.getInstance().getExtra(nativeContext, nativeArg);
		}

		@CalledByNative
		public static int PlatformDispatch(long nativeContext, long nativeArg, String functionName, String stackInfo, Object[] arguments, Argument argument) {
			return ExtraRegistry.getInstance().invoke(nativeContext, nativeArg, functionName, stackInfo, arguments, argument);
		}
	}
}
