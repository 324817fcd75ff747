/*
 * Sign-in dialog that collects an auth ID and password, checks them and the network, and hands the
 * actual sign-in to an AuthenticationHandler built in onCreateDialog. Errors appear in a single
 * message view. Transient errors install ErrorClearingTextWatcher objects on the input fields,
 * tracked by view ID in _viewsWithTextWatchers, and their messages are saved in the instance state
 * so they can be reinstalled after recreation. While sign-in runs, a separate AuthProgressDialog,
 * found by tag in the fragment manager, covers the dialog. A saved progressDialogShowing flag lets
 * onResume either reattach the handler or finish the response. Injection in onAttach must come
 * before onCreateDialog, which uses the injected services.
 */
package com.aldero.toolkit.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.common.base.Strings;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.parser.OverlayType;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationState;
import com.aldero.toolkit.library.operation.SignIn;
import com.aldero.toolkit.utils.ExternalIntentHandler;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

//=============================================================================
public class AuthenticationFragment extends DialogFragment
{
  //---------------------------------------------------------------------------
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    MainApplication app = (MainApplication)activity.getApplicationContext();
    // Fills the @Inject fields here, before onCreateDialog, since that method uses
    // _authenticationHandlerFactory and _settingsService.
    app.getApplicationGraph().inject(this);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getResources().getString(R.string.sign_in_title));
    builder.setIcon(R.drawable.slice_login_icon);

    ISignInHandler handler = null;

    // The sign-in callback comes from the application's current activity, not from getActivity();
    // if that activity does not implement ISignInHandler, the handler receives null.
    Activity activity = MainApplication.getCurrentActivity();
    if(activity instanceof ISignInHandler)
    {
      handler = (ISignInHandler) activity;
    }

    // A new handler is built every time the dialog is created, so after recreation onResume
    // attaches this new one if sign-in is still running.
    _handler = _authenticationHandlerFactory.createAuthenticationHandler(this, handler);

    // Every later findViewById in this class goes through _view, so it must exist before onResume,
    // the getters or any error method runs.
    _view = getActivity().getLayoutInflater().inflate(R.layout.signin, null);

    // handle the sign in button click with a listener
    Button authenticationButton = (Button)_view.findViewById(R.id.settings_sign_in_button);
    authenticationButton.setOnClickListener(_signInButtonClickListener);

    // handle the done button press in the password field by having the software keyboard fire the
    // sign in action.
    EditText editPassword = (EditText)_view.findViewById(R.id.settings_sign_in_password);
    editPassword.setOnEditorActionListener(_doneButtonHandler);

    // connect the "Create Account" and "Forgot Password" links to a click handler that launches
    // the default browser
    connectWebLink(R.id.settings_sign_in_forgot_password, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
    connectWebLink(R.id.settings_sign_in_create_account, "SignInUi/CreateAccountUrl", _createAccountListener);

    // On recreation, reinstall watchers for any saved error messages and remember that a progress
    // dialog was up, so onResume can match it against the sign-in state.
    if (savedInstanceState != null)
    {
      restoreTextWatchers(savedInstanceState);
      if (savedInstanceState.getBoolean(PROGRESS_DIALOG_KEY))
      {
        progressDialogShowing = true;
      }
    }

    builder.setView(_view);
    Dialog dialog = builder.create();

    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    dialog.setCanceledOnTouchOutside(true);

    return dialog;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Connectivity is checked again on every resume, which shows or clears the no-network message.
    validateNetwork();
    EditText authIdInput = (EditText)_view.findViewById(R.id.settings_sign_in_auth_id);
    // Fields are validated only when they lose focus, so an empty field shows its error once the
    // user moves away from it.
    authIdInput.setOnFocusChangeListener(new OnFocusChangeListener()
    {
      public void onFocusChange(View v, boolean hasFocus)
      {
        if(hasFocus == false)
        {
          validateAuthIdInput();
        }
      }
    }
    );
    EditText passwordInput = (EditText)_view.findViewById(R.id.settings_sign_in_password);
    passwordInput.setOnFocusChangeListener(new OnFocusChangeListener()
    {
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (hasFocus == false)
        {
          validatePasswordInput();
        }
      }
    }
    );

    // The framework restores the AuthProgressDialog fragment, but it has lost its fragment
    // reference, so it is wired back to this fragment here.
    if(progressDialogShowing)
    {
      AuthProgressDialog progressDialog = (AuthProgressDialog)getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
      progressDialog.setAuthFragment(this);
      Operation op = _libraryModel.getCurrentStateChangingOperation();

      // If a SignIn is still the current operation and has not failed, listen again for it to
      // finish. Otherwise the result came in while paused, so close the progress dialog and
      // respond now with no throwable; that shows the invalid-credentials message unless the model
      // is already signed in.
      if (op instanceof SignIn && op.getState() != OperationState.FAILED)
      {
        DpsLog.d(DpsLogCategory.AUTH_VIEW,"Auth In Progress.");
        _handler.attach();
      }
      else
      {
        DpsLog.d(DpsLogCategory.AUTH_VIEW,"Auth Complete.");
        dismissDialog();
        _handler.respondToAuthentication(null);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Each watcher's message is saved under its view ID written as a decimal string, the same key
    // restoreTextWatcher reads back; only the two input IDs are ever restored.
    for(int i = 0; i < _viewsWithTextWatchers.size(); ++i)
    {
      int key = _viewsWithTextWatchers.keyAt(i);
      ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(key);
      String message = tw.getErrorText();
      outState.putString(Integer.toString(key),message);
    }
    if(progressDialogShowing)
    {
      outState.putBoolean(PROGRESS_DIALOG_KEY, true);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Stops listening to the model while paused; onResume reattaches if a sign-in is still in
    // flight.
    _handler.detach();
  }

  //---------------------------------------------------------------------------
  public String getAuthId()
  {
    EditText authIdInput = (EditText)_view.findViewById(R.id.settings_sign_in_auth_id);
    return authIdInput.getText().toString();
  }

  //---------------------------------------------------------------------------
  public String getPassword()
  {
    EditText passwordInput = (EditText)_view.findViewById(R.id.settings_sign_in_password);
    return passwordInput.getText().toString();
  }

  //---------------------------------------------------------------------------
  public boolean showError(String message)
  {
    // Writes the message only when the error view is empty, so the first error stays and later
    // ones are dropped. The return value says whether this message is the one shown, and transient
    // errors add watchers only in that case. For example, while the no-network text is showing, a
    // missing-password error returns false and no watcher is added.
    boolean isShowing = false;
    TextView errorMessageView = (TextView)_view.findViewById(R.id.settings_sign_in_error_message);
    if(errorMessageView.getText() == null || errorMessageView.getText().length() < 1)
    {
      isShowing = true;
      errorMessageView.setText(message);
    }
    return isShowing;
  }

  //---------------------------------------------------------------------------
  public boolean clearError(String message)
  {
    boolean cleared = false;

    TextView errorMessageView = (TextView)_view.findViewById(R.id.settings_sign_in_error_message);
    // Clears only when the shown text equals this message, so a watcher whose message has already
    // been replaced does nothing.
    if(errorMessageView.getText() != null && errorMessageView.getText().equals(message))
    {
      cleared = true;
      errorMessageView.setText("");
    }
    return cleared;
  }

  //---------------------------------------------------------------------------
  public boolean clearError()
  {
    boolean cleared = false;
    TextView errorMessageView = (TextView)_view.findViewById(R.id.settings_sign_in_error_message);
    // Clears any message and schedules removal of every tracked watcher; AuthenticationHandler
    // calls this first on each sign-in attempt.
    if(errorMessageView.getText() != null && errorMessageView.getText().length() > 0)
    {
      cleared = true;
      errorMessageView.setText("");
      for(int i = 0; i < _viewsWithTextWatchers.size(); ++i)
      {
        int key = _viewsWithTextWatchers.keyAt(i);
        ErrorClearingTextWatcher tw = _viewsWithTextWatchers.get(key);
        removeTextWatcher(key, tw);
      }
    }
    return cleared;
  }

//---------------------------------------------------------------------------
public void showTransientError(String message)
  {
    // A general error such as bad credentials should go away when either field is edited, so both
    // inputs get a watcher.
    if(showError(message))
    {
      addClearingTextWatcher(R.id.settings_sign_in_auth_id, message);
      addClearingTextWatcher(R.id.settings_sign_in_password, message);
    }
  }

  //---------------------------------------------------------------------------
  public void showTransientError(String message, int viewId)
  {
    if(showError(message))
    {
      addClearingTextWatcher(viewId, message);
    }
  }

  //---------------------------------------------------------------------------
  public void clearTransientError(int viewId, ErrorClearingTextWatcher tw, String message)
  {
    // Called with a watcher and its message; the watcher leaves the map and its view only if that
    // message was still the one shown.
    if(clearError(message))
    {
      _viewsWithTextWatchers.delete(viewId);
      removeTextWatcher(viewId, tw);
    }
  }

  //- Input Validation

  //---------------------------------------------------------------------------
  public boolean validateAuthIdInput()
  {
    boolean isValidInput = true;
    String authId = getAuthId();
    // Strings.isNullOrEmpty treats an empty field as missing, while an ID of only spaces passes.
    if (Strings.isNullOrEmpty(authId))
    {
      isValidInput = false;
    }
    if (!isValidInput)
    {
      showTransientError(getResources().getString(R.string.sign_in_error_no_auth_id), R.id.settings_sign_in_auth_id);
    }
    return isValidInput;
  }

  //---------------------------------------------------------------------------
  public boolean validatePasswordInput()
  {
    boolean isValidInput = true;
    String password = getPassword();
    // Only an empty password fails; spaces count as input.
    if(password == null || password.length() < 1)
    {
      isValidInput = false;
    }
    if(!isValidInput)
    {
      showTransientError(getResources().getString(R.string.sign_in_error_no_password), R.id.settings_sign_in_password);
    }
    return isValidInput;
  }

  //---------------------------------------------------------------------------
  public boolean validateNetwork()
  {
    String message = getResources().getString(R.string.sign_in_no_network);
    // The no-network message is a plain error, not a transient one, so it stays until
    // validateNetwork or clearError removes it.
    boolean hasNet = _networkUtils.isOnline();
    if(!hasNet)
    {
      showError(message);
    }
    else
    {
      clearError(message);
    }
    return hasNet;
  }

  //- Progress dialog functions

  //---------------------------------------------------------------------------
  public void showProgressDialog()
  {
    AuthProgressDialog progressDialog = _authProgressDialogFactory.createAuthProgressDialog();
    progressDialog.setAuthFragment(this);
    // Shown under PROGRESS_DIALOG_TAG so dismissDialog and onResume can find it again, including
    // after recreation.
    progressDialog.show(getFragmentManager(), PROGRESS_DIALOG_TAG);
    progressDialogShowing = true;
    DpsLog.d(DpsLogCategory.AUTH_VIEW,"Now we have a dialog of: [%s]", progressDialog.toString());
  }

  //---------------------------------------------------------------------------
  public void dismissDialog()
  {
    // Looked up by tag instead of kept in a field, because after recreation a different instance
    // is the live one.
    AuthProgressDialog dialog = (AuthProgressDialog)getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
    if (dialog != null)
    {
      dialog.dismiss();
    }
    else
    {
      DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
    }
    // Cleanup runs even when no dialog was found, so the flag is reset and the handler detached in
    // both cases.
    cleanupAfterDialog();
  }

  //---------------------------------------------------------------------------
  public void cleanupAfterDialog()
  {
    // Shared by dismissDialog and by the progress dialog's cancel, so a cancel also stops
    // listening for the sign-in result and keeps onResume from handling it.
    _handler.detach();
    progressDialogShowing = false;
  }

  //- private utility functions

  //---------------------------------------------------------------------------
  private void restoreTextWatchers(Bundle savedInstanceState)
  {
    restoreTextWatcher(savedInstanceState, R.id.settings_sign_in_auth_id);
    restoreTextWatcher(savedInstanceState, R.id.settings_sign_in_password);
  }

  //---------------------------------------------------------------------------
  private void restoreTextWatcher(Bundle savedInstanceState, int viewId)
  {
    String key = Integer.toString(viewId);
    String message = savedInstanceState.getString(key);
    // A null message means no watcher was saved for that field.
    if(message != null)
    {
      addClearingTextWatcher(viewId, message);
    }
  }

  //---------------------------------------------------------------------------
  private void addClearingTextWatcher(int viewId, String errorTextToClear)
  {
    EditText input = (EditText)_view.findViewById(viewId);
    addClearingTextWatcherToView(input, errorTextToClear);
  }

  //---------------------------------------------------------------------------
  private void addClearingTextWatcherToView(EditText view, String errorTextToClear)
  {
    // A field keeps at most one tracked watcher: the previous one for this view is scheduled for
    // removal and replaced in the map.
    ErrorClearingTextWatcher tw = new ErrorClearingTextWatcher(this, view.getId(), errorTextToClear);
    view.addTextChangedListener(tw);
    ErrorClearingTextWatcher oldTw = _viewsWithTextWatchers.get(view.getId());
    if(oldTw != null)
    {
      removeTextWatcher(view.getId(), oldTw);
      DpsLog.d(DpsLogCategory.AUTH_VIEW,"Now actually removing TW for view ID [%d] with message [%s].",view.getId(), errorTextToClear);
    }
    _viewsWithTextWatchers.put(view.getId(), tw);
  }

  //---------------------------------------------------------------------------
  //- The watcher is removed in a runnable posted to the view rather than directly.
  //---------------------------------------------------------------------------
  private void removeTextWatcher(final int editTextId,final ErrorClearingTextWatcher textWatcher)
  {
    // The view is looked up now and captured, and removal runs later from the view's queue, after
    // the current call has returned.
    final EditText foundView = (EditText)_view.findViewById(editTextId);
    foundView.post(new Runnable()
    {
      public void run()
      {
        foundView.removeTextChangedListener(textWatcher);
        DpsLog.d(DpsLogCategory.AUTH_VIEW,"Now actually removing TW for view ID [%d] with message [%s].",editTextId, textWatcher.getErrorText());
      }
    });
  }

  //---------------------------------------------------------------------------
  private void connectWebLink(int viewId, String configCode, OnClickListener listener)
  {
    TextView textView = (TextView)_view.findViewById(viewId);
    // The link is hidden when its setting is missing, fails to parse or has no scheme; a relative
    // value parses but still has no scheme, so it is hidden too.
    String linkResult = _settingsService.getString(configCode);
    if (linkResult != null)
    {
      URI uri = null;
      try
      {
        uri = UriUtils.stringToJavaUri(linkResult);
      }
      catch (URISyntaxException e)
      {
        // A parse failure is only logged; uri stays null and the link is hidden below.
        DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", linkResult);
      }

      if (uri == null || uri.getScheme() == null)
      {
        textView.setVisibility(View.GONE);
      }
      else
      {
        textView.setOnClickListener(listener);
      }
    }
    else
    {
      textView.setVisibility(View.GONE);
    }
  }

  //---------------------------------------------------------------------------
  private OnClickListener _forgotPasswordListener = new OnClickListener()
  {
    public void onClick(View v)
    {
      // The URL is read again from settings at click time and opened through ExternalIntentHandler
      // with the APPLICATION overlay type.
      String forgotPasswordUrl = _settingsService.getString("SignInUi/ForgotPasswordUrl");
      Uri uri = Uri.parse(forgotPasswordUrl);
      _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
    }
  };

  //---------------------------------------------------------------------------
  private OnClickListener _createAccountListener = new OnClickListener()
  {
    public void onClick(View v)
    {
      String createAccountUrl = _settingsService.getString("SignInUi/CreateAccountUrl");
      Uri uri = Uri.parse(createAccountUrl);
      _externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
    }
  };

  //---------------------------------------------------------------------------
  private OnClickListener _signInButtonClickListener = new OnClickListener()
  {
    public void onClick(View v)
    {
      _handler.handleAuthentication();
    }
  };

  //---------------------------------------------------------------------------
  private OnEditorActionListener _doneButtonHandler = new OnEditorActionListener()
  {
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
      // Fires on the keyboard's Done action or on an Enter key event; returning false leaves the
      // default editor handling in place.
      if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
      {
        _handler.handleAuthentication();
      }
      return false;
    }
  };

  //---------------------------------------------------------------------------
  private View _view = null;

  /**
   * Maps each input view ID to its active ErrorClearingTextWatcher, sized for the two fields.
   */
  private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);

  /**
   * True while a progress dialog is up; it is saved in onSaveInstanceState so a recreated fragment
   * can act on it in onResume.
   */
  private boolean progressDialogShowing = false;

  /**
   * Set in onCreateDialog; onResume, onPause, cleanupAfterDialog and the listeners expect it to be
   * non-null.
   */
  private AuthenticationHandler _handler;

  /**
   * Package-private so the Dagger binding in this package can assign it directly.
   */
  @Inject
  LibraryModel _libraryModel;
  @Inject
  AuthenticationHandlerFactory _authenticationHandlerFactory;
  @Inject
  AuthProgressDialogFactory _authProgressDialogFactory;
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  SettingsService _settingsService;
  @Inject
  ExternalIntentHandler _externalIntentHandler;

  private final static String PROGRESS_DIALOG_TAG = "AuthProgressDialog";
  /**
   * Bundle key for the flag; onCreateDialog reads it with getBoolean, which gives false when the
   * key is absent.
   */
  private final static String PROGRESS_DIALOG_KEY = "progressDialogShowing";
}
