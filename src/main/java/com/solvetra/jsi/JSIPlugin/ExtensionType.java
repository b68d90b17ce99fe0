/*
 * Lists the extension kinds with numeric ids 0, 10 and 20; collectTypeIds gathers those ids into
 * an unordered set for matching against JsView's ids.
 */
package com.solvetra.jsi.JSIPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * 扩展功能类型枚举
 */
public enum ExtensionType {
    URLResolve(0),
    VideoPlayer(10),
    AudioPlayer(20),
    ;

    private ExtensionType(int typeId) {
        this.typeId = typeId;
    }

    final int typeId;

    static Set<Integer> collectTypeIds() {
        ExtensionType[] values = ExtensionType.values();
        Set<Integer> result = new HashSet<>();
        for (int i = 0; i < values.length; i++) {
            result.add(values[i].typeId);
        }
        return  result;
    }
}
