package app.media;

/**
 * The (type, id) pairs that acknowledged events to the host are bound under. The demo tester
 * listens to the canvas's pair for native-view changes.
 */
public class ViewEventIds {
    public static final int BACK_EVENT_TYPE = 1;
    public static final int BACK_EVENT_ID = 1;
    public static final int STARTUP_EVENT_TYPE = 2;
    public static final int STARTUP_EVENT_ID = 1;
    public static final int CANVAS_EVENT_TYPE = 3;
    public static final int CANVAS_EVENT_ID = 1;
    /**
     * Aliases of the canvas pair (3, 1), so either name reaches the same events. Ids repeat across
     * types; only the pair is unique.
     */
    public static final int NATIVE_VIEW = CANVAS_EVENT_TYPE;
    public static final int VIEW_CHANGED = CANVAS_EVENT_ID;
}
