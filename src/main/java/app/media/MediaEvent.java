/*
 * Lists the events of a media element, each with the camel-case name that toString returns and
 * that OffscreenPlayer passes to its listener.
 */
package app.media;

/**
 * Events of a media element; toString gives the name the page receives.
 */
public enum MediaEvent {
    EVENT_LOAD_START("loadStart"),
    EVENT_LOAD("load"),
    EVENT_PROGRESS("progress"),
    EVENT_SEEK("seek"),
    EVENT_END("end"),
    EVENT_ERROR("error"),
    EVENT_EXT("ext"),
    EVENT_READY_FOR_DISPLAY("readyForDisplay"),
    EVENT_STALLED("stalled"),
    EVENT_RESUME("resume"),
    EVENT_AUDIO_FOCUS_GAIN("audioFocusGain"),
    EVENT_AUDIO_FOCUS_LOSS("audioFocusLoss");

    private final String name;

    MediaEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the event name rather than the constant's name, e.g. EVENT_LOAD_START gives
        // "loadStart".
        return name;
    }
}
