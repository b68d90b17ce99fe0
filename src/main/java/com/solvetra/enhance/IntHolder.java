/*
 * Wraps one int whose getter and setter both synchronize on the holder.
 */
package com.solvetra.enhance;

public class IntHolder {
    int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public synchronized int getValue() {
        return value;
    }

    public synchronized void setValue(int value) {
        this.value = value;
    }
}
