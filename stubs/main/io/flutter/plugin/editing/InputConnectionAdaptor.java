// Stand-in for the Flutter embedding's InputConnectionAdaptor, with the names the files use:
// d is the editable and e the editor info; d(left, shift) and e(up, shift) move the selection.
package io.flutter.plugin.editing;

import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

public class InputConnectionAdaptor extends BaseInputConnection {
    public final Editable d;
    public final EditorInfo e;
    public int lastEditorAction = -1;

    public InputConnectionAdaptor(View view, EditorInfo editorInfo, Editable editable) {
        super(view, true);
        this.d = editable;
        this.e = editorInfo;
    }

    @Override
    public Editable getEditable() {
        return d;
    }

    public boolean d(boolean isLeft, boolean isShiftPressed) {
        int start = Selection.getSelectionStart(d), end = Selection.getSelectionEnd(d);
        if (start < 0 || end < 0) return false;
        int moved = Math.max(0, Math.min(d.length(), end + (isLeft ? -1 : 1)));
        if (isShiftPressed) Selection.setSelection(d, start, moved);
        else Selection.setSelection(d, start != end ? (isLeft ? Math.min(start, end) : Math.max(start, end)) : moved);
        return true;
    }

    public boolean e(boolean isUp, boolean isShiftPressed) {
        int start = Selection.getSelectionStart(d);
        if (start < 0) return false;
        int moved = isUp ? 0 : d.length();
        if (isShiftPressed) Selection.setSelection(d, start, moved);
        else Selection.setSelection(d, moved);
        return true;
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        lastEditorAction = actionCode;
        return true;
    }
}
