/*
 * Keeps an Editable copy of the page's text and connects it to the Android input method framework.
 * The page pushes its input type, flags and text state in through updateInputType,
 * updateInputFlags and updateState. The system calls onCreateInputConnection to get an
 * EditorInputConnection, which calls back through the InputHost methods. Once
 * attachInputConnection has stored a connection, updateState hands new state to that connection
 * instead of editing the Editable directly. Most keyboard callbacks only call delegate.onImeEvent,
 * while onSelectionUpdate passes the selection on to the system keyboard.
 */
package app.media;

import android.content.res.Configuration;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Keeps the text the page is editing and connects the system keyboard to it. Each edit the
 * keyboard makes is reported to the delegate.
 */
public class ImeAdapter implements InputHost {

    /**
     * Callbacks to the embedding side: context menu actions, the view the keyboard attaches to, a
     * receiver for the result of showing the keyboard, and a notice for each keyboard event.
     */
    public interface Delegate {
        boolean performContextMenuAction(int id);

        View getAttachedView();

        ResultReceiver createResultReceiver();

        void onImeEvent();
    }

    /** Where the page's caret is; the keyboard is not told it here. */
    public static class CursorInfo {
    }

    private final InputMethodManagerWrapper inputMethodManager;
    private final Delegate delegate;
    /**
     * Starts empty and holds the text the keyboard sees before any connection is attached;
     * onCreateInputConnection takes the new connection's initial selection from it.
     */
    private final Editable editable = Editable.Factory.getInstance().newEditable("");
    /**
     * Null until attachInputConnection is called, and updateState checks for null to pick its
     * path.
     */
    private EditorInputConnection connection;
    /**
     * Starts at NONE, so isTextEditor is false and onCreateInputConnection returns null until the
     * page sets a type.
     */
    private int inputMode = InputModes.NONE;
    private int inputFlags = 0;

    public ImeAdapter(InputMethodManagerWrapper inputMethodManager, Delegate delegate) {
        this.inputMethodManager = inputMethodManager;
        this.delegate = delegate;
    }

    /** A new kind of input restarts the keyboard's connection. */
    public void updateInputType(int textInputType, CursorInfo cursor) {
        // Only an actual change restarts input, so repeating the same type leaves the current
        // keyboard session alone.
        if (textInputType != inputMode) {
            inputMode = textInputType;
            inputMethodManager.restartInput(delegate.getAttachedView());
        }
    }

    public void updateInputFlags(int flags, int replyToRequest, boolean showIfNeeded) {
        // The flags are stored before the show/hide decision, so getInputFlags reflects them
        // either way.
        inputFlags = flags;
        // A page that takes no text always hides the keyboard, whatever showIfNeeded says.
        if (!isTextEditor()) {
            inputMethodManager.hideSoftInput(delegate.getAttachedView());
        } else if (showIfNeeded) {
            inputMethodManager.showSoftInput(delegate.getAttachedView(), delegate.createResultReceiver());
        }
    }

    /** The page's text and selection; a change that is not the keyboard's is forced on it. */
    public void updateState(String text, int selectionStart, int selectionEnd, int compositionStart,
                            int compositionEnd, boolean isNonImeChange) {
        // With a connection attached, the connection applies the state, including the composition
        // range and whether the change came from the page.
        if (connection != null) {
            connection.applyState(text, selectionStart, selectionEnd, compositionStart, compositionEnd, isNonImeChange);
        } else {
            // Without a connection, the whole content is replaced and only the selection is kept;
            // the composition range is not stored here.
            editable.replace(0, editable.length(), text);
            // The selection is clamped to the new text, e.g. text "abc" with selection 5..7
            // becomes 3..3.
            Selection.setSelection(editable, Math.min(selectionStart, text.length()), Math.min(selectionEnd, text.length()));
        }
    }

    /** Null when the page takes no text. */
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Returning null tells the framework that this view offers no input connection.
        if (!isTextEditor()) {
            return null;
        }
        return new EditorInputConnection(delegate.getAttachedView(), this, Selection.getSelectionStart(editable),
                Selection.getSelectionEnd(editable), outAttrs);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Input is restarted only while editing, so the keyboard rebuilds its connection under the
        // new configuration.
        if (isTextEditor()) {
            inputMethodManager.restartInput(delegate.getAttachedView());
        }
    }

    public boolean isTextEditor() {
        return inputMode != InputModes.NONE;
    }

    @Override
    public void attachInputConnection(EditorInputConnection connection) {
        // Replaces any earlier connection, and from then on updateState goes to this one.
        this.connection = connection;
    }

    @Override
    public int getInputMode() {
        return inputMode;
    }

    @Override
    public int getInputFlags() {
        return inputFlags;
    }

    @Override
    public Editable getEditable() {
        return editable;
    }

    @Override
    public void onComposingFinished(int selectionStart, int selectionEnd) {
        // Only notifies the delegate; the selection arguments are not used here.
        delegate.onImeEvent();
    }

    @Override
    public boolean onContextMenuAction(int id) {
        return delegate.performContextMenuAction(id);
    }

    @Override
    public boolean onEditorAction(int actionCode) {
        delegate.onImeEvent();
        // Always reports the action as handled after notifying the delegate.
        return true;
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        delegate.onImeEvent();
    }

    @Override
    public boolean onComposingRegion(CharSequence text, int start, int end) {
        delegate.onImeEvent();
        return true;
    }

    @Override
    public boolean onSetSelection(int start, int end) {
        delegate.onImeEvent();
        return true;
    }

    @Override
    public void onSelectionUpdate(int selectionStart, int selectionEnd, int compositionStart, int compositionEnd) {
        // Keeps the system keyboard's view of the selection and composition in step with the page.
        inputMethodManager.updateSelection(delegate.getAttachedView(), selectionStart, selectionEnd,
                compositionStart, compositionEnd);
    }

    @Override
    public boolean onSelectionChanged(int start, int end) {
        delegate.onImeEvent();
        return true;
    }
}
