/*
 * Wraps the system InputMethodManager, fetched once from the context, and exposes only the show,
 * hide, restart and selection-update calls that ImeAdapter makes.
 */
package app.media;

import android.content.Context;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The system keyboard, as ImeAdapter uses it.
 */
public class InputMethodManagerWrapper {
    private final InputMethodManager manager;

    public InputMethodManagerWrapper(Context context) {
        manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void showSoftInput(View view, ResultReceiver receiver) {
        // Passes flags 0; the receiver is handed the result of the show request.
        manager.showSoftInput(view, 0, receiver);
    }

    public void hideSoftInput(View view) {
        // Hiding works through the view's window token, so it acts on the window the view is
        // attached to.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void restartInput(View view) {
        // Makes the keyboard drop its current connection and ask the view for a new one.
        manager.restartInput(view);
    }

    public void updateSelection(View view, int selectionStart, int selectionEnd, int compositionStart, int compositionEnd) {
        manager.updateSelection(view, selectionStart, selectionEnd, compositionStart, compositionEnd);
    }
}
