/*
 * Forwards Android touch events to native code through NativeBridge.NativeOnTouchEvent. It maps
 * each action code to the native press, move, lift or cancel number and attaches fling velocity to
 * a lift. One VelocityTracker is obtained on the first event, fed every event and recycled only on
 * cancel.
 */
package com.seldanix.forge.Base;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.seldanix.forge.NativeBridge.NativeBridge;

public class TouchEventProxy {

    /**
     * Native object handle, passed unchanged with every event.
     */
    private long nativeHandle;
    private VelocityTracker velocityTracker;

    public TouchEventProxy(long nativePtr)
    {
        nativeHandle = nativePtr;
    }

    public void onTouchEvent(MotionEvent event) {

        Log.d("TouchEventProxy", "TouchEventProxy, event:" + event.toString() );
        int action = event.getAction();
        // getX and getY read pointer index 0, so every native event carries the first pointer's
        // position.
        float x = event.getX();
        float y = event.getY();

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Every event is added before the switch, so the velocity computed at lift includes the
        // final movement.
        velocityTracker.addMovement(event);

        switch (action) { // Native 事件类型: press=0, move=1, lift=2, cancel=3
            case MotionEvent.ACTION_DOWN: //0
                {
                    NativeBridge.NativeOnTouchEvent(nativeHandle, 0, x, y, 0, 0);
                    break;
                }
            case MotionEvent.ACTION_POINTER_DOWN: //5
                {
                    // A second finger is reported as another press, with zero velocity.
                    NativeBridge.NativeOnTouchEvent(nativeHandle, 0, x, y, 0, 0);
                    break;
                }
            // Both fall through to a lift (2), the only event sent with velocity.
            case MotionEvent.ACTION_POINTER_UP: //6
            case MotionEvent.ACTION_UP: //1
                {
                    VelocityTracker velocityTracker = this.velocityTracker;

                    final int pointerId = event.getPointerId(0);
                    // Units of 1000 give pixels per second, and 8000 caps the magnitude, so a
                    // 12000 px/s fling is reported as 8000.
                    velocityTracker.computeCurrentVelocity(1000, 8000);
                    float velocityY = velocityTracker.getYVelocity(pointerId);
                    float velocityX = velocityTracker.getXVelocity(pointerId);
                    Log.d("_RenderView_", "onTouchEvent Java velocityX:"  + velocityX + ", velocityY:" + velocityY);
                    NativeBridge.NativeOnTouchEvent(nativeHandle, 2, x, y, velocityX, velocityY);
                    break;
                }
            case MotionEvent.ACTION_CANCEL: //3
                {
                    NativeBridge.NativeOnTouchEvent(nativeHandle, 3, x, y, 0, 0);
                    // Only cancel recycles the tracker; after a lift it is kept and keeps
                    // collecting the next gesture.
                    if(velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }
            case MotionEvent.ACTION_MOVE: //2
                {
                    // Actions not matched here, such as hover, send nothing but have already been
                    // fed to the tracker.
                    NativeBridge.NativeOnTouchEvent(nativeHandle, 1, x, y, 0, 0);
                    break;
                }
        }
    }
}
