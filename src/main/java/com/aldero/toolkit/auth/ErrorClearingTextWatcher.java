package com.aldero.toolkit.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;

/**
 * Pretty simple TextWatcher to get called whenever the text field in the UI changes.  The primary purpose is
 * to call back to clear any transient errors which may have been present for the given control ID.
 */
public class ErrorClearingTextWatcher implements TextWatcher {

    private String _errorText = null;
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;

    /**
     * @param authFragment The Authentication fragment whose view was modified
     * @param viewId The ID of the view that was modified
     * @param errorText The text of any error that is currently on the given view
     */
    public ErrorClearingTextWatcher(AuthenticationFragment authFragment, final int viewId, final String errorText) {
        _authFragment = authFragment;
        _myViewId = viewId;
        _errorText = errorText;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].",
                 _myViewId, _errorText);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, not only the first, so the fragment is asked to clear this view's
        // error on each change for as long as this watcher stays attached. The watcher itself and
        // the original error text are passed along with the view ID.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].",
                 _myViewId, _errorText);
    }

    /**
     * Only afterTextChanged does any work. These two callbacks are required by TextWatcher and are
     * left empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


    /**
     * @return The error text present in the field when this watcher was added.
     */
    public String getErrorText() {
        // This value is fixed at construction and is never updated by later edits.
        return _errorText;
    }
}
