/*
 * Connects an input method to an Editable owned by the host, so text can be typed into it from
 * soft and hardware keyboards. The constructor registers with the host and fills EditorInfo from
 * the host's input mode. Each edit runs through BaseInputConnection, then notifyIfChanged compares
 * the selection and composing span with cached values and reports only differences to the host.
 * Batch edits hold back reporting until the outermost endBatchEdit. A dead accent key stays
 * composing, tracked in pendingDeadChar, until the next key combines with it or ends it.
 */
package app.media;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

public class EditorInputConnection extends BaseInputConnection {
    /**
     * Last selection and composing bounds reported to the host; a composing bound stays -1 while
     * no composing span exists.
     */
    private int selStart;
    private int selEnd;
    private int composeStart;
    private int composeEnd;

    private final InputHost host;
    private boolean singleLine;
    /**
     * Nesting count of open batch edits; while above zero, notifyIfChanged reports nothing.
     */
    private int batchDepth = 0;
    /**
     * Code point of the accent being composed after a dead key, or 0 when none is pending.
     */
    private int pendingDeadChar;

    EditorInputConnection(View view, InputHost host, int selectionStart, int selectionEnd, EditorInfo outAttrs) {
        // Passing true makes BaseInputConnection act as a full editor backed by getEditable.
        super(view, true);
        selStart = selEnd = composeStart = composeEnd = -1;
        this.host = host;
        this.host.attachInputConnection(this);
        this.singleLine = true;
        // Defaults kept by modes not matched below: single-line web text with no extract or
        // fullscreen UI.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
        int mode = host.getInputMode();
        host.getInputFlags();
        if (mode == InputModes.TEXT) {
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_GO;
        } else if ((mode == InputModes.MULTI_LINE) || (mode == InputModes.MULTI_LINE_CAP_SENTENCES)) {
            // Multi-line modes are the only ones that clear singleLine, which getExtractedText
            // reports to the input method.
            outAttrs.inputType |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NONE;
            this.singleLine = false;
        } else if (mode == InputModes.PASSWORD) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_GO;
        } else if (mode == InputModes.SEARCH) {
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEARCH;
        } else if (mode == InputModes.URL) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_GO;
        } else if (mode == InputModes.EMAIL) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_GO;
        } else if (mode == InputModes.PHONE) {
            outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        } else if (mode == InputModes.DECIMAL) {
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }
        // Applied after the chain, so it adds to the multi-line flags set above.
        if (mode == InputModes.MULTI_LINE_CAP_SENTENCES) {
            outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        outAttrs.initialSelStart = selectionStart;
        outAttrs.initialSelEnd = selectionEnd;
        // Seeding the cache with the initial selection keeps the first notifyIfChanged from
        // reporting a selection the host already knows.
        this.selStart = selectionStart;
        this.selEnd = selectionEnd;
    }

    /**
     * Fetched from the host on every call; this class holds no text of its own.
     */
    private Editable currentEditable() {
        return this.host.getEditable();
    }

    /**
     * Pushes host-side text, selection and composing range into the editable; without force it
     * does nothing. Non-breaking spaces become plain spaces, and each index is capped at the text
     * length, so for "ab" a selStart of 5 becomes 2; negative values are not raised. The text is
     * replaced only when it differs, and notifyIfChanged(false) reports the new bounds through
     * onSelectionUpdate but not onSelectionChanged.
     */
    public void applyState(String text, int selStart, int selEnd,
            int composeStart, int composeEnd, boolean force) {
        if (!force) {
            return;
        }
        String str = text.replace('\u00a0', ' ');
        selStart = Math.min(selStart, str.length());
        selEnd = Math.min(selEnd, str.length());
        composeStart = Math.min(composeStart, str.length());
        composeEnd = Math.min(composeEnd, str.length());
        Editable e = currentEditable();
        if (!e.toString().equals(str)) {
            e.replace(0, e.length(), str);
        }
        Selection.setSelection(e, selStart, selEnd);
        if (composeStart == composeEnd) {
            removeComposingSpans(e);
        } else {
            super.setComposingRegion(composeStart, composeEnd);
        }
        notifyIfChanged(false);
    }

    @Override
    public boolean beginBatchEdit() {
        // Only counts; reporting waits until endBatchEdit closes the outermost batch.
        this.batchDepth++;
        return true;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Committed text replaces any composing accent, so the pending dead key is dropped.
        this.pendingDeadChar = 0;
        super.commitText(text, newCursorPosition);
        return notifyIfChanged(true);
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength) {
        return deleteAround(leftLength, rightLength, false);
    }

    @Override
    public boolean endBatchEdit() {
        // An unmatched end returns false and changes nothing.
        if (this.batchDepth == 0) {
            return false;
        }
        this.batchDepth--;
        // Changes made during the batch are reported once here. The method returns true only while
        // an outer batch is still open.
        if (this.batchDepth == 0) {
            notifyIfChanged(true);
        }
        if (this.batchDepth != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean finishComposingText() {
        pendingDeadChar = 0;
        // With no composing span both bounds are -1 and equal, so nothing is committed or
        // reported.
        if (getComposingSpanStart(currentEditable()) == getComposingSpanEnd(currentEditable())) {
            return true;
        }
        super.finishComposingText();
        notifyIfChanged(true);
        // Passes the cached selection, which notifyIfChanged has just brought up to date.
        this.host.onComposingFinished(this.selStart, this.selEnd);
        return true;
    }

    @Override
    public Editable getEditable() {
        return currentEditable();
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        Editable e = currentEditable();
        ExtractedText t = new ExtractedText();
        // The request and flags are not consulted; the whole text is sent each time, with
        // partialEndOffset set to its length.
        t.text = e.toString();
        t.partialEndOffset = e.length();
        t.selectionStart = Selection.getSelectionStart(e);
        t.selectionEnd = Selection.getSelectionEnd(e);
        t.flags = this.singleLine ? ExtractedText.FLAG_SINGLE_LINE : 0;
        return t;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        return this.host.onContextMenuAction(id);
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        return this.host.onEditorAction(actionCode);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int code = event.getKeyCode();
        int unicodeChar = event.getUnicodeChar();
        // Key-up and other non-down actions go straight to the host without editing.
        if (action != KeyEvent.ACTION_DOWN) {
            this.host.onKeyEvent(event);
            return true;
        }
        // Code 67 deletes one unit before the selection and 112 one after, both through
        // deleteAround without a change report; the event then still reaches commitChar and the
        // host.
        if (code == 67) {
            deleteAround(1, 0, true);
        } else if (code == 112) {
            deleteAround(0, 1, true);
        } else {
            // Code 66 commits any composition before its own character is committed.
            if (code == 66) {
                finishComposingText();
            } else {
                // High bit marks a dead (accent) key; keep it composing until the next key
                if ((Integer.MIN_VALUE & unicodeChar) != 0) {
                    unicodeChar &= Integer.MAX_VALUE;
                    StringBuilder sb = new StringBuilder();
                    sb.appendCodePoint(unicodeChar);
                    setComposingText(sb.toString(), 1);
                    this.pendingDeadChar = unicodeChar;
                    return true;
                }
                int dc = this.pendingDeadChar;
                // A pending accent meets a real character: if getDeadChar combines them, the
                // combined character replaces the composing accent and the event is not forwarded
                // to the host; otherwise the accent is committed as is and the character follows
                // it.
                if (!(dc == 0 || unicodeChar == 0)) {
                    dc = KeyEvent.getDeadChar(dc, unicodeChar);
                    if (dc != 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.appendCodePoint(dc);
                        commitText(sb.toString(), 1);
                        return true;
                    }
                    finishComposingText();
                }
            }
        }
        commitChar(unicodeChar);
        this.host.onKeyEvent(event);
        return true;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        // Swaps reversed bounds and clamps both into 0 to length, so for length 5, (7, -2) becomes
        // (0, 5). An empty region removes the composing span, and the host receives the region's
        // text, or null when it is empty.
        Editable editable = currentEditable();
        int length = editable.length();
        int lower = Math.min(start, end);
        end = Math.max(start, end);
        start = lower;
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }
        if (start > length) {
            start = length;
        }
        if (end > length) {
            end = length;
        }
        if (start == end) {
            removeComposingSpans(editable);
        } else {
            super.setComposingRegion(start, end);
        }
        notifyIfChanged(true);
        CharSequence cs = end > start ? editable.subSequence(start, end) : null;
        return this.host.onComposingRegion(cs, start, end);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        this.pendingDeadChar = 0;
        super.setComposingText(text, newCursorPosition);
        return notifyIfChanged(true);
    }

    @Override
    public boolean setSelection(int start, int end) {
        int length = currentEditable().length();
        // Out-of-range bounds are ignored but still return true, so the input method sees success.
        if (start < 0 || end < 0 || start > length || end > length) {
            return true;
        }
        super.setSelection(start, end);
        notifyIfChanged(true);
        return this.host.onSetSelection(start, end);
    }

    /**
     * Returns false during a batch or when nothing changed. Otherwise it calls onSelectionUpdate,
     * updates the cache, and returns the host's onSelectionChanged result only when
     * notifySelection is set.
     */
    private boolean notifyIfChanged(boolean notifySelection) {
        if (this.batchDepth != 0) {
            return false;
        }
        Editable e = currentEditable();
        int start = Selection.getSelectionStart(e);
        int end = Selection.getSelectionEnd(e);
        int composingStart = getComposingSpanStart(e);
        int composingEnd = getComposingSpanEnd(e);
        if (this.selStart == start && this.selEnd == end && this.composeStart == composingStart
                && this.composeEnd == composingEnd) {
            return false;
        }
        this.host.onSelectionUpdate(start, end, composingStart, composingEnd);
        this.selStart = start;
        this.selEnd = end;
        this.composeStart = composingStart;
        this.composeEnd = composingEnd;
        if (notifySelection) {
            return this.host.onSelectionChanged(start, end);
        }
        return false;
    }

    /**
     * True when index i falls between a high and a low surrogate, where a cut would split one code
     * point; i must lie from 1 to length minus 1.
     */
    static boolean isSurrogatePairAt(CharSequence cs, int i) {
        return i > 0 && i < cs.length() && Character.isHighSurrogate(cs.charAt(i - 1))
                && Character.isLowSurrogate(cs.charAt(i));
    }

    /**
     * Counts are capped at the text before the selection start and after its end, then widened by
     * one where the cut would split a surrogate pair. With "a" plus an emoji as three chars and
     * the caret at 3, before 1 lands at index 2, inside the pair, and grows to 2. A pending dead
     * accent is committed first.
     */
    private boolean deleteAround(int before, int after, boolean justOne) {
        if (this.pendingDeadChar != 0) {
            finishComposingText();
        }
        Editable e = currentEditable();
        int ss = Selection.getSelectionStart(e);
        int se = Selection.getSelectionEnd(e);
        int remaining = e.length() - se;
        before = Math.min(before, ss);
        after = Math.min(after, remaining);
        if (isSurrogatePairAt(e, ss - before)) {
            before++;
        }
        if (isSurrogatePairAt(e, se + after)) {
            after++;
        }
        super.deleteSurroundingText(before, after);
        // The key-event path returns here without reporting.
        if (justOne) {
            return true;
        }
        return notifyIfChanged(true);
    }

    private void commitChar(int c) {
        // A zero character, as getUnicodeChar gives for keys with no printable value, changes
        // nothing.
        if (c == 0) {
            return;
        }
        Editable e = currentEditable();
        int ss = Selection.getSelectionStart(e);
        int se = Selection.getSelectionEnd(e);
        // A backwards selection has start after end; swapping gives replace a valid range.
        if (ss > se) {
            int temp = se;
            se = ss;
            ss = temp;
        }
        e.replace(ss, se, Character.toString((char) c));
        notifyIfChanged(true);
    }

    /**
     * Clears batch nesting and any pending accent without touching the text or notifying the host.
     */
    void resetState() {
        this.batchDepth = 0;
        this.pendingDeadChar = 0;
    }
}
