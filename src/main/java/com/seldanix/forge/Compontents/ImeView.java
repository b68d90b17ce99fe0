/*
 * A FrameLayout that acts as the soft keyboard's target for one renderer attachment, identified by
 * attachId. The ImeAdapter built in the constructor supplies the InputConnection and decides
 * whether the view accepts text input. updateImeAdapter pushes the page's input type, flags and
 * text state into the adapter. Each keyboard event the adapter reports is serialized to JSON and
 * sent to the parent ForgeCanvas as IME_EVENT_TEXT_STATE. Configuration changes reach the adapter
 * before a relayout is requested.
 */
package com.seldanix.forge.Compontents;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.ImeAdapter;
import app.media.InputMethodManagerWrapper;

public class ImeView extends FrameLayout implements Executor {
    private ImeAdapter imeAdapter;

    public int attachId = -1;

    private Context context;

    public ImeView(Context context, int attachId) {
        this(context, null, attachId);
    }

    public ImeView(Context context, AttributeSet attrs, int attachId) {
        super(context, attrs);
        this.attachId = attachId;
        this.context = context;

        // context must already be assigned at this point, because createImeAdapter builds its
        // InputMethodManagerWrapper from the field, which would otherwise still be null.
        imeAdapter = createImeAdapter();

        // Both flags let the view take focus from touch as well as from key navigation; the soft
        // keyboard connects only to the focused view.
        setFocusable(true);
        setFocusableInTouchMode(true);

        Log.i("ImeView","ImeView ============================= ");
    }

    /**
     * updateImeAdapter's parameter names: the fields of the page's keyboard message (see
     * ForgeCanvas.setJSIMessageSubject), and the text, selection and composition fields of the
     * JSON that onImeEvent sends the renderer.
     */
    static final String TEXT_INPUT_TYPE = "textInputType";
    static final String TEXT_INPUT_FLAGS = "textInputFlags";
    static final String REPLY_TO_REQUEST = "replyToRequest";
    static final String CONTENT_TEXT = "contentText";
    static final String SELECTION_START = "selectionStart";
    static final String SELECTION_END = "selectionEnd";
    static final String COMPOSITION_START = "compositionStart";
    static final String COMPOSITION_END = "compositionEnd";
    static final String SHOW_IME_IF_NEEDED = "showImeIfNeeded";
    static final String IS_NON_IME_CHANGE = "isNonImeChange";

    /** The renderer's event type for the keyboard's new text state (NativeBridge.NativeOnImeEvent). */
    static final int IME_EVENT_TEXT_STATE = 1;

    /**
     * Applies the keyboard message to the adapter in a fixed order: type and cursor first, then
     * flags, then text state. The finally block only logs, so an exception from any call still
     * propagates and skips the calls after it.
     */
    public void updateImeAdapter(int textInputType, int textInputFlags,
                                 int replyToRequest, String contentText, int selectionStart,
                                 int selectionEnd, int compositionStart, int compositionEnd,
                                 boolean showImeIfNeeded, boolean isNonImeChange,
                                 ImeAdapter.CursorInfo cursorPosition) {
        try {
            imeAdapter.updateInputType(textInputType, cursorPosition);
            imeAdapter.updateInputFlags(textInputFlags, replyToRequest, showImeIfNeeded);
            imeAdapter.updateState(contentText, selectionStart, selectionEnd, compositionStart,
                    compositionEnd, isNonImeChange);
        } finally {

            Log.d("ImeView","ContentViewCore.updateImeAdapter");
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The adapter supplies both the connection and any editor attributes written to outAttrs.
        return imeAdapter.onCreateInputConnection(outAttrs);
    }



    /**
     * @see View#onConfigurationChanged(Configuration)
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        try {
            Log.d("ImeView","onConfigurationChanged");
            // The adapter sees the new configuration before the layout pass that requestLayout
            // schedules.
            imeAdapter.onConfigurationChanged(newConfig);
            requestLayout();
        } finally {
            Log.d("ImeView","onConfigurationChanged");
        }
    }

    private ImeAdapter createImeAdapter() {

        // The delegate ties the adapter to this view; context-menu actions are always declined,
        // and each IME event sends the renderer the adapter's text state.
        return new ImeAdapter(new InputMethodManagerWrapper(context),new ImeAdapter.Delegate() {
            @Override public boolean performContextMenuAction(int id) {
                return false;

            }

            @Override public View getAttachedView() {
                return ImeView.this;
            }

            @Override public ResultReceiver createResultReceiver() {
                // new Handler() binds to the Looper of the thread that calls createResultReceiver,
                // so that thread must have a Looper or the constructor throws; results arrive on
                // that thread and are only logged.
                return new ResultReceiver(new Handler()) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d("ImeView","resultCode:"+resultCode);
                    }
                };
            }

            // Selection and composition bounds are -1 when absent. For example, text "ab" with the
            // caret at the end and no composing span gives selectionStart 2, selectionEnd 2,
            // compositionStart -1 and compositionEnd -1.
            @Override public void onImeEvent() {
                Editable text = imeAdapter.getEditable();
                try {
                    // The view must sit directly inside a ForgeCanvas: any other parent makes the
                    // cast throw ClassCastException, and a missing parent throws
                    // NullPointerException.
                    String state = new JSONObject().put(CONTENT_TEXT, text.toString())
                            .put(SELECTION_START, Selection.getSelectionStart(text))
                            .put(SELECTION_END, Selection.getSelectionEnd(text))
                            .put(COMPOSITION_START, BaseInputConnection.getComposingSpanStart(text))
                            .put(COMPOSITION_END, BaseInputConnection.getComposingSpanEnd(text)).toString();
                    ((ForgeCanvas) getParent()).sendImeEvent(IME_EVENT_TEXT_STATE, state);
                } catch (JSONException e) {
                    Log.e("ImeView", "onImeEvent json error", e);
                }
            }
        });
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return imeAdapter.isTextEditor();
    }

    @Override
    public void execute(Runnable command) {
        Log.d("ImeView","execute()");
    }


}
