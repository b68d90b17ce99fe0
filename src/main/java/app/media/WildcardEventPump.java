package app.media;

import java.lang.reflect.Method;

/**
 * Pump that special in dealing with wildcard id as String.
 * 
 * 1. Register listener for a event id "*"
 * 
 * 2. Unregister listener for the event id "*" of the pump, no matter what String id to unregister
 * 
 */
public class WildcardEventPump extends EventPump {
    @Override
    public void register(String id, Method method, Object target) {
        // The given id is ignored, so every listener is filed under "*".
        super.register("*", method, target);
    }

    @Override
    public void unregister(String id, Object target) {
        // The id is ignored here too, so the target is removed only from the "*" entry.
        super.unregister("*", target);
    }
}
