/*
 * Resample modes with fixed int codes read through getCode: AREA 0, SIMPLE_LANCZOS 1.
 */
package com.seldanix.forge.NativeBridge;

/**
 * Image resample mode.
 */
public enum ResampleMode {

    AREA(0),

    SIMPLE_LANCZOS(1);

    private int code;

    ResampleMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
