/*
 * Drives the library's authentication dialog against the stub server. A wrong password must show
 * the invalid-credentials text and leave the model signed out, while the listed user's password
 * must sign in and remove the dialog. A later update must leave the paid folio not downloadable
 * and the free one downloadable, and sign-out must reach the server's logout endpoint. Every step
 * polls the library model the dialog holds, because sign-in, update and sign-out finish in the
 * background.
 */
package com.aldero.toolkit.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ServerTestCase;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.Operation;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Sign in through the library's sign-in dialog, then sign out, against the publishing stub server
 * (direct sign-in, then the entitlement ticket of the integrator).
 */
public class SignInDialogTest extends ServerTestCase {

    private LibraryActivity _activity;
    private AuthenticationFragment _dialog;

    /**
     * Fills both fields of the dialog on show and clicks its button; the result arrives later, so
     * callers wait for it.
     */
    private void submit(String user, String password) {
        ((EditText) _dialog.getDialog().findViewById(R.id.settings_sign_in_auth_id)).setText(user);
        ((EditText) _dialog.getDialog().findViewById(R.id.settings_sign_in_password)).setText(password);
        _dialog.getDialog().findViewById(R.id.settings_sign_in_button).performClick();
    }

    private static void waitIdle(final LibraryModel model) throws Exception {
        // Polls for up to 20 s until no state-changing operation is running.
        waitFor(() -> model.getCurrentStateChangingOperation() == null, 20000);
    }

    @Test
    public void wrongPasswordShowsInvalidCredentialsThenListedUserSignsInAndOut() throws Exception {
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        _activity.showAuthentication();
        _dialog = (AuthenticationFragment) _activity.getFragmentManager().findFragmentByTag("authDialog");
        final LibraryModel model = _dialog._libraryModel;
        // Lets any operation started with the activity end before the first sign-in attempt.
        waitIdle(model);

        submit(USER, "wrong");
        final TextView error = (TextView) _dialog.getDialog().findViewById(R.id.settings_sign_in_error_message);
        final String invalid = _activity.getString(R.string.sign_in_invalid_credentials);
        // The error text is polled because the server's answer arrives asynchronously.
        waitFor(() -> invalid.equals(error.getText().toString()), 20000);
        assertFalse(model.isSignedIn());

        submit(USER, PASSWORD);
        // A successful sign-in both changes the model's state and removes the dialog.
        waitFor(() -> model.isSignedIn() && !_dialog.isAdded(), 20000);
        assertNull(_activity.getFragmentManager().findFragmentByTag("authDialog"));

        // Signed in, the paid folio still has no entitlement.
        waitIdle(model);
        // A fresh update runs after sign-in so the folios reflect what the signed-in user is
        // entitled to.
        Operation<?> update = model.update();
        waitFor(() -> update.isDone(), 20000);
        waitIdle(model);
        assertFalse(model.getFolios().get("paid-issue").canDownload());
        assertTrue(model.getFolios().get("free-issue").canDownload());

        Operation<?> signOut = model.signOut();
        waitFor(() -> signOut.isDone() && !model.isSignedIn(), 20000);
        // The answered requests are read as method, path and status, so the logout must have been
        // answered with 200.
        assertTrue(server.getAnsweredRequests().contains("POST /entitlement/user/logout 200"));
    }
}
