package com.solvetra.jsi.JSIPlugin;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implemented by an object reached through a reflective proxy, so the method name and parameter
 * types must match its implementation exactly.
 */
public interface ConnectionExtension extends JSIExtension {
    /**
     * 打开网络连接，会在
     *  1. URLConnection 构造时
     *  2. URLConnection 连接失败，且需要重试时被调用。
     *
     * @param url       调用 <code>URL.openConnection</code> 方法的对象.
     * @param retry     URLConnection 当前重试次数
     * @param lastError 上一次失败的异常
     */
    @CalledByReflect
    URLConnection openConnection(URL url, int retry, Exception lastError) throws IOException;
}
