/*
 * Base for extras that call back into script: it stores the context and engine handles from
 * setHandles and passes both to Extra.NativeCallFunction on every call. Both handles stay 0 until
 * setHandles runs.
 */
package com.solvetra.jsi.JSIExtra;

import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra;

public abstract class JSIExtraAdvance extends JSIValueConverter {
	private long contextHandle = 0;
	private long engineHandle = 0;

	public final void setHandles(long contextHandle, long engineHandle) {
		this.contextHandle = contextHandle;
        this.engineHandle = engineHandle;
    }
	
	public int callFunctionWithFlag(boolean sync, Extra.Function function, Object... arguments) {
		// sync=true passes Action.Call (1) alone, and sync=false passes SyncCallAndRelease (4|1 =
		// 5).
		int flag = sync ? Extra.Action.Call : Extra.Action.SyncCallAndRelease;
		return callFunctionWithMode(function, arguments, flag);
	}
	
	// Always adds the Wait flag to the given action.
	protected int callFunctionWithArgument(Extra.Function function, Object[] arguments, Extra.Argument argument, int flag) {
		// For example, flag 5 becomes 5|8 = 13.
		return Extra.NativeCallFunction(contextHandle, engineHandle, function, arguments, argument, flag | Extra.Action.Wait);
	}
	
	protected int callFunctionWithMode(Extra.Function function, Object[] arguments, int flag) {
		return Extra.NativeCallFunction(contextHandle, engineHandle, function, arguments, null, flag);
	}
}
