/*
 * Lists what an editor input connection reads from its owner and reports back to it: the
 * connection itself, the input mode, flags and Editable, plus composition, selection, key,
 * editor-action and context-menu events. ImeAdapter implements it.
 */
package app.media;

import android.text.Editable;
import android.view.KeyEvent;

/**
 * What an EditorInputConnection edits and reports to.
 */
public interface InputHost {
    void attachInputConnection(EditorInputConnection connection);

    int getInputMode();

    int getInputFlags();

    Editable getEditable();

    void onComposingFinished(int selectionStart, int selectionEnd);

    boolean onContextMenuAction(int id);

    boolean onEditorAction(int actionCode);

    void onKeyEvent(KeyEvent event);

    boolean onComposingRegion(CharSequence text, int start, int end);

    boolean onSetSelection(int start, int end);

    void onSelectionUpdate(int selectionStart, int selectionEnd, int compositionStart, int compositionEnd);

    boolean onSelectionChanged(int start, int end);
}
