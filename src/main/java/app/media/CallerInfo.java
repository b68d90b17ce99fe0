package app.media;

/**
 * Names the calling method for log lines.
 */
public class CallerInfo {
    /** "SimpleClass.method()" of the method that calls this. */
    public static String describe() {
        // Index 0 is describe itself; index 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + "()";
    }
}
