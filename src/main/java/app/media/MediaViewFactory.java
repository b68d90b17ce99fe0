/*
 * Creates a MediaView for a media element with a screen-bright wake lock, adds it to the context's
 * view at full size and registers it as a render view. release reverses these steps by disabling
 * the player, unregistering the view and detaching it from its parent.
 */
package app.media;

import android.content.Context;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvetra.enhance.JSIEnhanceContext;

/**
 * Places a media element's view in the page's view, and takes it out again.
 */
public class MediaViewFactory {
    /** The native media handle is not used by the view. */
    public static VideoPlayer create(JSIEnhanceContext context, MediaView.EventListener listener, long handle) {
        PowerManager powerManager = (PowerManager) context.getContext().getSystemService(Context.POWER_SERVICE);
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "jsview:media");
        // Not reference counted, so a single release frees the lock however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);
        MediaView view = new MediaView(context.getContext(), listener, 0, wakeLock);
        view.setViewType(context.getViewType());
        context.getView().addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        context.addRenderView(view);
        return view;
    }

    public static void release(VideoPlayer player, JSIEnhanceContext context) {
        // The player must be one that create returned; any other VideoPlayer fails this cast with
        // ClassCastException.
        MediaView view = (MediaView) player;
        view.setEnablePlayer(false);
        context.removeRenderView(view);
        ViewGroup parent = (ViewGroup) view.getParent();
        // The view may already be detached, in which case it has no parent to remove it from.
        if (parent != null) {
            parent.removeView(view);
        }
    }
}
