// Stand-in for the Flutter embedding's InputConnectionAdaptor, with the members the files use:
// the editable, the editor info and the arrow-key moves of the selection.
package io.flutter.plugin.editing;

import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

public class InputConnectionAdaptor extends BaseInputConnection {
    public final Editable editable;
    public final EditorInfo editorInfo;
    public int lastEditorAction = -1;

    public InputConnectionAdaptor(View view, EditorInfo editorInfo, Editable editable) {
        super(view, true);
        this.editable = editable;
        this.editorInfo = editorInfo;
    }

    @Override
    public Editable getEditable() {
        return editable;
    }

    public boolean handleHorizontalMovement(boolean isLeft, boolean isShiftPressed) {
        int start = Selection.getSelectionStart(editable), end = Selection.getSelectionEnd(editable);
        if (start < 0 || end < 0) return false;
        int moved = Math.max(0, Math.min(editable.length(), end + (isLeft ? -1 : 1)));
        if (isShiftPressed) Selection.setSelection(editable, start, moved);
        else Selection.setSelection(editable, start != end ? (isLeft ? Math.min(start, end) : Math.max(start, end)) : moved);
        return true;
    }

    public boolean handleVerticalMovement(boolean isUp, boolean isShiftPressed) {
        int start = Selection.getSelectionStart(editable);
        if (start < 0) return false;
        int moved = isUp ? 0 : editable.length();
        if (isShiftPressed) Selection.setSelection(editable, start, moved);
        else Selection.setSelection(editable, moved);
        return true;
    }

    /**
     * Only records the action code and returns true, where the Flutter embedding passes the action
     * on to the Dart side's text input channel.
     */
    @Override
    public boolean performEditorAction(int actionCode) {
        lastEditorAction = actionCode;
        return true;
    }
}
