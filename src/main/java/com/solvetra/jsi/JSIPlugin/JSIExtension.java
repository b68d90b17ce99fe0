/*
 * Empty marker type bounding the interfaces createExtensionProxy can proxy.
 */
package com.solvetra.jsi.JSIPlugin;

public interface JSIExtension {}
