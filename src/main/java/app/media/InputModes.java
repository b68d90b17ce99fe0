package app.media;

/**
 * The kinds of text input the page asks the keyboard for; NONE when nothing takes text.
 */
public class InputModes {
    /**
     * isTextEditor tests against NONE; every other value counts as taking text.
     */
    public static final int NONE = 0;
    public static final int TEXT = 1;
    public static final int MULTI_LINE = 2;
    public static final int MULTI_LINE_CAP_SENTENCES = 3;
    public static final int PASSWORD = 4;
    public static final int SEARCH = 5;
    public static final int URL = 6;
    public static final int EMAIL = 7;
    public static final int PHONE = 8;
    public static final int DECIMAL = 9;
}
